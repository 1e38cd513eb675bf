/*
 * Checks that findLockServiceCode picks the configured lock service code whose service UUID a
 * reader advertises, and returns null otherwise.
 */
package com.assaabloy.mobilekeys.api.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.ParcelUuid;

import java.util.List;
import java.util.UUID;

import org.junit.Test;

public class ScanConfigurationTest {

    private final ScanConfiguration configuration = new ScanConfiguration.Builder(new OpeningTrigger[0], 1).build();

    private static List<ParcelUuid> advertising(int lockServiceCode) {
        // The random UUID comes first, so a match has to look past the first advertised entry.
        return List.of(new ParcelUuid(UUID.randomUUID()), new ParcelUuid(ScanConfiguration.uuidsOf(lockServiceCode).getServiceUuid()));
    }

    @Test
    public void aReaderAdvertisingAConfiguredCodeMatches() {
        configuration.setLockServiceCodes(3, 7);
        assertEquals(Integer.valueOf(7), configuration.findLockServiceCode(advertising(7)));
    }

    @Test
    public void aReaderAdvertisingAnotherCodeDoesNotMatch() {
        configuration.setLockServiceCodes(3, 7);
        assertNull(configuration.findLockServiceCode(advertising(1)));
        // A null advertisement list gives null instead of an exception.
        assertNull(configuration.findLockServiceCode(null));
    }
}
