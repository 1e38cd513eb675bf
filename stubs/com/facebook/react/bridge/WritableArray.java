/*
 * Stand-in for the React Native bridge (the host program that loads this module), written from
 * the module's calls: it keeps only the members GalneNexSeosModule and its host example use.
 */
package com.facebook.react.bridge;

/** An array handed out to JavaScript. */
public interface WritableArray extends ReadableArray {
    void pushInt(int value);

    void pushMap(WritableMap map);
}
