/*
 * Builds a readable record of one opening attempt. Each callback appends a text line to an ordered
 * list or bumps a fragment counter. The end-of-transmission, timeout and close-with-status
 * callbacks also set the status, which keeps whichever of them ran last, and toString renders
 * everything.
 */
package com.assaabloy.mobilekeys.api.ble;

import java.util.ArrayList;
import java.util.List;

import app.secure.EotMessage;
import app.secure.TimeoutReason;

/**
 * The record of one attempt to open a reader: what happened, in order, and how it ended.
 */
public class BleSessionReport {
    private final OpeningTriggerAction action;
    /**
     * Text lines in the order the callbacks arrived; nothing clears them, so one report serves one
     * attempt.
     */
    private final List<String> events = new ArrayList<>();
    private OpeningStatus openingStatus;
    /**
     * Only counts are kept; the fragment bytes passed in are not stored.
     */
    private int fragmentsReceived;
    private int fragmentsSent;

    public BleSessionReport(OpeningTriggerAction action) {
        this.action = action;
    }

    public void logEvent(String event) {
        events.add(event);
    }

    public void onConnect(int statusCode) {
        logEvent("Connected, " + statusCode);
    }

    public void fragmentReceived(byte[] fragment) {
        fragmentsReceived++;
    }

    public void sendingFragment(byte[] fragment) {
        fragmentsSent++;
    }

    public void onEotReceived(EotMessage eotMessage) {
        openingStatus = eotMessage.getStatus();
        logEvent("End of transmission: " + openingStatus);
    }

    public void onTimeout(TimeoutReason reason) {
        openingStatus = OpeningStatus.TIMED_OUT;
        logEvent("Timed out: " + reason.label);
    }

    public void onDisconnect(SessionState state) {
        logEvent("Disconnected in " + state);
    }

    /**
     * Only a disconnect of this attempt's reader counts.
     */
    public void onAclDisconnect(String address) {
        // Compares with equals against the action's reader address, so the two address strings
        // must match exactly, letter case included.
        if (action.getReaderAddress().equals(address)) {
            logEvent("Link dropped");
        }
    }

    public void onClose() {
        logEvent("Closed");
    }

    public void onClose(OpeningStatus status) {
        // The status is set before onClose logs, and it overwrites one set earlier by an
        // end-of-transmission or timeout.
        openingStatus = status;
        onClose();
    }

    /**
     * Null while the attempt has not ended.
     */
    public OpeningStatus getOpeningStatus() {
        return openingStatus;
    }

    @Override
    public String toString() {
        return "BleSessionReport{reader=" + action.getReaderAddress() + ", type=" + action.openingType() + ", status="
                + openingStatus + ", received=" + fragmentsReceived + ", sent=" + fragmentsSent + ", events=" + events + '}';
    }
}
