package com.assaabloy.mobilekeys.endpointApi.dto;

/** The kinds of SEOS command the server sends after setup. */
public enum SeosCommandType {
    ISSUE,
    REVOKE,
    UPDATE,
    POLL,
    UNINSTALL
}
