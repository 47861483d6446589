/*
 * Moves a View between containers that implement ReparentableContainer through their index-based
 * detach and attach calls. findRootContainer finds the destination by walking down from the root
 * view through last children. reparentToRoot appends the view there, and moveToParent detaches it
 * from that container and attaches it at a chosen index under a new parent. captureLayout and
 * applyLayout carry size and margins across a move through a LayoutSnapshot.
 */
package app.view.reparent;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

/**
 * describe:View重新定位
 *
 */
public class ViewReparenter {


    /**
     * 迁移至根容器
     *
     * @param view 需要迁移的视图
     */
    public static void reparentToRoot(View view) {
        View root = findRootContainer(view);
        if (root instanceof ReparentableContainer) {
            ViewParent parent = view.getParent();
            // The old index must be read while the view is still attached, because
            // detachViewFromParent takes an index, not the view; the attach below uses
            // getChildCount as the index, which appends the view after all existing children.
            int oldIndex = ((ViewGroup) parent).indexOfChild(view);
            // A parent that is not a container can't detach the view, so it stays where it is.
            if (parent instanceof ReparentableContainer) {
                ((ReparentableContainer) parent).detachViewFromParent(oldIndex);
                ((ReparentableContainer) root).attachViewToParent(view, ((ViewGroup) root).getChildCount(), view.getLayoutParams());
            }
        }
    }

    /**
     * 布局快照，保留尺寸和边距信息
     */
    public static LayoutSnapshot captureLayout(View view) {
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        LayoutSnapshot snapshot = new LayoutSnapshot();
        // Width and height are always recorded; margins stay null unless the params are
        // MarginLayoutParams, so applyLayout later leaves margins untouched.
        snapshot.width = lp.width;
        snapshot.height = lp.height;
        if (lp instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) lp;
            snapshot.leftMargin = mlp.leftMargin;
            snapshot.topMargin = mlp.topMargin;
            snapshot.rightMargin = mlp.rightMargin;
            snapshot.bottomMargin = mlp.bottomMargin;
        }
        return snapshot;
    }

    /**
     * 查找迁移起始点
     *
     * @param child 查找的对象
     * @return 起始点
     */
    private static View findRootContainer(View child) {
        // Example: the root holds [A, B], B holds [C], and C is a container, so the walk goes
        // root, B, C and returns C. Earlier siblings are never searched, and a walk ending at a
        // non-container gives null.
        View root = child.getRootView();
        while (root instanceof ViewGroup && ((ViewGroup) root).getChildCount() > 0
                && !(root instanceof ReparentableContainer)) {
            root = ((ViewGroup) root).getChildAt(((ViewGroup) root).getChildCount() - 1);
        }
        return root instanceof ReparentableContainer ? root : null;
    }

/**
 * 判定是否可迁移
 */

    public static boolean isReparentable(View child) {
        View root = findRootContainer(child);
        // Both ends must be containers: the root to attach into and the current parent to detach
        // from.
        return root instanceof ReparentableContainer && child.getParent() instanceof ReparentableContainer;
    }

    /**
     * 迁移操作
     *
     * @param child     需要迁移到父对象的视图
     * @param newParent 新的父对象
     * @param index     迁移后在父对象容器中的位置
     * @param lp        迁移后还原的布局快照
     */
    public static void moveToParent(View child, ViewParent newParent, int index,
                                    LayoutSnapshot lp) {
        View root = findRootContainer(child);
        if (root == null) {
            return;
        }
        ViewGroup rootParent = (ViewGroup) root;
        // indexOfChild gives -1 when the child is not a direct child of the root container, and
        // the detach is then skipped, as it is when the new parent can't take the child.
        int oldIndex = rootParent.indexOfChild(child);
        if (oldIndex >= 0 && newParent instanceof ReparentableContainer) {
            ((ReparentableContainer) rootParent).detachViewFromParent(oldIndex);
        }
        if (newParent instanceof ReparentableContainer) {
            // The snapshot is written into the child's current LayoutParams in place, before those
            // same params are passed to attach.
            applyLayout(child, lp);
            ((ReparentableContainer) newParent).attachViewToParent(child, index, child.getLayoutParams());
        }
    }

    /**
     * 将快照中非空的尺寸和边距写回布局参数
     */
    public static void applyLayout(View v, LayoutSnapshot snapshot) {
        ViewGroup.LayoutParams lp = v.getLayoutParams();
        // Null snapshot fields keep the current value; for example, width 200 with a null height
        // sets only lp.width, to 200.
        if (snapshot.width != null) {
            lp.width = snapshot.width;
        }
        if (snapshot.height != null) {
            lp.height = snapshot.height;
        }
        if (lp instanceof ViewGroup.MarginLayoutParams) {
            if (snapshot.leftMargin != null) {
                ((ViewGroup.MarginLayoutParams) lp).leftMargin = snapshot.leftMargin;
            }
            if (snapshot.topMargin != null) {
                ((ViewGroup.MarginLayoutParams) lp).topMargin = snapshot.topMargin;
            }
            if (snapshot.rightMargin != null) {
                ((ViewGroup.MarginLayoutParams) lp).rightMargin = snapshot.rightMargin;
            }
            if (snapshot.bottomMargin != null) {
                ((ViewGroup.MarginLayoutParams) lp).bottomMargin = snapshot.bottomMargin;
            }
        }
    }

    /**
     * 视图布局快照，保存宽高和边距
     */
    public static class LayoutSnapshot {
        public Integer width, height;
        public Integer leftMargin, topMargin, rightMargin, bottomMargin;
    }
}
