/*
 * Stand-in for the React Native bridge (the host program that loads this module), written from
 * the module's calls: it keeps only the members GalneNexSeosModule and its host example use.
 */
package com.facebook.react.bridge;

import java.util.Map;

/** A native module that lives as long as its React instance. */
public abstract class ReactContextBaseJavaModule {
    protected ReactContextBaseJavaModule(ReactApplicationContext reactContext) {
    }

    public abstract String getName();

    public Map<String, Object> getConstants() {
        return null;
    }

    /** The host calls this when the React instance goes away. */
    public void onCatalystInstanceDestroy() {
    }
}
