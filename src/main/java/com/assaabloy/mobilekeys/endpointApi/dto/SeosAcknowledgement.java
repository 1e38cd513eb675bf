/*
 * Holds the phone's reply to a SEOS command as a mutable bean; the with-methods set a field and
 * return this, so a reply can be built in one chained expression.
 */
package com.assaabloy.mobilekeys.endpointApi.dto;

import java.util.List;

/** The phone's answer to a SEOS command: its status and the applet's response APDUs (hex). */
public class SeosAcknowledgement {
    private CommandStatus commandStatus;
    private List<String> responseApdus;

    public SeosAcknowledgement withCommandStatus(CommandStatus commandStatus) {
        this.commandStatus = commandStatus;
        return this;
    }

    public SeosAcknowledgement withResponseApdus(List<String> responseApdus) {
        // The list is kept as passed, not copied, so later changes by the caller show here.
        this.responseApdus = responseApdus;
        return this;
    }

    public void setCommandStatus(CommandStatus commandStatus) {
        this.commandStatus = commandStatus;
    }

    public CommandStatus getCommandStatus() {
        return commandStatus;
    }

    public List<String> getResponseApdus() {
        return responseApdus;
    }
}
