/*
 * Static helpers that build or start view animations on translationX, scaleX/scaleY, rotation and
 * a layout's gonWidth, plus older view Animations for scaling and spinning. The slide, scale and
 * startPulseAnimation methods start at once and return nothing. createRotateForever,
 * createTiltForward, createTiltBack and createSpinAnimation return an animation that the caller
 * must start. No state is shared: each call builds new animator objects.
 */
package com.zenvaria.fairy.util;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;

import com.zenvaria.fairy.control.layout.ZuiRelativeLayout;
import com.zenvaria.fairy.control.view.ZuiImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * 动画辅助类，提供常用的动画效果创建
 */
public class AnimationUtil {

  // -------------------------  基础动画  -------------------------

  public static void slideOutToLeft(final View v) {
    // With a single end value, ObjectAnimator takes the start from the view's current
    // translationX, so the slide begins wherever the view is now.
    ObjectAnimator translationXAnima =
        ObjectAnimator.ofFloat(v, "translationX", -ScreenScaler.scaleWidth(720));

    // 动画集合
    final AnimatorSet set = new AnimatorSet();
    // The set wraps one animator, and the set's 300 ms duration is passed down to it.
    set.play(translationXAnima);

    // 配置动画集合
    set.setDuration(300);
    set.start();
  }

  /**
   * Scales by 5% about the view's pivot over 200 ms: expanded=true goes 1 → 1.05 and false goes
   * 1.05 → 1. Every call starts from the fixed start value, not from the current scale.
   */
  public static void pulseScale(View v, boolean expanded) {
    PropertyValuesHolder scaleXHolder = PropertyValuesHolder.ofFloat("scaleX",
            expanded ? 1f : 1.05f, expanded ? 1.05f : 1f);

    PropertyValuesHolder scaleYHolder = PropertyValuesHolder.ofFloat("scaleY",
            expanded ? 1f : 1.05f, expanded ? 1.05f : 1f);

    ObjectAnimator.ofPropertyValuesHolder(v, scaleXHolder, scaleYHolder).setDuration(200).start();
  }

  /**
   * Applies the same kind of scale toggle to v, using 1 ↔ 1.04, while a separate decelerating
   * animation changes layout's gonWidth between 855 and 975 (expanded=true gives 855 → 975).
   * ObjectAnimator.ofInt needs a setGonWidth(int) setter on the layout.
   */
  public static void animateScaleAndWidth(View v, boolean expanded, ZuiRelativeLayout layout) {
    PropertyValuesHolder scaleXHolder = PropertyValuesHolder.ofFloat("scaleX",
            expanded ? 1f : 1.04f, expanded ? 1.04f : 1f);

    PropertyValuesHolder scaleYHolder = PropertyValuesHolder.ofFloat("scaleY",
            expanded ? 1f : 1.04f, expanded ? 1.04f : 1f);

    ObjectAnimator.ofPropertyValuesHolder(v, scaleXHolder, scaleYHolder).setDuration(200).start();

    AnimatorSet widthAnimator = new AnimatorSet();
    List<Animator> animators = new ArrayList<>();
    if (expanded) {
      animators.add(ObjectAnimator.ofInt(layout, "gonWidth", 855, 975));
    } else {
      animators.add(ObjectAnimator.ofInt(layout, "gonWidth", 975, 855));
    }
    // The list holds one animator; playTogether only puts it in a set so the interpolator and
    // duration apply.
    widthAnimator.playTogether(animators);
    widthAnimator.setInterpolator(new DecelerateInterpolator());
    widthAnimator.setDuration(200);
    widthAnimator.start();
  }

  /**
   * Stretches horizontally only, 1 → 1.1 when expanded and 1.1 → 1 otherwise, over 200 ms.
   */
  public static void animateScaleX(View v, boolean expanded) {
    PropertyValuesHolder scaleXHolder = PropertyValuesHolder.ofFloat("scaleX",
            expanded ? 1f : 1.1f, expanded ? 1.1f : 1f);

    ObjectAnimator.ofPropertyValuesHolder(v, scaleXHolder).setDuration(200).start();
  }

