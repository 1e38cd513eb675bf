package app.secure;

import com.assaabloy.mobilekeys.api.ble.RssiConfiguration;
import com.assaabloy.mobilekeys.api.ble.ScanConfiguration;

/**
 * The scan and signal settings that belong to one kind of reader.
 */
public interface BleReaderProfile {
    ScanConfiguration getScanConfiguration();

    RssiConfiguration getRssiConfiguration();
}
