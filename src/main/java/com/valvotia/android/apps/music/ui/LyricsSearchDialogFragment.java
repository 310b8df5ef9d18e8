/*
 * Shows a dialog with seven search fields, prefilled with a track's title, artist and album from
 * the fragment arguments, and passes whatever the user enters to LyricsSearchActivity. newInstance
 * stores the track data in the arguments, and onCreateDialog reads them back and builds the
 * dialog. onDialogShow then wires the positive button and a shared text watcher, which keep the
 * button enabled only while at least one field has text. When the search activity returns
 * RESULT_OK with a lyrics id, onActivityResult saves it on a background thread, subject to the
 * host's canSaveLyrics check, and closes the dialog.
 */
package com.valvotia.android.apps.music.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import gesture.CursorChecks;

import jp.welmerex.ValvoTia.R;

import app.media.LyricsSaver;

public class LyricsSearchDialogFragment extends DialogFragment {

    private EditText albumEdit;

    private AlertDialog alertDialog;

    private EditText artistEdit;

    private EditText barcodeEdit;

    private EditText composerEdit;

    private EditText freeWordEdit;

    /**
     * Set in onAttach when the host activity implements LyricsSearchHost and stays null otherwise;
     * a null listener means saving is allowed.
     */
    private LyricsSearchHost listener;

    /**
     * Assigned in onDialogShow before any field gets the text watcher, so textWatcher never sees
     * it as null.
     */
    private Button searchButton;

    /**
     * The track fields are copied from the arguments in onCreateDialog. They prefill the form and
     * are forwarded unchanged to the search activity and to the lyrics save.
     */
    private String trackAlbum;

    private String trackArtist;

    private long trackDuration;

    /**
     * Passed to the host's canSaveLyrics; it stays zero if the arguments were missing.
     */
    private long trackId;

    private String trackTitle;

    private EditText titleEdit;

