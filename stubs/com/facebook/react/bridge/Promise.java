/*
 * Stand-in for the React Native bridge (the host program that loads this module), written from
 * the module's calls: it keeps only the members GalneNexSeosModule and its host example use.
 */
package com.facebook.react.bridge;

/** The JavaScript promise a module method settles. */
public interface Promise {
    void resolve(Object value);

    void reject(Throwable error);
}
