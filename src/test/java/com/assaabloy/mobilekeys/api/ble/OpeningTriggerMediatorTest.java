/*
 * Feeds scans of one reader to an OpeningTriggerMediator that has a single tap trigger at high
 * RSSI sensitivity, and checks which scans open. A scan at -80 is too weak, while -60 and -40
 * open. Nothing opens before start, and after a successful tap the reader must be seen weak again
 * before it can open.
 */
package com.assaabloy.mobilekeys.api.ble;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class OpeningTriggerMediatorTest {
    private static final String ADDRESS = "00:11:22:33:44:55";

    private final ScanConfiguration configuration = new ScanConfiguration.Builder(new OpeningTrigger[] {new TapOpeningTrigger(null)}, 1)
            .setRssiSensitivity(RssiSensitivity.HIGH).build();
    private final OpeningTriggerMediator mediator = new OpeningTriggerMediator(configuration.getOpeningTriggers(), configuration.getReaderScanningParams());

    private OpeningTriggerAction.OpeningAction seen(int rssi) {
        return mediator.scanReceived(new Reader(ADDRESS, 1, rssi)).action();
    }

    @Test
    public void oneTapOpensTheReaderOnce() {
        mediator.start();
        assertEquals(OpeningTriggerAction.OpeningAction.NONE, seen(-80));
        assertEquals(OpeningTriggerAction.OpeningAction.OPEN, seen(-60));

        mediator.sessionFinished(ADDRESS, OpeningStatus.SUCCESS, OpeningType.TAP);
        // The reader is still close after the success, so there is no second opening until a weak
        // scan re-arms it.
        assertEquals(OpeningTriggerAction.OpeningAction.NONE, seen(-60));

        assertEquals(OpeningTriggerAction.OpeningAction.NONE, seen(-80));
        assertEquals(OpeningTriggerAction.OpeningAction.OPEN, seen(-60));
    }

    @Test
    public void nothingOpensBeforeTheScanStartsAndABusyReaderStaysFree() {
        assertEquals(OpeningTriggerAction.OpeningAction.NONE, seen(-40));
        mediator.start();
        // A BUSY finish does not block the reader from opening on the next strong scan.
        mediator.sessionFinished(ADDRESS, OpeningStatus.BUSY, OpeningType.TAP);
        assertEquals(OpeningTriggerAction.OpeningAction.OPEN, seen(-40));
    }
}
