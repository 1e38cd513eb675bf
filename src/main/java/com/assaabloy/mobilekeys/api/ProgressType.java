package com.assaabloy.mobilekeys.api;

import com.assaabloy.mobilekeys.endpointApi.dto.SeosCommandType;

/** What the server's current command does, one type per SEOS command type. */
public enum ProgressType {
    ISSUE,
    REVOKE,
    UPDATE,
    POLL,
    UNINSTALL;

    public static ProgressType fromCommandType(SeosCommandType commandType) {
        return valueOf(commandType.name());
    }
}
