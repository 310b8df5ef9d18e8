/*
 * Shows a tappable bar with the current track's title, artist and album, hidden until an update
 * arrives. Updates come from two places: the metachanged broadcast's extras, and, when a service
 * connects, the values read from the playback status object. Both feed updateNowPlaying, which
 * shows the bar only while the fragment is active and media is available, and hides it otherwise.
 * The broadcast receiver is registered on the host activity in onCreate and unregistered from it
 * in onDestroy.
 */
package com.valvotia.android.apps.music.ui;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import app.media.MediaChecks;
import app.media.MediaUtils;

import app.ui.BaseListFragment;

import com.valvotia.android.apps.music.media.MediaServiceBinder;

import jp.welmerex.ValvoTia.R;

import logging.Logger;

import player.PlaybackStatus;

public class MediaNowPlayingFragment extends BaseListFragment implements ServiceConnection {
    private TextView albumView;
    private TextView artistView;
    private TextView titleView;
    private View rootView;

    /**
     * Fetched once when the fragment is built, then read again on every service connection.
     */
    private PlaybackStatus playbackInfo = MediaServiceBinder.getPlaybackControl();

    private BroadcastReceiver metaChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each of the track, artist and album extras may be absent, which gives null.
            if ("com.valvotia.android.apps.music.metachanged".equals(intent.getAction())) {
                MediaNowPlayingFragment.this.updateFromBroadcast(intent.getStringExtra("track"), intent.getStringExtra("artist"), intent.getStringExtra("album"));
            }
        }
    };

    private void updateNowPlaying(String title, String artist, String album) {
        // While this is false the update is dropped, not queued.
        boolean hasView = isActive();
        Logger.d("updateNowPlaying: hasView? %s", Boolean.valueOf(hasView));
        if (hasView) {
            if (MediaChecks.isMediaAvailable()) {
                FragmentActivity activity = getActivity();
                this.rootView.setVisibility(View.VISIBLE);
                this.titleView.setText(title);
                this.artistView.setText(MediaUtils.artistOrUnknown(activity, artist));
                this.albumView.setText(MediaUtils.albumOrUnknown(activity, album));
            } else {
                this.rootView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.valvotia.android.apps.music.metachanged");
        // Registered on the activity rather than the fragment, so onDestroy must unregister it
        // from that same activity.
        requireActivity().registerReceiver(this.metaChangedReceiver, intentFilter);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        this.rootView = layoutInflater.inflate(R.layout.fragment_media_now_playing, viewGroup, false);
        // Starts hidden so that an empty bar never shows before the first update.
        this.rootView.setVisibility(View.GONE);
        this.rootView.setOnClickListener(view -> openPlaybackActivity(view));
        this.titleView = (TextView) this.rootView.findViewById(R.id.media_title);
        this.artistView = (TextView) this.rootView.findViewById(R.id.media_artist);
        this.albumView = (TextView) this.rootView.findViewById(R.id.media_album);
        return this.rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        MediaUtils.unregisterQuietly(requireActivity(), this.metaChangedReceiver);
    }

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        updateNowPlaying(this.playbackInfo.getTrackTitle(), this.playbackInfo.getArtistName(), this.playbackInfo.getAlbumName());
    }

    /**
     * Nothing is reset here, so the bar keeps its last values after a disconnect.
     */
    @Override
    public void onServiceDisconnected(ComponentName componentName) {

    }

    private void updateFromBroadcast(String title, String artist, String album) {
        updateNowPlaying(title, artist, album);
    }

    private void openPlaybackActivity(View view) {
        startActivity(MediaUtils.createPlaybackIntent(getActivity()));
    }
}
