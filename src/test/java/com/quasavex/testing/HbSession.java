package com.quasavex.testing;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.quasavex.hummingbirdsvc.OnBootReceiver;
import com.quasavex.picovrlib.hummingbird.HummingBirdControllerService;
import com.quasavex.picovrlib.hummingbirdclient.HbClientActivity;

import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.stream.Collectors;

/**
 * The controller service app booted as the installed app com.quasavex.hummingbirdsvc, with one
 * controller in reach, for the client libraries that talk to it.
 */
public final class HbSession {

    public final ServiceHost host = new ServiceHost().asAssistant();
    public final FakeController controller = new FakeController("A4:C1:38:00:00:01", "PICO CONTROLLER");
    public HummingBirdControllerService service;

    /** Bluetooth on, and the service app installed, not yet running. */
    public HbSession install() {
        FakeController.bluetoothOn();
        PackageInfo assistant = new PackageInfo();
        assistant.packageName = ServiceHost.ASSISTANT_PACKAGE;
        shadowOf(host.app.getPackageManager()).installPackage(assistant);
        return this;
    }

    public HbSession boot() {
        install();
        host.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        host.pump();
        service = host.get(HummingBirdControllerService.class);
        return this;
    }

    /** Connects the controller through the client API and waits until its services are set up. */
    public void connect() throws InterruptedException {
        HbClientActivity.connectHbController(controller.mac);
        host.pump();
        controller.accept(ReflectionHelpers.getField(service, "bluetoothGatt"));
        host.pump();
        for (int i = 0; i < 500 && (HummingBirdControllerService.mCharBlock == null
                || HummingBirdControllerService.mCharBlock.getWriteType()
                != BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE); i++) {
            Thread.sleep(10);
        }
    }

    /** The controller's key packet: touch, then the key bits (A 0x02, App 0x04, B 0x08, C 0x10, D 0x20). */
    public void keys(int touchX, int touchY, int keyBits) {
        controller.sendPacket(controller.notify, FakeController.keyPacket(touchX, touchY, keyBits));
    }

    /** Waits, running the host, until Unity got this message. */
    public void awaitUnity(String message) throws InterruptedException {
        for (int i = 0; i < 500 && !unity().contains(message); i++) {
            host.pump();
            Thread.sleep(10);
        }
        if (!unity().contains(message)) {
            throw new AssertionError("Unity got no " + message + " but " + unity());
        }
    }

    public static List<String> unity() {
        return ShadowLog.getLogsForTag("UnityPlayer").stream().map(l -> l.msg).collect(Collectors.toList());
    }

    public void shutdown() {
        HummingBirdControllerService.QueueThread = false;
        HummingBirdControllerService.mCharBlock = null;
        HummingBirdControllerService.mCharIdentify = null;
        ReflectionHelpers.setStaticField(OnBootReceiver.class, "scanMode", false);
        ReflectionHelpers.setStaticField(OnBootReceiver.class, "lastScannedMac", "");
        HbClientActivity.unbindHbService(host.app);
        HbClientActivity.registerBindCallback(null);
        HbClientActivity.setPlatformType(-1);
    }
}
