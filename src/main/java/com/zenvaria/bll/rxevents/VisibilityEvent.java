/*
 * Serializable event holding one hide flag, which starts true until setHide changes it.
 */
package com.zenvaria.bll.rxevents;

import java.io.Serializable;

public class VisibilityEvent implements Serializable {

    boolean isHide =true;

    public boolean isHide() {
        return isHide;
    }

    public void setHide(boolean hide) {
        isHide = hide;
    }
}
