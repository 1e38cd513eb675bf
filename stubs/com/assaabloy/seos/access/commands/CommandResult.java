// Stand-in for the outside Seos access library's command result, written from its callers.
package com.assaabloy.seos.access.commands;

import com.assaabloy.seos.access.apdu.StatusWord;

/** The status word of a command and, when it succeeded, the object read from its answer. */
public final class CommandResult {
    public enum Status {
        OK,
        FAILED
    }

    private final StatusWord statusWord;
    private final Object responseData;

    public CommandResult(StatusWord statusWord, Object responseData) {
        this.statusWord = statusWord;
        this.responseData = responseData;
    }

    public Status status() {
        return statusWord == StatusWord.NO_ERROR ? Status.OK : Status.FAILED;
    }

    public StatusWord statusWord() {
        return statusWord;
    }

    public Object responseData() {
        return responseData;
    }

    public boolean hasResponseData() {
        return responseData != null;
    }
}
