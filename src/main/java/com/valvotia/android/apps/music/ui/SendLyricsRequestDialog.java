/*
 * Dialog that asks the lyrics service for lyrics for a track through a WISH request. newInstance
 * stores the track details in arguments, and onCreateDialog reads them into fields. It builds a
 * send dialog when both title and artist are non-empty, and otherwise a dialog that only explains
 * the missing parameters. In the send dialog, the positive button's handler is attached once the
 * dialog is shown, and sendRequest fires the request and then dismisses. The outcome is reported
 * later by toast through the application context, because the dialog is already gone by then.
 */
package com.valvotia.android.apps.music.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import logging.Logger;
import gesture.CursorChecks;
import lyrics.ErrorMessages;
import lyrics.LyricsClient;
import lyrics.LyricsRequest;
import lyrics.RequestCallback;
import lyrics.RequestType;

import jp.welmerex.ValvoTia.R;
import jp.welmerex.sdk.SpError;

/**
 * 歌詞リクエスト送信フラグメント
 */
public class SendLyricsRequestDialog extends DialogFragment {

    private static final String PREFIX = "com.valvotia.android.apps.music.extra.";

    private static final String EXTRA_TRACK_TITLE = PREFIX + "EXTRA_TRACK_TITLE";

    private static final String EXTRA_TRACK_ARTIST = PREFIX + "EXTRA_TRACK_ARTIST";

    private static final String EXTRA_TRACK_ALBUM = PREFIX + "EXTRA_TRACK_ALBUM";

    private static final String EXTRA_TRACK_DURATION = PREFIX + "EXTRA_TRACK_DURATION";

    private String title;

    private String artist;

    private String album;

    private long duration;

    private AlertDialog dialog;

    private View.OnClickListener sendClickListener = v -> onSendClicked(v);

    static SendLyricsRequestDialog newInstance(String title,
                                               String artist,
                                               String album,
                                               long duration) {
        SendLyricsRequestDialog dialog = new SendLyricsRequestDialog();
        // The capacity of 4 matches the four extras put below.
        Bundle args = new Bundle(4);
        args.putString(EXTRA_TRACK_TITLE, title);
        args.putString(EXTRA_TRACK_ARTIST, artist);
        args.putString(EXTRA_TRACK_ALBUM, album);
        args.putLong(EXTRA_TRACK_DURATION, duration);
        dialog.setArguments(args);
        return dialog;
    }

    private void sendRequest() {
        // The application context outlives this dialog, which is dismissed before the callback can
        // run.
        final Context appContext = requireContext().getApplicationContext();
        LyricsRequest client =
                new LyricsClient(appContext, RequestType.WISH)
                        .createRequest();
        Bundle args = new Bundle();
        args.putString("key_title", title);
        args.putString("key_artist", artist);
        // The album is sent only when non-empty, while title and artist are always sent;
        // hasRequiredFields ensures they are non-empty.
        if (CursorChecks.isNotEmpty(album)) {
            args.putString("key_album", album);
        }
        // The duration is sent as a decimal string, for example 245000 becomes "245000", and it is
        // 0 when there were no arguments.
        args.putString("key_duration", String.valueOf(duration));
        args.putString("lyricsType", "2");
        Logger.d("%s", args);
        client.execute(args, new RequestCallback() {
            @Override
            public void onSuccess(Object result) {
                Toast.makeText(appContext, R.string.message_lyrics_request_has_been_sent, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onError(SpError error) {
                Toast.makeText(appContext, ErrorMessages.getMessage(appContext, error), Toast.LENGTH_SHORT).show();
            }
        });

        // Dismisses right after starting the request; the result only appears as a toast.
        dismiss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        FragmentActivity activity = getActivity();
        Bundle args = getArguments();
        // Each field falls back to null or 0 without arguments, and a null title or artist then
        // leads to the missing-parameters dialog.
        this.title = CursorChecks.isNotNull(args) ? args.getString(EXTRA_TRACK_TITLE) : null;
        this.artist = CursorChecks.isNotNull(args) ? args.getString(EXTRA_TRACK_ARTIST) : null;
        this.album = CursorChecks.isNotNull(args) ? args.getString(EXTRA_TRACK_ALBUM) : null;
        this.duration = CursorChecks.isNotNull(args) ? args.getLong(EXTRA_TRACK_DURATION) : 0L;
        if (hasRequiredFields()) {
            View view = LayoutInflater.from(activity)
                    .inflate(R.layout.dialog_lyrics_send_request, null, false);
            ((TextView) view.findViewById(R.id.dialog_request_track_title)).setText(title);
            ((TextView) view.findViewById(R.id.dialog_request_artist_name)).setText(artist);
            ((TextView) view.findViewById(R.id.dialog_request_album_title)).setText(album);

            dialog = new AlertDialog.Builder(activity)
                    .setTitle(R.string.title_lyrics_request)
                    .setView(view)
                    .setPositiveButton(R.string.action_send, null)
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dismiss();
                        }
                    }).create();
            // Button views exist only once the dialog is shown, so the handler is attached from
            // the show listener.
            dialog.setOnShowListener(dialog1 -> onDialogShown(dialog1));
        } else {
            dialog = new AlertDialog.Builder(activity)
                    .setTitle(R.string.manualsearch_result_cancel_title)
                    .setMessage(R.string.message_lyrics_request_missing_parameters)
                    .setNegativeButton(R.string.manualsearch_result_button_ret, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dismiss();
                        }
                    }).create();
        }
        return dialog;
    }

    private boolean hasRequiredFields() {
        return CursorChecks.isNotEmpty(title) && CursorChecks.isNotEmpty(artist);
    }

    private void onSendClicked(View v) {
        sendRequest();
    }

    private void onDialogShown(DialogInterface dialog) {
        // Uses the field, which holds the same dialog that triggered this show event.
        this.dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(sendClickListener);
    }


}
