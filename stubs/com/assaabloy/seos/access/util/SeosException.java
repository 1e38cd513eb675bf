// Stand-in for the outside Seos access library's exception, written from its callers.
package com.assaabloy.seos.access.util;

/** A command could not be carried to the applet or its answer could not be read. */
public class SeosException extends RuntimeException {
    public SeosException(String message, Throwable cause) {
        super(message, cause);
    }
}
