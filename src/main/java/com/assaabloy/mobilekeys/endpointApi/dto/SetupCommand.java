package com.assaabloy.mobilekeys.endpointApi.dto;

/** A command the server sends during endpoint setup; its type says which subclass it is. */
public class SetupCommand {

    /** The setup command types, as the JSON field commandType names them. */
    public enum CommandType {
        AKE,
        POLL
    }

    private String commandId;
    private CommandType commandType;

    public String getCommandId() {
        return commandId;
    }

    public CommandType getCommandType() {
        return commandType;
    }
}
