/*
 * Robolectric tests of VRActivity: its view layout and immersive flags, its surface and lifecycle
 * log lines, and when it calls the see-through setting. They set system properties with
 * ShadowSystemProperties and observe each call as a log message under the VRDataUtils tag. reset
 * clears two statics after each test, so a set logo flag or kept activity reference does not reach
 * the next test.
 */
package com.quasavex.vractivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.psmart.vrlib.QuasavexSDK;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemProperties;

import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class VRActivityTest {

    @After
    public void reset() {
        QuasavexSDK.isunitylogo = false;
        VRActivity.activitypico = null;
    }

    /**
     * The list is in call order, so the tests assert both count and order.
     */
    private static List<String> seeThroughCalls() {
        return ShadowLog.getLogsForTag("VRDataUtils").stream().map(l -> l.msg).collect(Collectors.toList());
    }

    /**
     * Sets all four boundary and see-through properties to "1"; tests then turn one off or add a
     * trigger to show which ones are required.
     */
    private static void boundaryOn() {
        ShadowSystemProperties.override("pvr.boundary.global", "1");
        ShadowSystemProperties.override("pvr.boundary.global.2b", "1");
        ShadowSystemProperties.override("pvr.boundary.app", "1");
        ShadowSystemProperties.override("pvr.seethrough.setting.exist", "1");
    }

    @Test
    public void launchShowsTheSurfaceRunsTheRenderLifecycleAndHidesSystemUi() {
        // setup drives the activity from creation through to visible.
        ActivityController<VRActivity> controller = Robolectric.buildActivity(VRActivity.class).setup();
        VRActivity activity = controller.get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Expects a LinearLayout as the first content child with the SurfaceView at its index 0.
        LinearLayout frame = (LinearLayout) content.getChildAt(0);
        assertTrue(frame.getChildAt(0) instanceof SurfaceView);
        int flags = activity.getWindow().getDecorView().getSystemUiVisibility();
        // Exact equality, so any extra visibility flag fails the test.
        assertEquals(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY, flags);
        SurfaceHolder holder = activity.MySurfaceView.getHolder();
        // Robolectric makes no real surface, so each registered callback is given create, a
        // 100x100 change, and destroy directly.
        for (SurfaceHolder.Callback callback : shadowOf(activity.MySurfaceView).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, 0, 100, 100);
            callback.surfaceDestroyed(holder);
        }
        activity.RenderEventPush(1);
        controller.pause().stop().destroy();
        List<String> log = ShadowLog.getLogsForTag("VRActivity").stream().map(l -> l.msg).collect(Collectors.toList());
        // The messages must match exactly, two leading spaces included.
        assertTrue(log.containsAll(List.of("  surfaceCreated end!", "  surfaceChanged end!",
                "  surfaceDestroyed end!", "  onPause end!", "  onDestroy end!")));
        // No boundary properties are set here, so no see-through call may appear.
        assertTrue(seeThroughCalls().isEmpty());
    }

    @Test
    public void boundaryOnWithTheHeadResetCallsSeeThroughAfter500ms() {
        boundaryOn();
        ShadowSystemProperties.override("pvr.6dof.head.reset", "1");
        Robolectric.buildActivity(VRActivity.class).setup();
        // Nothing at 400 ms, then exactly one call by 500 ms, so the call is posted with a delay
        // above 400 and at most 500 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertTrue(seeThroughCalls().isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(List.of("callSeeThroughSetting"), seeThroughCalls());
    }

    @Test
    public void boundaryRulesNeedEveryStatusOnAndAResetOrStoppedService() {
        boundaryOn();
        ShadowSystemProperties.override("pvr.6dof.service.stopped", "1");
        // With the service-stopped trigger set but pvr.boundary.global.2b at "0", no call may come
        // even after a full second.
        ShadowSystemProperties.override("pvr.boundary.global.2b", "0");
        Robolectric.buildActivity(VRActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue("global boundary off", seeThroughCalls().isEmpty());

        // The log accumulates, but the first activity logged nothing, so the single entry comes
        // from the second.
        ShadowSystemProperties.override("pvr.boundary.global.2b", "1");
        Robolectric.buildActivity(VRActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("6DoF service stopped", List.of("callSeeThroughSetting"), seeThroughCalls());
    }

    @Test
    public void aRecreatedActivityTakesOverTheSeeThroughCallsAndADestroyedOneIsReleased() {
        boundaryOn();
        ShadowSystemProperties.override("pvr.6dof.head.reset", "1");
        ActivityController<VRActivity> first = Robolectric.buildActivity(VRActivity.class).setup();
        // Destroy must clear activitypico, and the next setup must set it to the new activity.
        first.pause().stop().destroy();
        assertNull(VRActivity.activitypico);
        VRActivity second = Robolectric.buildActivity(VRActivity.class).setup().get();
        assertSame(second, VRActivity.activitypico);
    }

    @Test
    public void keyUpWithTheDialogShownCallsSeeThroughWithItsExtraType() {
        boundaryOn();
        ShadowSystemProperties.override("pvr.boundary.dialog.state", "0");
        VRActivity activity = Robolectric.buildActivity(VRActivity.class).setup().get();
        // Each key up returns false and logs one call: volume down gives 1 and volume up gives 0.
        assertFalse(activity.onKeyUp(KeyEvent.KEYCODE_VOLUME_DOWN,
                new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN)));
        assertFalse(activity.onKeyUp(KeyEvent.KEYCODE_VOLUME_UP,
                new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP)));
        // The key down adds no call, so the list holds four entries from the four key ups.
        assertFalse("key down is held back while the dialog shows", activity.onKeyDown(KeyEvent.KEYCODE_ENTER,
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER)));
        // Set before BUTTON_A, whose key up then logs extra_type=2; the final ENTER logs -1.
        ShadowSystemProperties.override("pvr.config.53", "1");
        assertFalse(activity.onKeyUp(KeyEvent.KEYCODE_BUTTON_A,
                new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A)));
        activity.onKeyUp(KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        assertEquals(List.of("callSeeThroughSetting extra_type=1", "callSeeThroughSetting extra_type=0",
                "callSeeThroughSetting extra_type=2", "callSeeThroughSetting extra_type=-1"), seeThroughCalls());
    }

    @Test
    public void backFinishesOnlyWithTheLogoFlag() {
        VRActivity activity = Robolectric.buildActivity(VRActivity.class).setup().get();
        // With isunitylogo false, back does not finish; after the flag is set, the same key
        // finishes the activity.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(activity.isFinishing());
        QuasavexSDK.isunitylogo = true;
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }
}
