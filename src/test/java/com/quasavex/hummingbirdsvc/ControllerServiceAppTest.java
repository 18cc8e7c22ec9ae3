/*
 * Runs the controller service side end to end under Robolectric. A boot broadcast starts
 * HummingBirdControllerService, whose created broadcast starts AutoConnectService. Tests then
 * drive the service through its binder, with a FakeController on the other end of GATT. They cover
 * the device switch and its permission, scanning and RSSI averaging, auto-connect choices,
 * connect, timeout and reconnect, key and command packets, over-the-air upgrade blocks with CRC,
 * and screen and Bluetooth shutdown. Part of the setup depends on the test's name, read through
 * the TestName rule, and stop() resets static flags after each test.
 */
package com.quasavex.hummingbirdsvc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.quasavex.picovrlib.hummingbird.HummingBirdAIDLService;
import com.quasavex.picovrlib.hummingbird.HummingBirdControllerService;
import com.quasavex.testing.FakeController;
import com.quasavex.testing.ServiceHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class ControllerServiceAppTest {

    static final String CONNECTED = HummingBirdControllerService.ACTION_BLEPICO_CONNECTED;
    static final String DISCONNECTED = HummingBirdControllerService.ACTION_BLEPICO_DISCONNECTED;

    ServiceHost host;
    HummingBirdControllerService service;
    HummingBirdAIDLService binder;
    /**
     * One controller per test, with a fixed MAC and the advertised name that scanning accepts.
     */
    FakeController controller = new FakeController("A4:C1:38:00:00:01", "PICO CONTROLLER");

    @Rule
    public TestName test = new TestName();

    /**
     * Runs before every test: Bluetooth on, a fresh host, name-based changes, then the boot
     * broadcast. The service's onBind result is wrapped in the AIDL interface, so tests call it as
     * a client would.
     */
    @Before
    public void boot() {
        FakeController.bluetoothOn();
        host = new ServiceHost();
        // Tests whose names begin with switchedOff start with the controller config status at 0.
        // Tests beginning with bluetoothOff start with the adapter off and the factory test marked
        // running. Both settings must be in place before the boot broadcast.
        if (test.getMethodName().startsWith("switchedOff")) {
            ServiceHost.setprop("persist.pvrcon.config.status", "0");
        } else if (test.getMethodName().startsWith("bluetoothOff")) {
            shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
            ServiceHost.setprop("pvr.factorytest.running", "1");
        }
        host.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        host.pump();
        service = host.get(HummingBirdControllerService.class);
        binder = HummingBirdAIDLService.Stub.asInterface(service.onBind(new Intent()));
    }

    @After
    public void stop() {
        // These are static, so they carry over into the next test unless reset here.
        HummingBirdControllerService.QueueThread = false;
        OnBootReceiver.scanMode = false;
        OnBootReceiver.lastScannedMac = "";
        HummingBirdControllerService.mCharBlock = null;
        HummingBirdControllerService.mCharIdentify = null;
    }

    /**
     * Every broadcast the host application has sent so far with the given action, in send order.
     */
    List<Intent> broadcasts(String action) {
        return shadowOf(host.app).getBroadcastIntents().stream().filter(i -> action.equals(i.getAction()))
                .collect(Collectors.toList());
    }

    /** Waits (running the main looper) until a broadcast of the action matches. */
    Intent await(String action, Predicate<Intent> match) throws InterruptedException {
        // Up to 1000 rounds of pump plus a 10 ms sleep, about 10 s in all. If nothing matches, it
        // fails with an AssertionError naming the action.
        for (int i = 0; i < 1000; i++) {
            host.pump();
            for (Intent intent : broadcasts(action)) {
                if (match.test(intent)) {
                    return intent;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no broadcast " + action);
    }

    /**
     * Service discovery counts as done once the static block characteristic exists and has been
     * switched to write-without-response.
     */
    static boolean discovered() {
        return HummingBirdControllerService.mCharBlock != null && HummingBirdControllerService.mCharBlock.getWriteType()
                == android.bluetooth.BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE;
    }

    BluetoothGatt gatt() {
        return ReflectionHelpers.getField(service, "bluetoothGatt");
    }

    /**
     * Connecting takes the binder call, the controller accepting the pending gatt, and then a wait
     * of up to 5 s for the OAD characteristics to be set.
     */
    void connect() throws Exception {
        binder.connectHummingBird(controller.mac);
        host.pump();
        controller.accept(gatt());
        host.pump();
        for (int i = 0; i < 500 && !discovered(); i++) {
            Thread.sleep(10);
        }
        assertTrue("OAD service set up", discovered());
    }

    @Test
    public void bootStartsTheServiceWhoseCreatedBroadcastStartsAutoConnectWhichBindsIt() {
        assertNotNull(service);
        assertEquals(1, broadcasts(HummingBirdControllerService.ACTION_HUMMINGBIRD_CONTROLLER_SERVICE_CREATED).size());
        AutoConnectService auto = host.get(AutoConnectService.class);
        assertNotNull(auto);
        assertEquals(service.onBind(new Intent()), ((HummingBirdAIDLService) ReflectionHelpers.getField(auto, "hbService")).asBinder());
        assertEquals("a bind is no start", 1, host.starts(HummingBirdControllerService.class));
        assertEquals(1, host.starts(AutoConnectService.class));
    }

    @Test
    public void switchedOffOnTheDeviceScanningAndConnectingWaitForTheSwitchBroadcast() throws Exception {
        // With the status at 0, scan and connect are refused. A switch-on broadcast is ignored
        // until the host holds PERMISSION_CONTROLLER; after that a scan starts.
        binder.scanBleDevice(true);
        binder.connectHummingBird(controller.mac);
        host.pump();
        assertEquals(HummingBirdControllerService.STATE_SCAN_STOPED, binder.getScanState());
        assertEquals(HummingBirdControllerService.STATE_DISCONNECTED, binder.getConnectionState());
        Intent on = new Intent(HummingBirdControllerService.ACION_BLE_HUMMINGBIRD_SWICH_STATE).putExtra("state", 1);
        host.app.sendBroadcast(on);
        host.pump();
        binder.scanBleDevice(true);
        host.pump();
        assertEquals("a sender without the permission is not heard", HummingBirdControllerService.STATE_SCAN_STOPED, binder.getScanState());
        shadowOf(host.app).grantPermissions(HummingBirdControllerService.PERMISSION_CONTROLLER);
        host.app.sendBroadcast(on);
        host.pump();
        binder.scanBleDevice(true);
        host.pump();
        assertEquals(HummingBirdControllerService.STATE_SCANING, binder.getScanState());
    }

    @Test
    public void autoConnectBindsTheExternalServiceWhenItRuns() {
        // A separate service instance answers the external package's bind intent. With AutoStart,
        // the auto-connect service ends up holding that instance's binder.
        android.os.IBinder external = org.robolectric.Robolectric.buildService(HummingBirdControllerService.class)
                .create().get().onBind(new Intent());
        Intent bind = new Intent(AutoConnectService.ACTION_HB_SERVICE).setPackage(AutoConnectService.HB_SERVICE_PACKAGE_NAME);
        host.runOther(new ComponentName(AutoConnectService.HB_SERVICE_PACKAGE_NAME, AutoConnectService.HB_SERVICE_CLASS_NAME),
                bind, external);
        AutoConnectService auto = host.get(AutoConnectService.class);
        auto.onStartCommand(new Intent().putExtra("AutoStart", true), 0, 9);
        host.pump();
        assertEquals(external, ((HummingBirdAIDLService) ReflectionHelpers.getField(auto, "hbService")).asBinder());
    }

    @Test
    public void scanBroadcastsNearbyControllersOnlyAndTheSwitchGatesIt() throws Exception {
        binder.scanBleDevice(true);
        host.pump();
        assertEquals(HummingBirdControllerService.STATE_SCANING, binder.getScanState());
        // Of three advertisers, only the first, named like a controller at -60, is broadcast and
        // listed. The same name at -70 and another name at -40 are not.
        controller.advertise(-60);
        new FakeController("A4:C1:38:00:00:02", "PICO CONTROLLER").advertise(-70);
        new FakeController("A4:C1:38:00:00:03", "Headphones").advertise(-40);
        host.pump();
        List<Intent> info = broadcasts(HummingBirdControllerService.ACION_BLE_DEVICE_INFO);
        assertEquals(1, info.size());
        assertEquals(controller.mac, info.get(0).getStringExtra("DeviceMac"));
        assertEquals(1, host.get(AutoConnectService.class).mScannedHbDeviceList.size());

        binder.scanBleDevice(false);
        host.pump();
        assertEquals(HummingBirdControllerService.STATE_SCAN_STOPED, binder.getScanState());
        shadowOf(host.app).grantPermissions(HummingBirdControllerService.PERMISSION_CONTROLLER);
        // Switch state 0 from a permitted sender turns the switch off, so a later scan request
        // stays stopped.
        host.app.sendBroadcast(new Intent(HummingBirdControllerService.ACION_BLE_HUMMINGBIRD_SWICH_STATE).putExtra("state", 0));
        host.pump();
        binder.scanBleDevice(true);
        host.pump();
        assertEquals("switched off", HummingBirdControllerService.STATE_SCAN_STOPED, binder.getScanState());
    }

    @Test
    public void bluetoothOffAtBootIsTurnedOnOnceTheFactoryTestIsNotRunning() throws Exception {
        // Waits 300 ms to show Bluetooth stays off while the factory test property is 1. Once it
        // reads 0, an AutoStart command turns the adapter on, which the test awaits for up to 1 s.
        Thread.sleep(300);
        assertFalse("the factory test runs", BluetoothAdapter.getDefaultAdapter().isEnabled());
        ServiceHost.setprop("pvr.factorytest.running", "0");
        host.get(AutoConnectService.class).onStartCommand(new Intent().putExtra("AutoStart", true), 0, 9);
        host.pump();
        for (int i = 0; i < 100 && !BluetoothAdapter.getDefaultAdapter().isEnabled(); i++) {
            Thread.sleep(10);
        }
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
    }

    @Test
    public void scannedDevicesAreAveragedPerMacAndAutoConnectPicksOne() throws Exception {
        AutoConnectService auto = host.get(AutoConnectService.class);
        binder.scanBleDevice(true);
        host.pump();
        // Two readings of one MAC merge into one entry with a count of 2 and the mean RSSI. The
        // mean of -40 and -51 is -45.5, kept as -45.
        controller.advertise(-40);
        host.pump();
        controller.advertise(-51);
        host.pump();
        HbDeviceInfo seen = auto.mScannedHbDeviceList.get(0);
        assertEquals(2, seen.getScanCount());
        assertEquals(-45, seen.getDeviceRssi());
        // addToDeviceList returns -1 for an RSSI of 0, and that reading is not recorded.
        assertEquals("zero RSSI is no reading", -1, auto.addToDeviceList(device("00:00:00:00:00:09", 0)));

        // Result codes: 1 for a single device in range, which also starts connecting; 2 for two
        // devices before a stored MAC is written; 3 once the stored ConnectedMacAddress matches
        // one of them; 0 when the only device is weaker than -50.
        assertEquals(1, autoConnect(auto, device(controller.mac, -45)));
        assertEquals(HummingBirdControllerService.STATE_CONNECTING, binder.getConnectionState());
        assertEquals(2, autoConnect(auto, device("A4:C1:38:00:00:05", -45), device("A4:C1:38:00:00:06", -48)));
        host.app.getSharedPreferences("HbServiceData", 0).edit().putString("ConnectedMacAddress", "A4:C1:38:00:00:06").commit();
        assertEquals(3, autoConnect(auto, device("A4:C1:38:00:00:05", -45), device("A4:C1:38:00:00:06", -48)));
        assertEquals("weaker than -50 is dropped", 0, autoConnect(auto, device("A4:C1:38:00:00:07", -55)));
    }

    static HbDeviceInfo device(String mac, int rssi) {
        HbDeviceInfo info = new HbDeviceInfo();
        info.setDeviceMacAddress(mac);
        info.setDeviceName("PICO CONTROLLER");
        info.setDeviceRssi(rssi);
        return info;
    }

    /** Runs an AutoConnect request whose scan window reports these devices; returns the broadcast result. */
    int autoConnect(AutoConnectService auto, HbDeviceInfo... inWindow) throws Exception {
        // The binder is swapped for a proxy. When auto-connect starts a scan, each given device is
        // fed in as an AddDevice command before the real scan call, so these devices fall in the
        // scan window. Every other call passes straight through.
        HummingBirdAIDLService real = ReflectionHelpers.getField(auto, "hbService");
        ReflectionHelpers.setField(auto, "hbService", java.lang.reflect.Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{HummingBirdAIDLService.class}, (proxy, method, args) -> {
                    if (method.getName().equals("scanBleDevice") && (Boolean) args[0]) {
                        for (HbDeviceInfo device : inWindow) {
                            auto.onStartCommand(new Intent().putExtra("AddDevice", true)
                                    .putExtra("DeviceMac", device.getDeviceMacAddress())
                                    .putExtra("DeviceRssi", device.getDeviceRssi()), 0, 1);
                        }
                    }
                    return method.invoke(real, args);
                }));
        // The result is the first auto-connect broadcast after those already sent, found by its
        // index in the full list.
        int before = broadcasts(AutoConnectService.ACTION_HB_NOTIFY_AUTO_CONNECT_STATE).size();
        auto.onStartCommand(new Intent().putExtra("AutoConnect", true).putExtra("UnityObjName", "Ctl"), 0, 2);
        Intent result = await(AutoConnectService.ACTION_HB_NOTIFY_AUTO_CONNECT_STATE,
                i -> broadcasts(AutoConnectService.ACTION_HB_NOTIFY_AUTO_CONNECT_STATE).indexOf(i) == before);
        ReflectionHelpers.setField(auto, "hbService", real);
        // The broadcast returns the UnityObjName given in the command, and -9 signals a missing
        // state extra.
        assertEquals("Ctl", result.getStringExtra("UnityObjName"));
        return result.getIntExtra("AutoConnectState", -9);
    }

    @Test
    public void connectDisconnectAndReconnectAfterALoss() throws Exception {
        // skipped in an earlier scan, while another controller was the stored one
        OnBootReceiver.scanMode = true;
        host.app.sendBroadcast(new Intent(HummingBirdControllerService.ACION_BLE_DEVICE_INFO).putExtra("DeviceMac", controller.mac));
        host.pump();
        connect();
        // A completed connection broadcasts the MAC, reports it through the binder and stores it
        // as ConnectedMacAddress in HbServiceData.
        Intent connected = await(CONNECTED, i -> true);
        assertEquals(controller.mac, connected.getStringExtra("connected_device_mac"));
        assertEquals(controller.mac, binder.getConnectDeviceMac());
        assertEquals(controller.mac, host.app.getSharedPreferences("HbServiceData", Context.MODE_PRIVATE)
                .getString("ConnectedMacAddress", null));
        // The controller must have received a descriptor write that enables notifications on its
        // notify characteristic.
        assertTrue("notifications on", controller.writtenDescriptors.stream().anyMatch(d -> d.getCharacteristic() == controller.notify
                && java.util.Arrays.equals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, d.getValue())));

        binder.disconnectHummingBird();
        host.pump();
        // A disconnect through the binder is flagged isDisconnectManually and leaves scan mode
        // off.
        assertTrue(await(DISCONNECTED, i -> true).getBooleanExtra("isDisconnectManually", false));
        assertEquals(HummingBirdControllerService.STATE_DISCONNECTED, binder.getConnectionState());
        assertFalse("a manual disconnect starts no scan", OnBootReceiver.scanMode);

        connect();
        // A link loss sends one disconnect with the flag false, turns scan mode on and starts
        // scanning. The stored MAC advertising again at -55 is then connected.
        controller.lose();
        host.pump();
        assertEquals(1, broadcasts(DISCONNECTED).stream().filter(i -> !i.getBooleanExtra("isDisconnectManually", true)).count());
        assertTrue("scan mode", OnBootReceiver.scanMode);
        assertEquals(HummingBirdControllerService.STATE_SCANING, binder.getScanState());
        controller.advertise(-55);
        host.pump();
        assertEquals("the stored MAC is reconnected", HummingBirdControllerService.STATE_CONNECTING, binder.getConnectionState());
    }

    @Test
    public void connectTimesOutAfterTenSecondsAndRefusesNonMacs() throws Exception {
        // A string that is not a MAC leaves the state disconnected.
        binder.connectHummingBird("not-a-mac");
        host.pump();
        assertEquals(HummingBirdControllerService.STATE_DISCONNECTED, binder.getConnectionState());
        binder.connectHummingBird(controller.mac);
        host.pump();
        assertEquals(HummingBirdControllerService.STATE_CONNECTING, binder.getConnectionState());
        BluetoothGatt attempt = gatt();
        // A connect attempt times out after 10 s of looper time. There is no timeout at 9.9 s and
        // one broadcast by 10.1 s; the state returns to disconnected and the pending gatt is
        // closed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(9900));
        assertTrue(broadcasts(HummingBirdControllerService.ACTION_BLE_TIMEOUT).isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(1, broadcasts(HummingBirdControllerService.ACTION_BLE_TIMEOUT).size());
        assertEquals(HummingBirdControllerService.STATE_DISCONNECTED, binder.getConnectionState());
        assertTrue("the pending attempt is ended", shadowOf(attempt).isClosed());
    }

    @Test
    public void keyPacketsReachTheBinderAndDuplicatesAreDropped() throws Exception {
        // A controller with oad false never sets up the OAD service, yet its key packets still
        // reach the binder.
        FakeController plain = new FakeController("A4:C1:38:00:00:04", "PICO CONTROLLER");
        plain.oad = false;
        binder.connectHummingBird(plain.mac);
        host.pump();
        plain.accept(gatt());
        host.pump();
        // keyPacket takes touch x, touch y and a key mask. getHBKeyEvent returns eight ints, with
        // touch x and y first.
        plain.sendPacket(plain.notify, FakeController.keyPacket(30, 40, 0x02));
        assertArrayEquals("a controller without the OAD service", new int[]{30, 40, 1, 0, 0, 0, 0, 0}, binder.getHBKeyEvent());
        binder.disconnectHummingBird();
        host.pump();

        connect();
        assertArrayEquals(new int[8], binder.getHBKeyEvent());
        // touch (201, 300), keys A (bit 1) and D (bit 5)
        controller.sendPacket(controller.notify, FakeController.keyPacket(201, 300, 0x22));
        // Mask 0x22 sets the entries at index 2 and 6. Mask 0xC4 sets index 3 and puts 3 in the
        // last entry.
        assertArrayEquals(new int[]{201, 300, 1, 0, 0, 0, 1, 0}, binder.getHBKeyEvent());
        controller.sendPacket(controller.notify, FakeController.keyPacket(10, 20, 0xC4));
        assertArrayEquals(new int[]{10, 20, 0, 1, 0, 0, 0, 3}, binder.getHBKeyEvent());
        ShadowLog.clear();
        // Repeating the same packet is logged as a duplicate, and a three-byte packet leaves the
        // last key state in place.
        controller.sendPacket(controller.notify, FakeController.keyPacket(10, 20, 0xC4));
        assertTrue(ShadowLog.getLogsForTag("HummingBirdControllerService").stream().anyMatch(l -> l.msg.equals("data duplicate!")));
        controller.send(1, 2, 3);
        assertArrayEquals("short packets are missed data", new int[]{10, 20, 0, 1, 0, 0, 0, 3}, binder.getHBKeyEvent());
    }

    @Test
    public void commandRepliesSetCoefficientsVersionAndMagnetMode() throws Exception {
        connect();
        // Replies start with 0xA8, then a length and a command byte. For command 0x08 the test
        // expects 133 both in the version broadcast and from getBLEVersion.
        controller.send(0xA8, 6, 0x08, 0x0B, 0x01);
        Intent version = await(HummingBirdControllerService.ACION_BLE_HUMMINGBIRD_VERSION_TYPE, i -> true);
        assertEquals("133", version.getStringExtra("hummingbirdVersion"));
        assertEquals(133, binder.getBLEVersion());
        // Command 0x09 with 1 sets magnet mode. Commands 0x03 and 0x06 fill the calibration array
        // at offsets 0 and 48. The array is read before the replies, so the checks show the
        // service writes into that same array.
        controller.send(0xA8, 3, 0x09, 1);
        assertTrue(ReflectionHelpers.<Boolean>getField(service, "magModeFlag"));
        byte[] calibration = ReflectionHelpers.getField(service, "magCalibrationData");
        controller.send(0xA8, 6, 0x03, 1, 2, 3, 4);
        controller.send(0xA8, 4, 0x06, 9, 8);
        assertArrayEquals(new byte[]{1, 2, 3, 4}, java.util.Arrays.copyOf(calibration, 4));
        assertArrayEquals(new byte[]{9, 8}, java.util.Arrays.copyOfRange(calibration, 48, 50));
    }

    /**
     * Writes the image to a temporary file deleted when the JVM exits, and returns its path for
     * setBinPath.
     */
    static String write(byte[] image) throws java.io.IOException {
        File bin = File.createTempFile("image", ".bin");
        bin.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(bin)) {
            out.write(image);
        }
        return bin.getPath();
    }

    @Test
    public void otaSkipsAnImageOfTheControllersTypeAndWritesCrcBlocksOfTheOtherAfterTenSeconds() throws Exception {
        connect();
        controller.send(0xA8, 6, 0x08, 0x02, 0x00);
        Intent version = await(HummingBirdControllerService.ACION_BLE_HUMMINGBIRD_VERSION_TYPE, i -> true);
        assertEquals("an even reply is type a", "a", version.getStringExtra("hummingbirdType"));
        assertNull("no image loaded", binder.getFileImageType());
        // Byte values of i * 7 make each block's payload recognisable when checked later.
        byte[] image = new byte[32];
        for (int i = 0; i < image.length; i++) {
            image[i] = (byte) (i * 7);
        }
        image[4] = 0x04;     // version 4: image a, the controller's own type
        image[5] = 0;
        image[6] = 0x08;     // 8 words: 2 blocks
        image[7] = 0;
        // Image a matches the controller's type a. The upgrade starts, but after the
        // version-or-type broadcast no blocks are written.
        binder.setBinPath(write(image), false);
        assertEquals("a", binder.getFileImageType());
        assertTrue(binder.startUpgrade());
        // Idling 10 s of looper time only releases the start. The check that follows runs off the
        // main thread, so its broadcast is awaited afterwards.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10000));
        assertTrue("the main thread does not wait for the GATT", broadcasts(HummingBirdControllerService.ACION_BLE_OTA_VERSIONORTYPE).isEmpty());
        await(HummingBirdControllerService.ACION_BLE_OTA_VERSIONORTYPE, i -> true);
        Thread.sleep(300);
        host.pump();
        assertTrue("no blocks", broadcasts(HummingBirdControllerService.ACION_BLE_OTA_UPGRADE_PROGRES).isEmpty());

        // Version 5 makes image b with file version 2, unlike the controller's type, so this time
        // blocks are written.
        image[4] = 0x05;     // version 5: image b, file version 2
        binder.setBinPath(write(image), false);
        assertEquals(2, binder.getFileVersion());
        assertEquals("b", binder.getFileImageType());
        assertTrue(binder.startUpgrade());
        // Nothing is written before 10 s. After that, the first progress broadcast reads 50, one
        // of two blocks, and the upgrade succeeds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(9000));
        assertTrue(broadcasts(HummingBirdControllerService.ACION_BLE_OTA_UPGRADE_PROGRES).isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(50, await(HummingBirdControllerService.ACION_BLE_OTA_UPGRADE_PROGRES, i -> true).getIntExtra("progress", 0));
        await(HummingBirdControllerService.ACION_BLE_OTA_SUCCESS, i -> true);
        // The last block write holds block index 1 in byte 0, the image's bytes 16 to 31 from byte
        // 2, and then the CRC of the first 18 bytes, low byte first.
        byte[] last = controller.lastWritten();
        assertEquals(1, last[0]);
        assertArrayEquals(java.util.Arrays.copyOfRange(image, 16, 32), java.util.Arrays.copyOfRange(last, 2, 18));
        int crc = crc16Modbus(last, 18);
        assertEquals(crc & 0xFF, last[18] & 0xFF);
        assertEquals(crc >> 8, last[19] & 0xFF);
        // A reply on the block characteristic after success raises no LARK2 failure. stopUpgrade
        // with nothing running returns true without one.
        controller.send(controller.block, 2, 0);
        assertTrue(broadcasts(HummingBirdControllerService.ACION_BLE_LARK2_OTA_FAILED).isEmpty());
        assertTrue(binder.stopUpgrade());
        assertTrue("nothing to cancel", broadcasts(HummingBirdControllerService.ACION_BLE_LARK2_OTA_FAILED).isEmpty());

        // With this characteristic among those the controller leaves unanswered, the next upgrade
        // ends in the LARK2 failure broadcast after its 10 s wait, and a new start is then
        // accepted.
        controller.unanswered.add(UUID.fromString("f000ffc1-0451-4000-b000-000000000000"));
        assertTrue(binder.startUpgrade());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10000));
        await(HummingBirdControllerService.ACION_BLE_LARK2_OTA_FAILED, i -> true);
        assertTrue("the image header went unanswered: a new start is taken", binder.startUpgrade());
    }

    /**
     * CRC-16/MODBUS: start at 0xFFFF, xor each byte into the low bits, then shift right eight
     * times, xoring 0xA001 whenever the bit shifted out is 1. With length 0 it returns 0xFFFF.
     */
    static int crc16Modbus(byte[] data, int length) {
        int crc = 0xFFFF;
        for (int i = 0; i < length; i++) {
            crc ^= data[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
            }
        }
        return crc;
    }

    @Test
    public void screenOffDisconnectsAfterFiveMinutesOrTheSetDelayAndScreenOnRescans() throws Exception {
        connect();
        // Screen off disconnects after 300 s by default: still connected at 299 s, disconnected at
        // 300 s with the manual flag set. Screen on then turns scan mode on and starts scanning.
        host.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(299_000));
        assertEquals(HummingBirdControllerService.STATE_CONNECTED, binder.getConnectionState());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1_000));
        host.pump();
        assertEquals(HummingBirdControllerService.STATE_DISCONNECTED, binder.getConnectionState());
        assertTrue(broadcasts(DISCONNECTED).get(0).getBooleanExtra("isDisconnectManually", false));
        host.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        host.pump();
        assertTrue(OnBootReceiver.scanMode);
        assertEquals(HummingBirdControllerService.STATE_SCANING, binder.getScanState());

        connect();
        // persist.psensor.sleep.delay replaces the default: 30 gives a disconnect at 30 s but not
        // at 29.9 s.
        ServiceHost.setprop("persist.psensor.sleep.delay", "30");
        host.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(29_900));
        assertEquals(HummingBirdControllerService.STATE_CONNECTED, binder.getConnectionState());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        host.pump();
        assertEquals("the set delay, in seconds", HummingBirdControllerService.STATE_DISCONNECTED, binder.getConnectionState());

        connect();
        // Bluetooth turning off disconnects as well, making three disconnect broadcasts, one for
        // each case.
        host.app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        host.pump();
        assertEquals(HummingBirdControllerService.STATE_DISCONNECTED, binder.getConnectionState());
        assertEquals(3, broadcasts(DISCONNECTED).size());
    }
}
