/*
 * Exercises CVControllerManager against the service prepared by CvSetup: binding, the update
 * thread's polling, the choice of main controller and handedness, key handling and the arm-model
 * pose. setUp creates a new CvSetup and manager and installs a listener that turns each callback
 * into a string in events. tearDown stops the manager's update thread through its running flag and
 * resets CvSetup. Time advances by idling the main looper for a set number of milliseconds, while
 * the update thread's own work is awaited with real sleeps.
 */
package com.quasavex.cvclient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.provider.Settings;

import com.quasavex.testing.CvSetup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemProperties;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CVControllerManagerTest {

    CvSetup cv;
    Application app = RuntimeEnvironment.getApplication();
    CVControllerManager manager;
    final List<String> events = new ArrayList<>();

    @Before
    public void setUp() {
        cv = new CvSetup();
        manager = new CVControllerManager(app);
        manager.setListener(new CVControllerListener() {
            public void onBindSuccess() {
                events.add("bind");
            }

            public void onBindFail() {
                events.add("bindFail");
            }

            public void onConnectStateChanged(int serialNum, int state) {
                events.add("state " + serialNum + "=" + state);
            }

            public void onThreadStart() {
                events.add("thread");
            }

            public void onMainControllerChanged(int serialNum) {
                events.add("main " + serialNum);
            }

            public void onChannelChanged(int serialNum, int channel) {
                events.add("channel " + serialNum + "=" + channel);
            }
        });
    }

    @After
    public void tearDown() {
        // The thread may be null when a test never bound. Clearing running lets the thread end so
        // it does not keep polling into the next test.
        if (manager.updateThread != null) {
            manager.updateThread.running = false;
        }
        CvSetup.reset();
    }

    void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Marks both controllers connected under the given service type, then binds and idles 100 ms
     * so the bind callback and the first state polls run.
     */
    void bindBoth(int type) throws Exception {
        cv.service.setType(type);
        cv.service.setConnectionState(0, 1);
        cv.service.setConnectionState(1, 1);
        manager.bindService();
        idle(100);
    }

    @Test
    public void bindStartsTheThreadThenTheUpdateThreadPollsBothControllers() throws Exception {
        // Ability 0 makes controller 0 report the service's own pose, the 6DoF case. Position
        // arrives in thousandths: 250, 500 and -750 become 0.25, 0.5 and -0.75.
        cv.service.setConnectionState(0, 1);
        cv.service.setAbility(0, 0);
        cv.service.setSensor(0, 0.1f, 0.2f, 0.3f, 0.9f, 250, 500, -750);
        manager.bindService();
        idle(100);
        // Binding gives bind and then thread start, and the service logs the thread with head and
        // hand both set to 1.
        assertEquals(List.of("bind", "thread"), events);
        assertTrue(manager.bound);
        assertTrue(ShadowLog.getLogsForTag("CVControllerService").stream().anyMatch(l -> l.msg.equals("thread started head=1 hand=1")));
        // The update thread fills the pose on its own, so the test waits up to about 1 s for a
        // nonzero x.
        for (int i = 0; i < 100 && manager.getMainController().getPosition()[0] == 0; i++) {
            Thread.sleep(10);
        }
        CVController main = manager.getMainController();
        assertArrayEquals("6DoF: the service's pose", new float[]{0.1f, 0.2f, 0.3f, 0.9f}, main.getOrientation(), 0f);
        assertArrayEquals(new float[]{0.25f, 0.5f, -0.75f}, main.getPosition(), 1e-6f);

        // Connecting controller 1 and moving controller 0 to channel 3 are picked up by the next
        // polls, with the channel change reported before controller 1's new state.
        cv.service.setConnectionState(1, 1);
        cv.service.setChannel(0, 3);
        idle(100);
        assertEquals(List.of("bind", "thread", "channel 0=3", "state 1=1"), events);
        assertEquals(CVController.CONNECT, manager.getSubController().getConnectState());

        // Calling onServiceDisconnected on the recorded connection makes the manager report
        // bindFail and clear bound.
        shadowOf(app).getBoundServiceConnections().get(0).onServiceDisconnected(
                new ComponentName("com.quasavex.picovrlib.cvcontroller", "x"));
        idle(10);
        assertEquals("bindFail", events.get(events.size() - 1));
        assertFalse(manager.bound);
    }

    @Test
    public void bindNeedsARunningService() {
        // With no running services listed, bindService does not bind and no callback fires.
        shadowOf(app.getSystemService(android.app.ActivityManager.class)).setServices(new ArrayList<>());
        manager.bindService();
        idle(100);
        assertTrue(events.isEmpty());
    }

    @Test
    public void mainAndHandnessRules() throws Exception {
        // System handedness is 1 and the service names controller 1 as main. With type 3 the main
        // controller takes the system handedness and the other gets 0.
        Settings.Global.putInt(app.getContentResolver(), "pvr_handness", 1);
        cv.service.setMainControllerSerialNum(1);
        bindBoth(3);
        assertSame("main index 1", manager.secondController, manager.getMainController());
        assertEquals(1, manager.secondController.getHandness());
        assertEquals(0, manager.firstController.getHandness());
        // setKeyEvent takes the controller index and then nine values. These tests put home third,
        // app fourth, the volume-up key sixth and the battery level last.
        cv.service.setKeyEvent(0, 0, 0, 1, 0, 0, 0, 0, 0, 90);    // home held on controller 0
        cv.service.setKeyEvent(1, 0, 0, 0, 1, 0, 0, 0, 0, 80);    // app held on controller 1
        // The UE frame uses five ints per key, and UE index 0 is the main controller, here
        // controller 1. So entry 10 (home) reads 0, entry 15 (app) reads 1, and entry 16, its
        // pressed-down flag, reads 1.
        int[] frame = manager.getControllerKeyEventUEExt(0);
        assertArrayEquals("UE index 0 is the main controller: its app key, pressed down, and no home",
                new int[]{0, 1, 1}, new int[]{frame[2 * 5], frame[3 * 5], frame[3 * 5 + 1]});
        // Changing the service's main serial moves main to the first controller and fires
        // onMainControllerChanged. The system handedness then goes to the new main.
        cv.service.setMainControllerSerialNum(0);
        idle(10);
        assertSame(manager.firstController, manager.getMainController());
        assertEquals("main 0", events.get(events.size() - 1));
        assertEquals(1, manager.firstController.getHandness());

        manager.unbindService();
        events.clear();
        // With type 4 the first controller is main: it takes handedness 1 and the second gets 0.
        bindBoth(4);
        assertSame("type 4: first is main", manager.firstController, manager.getMainController());
        assertEquals(1, manager.firstController.getHandness());
        assertEquals(0, manager.secondController.getHandness());
        // Once controller 1 disconnects, both controllers report the system handedness. After the
        // setting and the service's handedness go to 0, both report 0.
        cv.service.setConnectionState(1, 0);
        idle(100);
        assertEquals("one disconnected: both follow the system", 1, manager.secondController.getHandness());
        Settings.Global.putInt(app.getContentResolver(), "pvr_handness", 0);
        cv.service.setHandness(0);
        assertEquals(0, manager.firstController.getHandness());
        assertEquals(0, manager.secondController.getHandness());
    }

    @Test
    public void homePressesVolumeRepeatCv2ButtonsAndVibration() throws Exception {
        // With autoUpdate off, the test drives each poll itself through updateData.
        manager.autoUpdate = false;
        bindBoth(4);
        CVController first = manager.firstController;
        cv.service.setKeyEvent(0, 0, 0, 1, 0, 0, 0, 0, 0, 90);
        // The CV2 key set for controller 0 shows up as AX and RG held and BY not held.
        cv.service.setCV2KeyEvent(0, 1, 0, 0, 1);
        first.updateData();
        // A short home press, released at the next poll, starts an activity with the home
        // category.
        cv.service.setKeyEvent(0, new int[9]);
        first.updateData();
        Intent home = shadowOf(app).getNextStartedActivity();
        assertTrue("short press starts the launcher", home.hasCategory(Intent.CATEGORY_HOME));
        assertTrue(first.getButtonState(ButtonNum.buttonAX));
        assertTrue(first.getButtonState(ButtonNum.buttonRG));
        assertFalse(first.getButtonState(ButtonNum.buttonBY));

        // Home held over two polls 520 ms apart counts as a long press. It resets controller 0's
        // sensor, and the release that follows starts no launcher.
        cv.service.setKeyEvent(0, 0, 0, 1, 0, 0, 0, 0, 0, 90);
        first.updateData();
        Thread.sleep(520);
        first.updateData();
        assertTrue("long press resets the sensors", ShadowLog.getLogsForTag("CVControllerService").stream()
                .anyMatch(l -> l.msg.equals("reset controller 0 sensor")));
        cv.service.setKeyEvent(0, new int[9]);
        first.updateData();
        assertNull("no launcher after a long press", shadowOf(app).getNextStartedActivity());
        // With the home key turned off, a short press starts nothing.
        manager.SetIsEnbleHomeKey(false);
        cv.service.setKeyEvent(0, 0, 0, 1, 0, 0, 0, 0, 0, 90);
        first.updateData();
        cv.service.setKeyEvent(0, new int[9]);
        first.updateData();
        assertNull("home key off", shadowOf(app).getNextStartedActivity());

        AudioManager audio = app.getSystemService(AudioManager.class);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        // Holding the sixth key raises music volume one step per ten polls: 5 after nine polls, 6
        // after the tenth.
        cv.service.setKeyEvent(0, 0, 0, 0, 0, 0, 1, 0, 0, 90);
        for (int i = 0; i < 9; i++) {
            first.updateData();
        }
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        first.updateData();
        assertEquals("10 polls make one step", 6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(90, first.getBatteryLevel());

        // The vibration strength is passed to the service for controller 0, which the service's
        // log shows.
        first.setVibrateStrength(3);
        assertTrue(ShadowLog.getLogsForTag("CVControllerService").stream()
                .anyMatch(l -> l.msg.equals("vibrate controller 0 strength 3")));
    }

    @Test
    public void armModelPoseAndPredictionAroundTheHead() throws Exception {
        // The head pose property holds a quaternion followed by a position, here x 0.1, y 1.6 and
        // z -0.2.
        ShadowSystemProperties.override("pvr.head.pose", "0,0,0,1,0.1,1.6,-0.2");
        bindBoth(3);
        // Stopping the thread lets the test poll by hand. Ability 1 switches controller 0 to the
        // arm model, which keeps the service's rotation.
        manager.stopControllerThread();
        cv.service.setAbility(0, 1);
        cv.service.setSensor(0, 0f, 0.6f, 0f, 0.8f, 250, 500, 750);
        CVController first = manager.firstController;
        first.updateConnectState();
        first.updateData();
        assertArrayEquals("3DoF: arm model on the service's rotation", new float[]{0f, 0.6f, 0f, 0.8f},
                first.getOrientation(), 0f);
        // the stand-in's right pointer, turned, with z toward Unity, plus the head's position
        assertArrayEquals(new float[]{-0.088f + 0.1f, -0.2f + 1.6f, 0.084f - 0.2f}, first.getPosition(), 1e-6f);
        ShadowSystemProperties.override("pvr.head.pose", "none");
        first.updateData();
        assertArrayEquals("no head sensor, no head offset", new float[]{-0.088f, -0.2f, 0.084f}, first.getPosition(), 1e-6f);
        ShadowSystemProperties.override("pvr.head.pose", "0,0,0,1,0.1,1.6,-0.2");
        // Prediction 0.03 s ahead returns rotation then position, matching the service's pose with
        // position in thousandths and no head offset. The head pose handed to the service has its
        // position negated, and after stopControllerThread autoUpdate reads false.
        float[] predicted = first.getDataPredict(0.03f);
        assertArrayEquals(new float[]{0f, 0.6f, 0f, 0.8f, 0.25f, 0.5f, 0.75f}, predicted, 1e-6f);
        assertTrue("the head's position goes negated", ShadowLog.getLogsForTag("CVControllerService").stream()
                .anyMatch(l -> l.msg.equals("predict controller 0 head [0.0, 0.0, 0.0, 1.0, -0.1, -1.6, 0.2]")));
        assertFalse(first.autoUpdate);

        // Turning 6DoF off for both head and hand makes the restarted thread log both flags as 0.
        manager.enable6Dof(false, false);
        manager.startControllerThread();
        assertTrue(ShadowLog.getLogsForTag("CVControllerService").stream().anyMatch(l -> l.msg.equals("thread started head=0 hand=0")));
    }
}
