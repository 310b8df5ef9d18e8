/*
 * A launch screen that immediately opens MediaBrowseActivity and finishes itself, so Back does not
 * return to it.
 */
package com.valvotia.android.apps.music.ui;

import android.content.Intent;
import android.os.Bundle;

import app.ui.AppBaseActivity;

public final class SplashActivity extends AppBaseActivity {

    private void launchMediaBrowse() {
        // Skips the launch if the activity is already finishing, so MediaBrowseActivity is not
        // started a second time.
        if (!isFinishing()) {
            Intent intent = new Intent(getApplicationContext(), MediaBrowseActivity.class);
            startActivity(intent);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle paramBundle) {
        super.onCreate(paramBundle);

        // runOnUiThread runs the action at once when called on the UI thread, as onCreate is, so
        // the launch happens during onCreate.
        runOnUiThread(() -> launchMediaBrowse());
    }
}
