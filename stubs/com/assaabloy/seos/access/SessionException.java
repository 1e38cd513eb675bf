// Stand-in for the outside Seos access library's session exception, written from its callers.
package com.assaabloy.seos.access;

/** A session could not be established: its selection was refused. */
public class SessionException extends Exception {
    public SessionException(String message) {
        super(message);
    }
}
