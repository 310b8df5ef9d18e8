/*
 * Routes the launching intent, with the action bar hidden. A VIEW intent hands its data and type
 * to the playback service with the open action and a play-immediately flag, opens the playback
 * screen, and finishes. Otherwise an autoshuffle extra starts the service's shuffle action. A play
 * extra opens the playback screen and finishes, and without one the last opened tab is shown.
 */
package com.valvotia.android.apps.music.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.ActionBar;

import app.main.AppInfo;
import app.media.MediaUtils;

import app.ui.AppBaseActivity;

import com.valvotia.android.apps.music.media.MediaPlaybackService;

import logging.Logger;

public final class MediaBrowseActivity extends AppBaseActivity {
    /**
     * Returning true means the caller should open the last tab. Returning false means another
     * screen was started and this activity should finish.
     */
    private boolean handleIntent(Intent intent) {
        String action = intent.getAction();
        Logger.d("handle intent: action=%s", action);
        if ("android.intent.action.VIEW".equals(action)) {
            Uri data = intent.getData();
            String type = intent.getType();
            Logger.d("open type=%s, data=%s", type, data);
            startService(new Intent(this, MediaPlaybackService.class).setAction("com.valvotia.android.apps.music.service.action.ACTION_OPEN").setDataAndType(data, type).putExtra("com.valvotia.android.apps.music.service.extra.EXTRA_PLAY_IMMEDIATELY", true));
            startActivity(MediaUtils.createPlaybackIntent(this));
            return false;
        }
        // Autoshuffle and play are checked independently, so an intent with both first starts the
        // shuffle and then opens the playback screen.
        if (intent.getBooleanExtra("autoshuffle", false)) {
            startService(new Intent(this, MediaPlaybackService.class).setAction("com.valvotia.android.apps.music.service.action.ACTION_SHUFFLE_AUTO"));
        }
        if (intent.getBooleanExtra("play", false)) {
            startActivity(MediaUtils.createPlaybackIntent(this));
            return false;
        }
        return true;
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        Intent intent = getIntent();
        // A null intent is treated like a plain launch and opens the last tab.
        if (intent == null || handleIntent(intent)) {
            MediaUtils.openTab(this, AppInfo.getLastOpenedTab());
        } else {
            finish();
        }
    }
}
