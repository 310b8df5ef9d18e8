/*
 * Runs a manual lyrics search for one track. Track details and a bundle of search parameters come
 * from intent extras. The activity shows them, and on a fresh start adds a LyricsSearchFragment
 * with the parameters as its arguments. The fragment calls back with loaded results, which update
 * the count or raise a not-found dialog when empty, and with a picked lyric, whose id is stored
 * and then confirmed by dialog. Dialog buttons are told apart by tag. Confirming returns RESULT_OK
 * with the lyrics id, and the not-found dialog's negative button closes the activity.
 */
package com.valvotia.android.apps.music.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import app.media.IntentLauncher;
import app.media.MediaUtils;

import app.ui.AppBaseActivity;
import app.ui.MessageDialogFragment;

import gesture.CursorChecks;

import jp.welmerex.ValvoTia.R;

import lyrics.SongList;
import lyrics.SongParcel;

import java.util.Locale;

public class LyricsSearchActivity extends AppBaseActivity implements LyricsSearchFragment.LyricsSearchListener, MessageDialogFragment.ButtonListener {
    /**
     * Set when the fragment reports a pick, kept across recreation through saved state, and
     * returned in the result.
     */
    private String selectedLyricsId;
    private TextView parametersView;
    private TextView matchCountView;
    private String trackTitle;
    private String trackArtist;
    private String trackAlbum;
    /**
     * Holds the raw extra value, which is divided by 1000 before formatting; for example, 215000
     * is formatted from 215.
     */
    private long trackDuration;

    private void updateMatchCount(SongList songList) {
        if (CursorChecks.hasItems(songList)) {
            // Shows loaded count over total; for example, 20 loaded of 134 gives "20/134".
            this.matchCountView.setText(String.format(Locale.getDefault(), "%d/%d", Integer.valueOf(songList.size()), Integer.valueOf(songList.getTotal())));
        } else {
            this.matchCountView.setText(null);
        }
    }

    /**
     * Shows just one search field, taken in the order title, album, artist, writer, composer, free
     * word, barcode. Album is tried before artist. The first field with text supplies both the
     * label and the value for the condition message. For example, a bundle holding only an artist
     * and a barcode shows the artist.
     */
    private void showSearchCondition(Bundle bundle) {
        String str;
        String str2;
        String title = bundle.getString("key_title");
        String artist = bundle.getString("key_artist");
        String album = bundle.getString("key_album");
        String writer = bundle.getString("key_writer");
        String composer = bundle.getString("key_composer");
        String freeword = bundle.getString("key_freeword");
        String barcode = bundle.getString("key_jancode");
        String label = null;
        if (CursorChecks.hasText(title)) {
            label = getString(R.string.label_lyrics_title);
            str = title;
            str2 = label;
        } else {
            if (CursorChecks.hasText(album)) {
                label = getString(R.string.label_lyrics_album);
                str = album;
            } else if (CursorChecks.hasText(artist)) {
                label = getString(R.string.label_lyrics_artist);
                str = artist;
            } else if (CursorChecks.hasText(writer)) {
                label = getString(R.string.label_lyrics_writer);
                str = writer;
            } else if (CursorChecks.hasText(composer)) {
                label = getString(R.string.label_lyrics_composer);
                str = composer;
            } else if (CursorChecks.hasText(freeword)) {
                label = getString(R.string.label_lyrics_free_word);
                str = freeword;
            } else if (CursorChecks.hasText(barcode)) {
                label = getString(R.string.label_lyrics_barcode);
                str = barcode;
            } else {
                str = label;
            }
            str2 = label;
        }
        this.parametersView.setText(str2 != null ? getString(jp.welmerex.ValvoTia.R.string.message_lyrics_search_condition, str2, str) : null);
    }

    private void showConfirmDialog() {
        // This tag is what onPositive matches to return the selected id.
        MessageDialogFragment.newBuilder(this).setTitle(R.string.manualsearch_result_ok_title).setMessage(R.string.manualsearch_result_ok_message).setPositiveText(R.string.manualsearch_result_button_ok).setNegativeText(android.R.string.cancel).build().show(getSupportFragmentManager(), "dialog_confirm_lyrics");
    }

    private void showNotFoundDialog() {
        // Only the negative button of this dialog acts, via onNegative. Its positive tag matches
        // nothing in onPositive.
        MessageDialogFragment.newBuilder(this).setTitle(R.string.manualsearch_result_cancel_title).setMessage(R.string.manualsearch_result_cancel_message).setPositiveText(R.string.manualsearch_result_button_ok).setNegativeText(R.string.manualsearch_result_button_ret).build().show(getSupportFragmentManager(), "dialog_lyrics_not_found");
    }

