/*
 * Robolectric tests for the scanner input paths: ScanService as an accessibility service that
 * filters keys, Utils.isInputFromScanner with no paired device, and ScannerGunManager building
 * keys into codes. The scanner setup and key helpers come from WebActivityTest. ScanService keeps
 * its key listener in static state, so each test ends by clearing it.
 */
package com.example.liangzhu.myapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.KeyEvent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScannerTest {

    @After
    public void dropListener() {
        // The listener is static, so a test that sets it would otherwise carry it into later
        // tests.
        ScanService.setOnKeyEvent(null);
    }

    @Test
    public void scanServiceIsAKeyFilteringAccessibilityServiceThatConsumesScannerKeys() throws Exception {
        Intent intent = new Intent("android.accessibilityservice.AccessibilityService")
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentServices(intent, PackageManager.GET_META_DATA);
        // The manifest must declare ScanService as the app's accessibility service, guarded by the
        // bind permission and able to request key filtering. Without that capability the system
        // delivers no keys to onKeyEvent.
        assertEquals(ScanService.class.getName(), found.get(0).serviceInfo.name);
        assertEquals("android.permission.BIND_ACCESSIBILITY_SERVICE", found.get(0).serviceInfo.permission);
        AccessibilityServiceInfo info = new AccessibilityServiceInfo(found.get(0), RuntimeEnvironment.getApplication());
        assertTrue((info.getCapabilities() & AccessibilityServiceInfo.CAPABILITY_CAN_REQUEST_FILTER_KEY_EVENTS) != 0);

        ScanService service = Robolectric.buildService(ScanService.class).create().get();
        WebActivityTest.pairScanner("Barcode Scanner");
        KeyEvent fromScanner = WebActivityTest.key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_5, WebActivityTest.SCANNER_ID);
        KeyEvent fromKeyboard = WebActivityTest.key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_5, -1);
        // onKeyEvent returns true to consume a key. With no listener, even the scanner's keys pass
        // on.
        assertFalse("without a listener keys pass", service.onKeyEvent(fromScanner));
        List<KeyEvent> heard = new ArrayList<>();
        ScanService.setOnKeyEvent(heard::add);
        assertTrue(service.onKeyEvent(fromScanner));
        // Device id -1 has no input device, so the key is not the scanner's and passes.
        assertFalse(service.onKeyEvent(fromKeyboard));
        assertEquals("the listener hears the scanner's keys alone", List.of(fromScanner), heard);
    }

    @Test
    public void noPairedScannerMeansNoKeyIsTheScanners() {
        KeyEvent event = WebActivityTest.key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_5, WebActivityTest.SCANNER_ID);
        // No device is bonded in this test, so hasConnectBarcode throws and the method returns
        // false.
        assertFalse(Utils.isInputFromScanner(RuntimeEnvironment.getApplication(), event));
    }

    @Test
    public void scannerGunGathersDigitsUntilEnterAndIgnoresTheVirtualKeyboard() {
        List<String> codes = new ArrayList<>();
        ScannerGunManager gun = new ScannerGunManager(codes::add);
        for (int code : new int[]{KeyEvent.KEYCODE_4, KeyEvent.KEYCODE_A, KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_ENTER}) {
            // Device id 3 is the source here. Key-up events are consumed, and the expected 42
            // shows the letter A is left out of the code.
            gun.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, code, 0, 0, 3, 0));
            assertTrue(gun.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_UP, code, 0, 0, 3, 0)));
        }
        // A key-up from device -1, the virtual keyboard, is not consumed.
        assertFalse(gun.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_7, 0, 0, -1, 0)));
        // An Enter with nothing buffered still reports a code, the empty string.
        gun.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER, 0, 0, 3, 0));
        assertEquals(List.of("42", ""), codes);
    }
}
