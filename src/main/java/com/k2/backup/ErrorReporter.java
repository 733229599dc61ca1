package com.k2.backup;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Shows the crash text that App.handleUncaughtException hands over in the "log" extra.
 */
public class ErrorReporter extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView log = new TextView(this);
        log.setText(getIntent().getStringExtra("log"));
        setContentView(log);
    }
}
