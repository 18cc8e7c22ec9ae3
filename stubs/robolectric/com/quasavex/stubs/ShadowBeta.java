package com.quasavex.stubs;

import android.content.Context;
import android.util.Log;

import com.tencent.bugly.beta.Beta;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for Bugly's update service behind Beta.init (it needs an app id this project does not
 * have, then reaches Bugly's server): the call is logged under the tag "Beta".
 */
@Implements(Beta.class)
public class ShadowBeta {

    @Implementation
    protected static void init(Context context, boolean isDebug) {
        Log.i("Beta", "init " + context.getPackageName() + " debug=" + isDebug);
    }
}
