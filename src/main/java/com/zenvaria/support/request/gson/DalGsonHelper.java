/*
 * Configures Gson so that fields marked with GsonExclude are skipped, with separate strategies for
 * writing and reading JSON, and shares one Gson built this way.
 */
package com.zenvaria.support.request.gson;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.zenvaria.support.request.gson.configuration.AnnotationDeserializationExclusionStrategy;
import com.zenvaria.support.request.gson.configuration.AnnotationSerializationExclusionStrategy;

/**
 * GsonHelper
 */
public final class DalGsonHelper {
    private DalGsonHelper() {
    }

    /**
     * Each call returns a new builder, so callers may add settings without changing the shared
     * instance.
     */
    public static GsonBuilder generateOriginalGsonBuilder() {
        return new GsonBuilder().addSerializationExclusionStrategy
                (new AnnotationSerializationExclusionStrategy()).addDeserializationExclusionStrategy
                (new AnnotationDeserializationExclusionStrategy());
    }

    private static final Gson ORIGINAL_GSON = generateOriginalGsonBuilder().create();

    public static Gson getOriginalGson() {
        return ORIGINAL_GSON;
    }
}
