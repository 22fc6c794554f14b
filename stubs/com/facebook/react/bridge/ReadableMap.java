// Stand-in for React Native's ReadableMap: a plain map stands for the JS object.
package com.facebook.react.bridge;

import java.util.Map;

public class ReadableMap {
    private final Map<String, String> map;

    public ReadableMap(Map<String, String> map) {
        this.map = map;
    }

    public String getString(String name) {
        // A missing key gives null in this stub; React Native's ReadableNativeMap throws
        // NoSuchKeyException.
        return map.get(name);
    }
}
