/*
 * Boots the controller service app with a boot broadcast, then takes one controller through scan,
 * advertise, connect, key packet and disconnect by calling the AIDL binder that AutoConnectService
 * holds, printing running services, new broadcasts and binder state after each stage. The field
 * seen carries over between printBroadcasts calls, so each call prints only what was sent since
 * the last one. The order matters: the binder is read after the boot has been pumped, and accept
 * is given the service's GATT field only after connectHummingBird has been pumped.
 */
package starts;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Intent;

import com.quasavex.hummingbirdsvc.AutoConnectService;
import com.quasavex.picovrlib.hummingbird.HummingBirdAIDLService;
import com.quasavex.picovrlib.hummingbird.HummingBirdControllerService;
import com.quasavex.testing.FakeController;
import com.quasavex.testing.ServiceHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

/**
 * Start of the controller service app: boots it as Android would (BOOT_COMPLETED to its receiver;
 * the services it starts are created, started and bound) and drives one controller, played on
 * Robolectric's Bluetooth. Run by name: mvn -B -q test -Dtest=ControllerServiceStart
 */
@RunWith(RobolectricTestRunner.class)
public class ControllerServiceStart {

    /**
     * Index of the first broadcast not yet printed; it only grows within a test instance, so no
     * intent is printed twice.
     */
    private int seen;

    @Test
    public void start() throws Exception {
        FakeController.bluetoothOn();
        ServiceHost host = new ServiceHost();
        host.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        host.pump();
        // getRunningServices(10) returns at most ten entries, so any further running services
        // would not be listed.
        for (ActivityManager.RunningServiceInfo info : host.app.getSystemService(ActivityManager.class).getRunningServices(10)) {
            System.out.println("running: " + info.service.flattenToShortString());
        }
        printBroadcasts(host);
        HummingBirdControllerService service = host.get(HummingBirdControllerService.class);
        // hbService is a private field read by reflection; if the bind has not completed it is
        // null, and every binder call below would then throw NullPointerException.
        HummingBirdAIDLService binder = ReflectionHelpers.getField(host.get(AutoConnectService.class), "hbService");
        System.out.println("AutoConnectService is bound to the controller service: " + (binder != null));

        FakeController controller = new FakeController("A4:C1:38:00:00:01", "PICO CONTROLLER");
        binder.scanBleDevice(true);
        host.pump();
        System.out.println("scan state: " + binder.getScanState());
        controller.advertise(-58);
        host.pump();
        printBroadcasts(host);

        binder.connectHummingBird(controller.mac);
        host.pump();
        // The service's private bluetoothGatt is read only after connectHummingBird and its pump,
        // so accept gets whatever GATT object that call left in the service.
        controller.accept(ReflectionHelpers.getField(service, "bluetoothGatt"));
        host.pump();
        printBroadcasts(host);
        System.out.println("connection state: " + binder.getConnectionState() + ", controller " + binder.getConnectDeviceMac());
        controller.sendPacket(controller.notify, FakeController.keyPacket(120, 96, 0x02));
        // The label names the array's layout, so the 120 and 96 passed to keyPacket are the touch
        // x and y to look for in it.
        System.out.println("key event (touch x, touch y, six buttons): " + Arrays.toString(binder.getHBKeyEvent()));
        binder.disconnectHummingBird();
        host.pump();
        printBroadcasts(host);
        // A static flag outlives this test instance and would carry into later tests in the same
        // JVM, so it is left false at the end.
        HummingBirdControllerService.QueueThread = false;
    }

    private void printBroadcasts(ServiceHost host) {
        // Robolectric returns every broadcast the application has sent during the test, in order,
        // earlier ones included, which is why seen skips those already printed.
        java.util.List<Intent> all = shadowOf(host.app).getBroadcastIntents();
        for (; seen < all.size(); seen++) {
            Intent intent = all.get(seen);
            System.out.println("broadcast: " + intent.getAction() + (intent.getExtras() == null ? "" : " " + intent.getExtras()));
        }
    }
}
