package com.assaabloy.mobilekeys.endpointApi.dto;

import java.util.List;

/** A setup command with APDUs (hex) for the Seos applet, answered in the same order. */
public class AkeCommand extends SetupCommand {
    private List<String> commands;
    private boolean keepSession;

    public List<String> getCommands() {
        return commands;
    }

    public boolean isKeepSession() {
        return keepSession;
    }
}