    private void requestLyrics() {
        SendLyricsRequestDialog.newInstance(this.trackTitle, this.trackArtist, this.trackAlbum, this.trackDuration).show(getSupportFragmentManager(), "dialog_lyrics_request");
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setTitle(R.string.title_lyrics_search_result);
        setContentView(R.layout.activity_lyrics_search);
        Bundle extras = getIntent().getExtras();
        // Each extra is read only when extras exist. When they don't, the texts are null and the
        // duration is 0.
        this.trackTitle = CursorChecks.isNotNull(extras) ? extras.getString("com.valvotia.android.apps.music.extra.EXTRA_TRACK_TITLE") : null;
        ((TextView) findViewById(R.id.media_title)).setText(this.trackTitle);
        this.trackArtist = CursorChecks.isNotNull(extras) ? extras.getString("com.valvotia.android.apps.music.extra.EXTRA_TRACK_ARTIST") : null;
        ((TextView) findViewById(R.id.media_artist)).setText(this.trackArtist);
        this.trackAlbum = CursorChecks.isNotNull(extras) ? extras.getString("com.valvotia.android.apps.music.extra.EXTRA_TRACK_ALBUM") : null;
        ((TextView) findViewById(R.id.media_album)).setText(this.trackAlbum);
        this.trackDuration = CursorChecks.isNotNull(extras) ? extras.getLong("com.valvotia.android.apps.music.extra.EXTRA_TRACK_DURATION") : 0;
        ((TextView) findViewById(R.id.media_duration)).setText(MediaUtils.formatDuration(this, this.trackDuration / 1000));
        findViewById(R.id.lyrics_search_target_track).setOnClickListener(view -> onConfirmClick(view));
        findViewById(R.id.lyrics_search_button1).setOnClickListener(view -> openMakerApp(view));
        findViewById(R.id.lyrics_search_button2).setOnClickListener(view -> onRequestClick(view));
        this.parametersView = (TextView) findViewById(R.id.lyrics_search_parameters);
        // With no extras, the empty bundle leaves the condition text cleared and gives the
        // fragment empty arguments.
        Bundle extras2 = CursorChecks.isNotNull(extras) ? extras.getBundle("com.valvotia.android.apps.music.extra.EXTRA_LYRICS_PARAMETERS") : Bundle.EMPTY;
        showSearchCondition(extras2);
        this.matchCountView = (TextView) findViewById(R.id.lyrics_search_returned_matched);
        // The count stays blank until the fragment reports its first results.
        updateMatchCount(null);
        // Only a fresh start adds the fragment, because on recreation the fragment manager
        // restores the existing one and adding again would create a second.
        if (CursorChecks.isNull(bundle)) {
            LyricsSearchFragment lyricsSearchFragment = new LyricsSearchFragment();
            lyricsSearchFragment.setArguments(extras2);
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, lyricsSearchFragment).commit();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
        this.selectedLyricsId = bundle.getString("state_selected_lyrics_id");
    }

    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        bundle.putString("state_selected_lyrics_id", this.selectedLyricsId);
    }

    @Override
    public void onPositive(String str) {
        if ("dialog_confirm_lyrics".equals(str)) {
            // -1 is Activity.RESULT_OK.
            setResult(-1, new Intent().putExtra("com.valvotia.android.apps.music.extra.EXTRA_LYRICS_ID", this.selectedLyricsId));
            finish();
        }
    }

    @Override
    public void onNegative(String str) {
        if ("dialog_lyrics_not_found".equals(str)) {
            finish();
        }
    }

    @Override
    public void onLyricSelected(SongParcel songParcel) {
        this.selectedLyricsId = songParcel.getId();
        showConfirmDialog();
    }

    @Override
    public void onLyricsLoaded(SongList songList) {
        updateMatchCount(songList);
        if (CursorChecks.isEmpty(songList)) {
            showNotFoundDialog();
        }
    }

    private void onConfirmClick(View view) {
        // Returns RESULT_OK with no data, so the caller receives no lyrics id on this path.
        setResult(-1, null);
        finish();
    }

    private void onRequestClick(View view) {
        requestLyrics();
    }

    private void openMakerApp(View view) {
        IntentLauncher.openApp(this, "jp.welmerex.android.valvotia.maker");
    }
}
