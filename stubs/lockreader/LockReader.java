/*
 * Stand-in for a BLE lock reader: a device, not rebuilt. Written from the app's side of the
 * protocol. It advertises its lock service code and, once the app has subscribed to its
 * characteristic, sends the lock's APDUs as notifications, reads the app's answers from the app's
 * writes, and ends the session with an end-of-transmission fragment: SUCCESS when every answer
 * ended in status word 90 00, else READER_FAILURE carrying the first failing status word. It uses
 * Android's Bluetooth classes only; tests put it behind Robolectric's Bluetooth shadows.
 */
package lockreader;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.SystemClock;

import com.assaabloy.mobilekeys.api.ble.OpeningStatus;
import com.assaabloy.mobilekeys.api.ble.ScanConfiguration;
import com.assaabloy.mobilekeys.api.ble.util.UuidPair;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import app.secure.ApduCodec;
import app.secure.BleSecurityConfig;
import app.secure.LockProfileFragment;

public class LockReader {
    private static final UUID CLIENT_CONFIG_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final byte[] SW_SUCCESS = {(byte) 0x90, 0x00};

    private final UuidPair uuids;
    private final List<byte[]> apdus;
    private final List<byte[]> answers = new ArrayList<>();
    private final BleSecurityConfig framing = new BleSecurityConfig();
    private final ApduCodec answer = new ApduCodec();

    public LockReader(int lockServiceCode, List<byte[]> apdus) {
        this.uuids = ScanConfiguration.uuidsOf(lockServiceCode);
        this.apdus = apdus;
    }

    public List<byte[]> getAnswers() {
        return answers;
    }

    /**
     * The reader's GATT service: one characteristic that the app writes to and is notified on.
     */
    public BluetoothGattService createService() {
        BluetoothGattService service = new BluetoothGattService(uuids.getServiceUuid(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuids.getCharacteristicUuid(),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        characteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG_DESCRIPTOR_UUID, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(characteristic);
        return service;
    }

    /**
     * The advertisement as the app's scanner sees it: flags and the service UUID of the lock
     * service code.
     */
    public ScanResult advertisement(BluetoothDevice device, int rssi) {
        ByteBuffer record = ByteBuffer.allocate(21).order(ByteOrder.LITTLE_ENDIAN);
        record.put(new byte[] {2, 0x01, 0x06, 17, 0x07});
        UUID service = uuids.getServiceUuid();
        record.putLong(service.getLeastSignificantBits()).putLong(service.getMostSignificantBits());
        return new ScanResult(device, ScanRecord.parseFromBytes(record.array()), rssi, SystemClock.elapsedRealtimeNanos());
    }

    /**
     * The callback to put between the Bluetooth stack and the app's own: the reader sees what the
     * app writes and answers through the app's callback.
     */
    public BluetoothGattCallback connect(final BluetoothGatt gatt, final BluetoothGattCallback app) {
        return new BluetoothGattCallback() {
            private int next;

            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
                framing.updateMtu(mtu);
                app.onMtuChanged(g, mtu, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                app.onDescriptorWrite(g, descriptor, status);
                if (Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                    sendNext(descriptor.getCharacteristic());
                }
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
                byte[] fragment = characteristic.getValue();
                app.onCharacteristicWrite(g, characteristic, status);
                answer.feed(framing.parseFragment(fragment));
                if (answer.isComplete()) {
                    answers.add(answer.takeMessage());
                    sendNext(characteristic);
                }
            }

            private void sendNext(BluetoothGattCharacteristic characteristic) {
                List<LockProfileFragment> fragments;
                if (next < apdus.size()) {
                    fragments = framing.split(apdus.get(next++));
                } else {
                    fragments = Arrays.asList(new LockProfileFragment(LockProfileFragment.FragmentType.EXTENSION, 1, endOfTransmission()));
                }
                for (LockProfileFragment fragment : fragments) {
                    byte[] value = fragment.toBytes();
                    characteristic.setValue(value);
                    app.onCharacteristicChanged(gatt, characteristic, value);
                }
            }
        };
    }

    private byte[] endOfTransmission() {
        ByteArrayOutputStream eot = new ByteArrayOutputStream();
        for (byte[] apduAnswer : answers) {
            byte[] sw = apduAnswer.length < 2 ? apduAnswer : Arrays.copyOfRange(apduAnswer, apduAnswer.length - 2, apduAnswer.length);
            if (!Arrays.equals(sw, SW_SUCCESS)) {
                eot.write(OpeningStatus.READER_FAILURE.getCode());
                eot.write(sw, 0, sw.length);
                return eot.toByteArray();
            }
        }
        eot.write(OpeningStatus.SUCCESS.getCode());
        return eot.toByteArray();
    }
}
