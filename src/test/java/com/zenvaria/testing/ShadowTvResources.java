package com.zenvaria.testing;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.res.Resources;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * The box's part of the framework's resources: a TV starts out of touch mode (config_defaultInTouchMode false, where
 * the framework's default is a phone's true), so a view asks for focus before its window shows as on a TV. Every
 * other resource reads as Robolectric reads it.
 */
@Implements(Resources.class)
public class ShadowTvResources extends ShadowResources {

    @RealObject
    private Resources realResources;

    @Implementation
    protected boolean getBoolean(int id) {
        if (id == com.android.internal.R.bool.config_defaultInTouchMode) return false;
        return reflector(ResourcesReflector.class, realResources).getBoolean(id);
    }

    @ForType(Resources.class)
    interface ResourcesReflector {
        @Direct
        boolean getBoolean(int id);
    }
}
