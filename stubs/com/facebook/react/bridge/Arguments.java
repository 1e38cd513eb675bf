/*
 * Stand-in for the React Native bridge (the host program that loads this module), written from
 * the module's calls: it keeps only the members GalneNexSeosModule and its host example use.
 */
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/** Makes the maps and arrays that go to JavaScript. */
public final class Arguments {
    private Arguments() {
    }

    public static WritableMap createMap() {
        return new JavaMap();
    }

    public static WritableArray createArray() {
        return new JavaArray();
    }

    /** Builds an array from JavaScript values (the host's side). */
    public static ReadableArray fromList(java.util.List<?> values) {
        JavaArray array = new JavaArray();
        array.addAll(values);
        return array;
    }

    private static final class JavaMap extends LinkedHashMap<String, Object> implements WritableMap {
        @Override
        public void putString(String key, String value) {
            put(key, value);
        }

        @Override
        public void putArray(String key, WritableArray value) {
            put(key, value);
        }

        @Override
        public Object get(String key) {
            return super.get(key);
        }
    }

    private static final class JavaArray extends ArrayList<Object> implements WritableArray {
        @Override
        public int getInt(int index) {
            return ((Number) get(index)).intValue();
        }

        @Override
        public void pushInt(int value) {
            add(value);
        }

        @Override
        public void pushMap(WritableMap map) {
            add(map);
        }
    }
}
