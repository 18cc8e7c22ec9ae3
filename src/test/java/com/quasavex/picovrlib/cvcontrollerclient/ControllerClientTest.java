/*
 * Drives the controller client through a fake controller service under Robolectric and checks what
 * its static calls return. Each test builds a fresh CvSetup, and bind() registers a callback that
 * records every event as a short string in events. Tests feed raw key frames with
 * cv.service.setKeyEvent and read back the 67-int frame that getControllerKeyEventUnityExt builds.
 * That frame holds five flags per key, read with flag, then a swipe direction at index 65 and a
 * rocker zone at 66. Edges and timings are measured against the previous frame of the same side,
 * so the order of calls inside a test matters.
 */
package com.quasavex.picovrlib.cvcontrollerclient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.quasavex.picovrlib.cvcontrollerlib.CVControllerService;
import com.quasavex.testing.CvSetup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ControllerClientTest {

    CvSetup cv;
    /**
     * The Robolectric application that binding, broadcasts and started activities are checked
     * against.
     */
    Application app = RuntimeEnvironment.getApplication();
    /**
     * Callback log in arrival order; tests compare it whole, so an extra or reordered callback
     * fails them.
     */
    final List<String> events = new ArrayList<>();

    /**
     * Key indices into the frame: HOME's five flags sit at 10 to 14, L2's at 35 to 39.
     */
    static final int HOME = 2;
    static final int L2 = 7;

    @Before
    public void setUp() {
        cv = new CvSetup();
    }

    @After
    public void tearDown() {
        // JUnit runs this after every test, failed ones included, so CvSetup.reset always runs
        // before the next test's setUp.
        CvSetup.reset();
    }

    void bind() {
        // Each callback appends a tag with its arguments, for example state 0=1 when serial 0
        // reaches state 1.
        ControllerClient.registerBindCallback(new BindControllerCallback() {
            public void bindSuccess() {
                events.add("bound");
            }

            public void unbindSuccess() {
                events.add("unbound");
            }

            public void controllerConnectStateChanged(int serialNum, int state) {
                events.add("state " + serialNum + "=" + state);
            }

            public void onControllerThreadStarted() {
                events.add("thread");
            }

            public void onCVChannelChanged(int serialNum, int channel) {
                events.add("channel " + serialNum + "=" + channel);
            }

            public void onHandNessChanged(int handness) {
                events.add("handness " + handness);
            }

            public void onMainControllerSerialNumChanged(int serialNum) {
                events.add("main " + serialNum);
            }
        });
        ControllerClient.bindControllerService(app);
        // Idles before returning because callers assert on events right after binding.
        CvSetup.idle();
    }

    /**
     * Five ints per key: slot 0 held, 1 pressed this frame, 2 released this frame, 3 long press, 4
     * quick release, as the tests below show; HOME slot 1 is frame[2*5+1], index 11.
     */
    static int flag(int[] frame, int key, int slot) {
        return frame[key * 5 + slot];
    }

    @Test
    public void unityBindsAndEveryServiceEventReachesTheCallback() throws Exception {
        // The service is found before anything is bound.
        assertTrue(ControllerClient.isControllerServiceExisted(app));
        bind();
        assertEquals(List.of("bound"), events);
        // Binding also sends the ACION_CONTROLLER_SERVICE_BINDED broadcast.
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> ControllerClient.ACION_CONTROLLER_SERVICE_BINDED.equals(i.getAction())));
        cv.service.setConnectionState(0, 1);
        cv.service.setChannel(1, 5);
        cv.service.setHandness(1);
        // Main-controller and thread changes go through the client, the rest through the fake
        // service; all reach the one callback in call order.
        ControllerClient.setMainController(1);
        ControllerClient.startControllerThread(1, 1);
        assertEquals(List.of("bound", "state 0=1", "channel 1=5", "handness 1", "main 1", "thread"), events);
        assertEquals(1, ControllerClient.getControllerConnectionState(0));
        assertEquals(5, ControllerClient.getControllerChannel(1));
        assertEquals(1, ControllerClient.getMainControllerIndex());

        // The nine values after the side are raw inputs: pad x and y first, HOME third, the pad
        // click fifth and L2 eighth, here 200.
        cv.service.setKeyEvent(0, 0, 0, 1, 0, 0, 0, 0, 200, 80);
        int[] frame = ControllerClient.getControllerKeyEventUnityExt(0);
        // 13 keys times 5 flags gives 65 ints, plus the swipe at 65 and the rocker at 66.
        assertEquals(67, frame.length);
        assertEquals(1, flag(frame, HOME, 0));
        assertEquals(1, flag(frame, HOME, 1));
        assertEquals("L2 above 170 is pressed", 1, flag(frame, L2, 0));
        // Swapping the static service for one that returns null checks the null path without
        // unbinding.
        ControllerClient.msCVService = new CVControllerService() {
            @Override
            public int[] getControllerKeyEvent(int index) {
                return null;
            }
        };
        assertEquals("a null key array is no key", 0, flag(ControllerClient.getControllerKeyEventUnityExt(0), HOME, 0));

        ControllerClient.unbindControllerService(app);
        // After unbind the client reads as unbound again.
        assertEquals(-1, ControllerClient.getControllerConnectionState(0));
    }

    @Test
    public void unboundCallsGiveTheirDefaults() {
        // Without a service each getter returns a fixed fallback: getType gives 3, indices give -1
        // and arrays come back zero-filled at their fixed lengths.
        assertEquals(3, ControllerClient.getType());
        assertEquals(-1, ControllerClient.getControllerConnectionState(0));
        assertEquals(-1, ControllerClient.getMainControllerIndex());
        assertEquals(-1, ControllerClient.getControllerChannel(0));
        assertEquals(0, ControllerClient.getControllerAbility(0));
        assertEquals(-1, ControllerClient.getStationPairState());
        assertArrayEquals(new float[7], ControllerClient.getControllerSensorState(0), 0f);
        assertArrayEquals(new int[9], ControllerClient.getControllerKeyEvent(0));
        assertArrayEquals(new int[4], ControllerClient.getCV2ControllerKeyEvent(1));
        assertFalse(ControllerClient.isEnbleTrigger());
    }

    @Test
    public void keyFrameFlagsPressReleaseLongAndDoublePress() throws Exception {
        bind();
        // L2 raw 170 sits on the threshold; only values above 170 count as pressed.
        cv.service.setKeyEvent(1, 0, 0, 1, 0, 0, 0, 0, 170, 0);
        int[] down = ControllerClient.getControllerKeyEventUnityExt(1);
        assertEquals(1, flag(down, HOME, 1));
        assertEquals("170 is not pressed", 0, flag(down, L2, 0));
        // Side 0 keeps its own previous frame, so side 1's press does not show there.
        assertEquals("the other side is apart", 0, flag(ControllerClient.getControllerKeyEventUnityExt(0), HOME, 0));
        assertEquals("a second frame has no edge", 0, flag(ControllerClient.getControllerKeyEventUnityExt(1), HOME, 1));
        // An all-zero frame releases HOME: slot 2 marks the release and slot 4 a quick one, as it
        // came within 500 ms of the press.
        cv.service.setKeyEvent(1, new int[9]);
        int[] quick = ControllerClient.getControllerKeyEventUnityExt(1);
        assertEquals(1, flag(quick, HOME, 2));
        assertEquals("released within 500 ms", 1, flag(quick, HOME, 4));

        cv.service.setKeyEvent(1, 0, 0, 1, 0, 0, 0, 0, 0, 0);
        ControllerClient.getControllerKeyEventUnityExt(1);
        // 520 ms passes the 500 ms long-press mark while HOME stays held.
        Thread.sleep(520);
        assertEquals("held 500 ms", 1, flag(ControllerClient.getControllerKeyEventUnityExt(1), HOME, 3));
        assertEquals("once per hold", 0, flag(ControllerClient.getControllerKeyEventUnityExt(1), HOME, 3));
        // Released after the long press, so slot 4 stays 0.
        cv.service.setKeyEvent(1, new int[9]);
        int[] late = ControllerClient.getControllerKeyEventUnityExt(1);
        assertEquals(1, flag(late, HOME, 2));
        assertEquals(0, flag(late, HOME, 4));
    }

    /** A quick swipe on side 0's pad from one point to another, then released: the direction it gives. */
    int flick(int fromX, int fromY, int toX, int toY) {
        // Three frames: touch at the start, move while still touching, then an all-zero frame for
        // lift-off; only the last reports a direction.
        cv.service.setKeyEvent(0, fromX, fromY, 0, 0, 0, 0, 0, 0, 0);
        ControllerClient.getControllerKeyEventUnityExt(0);
        cv.service.setKeyEvent(0, toX, toY, 0, 0, 0, 0, 0, 0, 0);
        ControllerClient.getControllerKeyEventUnityExt(0);
        cv.service.setKeyEvent(0, new int[9]);
        return ControllerClient.getControllerKeyEventUnityExt(0)[65];
    }

    @Test
    public void swipesByTypeAndRockerZones() {
        bind();
        // flick swipe (not type 4): x drives up/down
        for (int[] pad : new int[][]{{100, 100}, {140, 160}}) {
            cv.service.setKeyEvent(0, pad[0], pad[1], 0, 0, 0, 0, 0, 0, 0);
            // While the pad is touched no direction is reported.
            assertEquals(0, ControllerClient.getControllerKeyEventUnityExt(0)[65]);
        }
        cv.service.setKeyEvent(0, new int[9]);
        // Delta (40, 60) is about 56 degrees from the x axis, under 60, so x decides and +40 gives
        // up.
        assertEquals("up", 1, ControllerClient.getControllerKeyEventUnityExt(0)[65]);
        // Delta (20, 60) is about 72 degrees, past 60, so the swipe counts as right.
        assertEquals("steeper than 60 degrees is right", 4, flick(100, 100, 120, 160));
        // Delta (-20, 60) also gives right: the steepness test uses the size of x, not its sign.
        assertEquals("whatever the other axis's sign", 4, flick(120, 100, 100, 160));

        // edge-zone swipe (type 4): the last edge touched, on release; a held edge repeats
        cv.service.setType(4);
        // y of 240 puts side 1's touch on an edge, held there across the loop.
        cv.service.setKeyEvent(1, 128, 240, 0, 0, 0, 0, 0, 0, 0);
        int repeats = 0;
        // 34 frames of a held edge give direction 4 exactly once.
        for (int i = 0; i < 34; i++) {
            repeats += ControllerClient.getControllerKeyEventUnityExt(1)[65] == 4 ? 1 : 0;
        }
        assertEquals("one repeat every 34 frames", 1, repeats);
        // Back at the centre the frame still reports 4.
        cv.service.setKeyEvent(1, 128, 128, 0, 0, 0, 0, 0, 0, 0);
        assertEquals(4, ControllerClient.getControllerKeyEventUnityExt(1)[65]);

        // Each row is x, y and the expected zone with the pad clicked; (127,127) gives 0, and
        // (172,82), 45 off 127 on both axes, falls to zone 1.
        int[][] zones = {{200, 100, 1}, {40, 100, 2}, {100, 40, 3}, {100, 200, 4}, {127, 127, 0}, {172, 82, 1}};
        for (int[] zone : zones) {
            cv.service.setKeyEvent(0, zone[0], zone[1], 0, 0, 1, 0, 0, 0, 0);
            assertEquals(zone[2], ControllerClient.getControllerKeyEventUnityExt(0)[66]);
        }
        cv.service.setKeyEvent(0, 200, 100, 0, 0, 0, 0, 0, 0, 0);
        assertEquals("no click, no rocker", 0, ControllerClient.getControllerKeyEventUnityExt(0)[66]);
    }

    @Test
    public void boundaryNeedsBothPropertiesAndTheLauncherGoesHome() {
        // False with neither property set.
        assertFalse(ControllerClient.getBoundaryEnableStatus());
        // One property alone is not enough; both must read 1.
        ShadowSystemProperties.override("persist.pvrcon.seethrough.enable", "1");
        assertFalse(ControllerClient.getBoundaryEnableStatus());
        ShadowSystemProperties.override("pvr.config.seethrough.enable", "1");
        assertTrue(ControllerClient.getBoundaryEnableStatus());

        ControllerClient.bindControllerService(app);
        // After binding, startLauncher starts a home activity carrying the home-key extra.
        ControllerClient.startLauncher();
        Intent home = shadowOf(app).getNextStartedActivity();
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertTrue(home.getBooleanExtra(ControllerClient.EXTRA_FROM_HOME_KEY, false));
    }
}
