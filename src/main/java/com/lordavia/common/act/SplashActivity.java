/*
 * Starts MainActivity as soon as the launcher entry is created, then finishes itself so the splash
 * screen leaves the back stack.
 */
package com.lordavia.common.act;

import android.content.Intent;
import android.os.Bundle;

import com.lordavia.videoedit.activity.MainActivity;

/**
 * The launcher: opens the main screen and finishes.
 */
public class SplashActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}
