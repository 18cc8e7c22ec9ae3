package com.example.liangzhu.myapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.widget.RelativeLayout;

import com.tencent.smtt.sdk.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class WebActivityTest {

    @Test
    public void launchLoadsTheWebUrl() {
        ActivityController<WebActivity> controller = Robolectric.buildActivity(WebActivity.class).setup();
        WebActivity activity = controller.get();
        WebView web = activity.findViewById(R.id.ll_web);
        assertNotNull(web);
        assertEquals("https://www.vendor.example", web.getUrl());
        controller.pause().stop().destroy();
    }
}
