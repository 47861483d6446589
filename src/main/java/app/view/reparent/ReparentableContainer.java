/*
 * Contract a ViewGroup implements so ViewReparenter can detach and attach children by index.
 */
package app.view.reparent;

import android.view.View;
import android.view.ViewGroup;

/**
 * describe:需要迁移的容器必须实现此接口
 *
 */
public interface ReparentableContainer {
    void attachViewToParent(View child, int index, ViewGroup.LayoutParams layoutParams);
    void detachViewFromParent(int index);
}
