package com.assaabloy.mobilekeys.api.secureelement;

/**
 * What an uninstall that completes later needs to acknowledge it: the server command's id and
 * the acknowledgement to send for it.
 */
public class AsynchronousUninstallParameters {
    private final String commandId;
    private final String acknowledgement;

    public AsynchronousUninstallParameters(String commandId, String acknowledgement) {
        this.commandId = commandId;
        this.acknowledgement = acknowledgement;
    }
}
