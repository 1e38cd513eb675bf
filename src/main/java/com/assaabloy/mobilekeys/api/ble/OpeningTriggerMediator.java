package com.assaabloy.mobilekeys.api.ble;

/**
 * Asks the opening triggers about each scanned reader while scanning runs. A reader whose session
 * has just finished is not opened again until the triggers let it go (the phone moved away) or no
 * reader is in range, so one tap opens once.
 */
public class OpeningTriggerMediator {
    private final OpeningTrigger[] triggers;
    private final RssiConfiguration rssiConfiguration;
    private boolean started;
    private String finishedReaderAddress;

    public OpeningTriggerMediator(OpeningTrigger[] triggers, RssiConfiguration rssiConfiguration) {
        this.triggers = triggers;
        this.rssiConfiguration = rssiConfiguration;
    }

    /**
     * The triggers here decide on scan results alone, so the scanner is not kept.
     */
    public void create(BleScanner scanner) {
    }

    public void start() {
        started = true;
    }

    public void stop() {
        started = false;
    }

    public void destroy() {
        stop();
        finishedReaderAddress = null;
    }

    public OpeningTriggerAction scanReceived(Reader reader) {
        OpeningTriggerAction action = OpeningTriggerAction.none(reader);
        if (!started) {
            return action;
        }
        for (OpeningTrigger trigger : triggers) {
            action = trigger.scanReceived(reader, rssiConfiguration);
            if (action.action() == OpeningTriggerAction.OpeningAction.OPEN) {
                break;
            }
        }
        if (reader.address().equals(finishedReaderAddress)) {
            if (action.action() == OpeningTriggerAction.OpeningAction.NONE) {
                finishedReaderAddress = null;
            }
            return OpeningTriggerAction.none(reader);
        }
        return action;
    }

    /**
     * A reader that was busy was never opened, so it stays free.
     */
    public void sessionFinished(String readerAddress, OpeningStatus status, OpeningType openingType) {
        if (status != OpeningStatus.BUSY) {
            finishedReaderAddress = readerAddress;
        }
    }

    public void readersInRange() {
    }

    public void noReadersInRange() {
        finishedReaderAddress = null;
    }
}
