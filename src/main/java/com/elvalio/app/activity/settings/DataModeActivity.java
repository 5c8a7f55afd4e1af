package com.elvalio.app.activity.settings;

import android.os.Bundle;

import com.elvalio.app.activity.BaseActivity;
import com.elvalio.kit.development.DebugLog;

/**
 * The "send debug log" screen: hands the debug log file to the mail chooser and closes.
 */
public class DataModeActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DebugLog.getInstance(this).sendDebugLogging(this);
        finish();
    }
}
