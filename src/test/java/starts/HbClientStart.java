/*
 * Runs the HB controller flow twice over one booted HbSession: first through the static
 * HbClientActivity and HbClientReceiver calls, whose results come back as Unity messages, then
 * through HbManager and its HbController. In the first half each step waits with awaitUnity for
 * the expected message (auto-connect state, scanned MAC with RSSI, connect state) before making
 * the next call. The field shown keeps printUnity incremental across its two calls, and
 * hb.shutdown() ends the session.
 */
package starts;

import android.app.Activity;

import com.quasavex.client.HbController;
import com.quasavex.client.HbListener;
import com.quasavex.client.HbManager;
import com.quasavex.picovrlib.hummingbirdclient.HbClientActivity;
import com.quasavex.picovrlib.hummingbirdclient.HbClientReceiver;
import com.quasavex.testing.HbSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

/**
 * Example for the HB controller clients: a Unity script's calls to the plug-in, then an app using
 * HbManager with a listener that prints. The controller service app of this build runs as the
 * installed app com.quasavex.hummingbirdsvc; the controller is played on Robolectric's Bluetooth.
 * Run by name: mvn -B -q test -Dtest=HbClientStart
 */
@RunWith(RobolectricTestRunner.class)
public class HbClientStart {

    /**
     * Index of the first Unity message not yet printed; it only grows, so no message is printed
     * twice.
     */
    private int shown;

    @Test
    public void start() throws Exception {
        HbSession hb = new HbSession().boot();
        Activity unity = Robolectric.buildActivity(Activity.class).setup().get();

        System.out.println("-- Unity script");
        // "HbController" is the Unity object the receiver reports to, which is why every awaited
        // message starts with "HbController.".
        HbClientReceiver.startReceiver(unity, "HbController");
        HbClientActivity.setPlatformType(0);
        HbClientActivity.bindHbService(unity);
        hb.awaitUnity("HbController.setHbAutoConnectState(0)");
        HbClientActivity.scanHbDevice(true);
        hb.host.pump();
        hb.controller.advertise(-52);
        // The expected message puts the RSSI given to advertise after the MAC and a colon, so -52
        // must match on both lines.
        hb.awaitUnity("HbController.setHbControllerMac(" + hb.controller.mac + ":-52)");
        HbClientActivity.connectHbController(hb.controller.mac);
        hb.connect();
        hb.awaitUnity("HbController.setHbControllerConnectState(1)");
        printUnity();
        hb.keys(64, 200, 0x02);
        System.out.println("getHBKeyEvent: " + HbClientActivity.getHBKeyEvent());
        System.out.println("getHBSensorState: " + HbClientActivity.getHBSensorState());
        System.out.println("getConnectedDeviceMac: " + HbClientActivity.getConnectedDeviceMac());
        System.out.println("getHbAcceleration: " + Arrays.toString(HbClientActivity.getHbAcceleration()));

        System.out.println("-- app with HbManager");
        // The manager is built on the same activity the first half bound with, so both halves run
        // against the same connected controller.
        HbManager manager = new HbManager(unity);
        manager.setHbListener(new HbListener() {
            public void onReCenter() {
                System.out.println("listener: onReCenter");
            }

            public void onDisconnect() {
                System.out.println("listener: onDisconnect");
            }

            public void onConnect() {
                System.out.println("listener: onConnect");
            }

            public void onDataUpdate() {
            }

            public void onBindService() {
                System.out.println("listener: onBindService");
            }
        });
        // InitServices, Resume and a pump come before getHbController, so the controller is read
        // only after the manager has started and queued work has run.
        manager.InitServices();
        manager.Resume();
        hb.host.pump();
        HbController controller = manager.getHbController();
        controller.getConnectState();
        controller.update();
        System.out.println("controller touch " + Arrays.toString(controller.getTouchPosition()) + ", home "
                + controller.homeButtonState + ", orientation w " + controller.getOrientation().w);
        // The disconnect is pumped before Pause, so listener callbacks and Unity messages from it
        // arrive while the manager is still resumed, and the printUnity below shows them.
        HbClientActivity.disconnectHbController();
        hb.host.pump();
        manager.Pause();
        printUnity();
        hb.shutdown();
    }

    private void printUnity() {
        List<String> messages = HbSession.unity();
        for (; shown < messages.size(); shown++) {
            System.out.println("Unity gets: " + messages.get(shown));
        }
    }
}
