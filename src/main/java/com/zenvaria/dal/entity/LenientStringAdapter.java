/*
 * Lets a Gson String field accept any JSON value. write emits the string or JSON null, and read
 * turns each kind of token into text.
 */
package com.zenvaria.dal.entity;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * 宽容解析字符串字段：把 JSON 中的 string / number / bool / 对象 / 数组 / null
 * 统统安全转成 Java String。
 */
public final class LenientStringAdapter extends TypeAdapter<String> {

    @Override
    public void write(JsonWriter out, String value) throws IOException {
        if (value == null) {
            out.nullValue();
        } else {
            out.value(value);
        }
    }

    @Override
    public String read(JsonReader in) throws IOException {
        JsonToken token = in.peek();
        switch (token) {
            case NULL:
                in.nextNull();
                return null;
            case STRING:
            case NUMBER:
                // nextString returns a number as written in the JSON, so 12.50 stays "12.50"
                // rather than becoming 12.5.
                return in.nextString();
            case BOOLEAN:
                // Booleans become "true" or "false".
                return String.valueOf(in.nextBoolean());
            default: {
                // 数组 / 对象：吃掉整个 JSON 子树，转成字符串兜底
                JsonElement tree = new JsonParser().parse(in);
                if (tree == null || tree.isJsonNull()) return null;
                return tree.toString();
            }
        }
    }
}
