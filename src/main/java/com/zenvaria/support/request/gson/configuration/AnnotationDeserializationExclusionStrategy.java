/*
 * Tells Gson, while reading JSON, to leave alone any field whose GsonExclude annotation has
 * deserialize set.
 */
package com.zenvaria.support.request.gson.configuration;

import android.util.Log;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;

/**
 * AnnotationDeserializationExclusionStrategy
 */

public class AnnotationDeserializationExclusionStrategy implements ExclusionStrategy {

    private static final String TAG = AnnotationDeserializationExclusionStrategy.class.getSimpleName();

    @Override
    public boolean shouldSkipClass(Class<?> clazz) {
        return false;
    }

    @Override
    public boolean shouldSkipField(FieldAttributes field) {
        // Skips only when the annotation exists and asks to skip reading; any error is logged and
        // the field is then read as usual.
        try {
            GsonExclude annotation = field.getAnnotation(GsonExclude.class);
            return annotation != null && annotation.deserialize();
        } catch (Throwable e) {
            Log.e(TAG, "", e);
        }
        return false;
    }
}
