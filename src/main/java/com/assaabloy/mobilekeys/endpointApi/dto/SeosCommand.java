package com.assaabloy.mobilekeys.endpointApi.dto;

import java.util.List;

/** A SEOS command from the server: a script of APDUs (hex) for the applet, or a poll. */
public class SeosCommand {
    private String commandId;
    private SeosCommandType seosCommandType;
    private List<String> snmpApdus;
    private long pollIntervalMillis;

    public String getCommandId() {
        return commandId;
    }

    public SeosCommandType getSeosCommandType() {
        return seosCommandType;
    }

    public List<String> getSnmpApdus() {
        return snmpApdus;
    }

    public long getPollIntervalMillis() {
        return pollIntervalMillis;
    }
}
