package com.assaabloy.mobilekeys.endpointApi.dto;

/** A setup command asking the phone to wait and then acknowledge. */
public class PollForMoreData extends SetupCommand {
    private long pollIntervalMillis;

    public long getPollIntervalMillis() {
        return pollIntervalMillis;
    }
}
