/*
 * Sets the login layout, puts a RegisterFragment in its container, and keeps the fromActivity
 * extra in a public field for the fragment to read.
 */
package com.sytelor.app.charsoogh.activity;

import android.os.Bundle;

import com.sytelor.app.charsoogh.R;
import com.sytelor.app.charsoogh.fragment.RegisterFragment;

/**
 * Hosts RegisterFragment. fromActivity names the screen that sent the user here (extra
 * "fromActivity"); RegisterFragment reads it to decide where to go after sign-up.
 */
public class LoginActivity extends BaseActivity {

    public String fromActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_activity);

        // Null when the caller sets no extra, as MainActivity and ActivityNewAdvertise do.
        fromActivity = getIntent().getStringExtra("fromActivity");

        // Only on first creation; after a restore the fragment manager brings the fragment back
        // itself, and replacing here would create a fresh one.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, new RegisterFragment())
                    .commit();
        }
    }
}
