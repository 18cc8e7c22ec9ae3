/*
 * Checks the hummingbird client's static calls and broadcast receivers against a booted HbSession
 * that hosts the service and a fake controller, with a plain Activity in Unity's role. Most tests
 * start the receiver with a Unity object name, bind, pump the host so the bind completes, then
 * drive the controller and wait with awaitUnity for messages of the form Object.method(arg).
 * HbSession.unity() lists those messages in order, so several tests compare whole lists. Client
 * state such as msHbService, activity and unityObjectName is static, and some tests set it
 * directly to reach a case.
 */
package com.quasavex.picovrlib.hummingbirdclient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import com.quasavex.hummingbirdsvc.OnBootReceiver;
import com.quasavex.picovrlib.hummingbird.HummingBirdAIDLService;
import com.quasavex.picovrlib.hummingbird.HummingBirdControllerService;
import com.quasavex.testing.HbSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class HbClientTest {

    /**
     * Hosts the service app, the fake controller and the Unity message log.
     */
    HbSession hb;
    /**
     * A plain Robolectric activity passed wherever the client wants Unity's activity or context.
     */
    Activity unity;
    final List<String> bindEvents = new ArrayList<>();

    @Before
    public void setUp() {
        hb = new HbSession().boot();
        unity = Robolectric.buildActivity(Activity.class).setup().get();
        // Registered before any test binds, so bindEvents catches the first bindSuccess.
        HbClientActivity.registerBindCallback(new BindCallback() {
            @Override
            public void bindSuccess() {
                bindEvents.add("bound");
            }

            @Override
            public void unbindSuccess() {
                bindEvents.add("unbound");
            }
        });
    }

    @After
    public void tearDown() {
        // Runs whether or not the test started either receiver, then shuts the session down.
        HbClientReceiver.stopOnBootReceiver(unity);
        HbClientReceiver.stopReceiver(unity);
        hb.shutdown();
    }

    @Test
    public void unityScriptBindsScansConnectsAndReadsTheController() throws Exception {
        // Unity messages go to the object named here, HbObj.
        HbClientReceiver.startReceiver(unity, "HbObj");
        HbClientActivity.setPlatformType(HbClientActivity.HB_NOTRUN_NOTPHONE);
        HbClientActivity.bindHbService(unity);
        // Pumping the host lets the bind finish before bindEvents is checked.
        hb.host.pump();
        assertEquals(List.of("bound"), bindEvents);
        // Unity hears bind state 1, then auto-connect state 0.
        hb.awaitUnity("HbObj.setHbServiceBindState(1)");
        hb.awaitUnity("HbObj.setHbAutoConnectState(0)");

        HbClientActivity.scanHbDevice(true);
        hb.host.pump();
        // The advertised RSSI, -60, is appended to the MAC in the message Unity gets.
        hb.controller.advertise(-60);
        hb.awaitUnity("HbObj.setHbControllerMac(A4:C1:38:00:00:01:-60)");
        hb.connect();
        // Unity is told 1 for connected, while getHbConnectionState reports 2 for the same link.
        hb.awaitUnity("HbObj.setHbControllerConnectState(1)");
        assertEquals(2, HbClientActivity.getHbConnectionState());
        assertEquals(hb.controller.mac, HbClientActivity.getConnectedDeviceMac());
        // Key byte 0x02 shows up as a 1 in the third entry; 30 and 40 pass through unchanged as
        // the first two.
        hb.keys(30, 40, 0x02);
        assertArrayEquals(new int[]{30, 40, 1, 0, 0, 0, 0, 0}, HbClientActivity.getHBkeyData());
        // The same eight values as text in JSON array form.
        assertEquals("[30,40,1,0,0,0,0,0]", HbClientActivity.getHBKeyEvent());
        assertEquals("no sensor fusion: the service's rest pose", "[1,0,0,0]", HbClientActivity.getHBSensorState());
        assertArrayEquals(new float[3], HbClientActivity.getHbAcceleration(), 0f);

        HbClientActivity.disconnectHbController();
        hb.awaitUnity("HbObj.setHbControllerConnectState(0)");
        HbClientActivity.unbindHbService(unity);
        // After unbind the state falls back to -1.
        assertEquals(-1, HbClientActivity.getHbConnectionState());
    }

    @Test
    public void unboundCallsGiveTheirFallbacks() {
        // Without a bound service every getter returns its fallback: -1, N/A, no, 0.0,0.0, zeros
        // or null, and startUpgrade gives false.
        assertEquals(-1, HbClientActivity.getHbConnectionState());
        assertEquals("N/A", HbClientActivity.getConnectedDeviceMac());
        assertEquals("no", HbClientActivity.getFileImageType());
        assertEquals("0.0,0.0", HbClientActivity.getControllerVersion());
        assertArrayEquals(new float[3], HbClientActivity.getHbAngularVelocity(), 0f);
        assertNull(HbClientActivity.getHBkeyData());
        assertNull(HbClientActivity.getHBKeyEvent());
        assertFalse(HbClientActivity.startUpgrade());
        assertEquals(0, HbClientActivity.getDeviceType());
        // Unbinding while never bound must not throw for this test to pass.
        HbClientActivity.unbindHbService(unity);
    }

    @Test
    public void deviceTypeTwoIsReportedAsThree() {
        HbClientActivity.bindHbService(unity);
        hb.host.pump();
        // The proxy answers 2 to getDeviceType and null to everything else; set after binding, it
        // replaces the bound service.
        HbClientActivity.msHbService = (HummingBirdAIDLService) java.lang.reflect.Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{HummingBirdAIDLService.class},
                (proxy, method, args) -> method.getName().equals("getDeviceType") ? (Object) 2 : null);
        // A raw type of 2 comes back as 3.
        assertEquals(3, HbClientActivity.getDeviceType());
    }

    @Test
    public void autoConnectOnBindOnlyInModeZeroWithAnObjectName() {
        // Mode 1 with an object name: no auto-connect broadcast on bind.
        HbClientActivity.setPlatformType(1);
        HbClientReceiver.startReceiver(unity, "HbObj");
        HbClientActivity.bindHbService(unity);
        hb.host.pump();
        HbClientActivity.unbindHbService(unity);
        HbClientActivity.setPlatformType(0);
        // Mode 0 with an empty object name: again none; both binds must skip the broadcast for the
        // final check to hold.
        HbClientReceiver.unityObjectName = "";
        HbClientActivity.bindHbService(unity);
        hb.host.pump();
        assertTrue(shadowOf(hb.host.app).getBroadcastIntents().stream()
                .noneMatch(i -> HbClientReceiver.ACTION_HB_NOTIFY_AUTO_CONNECT_STATE.equals(i.getAction())));
    }

    @Test
    public void serviceChecksStartTheBridgeOrTellUnity() {
        HbClientReceiver.startReceiver(unity, "HbObj");
        assertTrue(HbClientActivity.isHbServiceExisted(unity));
        assertTrue(HbClientActivity.isControllerServiceInstalled(unity));
        Context bare = unity.getApplicationContext();
        // An empty running-service list on the bare context makes the service look not running.
        shadowOf(bare.getSystemService(android.app.ActivityManager.class)).setServices(new ArrayList<>());
        HbClientActivity.setPlatformType(0);
        // In mode 0 a service that is not running starts the TranslucentActivity bridge.
        assertFalse(HbClientActivity.isHbServiceExisted(bare));
        Intent bridge = shadowOf(hb.host.app).getNextStartedActivity();
        assertEquals("com.quasavex.hummingbirdsvc.TranslucentActivity", bridge.getComponent().getClassName());
        // Across the three checks from here back, Unity hears exactly two states, 2 then 0, in
        // that order.
        shadowOf(bare.getPackageManager()).removePackage("com.quasavex.hummingbirdsvc");
        HbClientActivity.isHbServiceExisted(bare);
        HbClientActivity.setPlatformType(1);
        HbClientActivity.isHbServiceExisted(bare);
        assertEquals(List.of("HbObj.callbackControllerServiceState(2)", "HbObj.callbackControllerServiceState(0)"),
                HbSession.unity());

        // Launcher and volume calls work on the bare context; each volume call moves the music
        // stream one step, 5 to 6 and back to 5.
        HbClientActivity.startLauncher(bare);
        Intent home = shadowOf(hb.host.app).getNextStartedActivity();
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertTrue(home.getBooleanExtra(HbClientActivity.EXTRA_FROM_HOME_KEY, false));
        AudioManager audio = bare.getSystemService(AudioManager.class);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        int volume = 5;
        HbClientActivity.turnUpVolume(bare);
        assertEquals(volume + 1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        HbClientActivity.turnDownVolume(bare);
        assertEquals(volume, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void eachBroadcastBecomesItsUnityMessage() {
        HbClientActivity.setPlatformType(0);
        HbClientReceiver.startReceiver(unity, "HbObj");
        Context app = hb.host.app;
        // Each broadcast maps to one Unity message in send order; a BLE timeout becomes connect
        // state 2 and the progress extra 42 passes through.
        app.sendBroadcast(new Intent(HbClientReceiver.ACTION_BLE_TIMEOUT));
        app.sendBroadcast(new Intent(HbClientReceiver.ACION_BLE_OTA_UPGRADE_PROGRES).putExtra("progress", 42));
        app.sendBroadcast(new Intent(HbClientReceiver.ACION_BLE_OTA_SUCCESS));
        app.sendBroadcast(new Intent(HbClientReceiver.ACION_BLE_OTA_FAILED));
        app.sendBroadcast(new Intent(HbClientReceiver.ACION_BLE_HBSERVICE_UNBINDED));
        app.sendBroadcast(new Intent(HbClientReceiver.ACTION_HUMMINGBIRD_CONTROLLER_SERVICE_CREATED));
        // The auto-connect message goes to the object named in the UnityObjName extra, Other, not
        // HbObj.
        app.sendBroadcast(new Intent(HbClientReceiver.ACTION_HB_NOTIFY_AUTO_CONNECT_STATE)
                .putExtra("UnityObjName", "Other").putExtra("AutoConnectState", 3));
        hb.host.pump();
        assertEquals(List.of("HbObj.setHbControllerConnectState(2)", "HbObj.setupdateProgress(42)",
                "HbObj.setupdateSuccess()", "HbObj.setupdateFailed()", "HbObj.setHbServiceBindState(0)",
                "HbObj.callbackControllerServiceState(1)", "Other.setHbAutoConnectState(3)"), HbSession.unity());

        // the client app's own manifest declares no OnBootReceiver: only the one the client starts hears it
        shadowOf(hb.host.app).getRegisteredReceivers().stream().map(w -> w.broadcastReceiver)
                .filter(r -> r instanceof OnBootReceiver).collect(Collectors.toList()).forEach(app::unregisterReceiver);
        HbClientReceiver.activity = null; // as when no Unity object's receiver was started first
        HbClientReceiver.startOnBootReceiver(unity);
        // The MAC from the extra is stored under ConnectedMacAddress in the HbServiceData
        // preferences.
        app.sendBroadcast(new Intent(HbClientReceiver.ACTION_BLEPICO_CONNECTED).putExtra("connected_device_mac", "AA:BB:CC:DD:EE:FF"));
        hb.host.pump();
        assertEquals("AA:BB:CC:DD:EE:FF", app.getSharedPreferences("HbServiceData", 0).getString("ConnectedMacAddress", null));
        HbClientReceiver.stopOnBootReceiver(unity);
        HbClientReceiver.stopReceiver(unity);
        // After both stops this broadcast adds nothing, so the log stays at 8: the seven above and
        // one more from before the stop.
        app.sendBroadcast(new Intent(HbClientReceiver.ACION_BLE_OTA_SUCCESS));
        hb.host.pump();
        assertEquals("stopped: no more messages", 8, HbSession.unity().size());
    }

    @Test
    public void aDisconnectRequestDisconnectsTheController() throws Exception {
        HbClientReceiver.startReceiver(unity, "HbObj");
        HbClientActivity.bindHbService(unity);
        hb.host.pump();
        hb.connect();
        // The disconnect action alone is enough; the client reports STATE_DISCONNECTED and Unity
        // gets 0.
        hb.host.app.sendBroadcast(new Intent(HbClientReceiver.ACTION_HUMMINGBIRD_CONTROLLER_DEVICE_DISCONNECT));
        hb.awaitUnity("HbObj.setHbControllerConnectState(0)");
        assertEquals(HummingBirdControllerService.STATE_DISCONNECTED, HbClientActivity.getHbConnectionState());
    }
}
