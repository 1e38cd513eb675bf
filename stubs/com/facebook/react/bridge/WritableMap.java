/*
 * Stand-in for the React Native bridge (the host program that loads this module), written from
 * the module's calls: it keeps only the members GalneNexSeosModule and its host example use.
 */
package com.facebook.react.bridge;

/** A map handed out to JavaScript. */
public interface WritableMap {
    void putString(String key, String value);

    void putArray(String key, WritableArray value);

    Object get(String key);
}
