/*
 * Acts as a BLE controller on Robolectric's Bluetooth shadows: advertise feeds a scan result to
 * each registered LE scan callback, and accept builds the data, IO and update GATT services on the
 * app's connecting gatt and wraps the app's callback. send and sendPacket deliver notifications
 * straight into that callback, and lose drops the link. accept must run before send, lose or
 * lastWritten, because they use the gatt and callback it stores. The wrapper puts discovered
 * services into handle order, records descriptor writes, and acknowledges writes 2 ms later on a
 * background thread, or never for UUIDs in unanswered.
 */
package com.quasavex.testing;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;

import com.quasavex.picovrlib.hummingbird.GattInfo;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * A BLE controller played on Robolectric's Bluetooth: it is scanned, exposes the controller's GATT
 * services and sends notifications. Write callbacks arrive asynchronously, as from the BLE stack.
 */
public final class FakeController {

    public final String mac;
    public final String name;
    /**
     * Set by accept and used by send(int...) as its default characteristic.
     */
    public BluetoothGattCharacteristic notify;
    public BluetoothGattCharacteristic block;
    /**
     * Filled by the callback wrapper in arrival order; the copy-on-write list can be read while it
     * is being appended to.
     */
    public final List<BluetoothGattDescriptor> writtenDescriptors = new CopyOnWriteArrayList<>();
    /** Characteristics whose writes the controller never answers. */
    public final Set<UUID> unanswered = ConcurrentHashMap.newKeySet();
    /** Whether the controller offers the OAD (firmware update) service. */
    public boolean oad = true;
    private BluetoothGatt gatt;
    /**
     * The app's own callback, which the wrapper forwards to and which sendPacket calls directly.
     */
    private BluetoothGattCallback service;
    /**
     * A single thread, so scheduled acknowledgements never run at the same time as one another.
     */
    private final ScheduledExecutorService stack = Executors.newSingleThreadScheduledExecutor();

    public FakeController(String mac, String name) {
        this.mac = mac;
        this.name = name;
    }

    public static void bluetoothOn() {
        // Turns on Robolectric's default adapter, so code that checks whether Bluetooth is enabled
        // finds it on.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    /** Shows up in the running BLE scans with this signal strength. */
    public void advertise(int rssi) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(mac);
        shadowOf(device).setName(name);
        // The scan record is null and the timestamp 0, so only the device, its name and rssi carry
        // data.
        ScanResult result = new ScanResult(device, null, rssi, 0);
        // Only scans running at this moment get the result; with no scan registered, nothing is
        // delivered.
        for (ScanCallback scan : shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks()) {
            scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    /** Accepts the pending GATT connection of the given gatt and offers the controller's services. */
    public void accept(BluetoothGatt connecting) {
        // Kept for send, lose and lastWritten.
        gatt = connecting;
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        BluetoothGattService data = service(GattInfo.HB_DATA_SERVICE);
        notify = characteristic(data, GattInfo.HB_NOTIFY_CHARACTERISTIC);
        characteristic(data, GattInfo.HB_WRITE_CHARACTERISTIC);
        BluetoothGattService io = service(GattInfo.IO_SERVICE);
        characteristic(io, UUID.fromString("f000ccc1-0451-4000-b000-000000000000"));
        characteristic(io, UUID.fromString("f000ccc2-0451-4000-b000-000000000000"));
        // Built even when oad is false, so block is always set after accept.
        BluetoothGattService update = service(GattInfo.OAD_SERVICE);
        characteristic(update, UUID.fromString("f000ffc1-0451-4000-b000-000000000000"));
        block = characteristic(update, UUID.fromString("f000ffc2-0451-4000-b000-000000000000"));
        // With oad false, the update service is left out of discovery.
        BluetoothGattService[] inHandleOrder = oad ? new BluetoothGattService[]{data, io, update}
                : new BluetoothGattService[]{data, io};
        for (BluetoothGattService service : inHandleOrder) {
            shadow.addDiscoverableService(service);
        }
        // Only these two characteristics are allowed to notify on the shadow.
        shadow.allowCharacteristicNotification(notify);
        shadow.allowCharacteristicNotification(block);
        // The app's callback is captured before it is replaced, and the wrapper forwards to it.
        BluetoothGattCallback service = shadow.getGattCallback();
        this.service = service;
        // onCharacteristicChanged is not wrapped, because sendPacket calls the app's callback
        // itself.
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
                service.onConnectionStateChange(g, status, state);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                // a device lists its services in handle order (Robolectric keeps them in a set)
                List<BluetoothGattService> services = ReflectionHelpers.getField(shadow, "services");
                services.clear();
                services.addAll(Arrays.asList(inHandleOrder));
                // Forwarded only after the reorder, so the app sees data, IO, then update.
                service.onServicesDiscovered(g, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                // A write to a UUID in unanswered gets no onCharacteristicWrite, so code that
                // waits for the acknowledgement never receives it.
                if (unanswered.contains(c.getUuid())) {
                    return;
                }
                // The acknowledgement arrives 2 ms later on the stack thread, not within the app's
                // write call.
                stack.schedule(() -> service.onCharacteristicWrite(g, c, status), 2, TimeUnit.MILLISECONDS);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                // Recorded before it is acknowledged; descriptor writes are never held back.
                writtenDescriptors.add(d);
                stack.schedule(() -> service.onDescriptorWrite(g, d, status), 2, TimeUnit.MILLISECONDS);
            }
        });
        // Drives onConnectionStateChange through the wrapper to the app.
        shadow.notifyConnection(mac);
    }

