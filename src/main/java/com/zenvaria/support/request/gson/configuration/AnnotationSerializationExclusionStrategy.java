/*
 * Tells Gson, while writing JSON, to omit any field whose GsonExclude annotation has serialize
 * set.
 */
package com.zenvaria.support.request.gson.configuration;

import android.util.Log;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;

public class AnnotationSerializationExclusionStrategy implements ExclusionStrategy {

    private static final String TAG = AnnotationSerializationExclusionStrategy.class.getSimpleName();

    @Override
    public boolean shouldSkipClass(Class<?> clazz) {
        return false;
    }

    @Override
    public boolean shouldSkipField(FieldAttributes field) {
        // A field is left out only when its annotation asks; if checking throws, the error is
        // logged and the field is written.
        try {
            GsonExclude annotation = field.getAnnotation(GsonExclude.class);
            return annotation != null && annotation.serialize();
        } catch (Throwable e) {
            Log.e(TAG, "", e);
        }
        return false;
    }
}
