/*
 * Feeds a scripted CV controller service, held by CvSetup, and reads it through two clients in
 * turn: first the static ControllerClient calls a Unity script would make, then
 * CVControllerManager with a printing listener. The run writes controller state straight into
 * cv.service (connection state, nine key values, seven sensor values) and prints what each client
 * reports from it. After each bind and each state change, idle() runs queued main-looper work,
 * such as a service connection callback, before anything is read. CvSetup.reset() follows each
 * half, before the next client binds.
 */
package starts;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.quasavex.cvclient.ButtonNum;
import com.quasavex.cvclient.CVController;
import com.quasavex.cvclient.CVControllerListener;
import com.quasavex.cvclient.CVControllerManager;
import com.quasavex.picovrlib.cvcontrollerclient.ControllerClient;
import com.quasavex.testing.CvSetup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Arrays;

/**
 * Example for the CV controller clients: a Unity script binding ControllerClient and reading the
 * per-frame key array, then an app using CVControllerManager with a listener that prints. The
 * headset's CV controller service is its stand-in, fed the controllers' input here.
 * Run by name: mvn -B -q test -Dtest=CvClientStart
 */
@RunWith(RobolectricTestRunner.class)
public class CvClientStart {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CvSetup cv = new CvSetup();
        // Controller 0 is marked connected (state 1) before any client binds, so the first read of
        // its state can already report it.
        cv.service.setConnectionState(0, 1);

        System.out.println("-- Unity script");
        ControllerClient.bindControllerService(app);
        idle();
        System.out.println("controller 0 connection state: " + ControllerClient.getControllerConnectionState(0));
        // Three frames of nine key values; only index 2 changes (1, 1, then 0), a key held for two
        // frames and then released, so the printed down and up flags can be compared from frame to
        // frame.
        int[][] frames = {{0, 0, 1, 0, 0, 0, 0, 0, 90}, {0, 0, 1, 0, 0, 0, 0, 0, 90}, {0, 0, 0, 0, 0, 0, 0, 0, 90}};
        for (int[] keys : frames) {
            // setKeyEvent stores a clone of the array, so the rows of frames are not shared with
            // the service.
            cv.service.setKeyEvent(0, keys);
            int[] frame = ControllerClient.getControllerKeyEventUnityExt(0);
            // copyOfRange(frame, 10, 15) takes the five values at indices 10 to 14, and the reads
            // of frame[65] and frame[66] need the returned array to have at least 67 entries.
            System.out.println("home key state/down/up/long/double: "
                    + Arrays.toString(Arrays.copyOfRange(frame, 10, 15)) + ", swipe " + frame[65] + ", rocker " + frame[66]);
        }
        ControllerClient.unbindControllerService(app);
        CvSetup.reset();

        System.out.println("-- app with CVControllerManager");
        CVControllerManager manager = new CVControllerManager(app);
        // The listener is set before bindService, so callbacks raised during the bind can reach
        // it.
        manager.setListener(new CVControllerListener() {
            public void onBindSuccess() {
                System.out.println("listener: onBindSuccess");
            }

            public void onBindFail() {
                System.out.println("listener: onBindFail");
            }

            public void onConnectStateChanged(int serialNum, int state) {
                System.out.println("listener: onConnectStateChanged " + serialNum + " " + state);
            }

            public void onThreadStart() {
                System.out.println("listener: onThreadStart");
            }

            public void onMainControllerChanged(int serialNum) {
                System.out.println("listener: onMainControllerChanged " + serialNum);
            }

            public void onChannelChanged(int serialNum, int channel) {
                System.out.println("listener: onChannelChanged " + serialNum + " " + channel);
            }
        });
        manager.bindService();
        idle();
        // If the manager's callback is registered by now, the service passes this straight to
        // feedbackConnectStatus, which is how onConnectStateChanged 1 1 can appear in the output.
        cv.service.setConnectionState(1, 1);
        // Nine values for controller 0; the print below reads them back as touch pad, app and
        // click buttons, trigger and battery.
        cv.service.setKeyEvent(0, 40, 60, 0, 1, 1, 0, 0, 200, 77);
        // The first four values 0, 0.6, 0, 0.8 have squared sum 0.36 + 0.64 = 1, a unit
        // quaternion, replacing the service's default pose 0, 0, 0, 1, 0, 0, 0; the last three are
        // 120, 1500 and -300.
        cv.service.setSensor(0, 0f, 0.6f, 0f, 0.8f, 120, 1500, -300);
        idle();
        // idle() only advances the main looper's clock, so this sleep gives real time to any work
        // running outside that looper before the controller is read.
        Thread.sleep(100);
        CVController main = manager.getMainController();
        System.out.println("main controller " + main.getSerialNum() + ": touch " + Arrays.toString(main.getTouchPad())
                + ", app " + main.getButtonState(ButtonNum.app) + ", click " + main.getButtonState(ButtonNum.click)
                + ", trigger " + main.getTriggerNum() + ", battery " + main.getBatteryLevel());
        System.out.println("orientation " + Arrays.toString(main.getOrientation()) + ", position "
                + Arrays.toString(main.getPosition()));
        manager.unbindService();
        CvSetup.reset();
    }

    private static void idle() {
        // Runs the main-looper tasks that fall due within the next 100 ms of Robolectric's
        // simulated time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }
}
