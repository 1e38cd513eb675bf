/*
 * Stand-in for the React Native bridge (the host program that loads this module), written from
 * the module's calls: it keeps only the members GalneNexSeosModule and its host example use.
 */
package com.facebook.react.modules.core;

/** Holds the JavaScript module that receives device events. */
public final class DeviceEventManagerModule {
    private DeviceEventManagerModule() {
    }

    /** Emits a named event with its data to JavaScript listeners. */
    public interface RCTDeviceEventEmitter {
        void emit(String eventName, Object data);
    }
}
