/*
 * Parses a response body of raw bytes as JSON into the requested type, using a given Gson or, by
 * default, the shared one that honours GsonExclude.
 */
package com.zenvaria.support.request.gson;

import com.google.gson.Gson;
import com.zenvaria.support.request.core.converter.ResponseConverter;
import com.zenvaria.support.request.core.request.XRequest;
import com.zenvaria.support.request.util.XIOUtil;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;

public class DefaultGsonResponseConverter implements ResponseConverter {
    private Gson gson;

    private DefaultGsonResponseConverter(Gson gson) {
        this.gson = gson;
    }

    public static DefaultGsonResponseConverter create() {
        return new DefaultGsonResponseConverter(DalGsonHelper.getOriginalGson());
    }

    public static DefaultGsonResponseConverter create(Gson gson) {
        return new DefaultGsonResponseConverter(gson);
    }

    @Override
    public <T> T convert(XRequest request, byte[] body, Type type) {
        InputStreamReader reader = null;
        try {
            // Assigning the reader inside the call lets the finally block close it even if parsing
            // throws; no charset is given, so the platform default decodes the bytes.
            return gson.fromJson(reader = new InputStreamReader(new
                    ByteArrayInputStream(body)), type);
        } finally {
            XIOUtil.closeIO(reader);
        }
    }
}
