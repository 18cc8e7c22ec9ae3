/*
 * Robolectric tests of WebActivity, the app's web shell. They cover launch, the bottom bar and
 * floating control, scanner input, the back key, link rewriting, new intents, the browser hand-off
 * and full-screen video. Each test starts from a fully set-up activity whose web view is found by
 * id, and teardown destroys the activity unless the test already did. pairScanner and key build a
 * bonded Bluetooth scanner and its key events; ScannerTest uses them too. Web view checks go
 * through the shadow of the platform web view that the library's WebView wraps, because that
 * shadow records URLs, history and calls.
 */
package com.example.liangzhu.myapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.hardware.input.InputManager;
import android.net.Uri;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

import com.example.liangzhu.testing.ExitGuard;
import com.tencent.smtt.export.external.interfaces.IX5WebChromeClient;
import com.tencent.smtt.sdk.WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowInputDevice;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class WebActivityTest {

    /**
     * The product index page. Back navigation stops there, and the main buttons load it.
     */
    static final String INDEX = "https://www.vendor.example/web/product/index";
    /**
     * Input device id given to the paired scanner; key events built with this id carry the
     * scanner's device.
     */
    static final int SCANNER_ID = 7;

    private ActivityController<WebActivity> controller;
    private WebActivity activity;
    private WebView web;

    @Before
    public void launch() {
        // setup runs create, start, post-create, resume and visible, so the page is loaded and
        // permissions are requested before each test body.
        controller = Robolectric.buildActivity(WebActivity.class).setup();
        activity = controller.get();
        web = activity.findViewById(R.id.ll_web);
    }

    @After
    public void tearDown() {
        // Skipped when the test has already destroyed the activity.
        if (!activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
    }

    private ShadowWebView inner() {
        // The shadow records loads, history entries, and back and reload calls.
        return shadowOf((android.webkit.WebView) web.getView());
    }

    private void click(int id) {
        // performClick runs the click listener directly, with no touch dispatch or hit testing,
        // unlike tap.
        activity.findViewById(id).performClick();
    }

    /** Pairs a barcode scanner (a keyboard-class device) that is also an input device. */
    static void pairScanner(String name) {
        BluetoothDevice scanner = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(scanner).setName(name);
        // BluetoothClass is built by reflection with the keyboard class. Its major class is
        // peripheral, as BarCodeImpl requires.
        shadowOf(scanner).setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass.class,
                ReflectionHelpers.ClassParameter.from(int.class, BluetoothClass.Device.PERIPHERAL_KEYBOARD)));
        // The scanner becomes the only bonded device.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(scanner));
        // An input device with the same name and the id SCANNER_ID lets isEventFromBarCode match
        // events by name.
        InputDevice device = ShadowInputDevice.makeInputDeviceNamed(name);
        ReflectionHelpers.setField(device, "mId", SCANNER_ID);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(InputManager.class)).addInputDevice(device);
    }

    /** A key event; one from the scanner's id carries the scanner's input device, as the system gives it. */
    static KeyEvent key(int action, int code, int deviceId) {
        // Repeat count and meta state are 0; deviceId sets the event's source.
        KeyEvent event = new KeyEvent(0, 0, action, code, 0, 0, deviceId, 0);
        // For an id with no registered device, such as -1, getInputDevice gives null, so the event
        // has no device.
        shadowOf(event).setDevice(
                RuntimeEnvironment.getApplication().getSystemService(InputManager.class).getInputDevice(deviceId));
        return event;
    }

    private void type(int deviceId, int... codes) {
        for (int code : codes) {
            // Each key is sent as a down followed by an up, as a physical keyboard sends it.
            activity.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, code, deviceId));
            activity.dispatchKeyEvent(key(KeyEvent.ACTION_UP, code, deviceId));
        }
    }

    @Test
    public void launchShowsTheWebLayoutLoadsTheUrlAndAsksForPermissions() {
        // The launch URL is the site's root, not INDEX.
        assertEquals("https://www.vendor.example", web.getUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rela_bottom).getVisibility());
        // At launch the bottom bar is shown and the floating control is hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.img_control).getVisibility());
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // At launch the activity asks for eight permissions under request code 100.
        assertEquals(100, request.requestCode);
        assertEquals(8, request.requestedPermissions.length);
        assertFalse(ShadowLog.getLogsForTag("Beta").isEmpty());
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // While alive, the activity keeps its BLEReceiver registered for Bluetooth state changes.
        assertTrue(hasBluetoothStateReceiver(app));

        // A new int array is all zeros, and 0 is PERMISSION_GRANTED, so every entry reads as
        // granted.
        int[] granted = new int[request.requestedPermissions.length];
        app.grantPermissions(request.requestedPermissions);
        // The result is fed in by hand. The logged line shows that MPermission's state print ran
        // with the grants in place.
        activity.onRequestPermissionsResult(100, request.requestedPermissions, granted);
        assertTrue(ShadowLog.getLogsForTag("MPermission").stream()
                .anyMatch(l -> l.msg.equals(Manifest.permission.CAMERA + " granted")));

        controller.pause().stop().destroy();
        // Destroying the activity must unregister the receiver.
        assertFalse(hasBluetoothStateReceiver(app));
    }

    private static boolean hasBluetoothStateReceiver(ShadowApplication app) {
        // The receiver is matched by the binary name of the nested class and by its filter action.
        return app.getRegisteredReceivers().stream().anyMatch(w -> w.broadcastReceiver.getClass().getName()
                .endsWith("WebActivity$BLEReceiver") && w.intentFilter.hasAction(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    @Test
    public void bottomBarNavigatesButNeverBackPastTheIndexAndHides() {
        // History is start, INDEX and details, and the current page is details.
        inner().pushEntryToHistory("https://www.vendor.example/start");
        inner().pushEntryToHistory(INDEX);
        inner().pushEntryToHistory("https://www.vendor.example/web/product/details?id=1");
        click(R.id.ib_back);
        assertEquals(INDEX, web.getUrl());
        // A second back at INDEX does not call goBack, so the count stays 1.
        click(R.id.ib_back);
        assertEquals("back stops at the product index", 1, inner().getGoBackInvocations());
        // Forward returns to the details page.
        click(R.id.ib_go);
        assertEquals("https://www.vendor.example/web/product/details?id=1", web.getUrl());
        click(R.id.ib_reload);
        assertEquals(1, inner().getReloadInvocations());

        // From any page, the main button loads INDEX.
        web.loadUrl("https://www.vendor.example/other");
        click(R.id.ib_main);
        assertEquals(INDEX, web.getUrl());
        // img_gone hides the bar and shows the floating control in its place.
        click(R.id.img_gone);
        assertEquals(View.GONE, activity.findViewById(R.id.rela_bottom).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.img_control).getVisibility());
    }

    @Test
    public void floatingControlDragsAndOpensThePopupOnItsSideOfTheScreen() {
        // Idling the main looper lets pending main-thread work run before the control is used.
        click(R.id.img_gone);
        ShadowLooper.idleMainLooper();
        View control = activity.findViewById(R.id.img_control);
        // With the control on the right half of the screen, a click opens the right-side popup.
        control.performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        assertNotNull("right half opens the right popup", popup.getContentView().findViewById(R.id.ib_right_back));
        // The popup's main button loads INDEX, as the bar's does.
        popup.getContentView().findViewById(R.id.ib_right_main).performClick();
        assertEquals(INDEX, web.getUrl());
        // The popup's hide button closes it and leaves the control visible.
        popup.getContentView().findViewById(R.id.img_right_gone).performClick();
        assertFalse(popup.isShowing());
        assertEquals(View.VISIBLE, control.getVisibility());

        float startX = control.getX();
        long t = SystemClock.uptimeMillis();
        // Drag: down at x 300, then moves to 100 and to -5000, well past the slop. The view
        // follows each change, and the clamp stops it at the parent's left edge, 0.
        control.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 300, 0));
        control.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, 300, 0));
        control.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, -5000, 300, 0));
        control.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, -5000, 300, 0));
        assertTrue(control.getX() < startX);
        assertEquals("dragged to the parent's edge", 0f, control.getX(), 0f);
        assertEquals("a drag is no click", View.VISIBLE, control.getVisibility());

        // A down and up with no movement is a click. The control now sits on the left, so the left
        // popup opens.
        control.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 300, 0));
        control.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 300, 0));
        popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertNotNull("left half opens the left popup", popup.getContentView().findViewById(R.id.ib_left_back));
        // The left popup's hide button also leaves the control visible.
        popup.getContentView().findViewById(R.id.img_left_gone).performClick();
        assertEquals(View.VISIBLE, control.getVisibility());
    }

    @Test
    public void scannerKeysLoadTheProductDetailsOtherKeysGoOn() {
        pairScanner("Barcode Scanner");
        // Pausing and resuming after pairing lets the activity find the scanner that was paired
        // after launch.
        controller.pause().resume();
        // Letters A and B do not reach the code, so the scanned value is 123 and Enter loads the
        // details page for id 123.
        type(SCANNER_ID, KeyEvent.KEYCODE_A, KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_B,
                KeyEvent.KEYCODE_3, KeyEvent.KEYCODE_ENTER);
        assertEquals("https://www.vendor.example/web/product/details?id=123", web.getUrl());

        // Key code 1001 from device 1, which is not the scanner, goes on to VRActivity's handling.
        activity.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, 1001, 1));
        assertTrue("VRActivity maps key 1001 to BUTTON_A", ShadowLog.getLogsForTag("VRActivity").stream()
                .anyMatch(l -> l.msg.startsWith("onKeyDown KeyCode = " + KeyEvent.KEYCODE_BUTTON_A)));

        // After destroy, a scanned code no longer loads a page.
        controller.pause().stop().destroy();
        type(SCANNER_ID, KeyEvent.KEYCODE_9, KeyEvent.KEYCODE_ENTER);
        assertEquals("the scan callback is dropped on destroy",
                "https://www.vendor.example/web/product/details?id=123", web.getUrl());
    }

    @Test
    public void backKeyGoesBackThenAsksAgainAndExitsWithinTwoSeconds() throws InterruptedException {
        // History is start, INDEX and a, so back from a calls goBack once.
        inner().pushEntryToHistory("https://www.vendor.example/start");
        inner().pushEntryToHistory(INDEX);
        inner().pushEntryToHistory("https://www.vendor.example/a");
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0));
        assertEquals(1, inner().getGoBackInvocations());

        // At INDEX back no longer navigates. The first press shows the toast asking to press again
        // and does not exit.
        assertEquals(INDEX, web.getUrl());
        assertFalse(ExitGuard.exits(() -> activity.onKeyDown(KeyEvent.KEYCODE_BACK,
                key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0))));
        assertTrue(ShadowToast.showedCustomToast("再按一次退出程序", android.R.id.message));
        // 2.1 s passes, longer than the two-second window, so the next press counts as a first
        // press again.
        Thread.sleep(2100);
        assertFalse("after 2 s it asks again", ExitGuard.exits(() -> activity.onKeyDown(KeyEvent.KEYCODE_BACK,
                key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0))));
        // A press right after the previous one, within two seconds, exits.
        assertTrue(ExitGuard.exits(() -> activity.onKeyDown(KeyEvent.KEYCODE_BACK,
                key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0))));
    }

    @Test
    public void linksOnPort8014LoadAsHttpsWithoutThePort() {
        android.webkit.WebView view = (android.webkit.WebView) web.getView();
        // A link on port 8014 loads as https with the port removed; the path and query are kept.
        inner().getWebViewClient().shouldOverrideUrlLoading(view, "http://shop.example:8014/item?id=5");
        assertEquals("https://shop.example/item?id=5", web.getUrl());
        // Links without that port load unchanged.
        inner().getWebViewClient().shouldOverrideUrlLoading(view, "http://shop.example/plain");
        assertEquals("http://shop.example/plain", web.getUrl());
    }

    @Test
    public void aNewIntentWithAUrlLoadsIt() throws Exception {
        ActivityInfo info = activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0);
        // In singleTask mode, later view intents reach the running activity through onNewIntent,
        // and their URL is then loaded.
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, info.launchMode);
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.vendor.example/news")));
        assertEquals("https://www.vendor.example/news", web.getUrl());
    }

    @Test
    public void launchOpensTheDemoPageInTheBrowser() {
        // launch starts a browser activity for the demo page; the test pins the browser's package.
        activity.launch();
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals("org.chromium.chrome", browser.getComponent().getPackageName());
        assertEquals(Uri.parse("http://www.vrdemo.example/VR/earth_moon/index.html"), browser.getData());
    }

    @Test
    public void fullScreenVideoReplacesTheWebAndHidingRestoresItBehindTheBar() {
        // The parent of web_filechooser is the page container that full-screen video swaps into.
        FrameLayout normal = activity.findViewById(R.id.web_filechooser);
        ViewGroup page = (ViewGroup) normal.getParent();
        View video = new View(activity);
        boolean[] hidden = {false};
        android.webkit.WebChromeClient chrome = inner().getWebChromeClient();
        // Showing a custom view puts the video in the container in place of the normal layout. The
        // callback records when the page asks for it to be hidden.
        chrome.onShowCustomView(video, () -> hidden[0] = true);
        assertNull(normal.getParent());
        assertEquals(page, video.getParent());
        // Hiding calls the callback, puts the normal layout back and removes the video.
        chrome.onHideCustomView();
        assertTrue(hidden[0]);
        assertEquals(page, normal.getParent());
        assertNull(video.getParent());
        // the bar and the control lie above the page, which takes the touches on it as a device's web view does
        normal.setOnTouchListener((v, e) -> true);
        inner().pushEntryToHistory("https://www.vendor.example/a");
        inner().pushEntryToHistory("https://www.vendor.example/b");
        // tap goes through the window's hit testing, so the back button gets it only if it lies
        // above the page that consumes touches.
        tap(R.id.ib_back);
        assertEquals("the bar takes its taps", 1, inner().getGoBackInvocations());
        click(R.id.img_gone);
        // The control shown by img_gone must also take a real tap and open its popup.
        tap(R.id.img_control);
        assertTrue("so does the control", shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
    }

    /** A finger's tap on the view's middle, through the window. */
    private void tap(int id) {
        // Idling first lets layout and posted work finish, so positions and sizes are current.
        ShadowLooper.idleMainLooper();
        View view = activity.findViewById(id);
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // The centre of the view in window coordinates. Dispatching from the root view routes the
        // touch through the hierarchy the way a finger's touch is routed.
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
        // Idling afterwards lets posted click work run before the assertions.
        ShadowLooper.idleMainLooper();
    }
}