    /**
     * Shared by all seven fields. After any edit it rechecks whether every field is empty and
     * enables the search button only when at least one is not, so clearing the last non-empty
     * field disables it.
     */
    private TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void afterTextChanged(Editable editable) {
            LyricsSearchDialogFragment.getSearchButton(LyricsSearchDialogFragment.this).setEnabled(
                    !checkFormFilled(LyricsSearchDialogFragment.this));
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                int count) {
        }
    };

    private EditText writerEdit;

    /**
     * Arguments survive fragment recreation, so the track data is kept there rather than only in
     * fields; these keys must match the ones read in onCreateDialog.
     */
    public static LyricsSearchDialogFragment newInstance(long trackId, String title, String artist, String album,
            long duration) {
        LyricsSearchDialogFragment fragment = new LyricsSearchDialogFragment();
        Bundle args = new Bundle();
        args.putLong("com.valvotia.android.apps.music.extra.EXTRA_TRACK_ID", trackId);
        args.putString("com.valvotia.android.apps.music.extra.EXTRA_TRACK_TITLE", title);
        args.putString("com.valvotia.android.apps.music.extra.EXTRA_TRACK_ARTIST", artist);
        args.putString("com.valvotia.android.apps.music.extra.EXTRA_TRACK_ALBUM", album);
        args.putLong("com.valvotia.android.apps.music.extra.EXTRA_TRACK_DURATION", duration);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Returns true only when every one of the seven fields is empty by CursorChecks.isEmpty, so a
     * single non-empty field makes it false. Callers negate the result to enable the search
     * button.
     */
    private boolean isFormFilled() {
        return (CursorChecks.isEmpty(this.titleEdit.getText().toString()))
                && (CursorChecks.isEmpty(this.artistEdit.getText().toString()))
                && (CursorChecks.isEmpty(this.albumEdit.getText().toString()))
                && (CursorChecks.isEmpty(this.writerEdit.getText().toString()))
                && (CursorChecks.isEmpty(this.composerEdit.getText().toString()))
                && (CursorChecks.isEmpty(this.freeWordEdit.getText().toString()))
                && (CursorChecks.isEmpty(this.barcodeEdit.getText().toString()));
    }

    /**
     * Runs after the dialog is shown, because AlertDialog.getButton returns the button only from
     * then on; -1 is DialogInterface.BUTTON_POSITIVE.
     */
    private void onDialogShow(DialogInterface dialogInterface) {
        this.searchButton = this.alertDialog.getButton(-1);
        // Replacing the button's own click listener means a tap runs searchClickListener instead
        // of the builder's handler. The dialog is therefore not dismissed automatically and stays
        // open while the search activity runs.
        this.searchButton.setOnClickListener(this.searchClickListener);
        // Sets the starting state directly, since the watchers added below react only to later
        // edits.
        this.searchButton.setEnabled(!checkFormFilled(this));
        this.titleEdit.addTextChangedListener(this.textWatcher);
        this.artistEdit.addTextChangedListener(this.textWatcher);
        this.albumEdit.addTextChangedListener(this.textWatcher);
        this.writerEdit.addTextChangedListener(this.textWatcher);
        this.composerEdit.addTextChangedListener(this.textWatcher);
        this.freeWordEdit.addTextChangedListener(this.textWatcher);
        this.barcodeEdit.addTextChangedListener(this.textWatcher);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Inflated with a null parent because the dialog supplies the container through setView.
        Context ctx = getActivity();
        View view = LayoutInflater.from(ctx).inflate(R.layout.dialog_lyrics_search, null, false);
        this.titleEdit = ((EditText) view.findViewById(R.id.lyrics_title));
        this.artistEdit = ((EditText) view.findViewById(R.id.lyrics_artist));
        this.albumEdit = ((EditText) view.findViewById(R.id.lyrics_album));
        this.writerEdit = ((EditText) view.findViewById(R.id.lyrics_writer));
        this.composerEdit = ((EditText) view.findViewById(R.id.lyrics_composer));
        this.freeWordEdit = ((EditText) view.findViewById(R.id.lyrics_free_word));
        this.barcodeEdit = ((EditText) view.findViewById(R.id.lyrics_barcode));
        Bundle extras = getArguments();
        // Without arguments the track fields keep their defaults: null strings and zero for the id
        // and duration.
        if (CursorChecks.isNotNull(extras)) {
            this.trackId = extras.getLong("com.valvotia.android.apps.music.extra.EXTRA_TRACK_ID");
            this.trackTitle = extras.getString("com.valvotia.android.apps.music.extra.EXTRA_TRACK_TITLE");
            this.trackArtist = extras.getString("com.valvotia.android.apps.music.extra.EXTRA_TRACK_ARTIST");
            this.trackAlbum = extras.getString("com.valvotia.android.apps.music.extra.EXTRA_TRACK_ALBUM");
            this.trackDuration = extras.getLong("com.valvotia.android.apps.music.extra.EXTRA_TRACK_DURATION");
        }
        // Prefills only on first creation, so on recreation the fields' current contents are not
        // reset to the track data.
        if (CursorChecks.isNull(savedInstanceState)) {
            this.titleEdit.setText(this.trackTitle);
            this.artistEdit.setText(this.trackArtist);
            this.albumEdit.setText(this.trackAlbum);
        }
        // The show listener is set on the created dialog rather than the builder, so the dialog is
        // created first and the listener chained onto the result. Its builder-level positive
        // handler does nothing by design.
        LyricsSearchDialogFragment fragment = this;
        (this.alertDialog = new AlertDialog.Builder(ctx).setTitle(R.string.title_lyrics_search).setView(view)
                .setPositiveButton(R.string.action_search, (dialog, which) -> onSearchClick(dialog, which))
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> onCancelClick(dialog, which)).create())
                .setOnShowListener(dialog -> fragment.onDialogShow(dialog));
        return this.alertDialog;
    }

    /**
     * Collects the raw text of all seven fields into a Bundle, with empty fields sent as empty
     * strings, and starts LyricsSearchActivity for a result. The original track data travels
     * alongside, separate from anything the user edited.
     */
    private View.OnClickListener searchClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            Context context = getActivity();
            Bundle lyricsParameters = new Bundle();
            lyricsParameters.putString("key_title", titleEdit.getText().toString());
            lyricsParameters.putString("key_artist", artistEdit.getText().toString());
            lyricsParameters.putString("key_album", albumEdit.getText().toString());
            lyricsParameters.putString("key_writer", writerEdit.getText().toString());
            lyricsParameters.putString("key_composer", composerEdit.getText().toString());
            lyricsParameters.putString("key_freeword", freeWordEdit.getText().toString());
            lyricsParameters.putString("key_jancode", barcodeEdit.getText().toString());
            Intent intent = new Intent(context, LyricsSearchActivity.class);
            intent.putExtra("com.valvotia.android.apps.music.extra.EXTRA_TRACK_TITLE", trackTitle);
            intent.putExtra("com.valvotia.android.apps.music.extra.EXTRA_TRACK_ARTIST", trackArtist);
            intent.putExtra("com.valvotia.android.apps.music.extra.EXTRA_TRACK_ALBUM", trackAlbum);
            intent.putExtra("com.valvotia.android.apps.music.extra.EXTRA_TRACK_DURATION", trackDuration);
            intent.putExtra("com.valvotia.android.apps.music.extra.EXTRA_LYRICS_PARAMETERS", lyricsParameters);
            // Started from the fragment so the result comes back to this fragment's
            // onActivityResult, which does not check the request code.
            startActivityForResult(intent, 1);
        }
    };

    /**
     * Dismisses explicitly; unlike search, cancel keeps the builder's own button handling.
     */
    private static void onCancelClick(DialogInterface dialogInterface, int whichButton) {
        dialogInterface.dismiss();
    }

    /**
     * Empty because onDialogShow replaces the positive button's click listener, so searching goes
     * through searchClickListener.
     */
    private static void onSearchClick(DialogInterface dialogInterface, int whichButton) {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other result code leaves the dialog open so the user can adjust the fields and
        // search again.
        if (resultCode == Activity.RESULT_OK) {
            String lyricsId = null;
            if (CursorChecks.isNotNull(data)) {
                lyricsId = data.getStringExtra("com.valvotia.android.apps.music.extra.EXTRA_LYRICS_ID");
            }
            // Saves only a non-empty id. With no host listener the save goes ahead; otherwise the
            // host decides for this trackId.
            if ((CursorChecks.isNotEmpty(lyricsId)) && (CursorChecks.isNotNull(this.listener) ? this.listener.canSaveLyrics(this.trackId) : true)) {
                Context context = getActivity();
                // Copies the fields into locals so the background thread works on the values as
                // they are now.
                String trackTitle = this.trackTitle;
                String trackArtist = this.trackArtist;
                String trackAlbum = this.trackAlbum;
                final ContentValues values = new ContentValues();
                values.put("lyrics_id", lyricsId);
                values.put("lyrics_found_by", Integer.valueOf(0));
                // The save runs on a new thread, and the dialog is dismissed without waiting for
                // it to finish.
                new Thread(() -> {
                    saveLyricsInBackground(context, trackTitle, trackArtist, trackAlbum, values);
                }).start();
            }
            // Dismisses on every RESULT_OK, whether or not anything was saved.
            dismiss();
        }
    }

    private static void saveLyricsInBackground(Context context, String trackTitle, String trackArtist, String trackAlbum, ContentValues values) {
        LyricsSaver.save(context, trackTitle, trackArtist, trackAlbum, values);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A host that does not implement LyricsSearchHost is accepted: the cast failure is
        // swallowed and listener is not assigned.
        try {
            this.listener = (LyricsSearchDialogFragment.LyricsSearchHost) activity;
        } catch (ClassCastException e) {
        }
    }

    /**
     * Lets the host activity refuse saving found lyrics for a given track id.
     */
    public static abstract interface LyricsSearchHost {

        public abstract boolean canSaveLyrics(long trackId);

    }

    static EditText getAlbumEdit(LyricsSearchDialogFragment lyricsSearchDialogFragment) {
        return lyricsSearchDialogFragment.albumEdit;
    }

    static EditText getArtistEdit(LyricsSearchDialogFragment lyricsSearchDialogFragment) {
        return lyricsSearchDialogFragment.artistEdit;
    }

    static EditText getBarcodeEdit(LyricsSearchDialogFragment lyricsSearchDialogFragment) {
        return lyricsSearchDialogFragment.barcodeEdit;
    }

    static EditText getComposerEdit(LyricsSearchDialogFragment lyricsSearchDialogFragment) {
        return lyricsSearchDialogFragment.composerEdit;
    }

    static EditText getFreeWordEdit(LyricsSearchDialogFragment lyricsSearchDialogFragment) {
        return lyricsSearchDialogFragment.freeWordEdit;
    }

    /**
     * Static accessor that textWatcher uses to reach the search button.
     */
    static Button getSearchButton(LyricsSearchDialogFragment lyricsSearchDialogFragment) {
        return lyricsSearchDialogFragment.searchButton;
    }

    static String getTrackAlbum(LyricsSearchDialogFragment lyricsSearchDialogFragment) {
        return lyricsSearchDialogFragment.trackAlbum;
    }

    static String getTrackArtist(LyricsSearchDialogFragment lyricsSearchDialogFragment) {
        return lyricsSearchDialogFragment.trackArtist;
    }

    static long getTrackDuration(LyricsSearchDialogFragment lyricsSearchDialogFragment) {
        return lyricsSearchDialogFragment.trackDuration;
    }

    static String getTrackTitle(LyricsSearchDialogFragment lyricsSearchDialogFragment) {
        return lyricsSearchDialogFragment.trackTitle;
    }

    static EditText getTitleEdit(LyricsSearchDialogFragment lyricsSearchDialogFragment) {
        return lyricsSearchDialogFragment.titleEdit;
    }

    static EditText getWriterEdit(LyricsSearchDialogFragment lyricsSearchDialogFragment) {
        return lyricsSearchDialogFragment.writerEdit;
    }

    /**
     * Static bridge to isFormFilled, used by textWatcher and onDialogShow; true means every field
     * is empty.
     */
    static boolean checkFormFilled(LyricsSearchDialogFragment lyricsSearchDialogFragment) {
        return lyricsSearchDialogFragment.isFormFilled();
    }
}
