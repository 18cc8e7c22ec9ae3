/*
 * Drives HbManager and its HbController against an HbSession whose host runs the controller
 * services, checking the client side of binding, auto-connect, listener callbacks and controller
 * input. Each test builds a new session and Activity, and tearDown shuts the session down.
 * Progress comes from idle(), which pumps the session's host and then the main looper. Work on
 * other threads is awaited by polling with short real sleeps. The listener appends one word per
 * callback to events, so tests can assert both which callbacks ran and their order.
 */
package com.quasavex.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.provider.Settings;

import com.quasavex.picovrlib.hummingbird.HummingBirdAIDLService;
import com.quasavex.picovrlib.hummingbird.HummingBirdControllerService;
import com.quasavex.picovrlib.hummingbirdclient.HbClientActivity;
import com.quasavex.testing.HbSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HbManagerTest {

    HbSession hb;
    Activity app;
    final List<String> events = new ArrayList<>();
    final HbListener listener = new HbListener() {
        public void onReCenter() {
            events.add("recenter");
        }

        public void onDisconnect() {
            events.add("disconnect");
        }

        public void onConnect() {
            events.add("connect");
        }

        public void onDataUpdate() {
            events.add("data");
        }

        public void onBindService() {
            events.add("bind");
        }
    };

    @Before
    public void setUp() {
        hb = new HbSession();
        app = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        hb.shutdown();
    }

    /**
     * The host's queue and the main looper are run separately, and both must run for queued work
     * and its posted callbacks to finish.
     */
    private void idle() {
        hb.host.pump();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Auto-connect is detected only by its state broadcast having been sent from the host's
     * application, whatever state the broadcast carries.
     */
    private boolean autoConnectAsked() {
        return shadowOf(hb.host.app).getBroadcastIntents().stream().anyMatch(
                i -> "com.quasavex.hummingbird.notifyAutoConnectState".equals(i.getAction()));
    }

    /** Waits for the phone's auto-connect run, whose scan window moves the clock on. */
    private boolean awaitAutoConnect() throws InterruptedException {
        // Polls up to 300 times with a 10 ms sleep each, about 3 s in all. It then checks once
        // more, so a broadcast that arrives on the last round still counts.
        for (int i = 0; i < 300 && !autoConnectAsked(); i++) {
            Thread.sleep(10);
            idle();
        }
        return autoConnectAsked();
    }

    /**
     * Counts the registered receivers on the host application that are this exact instance, so a
     * double registration would show as 2.
     */
    private long registrations(BroadcastReceiver receiver) {
        return shadowOf(hb.host.app).getRegisteredReceivers().stream().filter(w -> w.broadcastReceiver == receiver).count();
    }

    @Test
    public void aPhoneBindsTheRunningServiceAndAutoConnectsWhileTheListenerHearsIt() throws Exception {
        // boot() leaves the service running before the manager starts, so InitServices can bind it
        // straight away and the only callback is bind.
        hb.boot();
        HbManager manager = new HbManager(app);
        manager.setHbListener(listener);
        manager.InitServices();
        idle();
        assertEquals(List.of("bind"), events);
        assertTrue("a disconnected phone auto-connects", awaitAutoConnect());

        // The private receiver is read by reflection so its registrations can be counted across
        // Pause and Resume.
        BroadcastReceiver receiver = ReflectionHelpers.getField(manager, "receiver");
        manager.Pause();
        // Pause resets the static connection state to -1 and unregisters the receiver.
        assertEquals(-1, HbClientActivity.getHbConnectionState());
        assertEquals("released while paused", 0, registrations(receiver));
        manager.Resume();
        idle();
        // The Resume after a Pause binds again, so bind appears twice. A second Resume without a
        // Pause still leaves a single registration.
        assertEquals(List.of("bind", "bind"), events);
        manager.Resume();
        assertEquals(1, registrations(receiver));
    }

    @Test
    public void aPhoneWithoutTheRunningServiceStartsItThroughTheBridgeAndBindsWhenItIsCreated() {
        // install() without boot() leaves the service not running, so InitServices opens the
        // bridge Activity instead of binding.
        hb.install();
        HbManager manager = new HbManager(app);
        manager.setHbListener(listener);
        manager.InitServices();
        assertEquals("com.quasavex.hummingbirdsvc.TranslucentActivity",
                shadowOf(hb.host.app).peekNextStartedActivity().getComponent().getClassName());
        idle();
        // Idling lets the bridge start the service, and the service's created broadcast is what
        // triggers the bind.
        assertNotNull("the bridge started the service", hb.host.get(HummingBirdControllerService.class));
        assertTrue("bound on the created broadcast", events.contains("bind"));
    }

    @Test
    public void aHeadsetOnlyBindsAnExistingServiceAndDoesNotAutoConnect() {
        // With a headset build model, InitServices does nothing while no service runs. It binds
        // only once boot() announces the service.
        ShadowBuild.setModel("Pico Neo 2");
        HbManager manager = new HbManager(app);
        manager.setHbListener(listener);
        manager.InitServices();
        idle();
        assertTrue(events.isEmpty());
        hb.boot();
        idle();
        assertEquals("bound on the created broadcast", List.of("bind"), events);
        // On this path no auto-connect broadcast is sent, even after binding.
        assertFalse(autoConnectAsked());
    }

    @Test
    public void controllerEventsPollingButtonsAndArmModel() throws Exception {
        hb.boot();
        HbManager manager = new HbManager(app);
        HbController controller = manager.getHbController();
        manager.setHbListener(listener);
        manager.InitServices();
        idle();
        awaitAutoConnect();
        hb.connect();
        idle();
        assertEquals(List.of("bind", "connect"), events);
        // the service's sensor fusion (not rebuilt here) reports a turned controller, w first
        HummingBirdAIDLService service = HbClientActivity.msHbService;
        // A dynamic proxy wraps the static service. getHBSensorState returns a fixed quaternion
        // with w first, and every other call goes to the real service.
        HbClientActivity.msHbService = (HummingBirdAIDLService) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{HummingBirdAIDLService.class}, (proxy, method, args) -> method.getName().equals("getHBSensorState")
                        ? new float[]{0.5f, 0.1f, 0.7f, 0.5f} : method.invoke(service, args));

        // The update thread runs on its own, so the test polls for up to about 3 s for the data
        // callback. The thread is read by reflection before stopping so the test can join it for
        // up to 2 s.
        controller.startUpdateThread();
        for (int i = 0; i < 300 && !events.contains("data"); i++) {
            Thread.sleep(10);
            idle();
        }
        Thread polling = org.robolectric.util.ReflectionHelpers.getField(controller, "updateThread");
        controller.stopUpdateThread();
        polling.join(2000);
        assertTrue("the polling thread reports data", events.contains("data"));
        Orientation turned = controller.getOrientation();
        // Orientation moves w from first to last: the service's {0.5, 0.1, 0.7, 0.5} becomes x
        // 0.1, y 0.7, z 0.5, w 0.5.
        assertArrayEquals("x, y, z, w", new float[]{0.1f, 0.7f, 0.5f, 0.5f},
                new float[]{turned.x, turned.y, turned.z, turned.w}, 0f);

        // hb.keys takes touch x, touch y and a key bit mask. Mask 0x08 here gives touch-down and
        // the click button.
        hb.keys(30, 40, 0x08);
        controller.update();
        assertTrue(controller.getTouchDown());
        assertTrue(controller.getButtonState(HbTool.ButtonNum.click));
        assertArrayEquals(new int[]{30, 40}, controller.getTouchPosition());
        controller.update();
        // Edges last one update: a second update with the same keys clears touch-down, and the
        // update after release reports touch-up.
        assertFalse("an edge lasts one tick", controller.getTouchDown());
        hb.keys(0, 0, 0);
        controller.update();
        assertTrue(controller.getTouchUp());

        // Mask 0x02 is home. Holding it across two updates 1 s apart recenters and calls
        // onReCenter, but holding it another second gives no second recenter.
        hb.keys(0, 0, 0x02);
        controller.update();
        Thread.sleep(1000);
        controller.update();
        idle();
        assertTrue("held home for 1 s recenters", controller.getRecentered());
        assertTrue(events.contains("recenter"));
        controller.update();
        Thread.sleep(1000);
        controller.update();
        idle();
        assertFalse("once per press", controller.getRecentered());
        assertEquals(1, java.util.Collections.frequency(events, "recenter"));

        // Mask 0x10 raises music volume one step per seven consecutive updates: the volume is
        // still 5 after six updates and 6 after the seventh.
        AudioManager audio = app.getSystemService(AudioManager.class);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        hb.keys(0, 0, 0x10);
        for (int i = 0; i < 6; i++) {
            controller.update();
        }
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        controller.update();
        assertEquals("7 ticks make one step", 6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // With system handedness 1, elbow height 0.2 and depth 0.1, the arm model call is logged
        // with those values in that order.
        Settings.Global.putInt(app.getContentResolver(), "pvr_handness", 1);
        controller.UpdateHandness();
        controller.SetElbowHeight(0.2f);
        controller.SetElbowDepth(0.1f);
        assertTrue(ShadowLog.getLogsForTag("QuasavexSDK").stream()
                .anyMatch(l -> l.msg.equals("setArmModelParameter(1,1,0.2,0.1,15.0)")));
        controller.SetArmJoint(HbTool.HbArmJoint.Elbow);
        controller.update();
        assertArrayEquals("the left elbow, z turned toward Unity", new float[]{-0.2f, -0.4f, 0.1f}, controller.getPosition(), 1e-6f);

        // Home together with volume-down (0x02 | 0x20) disconnects. The host is pumped and the
        // looper idled before the disconnect callback arrives, and keyData is left as eight zeros.
        hb.keys(0, 0, 0x02 | 0x20);
        controller.update();
        hb.host.pump();
        idle();
        assertEquals("home + volume down disconnects", "disconnect", events.get(events.size() - 1));
        assertArrayEquals(new int[8], controller.keyData);
    }

    @Test
    public void withoutAListenerMessagesAreDropped() throws Exception {
        hb.boot();
        HbManager manager = new HbManager(app);
        manager.InitServices();
        // The controller is started by hand here because no listener is set.
        manager.getHbController().Start();
        idle();
        awaitAutoConnect();
        hb.connect();
        idle();
        HbController controller = manager.getHbController();
        // Mask 0x04 sets the app button. The state stays set after the disconnect because, without
        // a listener, the disconnect message never reaches the controller.
        hb.keys(30, 40, 0x04);
        controller.update();
        HbClientActivity.disconnectHbController();
        idle();
        assertTrue("no reset without a listener", controller.getButtonState(HbTool.ButtonNum.app));
        assertTrue(events.isEmpty());
    }
}
