/*
 * Resolves the app's MAIN/LAUNCHER activity through the package manager, starts WebActivity with
 * that intent, and prints what it shows: the web view's URL, the bottom bar's buttons by content
 * description, the permissions it requested, and the effect of the Home and Hide buttons. All
 * reads happen after setup(), which takes the activity through create, start and resume.
 */
package starts;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;

import com.example.liangzhu.myapplication.R;
import com.example.liangzhu.myapplication.WebActivity;
import com.tencent.smtt.sdk.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Start of the web app: launches the MAIN/LAUNCHER activity as Android would and prints what it
 * shows. Run by name: mvn -B -q test -Dtest=WebAppStart
 */
@RunWith(RobolectricTestRunner.class)
public class WebAppStart {

    @Test
    public void start() {
        // setPackage limits the lookup to this app. If it has no launcher activity,
        // resolveActivity returns null and the next line throws NullPointerException.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launcher, 0);
        System.out.println("launcher activity: " + info.activityInfo.name);
        // Naming the resolved component makes the intent explicit, so the activity receives the
        // same intent a launcher would send.
        launcher.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        WebActivity activity = Robolectric.buildActivity(WebActivity.class, launcher).setup().get();
        WebView web = activity.findViewById(R.id.ll_web);
        System.out.println("web view loads: " + web.getUrl());
        ViewGroup bar = activity.findViewById(R.id.rela_bottom);
        StringBuilder buttons = new StringBuilder();
        // A child with no content description appends "null", so it shows as [null] rather than
        // being skipped.
        for (int i = 0; i < bar.getChildCount(); i++) {
            buttons.append(" [").append(bar.getChildAt(i).getContentDescription()).append(']');
        }
        System.out.println("bottom bar" + (bar.getVisibility() == View.VISIBLE ? " (shown):" : ":") + buttons);
        // getLastRequestedPermission is null if the activity never requested permissions, which
        // would make this line throw.
        System.out.println("permissions asked: "
                + String.join(", ", shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        // performClick calls the click listener synchronously, so the URL read on the next line
        // already reflects the Home action.
        activity.findViewById(R.id.ib_main).performClick();
        System.out.println("after Home: " + web.getUrl());
        activity.findViewById(R.id.img_gone).performClick();
        System.out.println("after Hide: bar " + (bar.getVisibility() == View.VISIBLE ? "shown" : "hidden")
                + ", floating control " + (activity.findViewById(R.id.img_control).getVisibility() == View.VISIBLE
                ? "shown" : "hidden"));
    }
}
