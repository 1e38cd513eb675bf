package com.assaabloy.mobilekeys.api.ble;

import android.os.ParcelUuid;

import com.assaabloy.mobilekeys.api.ble.util.UuidPair;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import app.secure.GattConfig;
import app.secure.ReaderConnectionParams;
import app.secure.SessionListener;

/**
 * What to scan for and how: the lock service codes that readers advertise, the opening triggers,
 * the scan mode and the tap sensitivity. Each lock service code stands for one GATT service and
 * its characteristic.
 */
public class ScanConfiguration {

    private static final String SERVICE_UUID_FORMAT = "%08x-7c1d-4e5a-9b3f-5e05c0de0001";
    private static final String CHARACTERISTIC_UUID_FORMAT = "%08x-7c1d-4e5a-9b3f-5e05c0de0002";

    private final OpeningTrigger[] openingTriggers;
    private final ScanMode scanMode;
    private final RssiSensitivity rssiSensitivity;
    private final GattConfig readerConnectionParams = new ReaderConnectionParams();
    private final Map<Integer, UuidPair> lockServiceCodeUuids = new LinkedHashMap<>();
    private SessionListener scanListener;

    private ScanConfiguration(Builder builder) {
        this.openingTriggers = builder.openingTriggers;
        this.scanMode = builder.scanMode;
        this.rssiSensitivity = builder.rssiSensitivity;
        setLockServiceCodes(builder.lockServiceCode);
    }

    public static UuidPair uuidsOf(int lockServiceCode) {
        return new UuidPair(UUID.fromString(String.format(Locale.ROOT, SERVICE_UUID_FORMAT, lockServiceCode)),
                UUID.fromString(String.format(Locale.ROOT, CHARACTERISTIC_UUID_FORMAT, lockServiceCode)));
    }

    /**
     * Replaces the codes. The map that lockServiceCodeUuids returned is updated in place, and a
     * running scan is told to check its filters.
     */
    public void setLockServiceCodes(Integer... lockServiceCodes) {
        lockServiceCodeUuids.clear();
        for (Integer code : lockServiceCodes) {
            lockServiceCodeUuids.put(code, uuidsOf(code));
        }
        if (scanListener != null) {
            scanListener.onScanCheck();
        }
    }

    public Map<Integer, UuidPair> lockServiceCodeUuids() {
        return lockServiceCodeUuids;
    }

    /**
     * The lock service code among the advertised service UUIDs, or null when none is configured.
     */
    public Integer findLockServiceCode(List<ParcelUuid> advertisedServices) {
        if (advertisedServices != null) {
            for (Map.Entry<Integer, UuidPair> entry : lockServiceCodeUuids.entrySet()) {
                if (advertisedServices.contains(new ParcelUuid(entry.getValue().getServiceUuid()))) {
                    return entry.getKey();
                }
            }
        }
        return null;
    }

    /**
     * The listener that hears when the lock service codes change.
     */
    public void setScanListener(SessionListener scanListener) {
        this.scanListener = scanListener;
    }

    public OpeningTrigger[] getOpeningTriggers() {
        return openingTriggers;
    }

    public ScanMode getScanMode() {
        return scanMode;
    }

    public GattConfig getReaderConnectionParams() {
        return readerConnectionParams;
    }

    public RssiConfiguration getReaderScanningParams() {
        return new RssiConfiguration(rssiSensitivity.getTapThreshold(), new SignalFilterCreator());
    }

    public static class Builder {
        private final OpeningTrigger[] openingTriggers;
        private final int lockServiceCode;
        private ScanMode scanMode = ScanMode.OPTIMIZE_POWER;
        private RssiSensitivity rssiSensitivity = RssiSensitivity.NORMAL;

        public Builder(OpeningTrigger[] openingTriggers, int lockServiceCode) {
            this.openingTriggers = openingTriggers;
            this.lockServiceCode = lockServiceCode;
        }

        public Builder setScanMode(ScanMode scanMode) {
            this.scanMode = scanMode;
            return this;
        }

        public Builder setRssiSensitivity(RssiSensitivity rssiSensitivity) {
            this.rssiSensitivity = rssiSensitivity;
            return this;
        }

        public ScanConfiguration build() {
            return new ScanConfiguration(this);
        }
    }
}
