/*
 * Checks, under Robolectric, that MPermission sends a permission result to the Activity method
 * annotated with the matching request code and outcome. Asking records each callback it receives
 * in outcomes. The single test requests with code 7, feeds three results and checks the order they
 * were recorded in. It then shows that a request whose permissions are all held already calls the
 * code-8 granted method without any result.
 */
package com.example.liangzhu.permission;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import com.example.liangzhu.permission.annotation.OnMPermissionDenied;
import com.example.liangzhu.permission.annotation.OnMPermissionGranted;
import com.example.liangzhu.permission.annotation.OnMPermissionNeverAskAgain;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MPermissionTest {

    static final String[] PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION};

    /**
     * Each annotated method appends one word to outcomes, so the list records which callbacks ran
     * and in what order. The code-8 method lets the test show that results for code 7 never reach
     * it.
     */
    public static class Asking extends Activity {
        final List<String> outcomes = new ArrayList<>();

        @OnMPermissionGranted(7)
        public void granted() {
            outcomes.add("granted");
        }

        @OnMPermissionDenied(7)
        public void denied() {
            outcomes.add("denied");
        }

        @OnMPermissionNeverAskAgain(7)
        public void neverAskAgain() {
            outcomes.add("never");
        }

        @OnMPermissionGranted(8)
        public void otherCode() {
            outcomes.add("other");
        }
    }

    @Test
    public void outcomesCallTheMethodAnnotatedForTheirCode() {
        Asking activity = Robolectric.buildActivity(Asking.class).setup().get();
        MPermission.with(activity).setRequestCode(7).permissions(PERMISSIONS).request();
        assertEquals(7, shadowOf(activity).getLastRequestedPermission().requestCode);

        int denied = PackageManager.PERMISSION_DENIED;
        int granted = PackageManager.PERMISSION_GRANTED;
        // The two helpers take no result array, so they judge by the rationale flag alone. CAMERA,
        // with a rationale, counts as denied but askable. Location has no rationale set, so it
        // lands in never-ask-again even though its result said granted.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        MPermission.onRequestPermissionsResult(activity, 7, PERMISSIONS, new int[]{denied, granted});
        assertEquals(List.of(Manifest.permission.CAMERA),
                MPermission.getDeniedPermissionsWithoutNeverAskAgain(activity, PERMISSIONS));
        assertEquals(List.of(Manifest.permission.ACCESS_FINE_LOCATION),
                MPermission.getNeverAskAgainPermissions(activity, PERMISSIONS));

        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, false);
        MPermission.onRequestPermissionsResult(activity, 7, PERMISSIONS, new int[]{denied, granted});
        MPermission.onRequestPermissionsResult(activity, 7, PERMISSIONS, new int[]{granted, granted});
        // The three results map in order: a denial with rationale gives denied, a denial without
        // rationale gives never, and both granted gives granted.
        assertEquals(List.of("denied", "never", "granted"), activity.outcomes);

        // Once the shadow application holds both permissions, the code-8 granted method runs
        // during request() itself. Its entry lands at index 3, after the three earlier entries.
        shadowOf(activity.getApplication()).grantPermissions(PERMISSIONS);
        MPermission.with(activity).setRequestCode(8).permissions(PERMISSIONS).request();
        assertEquals("all granted calls the granted method at once", "other", activity.outcomes.get(3));
    }
}
