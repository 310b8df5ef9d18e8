/*
 * Confirmation dialog that clears the stored lyrics link for one track. newInstance packs the
 * track id, title, artist and album into arguments, and onCreateDialog reads them into fields
 * before building the AlertDialog whose positive button uses them. An attached activity that
 * implements RemoveLyricsListener can veto the removal. The update is written by LyricsSaver on a
 * new thread, and the dialog closes without waiting for it.
 */
package com.valvotia.android.apps.music.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import app.media.LyricsSaver;
import gesture.CursorChecks;

import jp.welmerex.ValvoTia.R;

/**
 * 歌詞削除フラグメント
 */
public class RemoveLyricsDialog extends DialogFragment {

    private static final String PREFIX = "com.valvotia.android.apps.music.extra.";

    private static final String EXTRA_TRACK_ID = PREFIX + "EXTRA_TRACK_ID";

    private static final String EXTRA_TRACK_TITLE = PREFIX + "EXTRA_TRACK_TITLE";

    private static final String EXTRA_TRACK_ARTIST = PREFIX + "EXTRA_TRACK_ARTIST";

    private static final String EXTRA_TRACK_ALBUM = PREFIX + "EXTRA_TRACK_ALBUM";

    private RemoveLyricsDialog.RemoveLyricsListener listener;

    private long trackId;

    private String trackTitle;

    private String trackArtist;

    private String trackAlbum;

    private DialogInterface.OnClickListener positiveListener = (dialog, which) -> {
        // Removal is stopped only when a listener exists and returns false; with no listener, it
        // goes ahead.
        if (CursorChecks.isNotNull(listener) && !listener.canRemove(trackId)) {
            dismiss();
            return;
        }
        // The values are copied into locals at click time so that the background thread uses this
        // snapshot and not later field values.
        Context context = getActivity();
        String title = trackTitle;
        String artist = trackArtist;
        String album = trackAlbum;
        // Clears the lyrics link: lyrics_id becomes null, lyrics_found_by becomes -1 and
        // lyrics_additional_timing becomes 0.
        ContentValues values = new ContentValues(3);
        values.putNull("lyrics_id");
        values.put("lyrics_found_by", -1);
        values.put("lyrics_additional_timing", 0L);
        // The save runs off the main thread, and the dialog is dismissed immediately without
        // waiting for it to finish.
        new Thread(() -> LyricsSaver.save(context, title, artist, album, values)).start();
        dismiss();
    };

    private DialogInterface.OnClickListener negativeListener = (dialog, which) -> {
        dismiss();
    };

    public static RemoveLyricsDialog newInstance(long trackId,
                                                 String title,
                                                 String artist,
                                                 String album) {
        RemoveLyricsDialog dialog = new RemoveLyricsDialog();
        Bundle args = new Bundle();
        args.putLong(EXTRA_TRACK_ID, trackId);
        args.putString(EXTRA_TRACK_TITLE, title);
        args.putString(EXTRA_TRACK_ARTIST, artist);
        args.putString(EXTRA_TRACK_ALBUM, album);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        FragmentActivity activity = getActivity();
        Bundle args = getArguments();
        // Without arguments, the fields keep their defaults: trackId 0 and null strings.
        if (CursorChecks.isNotNull(args)) {
            trackId = args.getLong(EXTRA_TRACK_ID);
            trackTitle = args.getString(EXTRA_TRACK_TITLE);
            trackArtist = args.getString(EXTRA_TRACK_ARTIST);
            trackAlbum = args.getString(EXTRA_TRACK_ALBUM);
        }

        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.title_lyrics_remove)
                .setMessage(R.string.message_lyrics_remove)
                .setPositiveButton(R.string.action_remove, positiveListener)
                .setNegativeButton(android.R.string.cancel, negativeListener)
                .create();
        return dialog;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A non-implementing activity leaves listener null, which means no veto.
            listener = (RemoveLyricsDialog.RemoveLyricsListener) activity;
        } catch (ClassCastException e) {
            // Do nothing.
        }
    }

    public interface RemoveLyricsListener {

        boolean canRemove(long trackId);

    }
}
