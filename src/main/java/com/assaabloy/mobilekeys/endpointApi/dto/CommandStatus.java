package com.assaabloy.mobilekeys.endpointApi.dto;

/** The outcome the phone reports for a server command. */
public enum CommandStatus {
    OK,
    FAILED
}
