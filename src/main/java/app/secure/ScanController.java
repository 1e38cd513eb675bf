/*
 * Keeps two flags: scanning records that the caller wants a scan, and leScanRunning whether the
 * platform scan was actually started. start sets the first and tries to start the platform scan,
 * pauseScanning stops only the platform scan, and resetTimeout restarts it while a scan is still
 * wanted. Platform results are mapped to a lock service code and, like scan errors, handed to the
 * listener through the executor.
 */
package app.secure;

import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.ParcelUuid;

import com.assaabloy.mobilekeys.api.ble.ScanConfiguration;
import com.assaabloy.mobilekeys.api.ble.util.UuidPair;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs the Bluetooth LE scan for the configured lock service codes. The scan is paused while a
 * reader session runs and resumes when the controller resets the timeout after it. Each sighting
 * of a configured reader goes to the listener on the executor.
 */
public class ScanController {
    private final Context context;
    private final TaskExecutor executor;
    private final ScanListener listener;
    private final ScanConfiguration configuration;
    private boolean scanning;
    private boolean leScanRunning;

    private final ScanCallback callback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // The scan record can be null, and a sighting whose service UUIDs match no configured
            // lock service code is dropped.
            Integer code = result.getScanRecord() == null ? null : configuration.findLockServiceCode(result.getScanRecord().getServiceUuids());
            if (code != null) {
                final ReaderSessionInfo info = new ReaderSessionInfo(result.getDevice().getAddress(), code, result.getRssi());
                // The listener is called from the executor rather than inside the platform
                // callback.
                executor.post(() -> listener.onScanReceived(info));
            }
        }

        @Override
        public void onScanFailed(final int errorCode) {
            executor.post(() -> listener.onScanError(errorCode));
        }
    };

    public ScanController(Context context, TaskExecutor executor, ScanListener listener, ScanConfiguration configuration) {
        this.context = context;
        this.executor = executor;
        this.listener = listener;
        this.configuration = configuration;
    }

    /**
     * Null while Bluetooth is off.
     */
    private BluetoothLeScanner leScanner() {
        return ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter().getBluetoothLeScanner();
    }

    private void startLeScan() {
        BluetoothLeScanner scanner = leScanner();
        // With Bluetooth off there is no scanner and leScanRunning stays false, so a later
        // resetTimeout or checkScanning tries again.
        if (scanner == null) {
            return;
        }
        // One filter per configured lock service code, matching that code's service UUID.
        List<ScanFilter> filters = new ArrayList<>();
        for (UuidPair uuids : configuration.lockServiceCodeUuids().values()) {
            filters.add(new ScanFilter.Builder().setServiceUuid(new ParcelUuid(uuids.getServiceUuid())).build());
        }
        ScanSettings settings = new ScanSettings.Builder().setScanMode(configuration.getScanMode().getAndroidScanMode()).build();
        scanner.startScan(filters, settings, callback);
        leScanRunning = true;
    }

    private void stopLeScan() {
        BluetoothLeScanner scanner = leScanner();
        // stopScan is only called for a scan this controller started, and the flag is cleared
        // either way.
        if (leScanRunning && scanner != null) {
            scanner.stopScan(callback);
        }
        leScanRunning = false;
    }

    public void start() {
        scanning = true;
        startLeScan();
        // The listener hears this even when no scanner was available and nothing started.
        listener.onScanningStarted();
    }

    public void pauseScanning() {
        stopLeScan();
    }

    public void resetTimeout() {
        if (scanning && !leScanRunning) {
            startLeScan();
        }
    }

    /**
     * Restarts a running scan, so that it picks up changed lock service codes or a Bluetooth
     * adapter turned on since.
     */
    public void checkScanning() {
        if (scanning) {
            stopLeScan();
            startLeScan();
        }
    }

    public void cancelScanning() {
        // Only a wanted scan is cancelled, so calling this twice reports onScanningStopped once.
        if (scanning) {
            scanning = false;
            stopLeScan();
            listener.onScanningStopped();
        }
    }

    public void release() {
        cancelScanning();
    }

    public boolean isScanning() {
        return scanning;
    }

    public void onReadersInRange() {
    }

    public void onNoReadersInRange() {
    }
}
