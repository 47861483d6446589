/*
 * Sorts remote-control key codes: ENTER and DPAD_CENTER count as confirm, BACK and ESCAPE as back,
 * and only MENU as menu. Every other code returns false.
 */
package com.zenvaria.fairy.util;

import android.view.KeyEvent;

public class KeyCodeUtil {
  /**
   * 判断遥控器的确认键
   */
  public static boolean isEnterOrSelectKey(int keyCode) {
    switch (keyCode) {
      case KeyEvent.KEYCODE_ENTER:
      case KeyEvent.KEYCODE_DPAD_CENTER:
        return true;
      default:
        return false;
    }
  }

  /**
   * 判断遥控器的返回键
   */
  public static boolean isBackOrEscapeKey(int keyCode) {
    switch (keyCode) {
      case KeyEvent.KEYCODE_BACK:
      case KeyEvent.KEYCODE_ESCAPE:
        return true;
      default:
        return false;
    }
  }

  public static boolean isMenuKey(int keyCode) {
    switch (keyCode) {
      case KeyEvent.KEYCODE_MENU:
          return true;
    }
    return false;
  }
}