  /**
   * 创建无限循环旋转动画
   */
  public static ObjectAnimator createRotateForever(View target) {
      // One full turn every 10 s at constant speed, repeated without end, so the caller owns both
      // starting and cancelling it.
      ObjectAnimator animator = ObjectAnimator.ofFloat(target, "rotation", 0, 360);
      animator.setDuration(10000);
      animator.setInterpolator(new LinearInterpolator());
      animator.setRepeatCount(ValueAnimator.INFINITE);
      return animator;
  }

  /**
   * 创建前倾动画
   */
  public static ObjectAnimator createTiltForward(ZuiImageView target) {
    ObjectAnimator animator = ObjectAnimator.ofFloat(target, "rotation", 0f, 33f);
    // The top-left pivot makes the 33° clockwise turn swing around that corner. The pivot is set
    // now, when the animator is created, not when it starts.
    target.setPivotX(0); // 调整旋转支点到左上角
    target.setPivotY(0);
    animator.setDuration(600);
    animator.setInterpolator(new LinearInterpolator());
    return animator;
  }

  /**
   * 创建后仰动画
   */
  public static ObjectAnimator createTiltBack(ZuiImageView target) {
    // Reverse of createTiltForward: 33° → 0 about the same top-left pivot over 600 ms, so playing
    // forward then back leaves the view at rest.
    ObjectAnimator animator = ObjectAnimator.ofFloat(target, "rotation", 33f, 0f);
    target.setPivotX(0);
    target.setPivotY(0);
    animator.setDuration(600);
    animator.setInterpolator(new LinearInterpolator());
    return animator;
  }

  /**
   * 启动脉冲扩大动画
   */
  public static void startPulseAnimation(View target) {
    // Only the width scales, from 1 to ScreenScaler.scaleWidth(675) divided by the view's current
    // width, about its centre. For example, 675 on a 450 px view gives toX 1.5. Call this after
    // layout: before layout getWidth() is 0 and the float division gives Infinity.
    Animation pulseAnimation = new ScaleAnimation(
        1f,      // fromX
      ScreenScaler.scaleWidth(675) / (float) target.getWidth(),   // toX
        1f,      // fromY
        1f,      // toY
        Animation.RELATIVE_TO_SELF, 0.5f, // pivotX
        Animation.RELATIVE_TO_SELF, 0.5f // pivotY
    );
    // 10000 repeats of 600 ms each, and each repeat restarts from scale 1.
    pulseAnimation.setRepeatCount(10000);
    pulseAnimation.setDuration(600);
    target.startAnimation(pulseAnimation);
  }

  /**
   * 创建旋转动画
   */
  public static Animation createSpinAnimation() {
    // A view-animation spin about the centre, one turn per 6 s, endless. fillAfter keeps the last
    // frame's rotation applied after it ends.
    Animation spinAnimation = new RotateAnimation(
        0, 360,
        Animation.RELATIVE_TO_SELF, 0.5f,
        Animation.RELATIVE_TO_SELF, 0.5f
    );
    spinAnimation.setDuration(6000);
    spinAnimation.setInterpolator(new LinearInterpolator());
    spinAnimation.setRepeatCount(ValueAnimator.INFINITE);
    spinAnimation.setFillAfter(true);
    return spinAnimation;
  }

    /**
     * Mirror of slideOutToLeft: starts at +ScreenScaler.scaleWidth(720) and ends at 0, bringing
     * the view back to its laid-out position in 300 ms.
     */
    public static void slideInFromRight(final View v) {
        // X轴平移动画
        ObjectAnimator translationXAnima =
                ObjectAnimator.ofFloat(v, "translationX", ScreenScaler.scaleWidth(720), 0f);

        // 动画集合
        final AnimatorSet set = new AnimatorSet();
        set.play(translationXAnima);

        // 配置动画集合
        set.setDuration(300);
        set.start();
    }
}
