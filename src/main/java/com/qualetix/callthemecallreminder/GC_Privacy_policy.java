package com.qualetix.callthemecallreminder;

import android.app.Activity;
import android.os.Bundle;

/**
 * Shows the privacy policy text, opened from the main screen's privacy row.
 */
public class GC_Privacy_policy extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gc_privacy_policy);
    }
}
