package com.quasavex.hummingbirdsvc;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.quasavex.picovrlib.hummingbird.HummingBirdControllerService;

/**
 * The service app's bridge for its clients: HbClientActivity.startControllerService opens it when
 * the controller service does not run. It starts HummingBirdControllerService as OnBootReceiver
 * does on boot, and finishes.
 */
public class TranslucentActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startService(new Intent(this, HummingBirdControllerService.class));
        finish();
    }
}