    /** The controller sends a notification on the characteristic. */
    public void send(BluetoothGattCharacteristic characteristic, int... value) {
        // Each int is narrowed to its low 8 bits, so 0xFF or 0x1FF both become (byte) 0xFF and
        // tests need no casts.
        byte[] bytes = new byte[value.length];
        for (int i = 0; i < value.length; i++) {
            bytes[i] = (byte) value[i];
        }
        sendPacket(characteristic, bytes);
    }

    public void send(int... value) {
        send(notify, value);
    }

    public void sendPacket(BluetoothGattCharacteristic characteristic, byte[] packet) {
        // The value is set before the callback, because the app reads it from the characteristic;
        // the call runs on the caller's thread.
        characteristic.setValue(packet);
        service.onCharacteristicChanged(gatt, characteristic);
    }

    /** The link drops without the app asking. */
    public void lose() {
        // Reaches the app through the wrapper's onConnectionStateChange.
        shadowOf(gatt).notifyDisconnection(mac);
    }

    public byte[] lastWritten() {
        return shadowOf(gatt).getLatestWrittenBytes();
    }

    private static BluetoothGattService service(UUID uuid) {
        return new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    }

    private static BluetoothGattCharacteristic characteristic(BluetoothGattService service, UUID uuid) {
        // Notify and both write properties, plus a client characteristic config descriptor, so
        // enabling notifications has a descriptor to write.
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_WRITE
                        | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        c.addDescriptor(new BluetoothGattDescriptor(GattInfo.CLIENT_CHARACTERISTIC_CONFIG,
                BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(c);
        return c;
    }

    /** A 20-byte key packet: touch x/y and the key byte, as the controller's firmware lays them out. */
    public static byte[] keyPacket(int touchX, int touchY, int keys) {
        // For example, touchX 101, touchY 300 and keys 0x02 give byte 16 = 50, byte 15 = 0x80 (the
        // low bit of X), byte 17 = 300 & 0xFF = 44 and byte 18 = 0x02 | 1 = 0x03 (bit 8 of Y);
        // every other byte stays 0 except byte 0.
        byte[] packet = new byte[20];
        packet[16] = (byte) (touchX / 2);
        packet[15] = (byte) ((touchX % 2) << 7);
        packet[17] = (byte) (touchY & 0xFF);
        packet[18] = (byte) (keys | (touchY > 255 ? 1 : 0));
        packet[0] = 0x01;
        return packet;
    }
}
