/*
 * Holds one reader's UUID, label, RSSI threshold and BLE profile. The scan and RSSI configurations
 * are not stored; they are fetched from the profile on each call.
 */
package app.secure;

import com.assaabloy.mobilekeys.api.ble.RssiConfiguration;
import com.assaabloy.mobilekeys.api.ble.ScanConfiguration;

import java.util.UUID;

public class ReaderInfo {
    private final UUID uuid;
    private final BleReaderProfile profile;
    private final String label;
    private final Integer rssiThreshold;

    public ReaderInfo(UUID uuid, BleReaderProfile profile, String label, Integer rssiThreshold) {
        this.uuid = uuid;
        this.profile = profile;
        this.label = label;
        this.rssiThreshold = rssiThreshold;
    }

    public UUID getUuid() {
        return uuid;
    }

    public BleReaderProfile getProfile() {
        return profile;
    }

    /**
     * This and getRssiConfiguration delegate to the profile, so a null profile makes both throw
     * NullPointerException.
     */
    public ScanConfiguration getProfileConfig() {
        return profile.getScanConfiguration();
    }

    public String getLabel() {
        return label;
    }

    public RssiConfiguration getRssiConfiguration() {
        return profile.getRssiConfiguration();
    }

    public Integer getRssiThreshold() {
        return rssiThreshold;
    }
}
