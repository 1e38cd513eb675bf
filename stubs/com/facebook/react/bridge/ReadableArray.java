/*
 * Stand-in for the React Native bridge (the host program that loads this module), written from
 * the module's calls: it keeps only the members GalneNexSeosModule and its host example use.
 */
package com.facebook.react.bridge;

/** An array handed in from JavaScript. */
public interface ReadableArray {
    int size();

    int getInt(int index);
}
