/*
 * Transition options for drawables, all routed to a cross-fade factory or a caller-supplied
 * factory. Each static factory creates a new instance and calls the matching instance method. The
 * instance methods chain: h and i build a DrawableCrossFadeFactory.Builder, default or with the
 * given duration. j turns a builder into a factory through its a(), and k passes that factory to
 * transition.
 */
package com.bumptech.glide.load.resource.drawable;

import android.graphics.drawable.Drawable;

import com.bumptech.glide.TransitionOptions;
import com.bumptech.glide.request.transition.DrawableCrossFadeFactory;
import com.bumptech.glide.request.transition.TransitionFactory;

import android.support.annotation.NonNull;

public final class c_2 extends TransitionOptions<c_2, Drawable> {
    @NonNull
    public static c_2 l(
            @NonNull TransitionFactory<Drawable> transitionFactory) {
        return new c_2().transition(transitionFactory);
    }

    @NonNull
    public static c_2 m() {
        return new c_2().h();
    }

    @NonNull
    public static c_2 n(int duration) {
        return new c_2().i(duration);
    }

    @NonNull
    public static c_2 o(@NonNull DrawableCrossFadeFactory.Builder
                                drawableCrossFadeFactory) {
        return new c_2().j(drawableCrossFadeFactory);
    }

    @NonNull
    public static c_2 p(@NonNull DrawableCrossFadeFactory transition) {
        return new c_2().k(transition);
    }

    @NonNull
    public c_2 h() {
        return j(new DrawableCrossFadeFactory.Builder());
    }

    @NonNull
    public c_2 i(int duration) {
        return j(new DrawableCrossFadeFactory.Builder(duration));
    }

    @NonNull
    public c_2 j(@NonNull DrawableCrossFadeFactory.Builder
                         drawableCrossFadeFactory) {
        // Every builder path ends here, so the cross-fade factory is built once per call.
        return k(drawableCrossFadeFactory.a());
    }

    @NonNull
    public c_2 k(@NonNull DrawableCrossFadeFactory transition) {
        return transition(transition);
    }
}
