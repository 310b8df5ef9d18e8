/*
 * Shows the lyrics for the track now playing, keeps them in step with playback and reports
 * progress to the host activity. A track-change broadcast stores title, artist, album and
 * duration, then reloadLyrics restarts a cursor loader over the track-extras row for that track.
 * onLoadFinished chooses one of three paths: fetch lyrics by the stored lyrics id, search by the
 * track fields, or keep the song already in lyricsView. The request callbacks fill the view, save
 * the id and source on a background thread, and post coded messages. LyricsMessageHandler turns
 * those messages into LyricsCallback calls on the host. Shared-preference changes reapply gravity,
 * colours, karaoke mode, text size and line layout.
 */
package com.valvotia.android.apps.music.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.ViewAnimator;

import androidx.core.util.ObjectsCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import java.lang.ref.WeakReference;

import lyrics.ErrorMessages;
import lyrics.LyricsClient;
import lyrics.LyricsRequest;
import lyrics.RequestCallback;
import lyrics.RequestType;
import app.lyrics.LyricsSource;
import app.ui.BaseListFragment;
import com.valvotia.android.apps.music.media.MediaServiceBinder;
import com.valvotia.android.apps.music.provider.MediaContract;
import gesture.CursorChecks;
import jp.welmerex.ValvoTia.R;
import jp.welmerex.sdk.SpError;
import jp.welmerex.sdk.SpLyricsView;
import logging.Logger;
import lyrics.LyricsFormat;
import lyrics.SongList;
import lyrics.SongParcel;
import app.main.SlideshowSettings;
import app.media.LyricsSaver;
import app.media.MediaUtils;
import player.PlaybackStatus;

public class LyricsPlaybackFragment extends BaseListFragment implements
        SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Ids are taken from MediaUtils.nextId when the class loads. The loader id goes to
     * restartLoader, and the two menu ids are matched in onOptionsItemSelected.
     */
    private static final int lyricsLoaderId = MediaUtils.nextId();
    private static final int countryMenuId = MediaUtils.nextId();
    private static final int refreshMenuId = MediaUtils.nextId();
    /**
     * lyricsState.loadFromCursor reads these columns back: the source that found the lyrics, the
     * saved lyrics id, and a timing offset that updateRefreshPosition passes to the view.
     */
    private static final String[] projectionColumns = { "lyrics_found_by",
            "lyrics_id", "lyrics_additional_timing" };

    private ViewAnimator viewFlipper;
    private SpLyricsView lyricsView;
    private View headerSpacer, footerSpacer;
    private TextView errorMessageView;
    private View retryView;

    /**
     * Holds the track-extras row last loaded for the current track. New results are compared
     * against it to decide whether to fetch again and whether to save.
     */
    private SlideshowSettings lyricsState = new SlideshowSettings();
    /**
     * Used only in applyTextSize, to measure font metrics at the view's text size.
     */
    private TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Height of one lyrics line in pixels: descent - ascent + 2dp. It sizes the multi-line view
     * and the header and footer spacers.
     */
    private float lineHeight;
    /**
     * Pixels per dp, set in onCreateView. For example it is 3.0 on a screen whose density factor
     * is 3.
     */
    private float displayScale;

    private String trackTitle;
    private String artistName;
    private String albumName;
    private long durationMs;

    // lyrics retrieve mode from the settings; 0 means lyrics are not looked up
    private int retrieveMode;
    /**
     * Set when the fragment is rebuilt from saved state. The first track broadcast after that
     * consumes the flag and leaves the restored doNotLoadLyrics value in place.
     */
    private boolean hasSavedState;
    /**
     * True only after pausePlaybackForLyrics paused playback. resumePendingPlayback then restarts
     * playback once a result, an error or a skip arrives.
     */
    private boolean resumePlaybackPending;
    /**
     * When true, onLoadFinished starts no lookup and sends only loading and reset messages. It is
     * set by setDoNotLoadFlag and kept in saved state. A track broadcast clears it unless that
     * broadcast is the first one after a restore.
     */
    private boolean doNotLoadLyrics;

    /**
     * songLyricsLoader is built with lyricsView attached. lyricsListLoader only fetches a short
     * candidate list for counting flagged entries. Both are created in onActivityCreated and
     * cancelled in onDestroyView.
     */
    private LyricsRequest songLyricsLoader, lyricsListLoader;
    /**
     * Null when the host activity does not implement LyricsCallback; the handler then drops every
     * message.
     */
    private LyricsCallback callback;

    private BroadcastReceiver metaChangedReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.valvotia.android.apps.music.metachanged".equals(intent.getAction())) {
                // The first broadcast after a restore keeps doNotLoadLyrics as it was restored.
                // Every later broadcast clears it, so the new track gets looked up.
                if (LyricsPlaybackFragment.this.hasSavedState) {
                    LyricsPlaybackFragment.this.hasSavedState = false;
                } else {
                    LyricsPlaybackFragment.this.doNotLoadLyrics = false;
                }
                LyricsPlaybackFragment.this.trackTitle = intent.getStringExtra("track");
                LyricsPlaybackFragment.this.artistName = intent.getStringExtra("artist");
                LyricsPlaybackFragment.this.albumName = intent.getStringExtra("album");
                // The duration defaults to 0 when the extra is missing and is then sent as "0" in
                // the request bundle.
                LyricsPlaybackFragment.this.durationMs = intent.getLongExtra(
                        "com.valvotia.android.apps.music.service.extra.EXTRA_TRACK_DURATION", 0);
                // The track fields must be stored before this call, because onCreateLoader builds
                // the query key from them.
                LyricsPlaybackFragment.this.reloadLyrics();
            }
        }
    };

    private LoaderManager.LoaderCallbacks<Cursor> loaderCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            // The old source is read before loadFromCursor overwrites lyricsState, so a change of
            // source can be detected below.
            LyricsSource oldLyricsSource = LyricsSource.fromValue(lyricsState
                    .getLyricsFoundBy());
            LyricsPlaybackFragment.this.lyricsState.loadFromCursor(data);
            String lyricsId = LyricsPlaybackFragment.this.lyricsState.getLyricsId();

            SongParcel currentSong = LyricsPlaybackFragment.this.lyricsView.getSong();
            // Branches in order: skip the lookup; fetch when the view holds no song; fetch when
            // the view's song id differs from the stored id; otherwise the right lyrics are
            // already shown. For example, stored id "A" and view song "A" start no request and
            // only report a changed source.
            if (doNotLoadLyrics) {
                resumePendingPlayback();
                sendLoadingMessage();
                sendLoadingStatus();
            } else if (CursorChecks.isNull(currentSong)) {
                // An empty stored id means nothing is saved for this track, so the search uses
                // title, artist and album. Otherwise the exact lyrics are fetched by id.
                if (TextUtils.isEmpty(lyricsId)) {
                    loadLyricsByTrack();
                } else {
                    loadLyricsById(lyricsId);
                }
            } else if (CursorChecks.notEquals(currentSong.getId(), lyricsId)) {
                if (TextUtils.isEmpty(lyricsId)) {
                    loadLyricsByTrack();
                } else {
                    loadLyricsById(lyricsId);
                }
            } else {
                resumePendingPlayback();
                LyricsSource newLyricsSource = LyricsSource.fromValue(
                        LyricsPlaybackFragment.this.lyricsState.getLyricsFoundBy());
                if (CursorChecks.notEquals(oldLyricsSource, newLyricsSource)) {
                    LyricsPlaybackFragment.this.sendFoundMessage(
                            currentSong, newLyricsSource);
                }
                LyricsPlaybackFragment.this.showLyricsPage();
            }

            // Runs on every branch, so a new timing offset in the row takes effect even when no
            // fetch happens.
            LyricsPlaybackFragment.this.updateRefreshPosition();
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            LyricsPlaybackFragment.this.lyricsState.loadFromCursor(null);
        }

        @Override
        public Loader<Cursor> onCreateLoader(int arg0, Bundle arg1) {
            // Selects the track-extras row whose key is built from title, artist and album, with
            // no sort order.
            return new CursorLoader(requireContext(),
                    MediaContract.TrackExtrasColumns.CONTENT_URI,
                    projectionColumns, "key=?", new String[] {
                            MediaContract.TrackExtrasColumns
                                    .buildKey(LyricsPlaybackFragment.this.trackTitle,
                                            LyricsPlaybackFragment.this.artistName,
                                            LyricsPlaybackFragment.this.albumName) },
                    null);
        }
    };

    /**
     * The country menu item cycles this value: null → US → JP → null.
     */
    private String countryCode = null;

    private RequestCallback lyricsCallback = new RequestCallback() {

        @Override
        public void onSuccess(Object data) {
            // Results that arrive while isActive() is false are ignored completely, including the
            // resume of paused playback.
            if (LyricsPlaybackFragment.this.isActive()) {
                resumePendingPlayback();

                SongList songList = (SongList) data;
                boolean hasSongs = CursorChecks.isNotEmpty(songList);
                if (hasSongs) {
                    Logger.d("returned count: %s", songList.size());
                    songList.get(0);
                    // applyLyricsLayout reads lyricsView.getLyricsType, so plain-text lyrics
                    // switch to the single-line layout here.
                    applyLyricsLayout();
                    hideFooterSpacer();
                    showLyricsPage();
                    // Plain-text (TXT) lyrics carry no timing, so the user sees a toast that
                    // synced lyrics were not found.
                    if (isTextLyricsType(lyricsView.getLyricsType())) {
                        LyricsPlaybackFragment.this.showToast(R.string.message_sync_lyrics_not_found);
                    }
                } else {
                    // An empty or null list shows the message page with no text and no retry
                    // button.
                    hideMessage();
                }
                // lyricsId stays null when nothing was found, so the saved row records no id
                // together with NOT_FOUND.
                String lyricsId = null;
                LyricsSource lyricsSource;
                if (hasSongs) {
                    SongParcel firstSong = songList.get(0);
                    lyricsId = firstSong.getId();
                    lyricsSource = LyricsSource.fromValue(
                            LyricsPlaybackFragment.this.lyricsState.getLyricsFoundBy());
                    // A found result keeps the previously saved source, except NOT_FOUND, which
                    // becomes APP. For example, a saved NOT_FOUND plus one returned song is saved
                    // as APP.
                    if (LyricsSource.NOT_FOUND.equals(lyricsSource)) {
                        lyricsSource = LyricsSource.APP;
                    }
                    sendFoundMessage(firstSong, lyricsSource);
                } else {
                    lyricsSource = LyricsSource.NOT_FOUND;
                    sendNotFoundMessage();
                }
                // saveLyricsToProvider writes only when the id or the source differs from
                // lyricsState.
                saveLyricsToProvider(lyricsId, lyricsSource);
            }
        }

        @Override
        public void onError(SpError error) {
            Logger.e(error);
            if (LyricsPlaybackFragment.this.isActive()) {
                resumePendingPlayback();
                showMessage(ErrorMessages.getMessage(getActivity(), error), true);
                sendErrorMessage(error);
            }
        }
    };

    /**
     * Counts the candidates flagged "1" and shows a formatted message when at least one exists.
     * Errors are only logged.
     */
    private RequestCallback lyricsCountCallback = new RequestCallback() {

        @Override
        public void onSuccess(Object data) {
            // Checks getHost rather than isActive, so the count is shown whenever the fragment is
            // still attached.
            if (CursorChecks.isNotNull(LyricsPlaybackFragment.this.getHost())) {
                SongList songList = (SongList) data;
                if (CursorChecks.isNotEmpty(songList)) {
                    int flaggedCount = countFlaggedLyrics(songList);
                    if (flaggedCount > 0) {
                        String message = String.format(
                                LyricsPlaybackFragment.this.getString(R.string.message_lyrics_found_kashimesse),
                                flaggedCount);
                        LyricsPlaybackFragment.this.showText(message);
                    }
                }
            }
        }

        @Override
        public void onError(SpError error) {
            Logger.e(error);
        }
    };

    /**
     * Reuses the arguments of the last songLyricsLoader request, so retry repeats the same lookup,
     * by id or by track.
     */
    private View.OnClickListener retryClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            LyricsPlaybackFragment.this.loadLyrics(LyricsPlaybackFragment.this.songLyricsLoader
                    .getLastArguments());
        }
    };
    /**
     * Created with the no-argument Handler constructor, so messages are handled on the looper of
     * the thread that builds the fragment.
     */
    private Handler messageHandler = new LyricsMessageHandler(this);
    /**
     * Fetched once, when the fragment is constructed. Every MediaPlayerControl call below goes
     * through it.
     */
    private PlaybackStatus playbackService = MediaServiceBinder.getPlaybackControl();
    /**
     * Lets lyricsView drive and read playback. Position and duration are narrowed from long to int
     * milliseconds, pause and seeking are always reported as allowed, and buffering is always 0.
     */
    private MediaController.MediaPlayerControl mediaControl = new MediaController.MediaPlayerControl() {

        @Override
        public boolean canPause() {
            return true;
        }

        @Override
        public boolean canSeekBackward() {
            return true;
        }

        @Override
        public boolean canSeekForward() {
            return true;
        }

        @Override
        public int getAudioSessionId() {
            return LyricsPlaybackFragment.this.playbackService.getAudioSessionId();
        }

        @Override
        public int getBufferPercentage() {
            return 0;
        }

        @Override
        public int getCurrentPosition() {
            return (int) LyricsPlaybackFragment.this.playbackService.getCurrentPosition();
        }

        @Override
        public int getDuration() {
            return (int) LyricsPlaybackFragment.this.playbackService.getDuration();
        }

        @Override
        public boolean isPlaying() {
            return LyricsPlaybackFragment.this.playbackService.isPlaying();
        }

        @Override
        public void pause() {
            LyricsPlaybackFragment.this.playbackService.pause();
        }

        @Override
        public void seekTo(int position) {
            LyricsPlaybackFragment.this.playbackService.seekTo(position);
        }

        @Override
        public void start() {
            LyricsPlaybackFragment.this.playbackService.play();
        }
    };

    /**
     * ObjectsCompat.equals treats a null flag as no match, and a null or empty list gives 0. For
     * example, flags "1", null, "0", "1" give 2.
     */
    private static int countFlaggedLyrics(SongList songList) {
        int count = 0;
        if (CursorChecks.isNotEmpty(songList)) {
            for (SongParcel song : (Iterable<SongParcel>) songList) {
                if (ObjectsCompat.equals(song.getKashiMesse(), "1")) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Requires a non-null bundle and the requests made in onActivityCreated. While active it
     * always sends the loading message first. With retrieve mode 0 it only hides the message and
     * starts nothing. Otherwise it shows the loading page and starts both the lyrics request and
     * the list request.
     */
    private void loadLyrics(Bundle arguments) {
        Logger.d("loadLyrics: %s", arguments);
        if (isActive()) {
            sendLoadingMessage();
            if (hasRetrieveMode()) {
                showLoadingPage();
                // This key is removed before the request runs. The bundle may be the one reused
                // from getLastArguments on retry or refresh.
                arguments.remove("72pd2r7jzzjtzqfw");
                this.songLyricsLoader.execute(arguments, lyricsCallback);
                fetchLyricsList();
            } else {
                hideMessage();
            }
        }
    }

    /**
     * The duration goes in as a decimal string, for example 215000 becomes "215000". Both builders
     * send lyricsType "3".
     */
    private void loadLyricsById(String lyricsId) {
        Bundle arguments = new Bundle();
        arguments.putString("key_lyricsId", lyricsId);
        arguments.putString("key_duration", String.valueOf(durationMs));
        arguments.putString("lyricsType", "3");
        loadLyrics(arguments);
    }

    /**
     * Used when no lyrics id is saved, and by onRetrieveModeChanged.
     */
    private void loadLyricsByTrack() {
        Bundle arguments = new Bundle();
        arguments.putString("key_title", trackTitle);
        arguments.putString("key_artist", artistName);
        arguments.putString("key_album", albumName);
        arguments.putString("key_duration", String.valueOf(durationMs));
        arguments.putString("lyricsType", "3");
        loadLyrics(arguments);
    }

    /**
     * Message codes map in LyricsMessageHandler to: 0 loading, 1 found, 2 not found, 3 error, 4
     * reset. Posting through the handler runs the host callbacks later, not inside the caller.
     */
    private void sendLoadingStatus() {
        Message msg = messageHandler.obtainMessage(4);
        messageHandler.sendMessage(msg);
    }

    private void sendErrorMessage(SpError error) {
        Message message = messageHandler.obtainMessage(3, error);
        messageHandler.sendMessage(message);
    }

    /**
     * A Message carries one obj, so the song and its source are wrapped together.
     */
    private void sendFoundMessage(SongParcel song, LyricsSource lyricsSource) {
        Message message = messageHandler.obtainMessage(1, new LyricsResult(song,
                lyricsSource));
        messageHandler.sendMessage(message);
    }

    private void sendNotFoundMessage() {
        Message message = messageHandler.obtainMessage(2);
        messageHandler.sendMessage(message);
    }

    private void sendLoadingMessage() {
        Message loadingMessage = messageHandler.obtainMessage(0);
        messageHandler.sendMessage(loadingMessage);
    }

    /**
     * Acts only in retrieve mode 2 and only while something is playing. Playback is held during
     * the lookup and the pause is recorded for resumePendingPlayback.
     */
    private void pausePlaybackForLyrics() {
        if (isRetrieveModeTwo() && playbackService.isPlaying()) {
            playbackService.pause();
            this.resumePlaybackPending = true;
        }
    }

    /**
     * Called from onDestroy, so no queued message reaches the host after the fragment is
     * destroyed.
     */
    private void cancelPendingMessages() {
        messageHandler.removeMessages(0);
        messageHandler.removeMessages(1);
        messageHandler.removeMessages(2);
        messageHandler.removeMessages(3);
        messageHandler.removeMessages(4);
    }

    /**
     * Reads the current setting into the local oldRetrieveMode and compares it with the stored
     * field. A reload happens only when switching between zero and non-zero. For example, stored 1
     * and setting 2 gives no reload; stored 0 and setting 2 reloads. The field is updated first
     * because loadLyrics checks hasRetrieveMode.
     */
    private void onRetrieveModeChanged() {
        int oldRetrieveMode = this.getSettings().getLyricsRetrieve();
        boolean hasLoader = ((oldRetrieveMode == 0) && (retrieveMode != 0)) || ((oldRetrieveMode != 0) && (retrieveMode == 0));
        this.retrieveMode = oldRetrieveMode;
        if (hasLoader) {
            loadLyricsByTrack();
        }
    }

    /**
     * The flag is cleared only when play is actually called. If playback was already resumed by
     * other means, the flag stays set.
     */
    private void resumePendingPlayback() {
        if (this.resumePlaybackPending && !this.playbackService.isPlaying()) {
            this.playbackService.play();
            this.resumePlaybackPending = false;
        }
    }

    /**
     * Skips the write when both id and source match lyricsState. Track fields are copied into
     * finals so a later track change cannot alter what this write stores. The database write runs
     * on a new thread, off the caller's thread.
     */
    private void saveLyricsToProvider(String lyricsId, final LyricsSource lyricsSource) {
        boolean idChanged = CursorChecks.notEquals(lyricsState.getLyricsId(), lyricsId);
        boolean sourceChanged = CursorChecks.notEquals(
                LyricsSource.fromValue(lyricsState.getLyricsFoundBy()),
                lyricsSource);
        if (idChanged || sourceChanged) {
            final Context appContext = this.getActivity();
            final String title = trackTitle;
            final String artist = artistName;
            final String album = albumName;
            final ContentValues values = new ContentValues();
            values.put("lyrics_found_by", lyricsSource.getValue());
            values.put("lyrics_id", lyricsId);
            Thread thread = new Thread(() -> saveLyricsToDatabase(appContext, title, artist, album, values));
            thread.start();
        }
    }

    /**
     * Requests the first page (index 0) with at most 10 entries and no duration.
     */
    private void fetchLyricsList() {
        Bundle arguments = new Bundle();
        arguments.putString("key_title", trackTitle);
        arguments.putString("key_artist", artistName);
        arguments.putString("key_album", albumName);
        arguments.putString("index", String.valueOf(0));
        arguments.putString("maxCount", String.valueOf(10));
        this.lyricsListLoader.execute(arguments, lyricsCountCallback);
    }

    /**
     * Single-line layout: full height, no padding, visible header spacer, wrap-content line height
     * and auto-fit off.
     */
    private void showSingleLineLayout() {
        lyricsView.setPadding(0, 0, 0, 0);
        ViewGroup.LayoutParams viewParams = lyricsView.getLayoutParams();
        viewParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        lyricsView.setLayoutParams(viewParams);
        lyricsView.enableLyricsUpdates();
        headerSpacer.setVisibility(View.VISIBLE);
        lyricsView.setLineHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        lyricsView.setAutoFitEnabled(false);
    }

    /**
     * Clamps the count to at least 1 and rounds even counts up to the next odd number. For
     * example, 2 lines with lineHeight 50px and scale 3 give padding 24, then 3 lines, so height =
     * 3*50 + 48 = 198.
     */
    private void showMultiLineLayout(int numVisibleLines) {
        if (numVisibleLines < 1) {
            numVisibleLines = 1;
        }
        if ((numVisibleLines % 2) == 0) {
            numVisibleLines++;
        }
        int padding = (int) (displayScale * 8);
        lyricsView.setPadding(0, padding, 0, padding);
        lyricsView.setFillViewport(true);
        ViewGroup.LayoutParams viewParams = lyricsView.getLayoutParams();
        viewParams.height = (int) (numVisibleLines * lineHeight) + (padding * 2);
        lyricsView.setLineHeight((int) lineHeight);
        lyricsView.setAutoFitEnabled(true);
        lyricsView.setLayoutParams(viewParams);
        lyricsView.enableLyricsUpdates();
        headerSpacer.setVisibility(View.GONE);
    }

    /**
     * Flipper children: 0 is the lyrics page, 1 the loading page, 2 the message page.
     */
    private void showMessage(CharSequence message, boolean retry) {
        viewFlipper.setDisplayedChild(2);
        errorMessageView.setText(message);
        if (retry) {
            retryView.setVisibility(View.VISIBLE);
        } else {
            retryView.setVisibility(View.GONE);
        }
    }

    /**
     * Pauses first, in mode 2, then restarts the loader so onCreateLoader rebuilds the query from
     * the current track fields.
     */
    void reloadLyrics() {
        if (isActive()) {
            pausePlaybackForLyrics();
            hideMessage();
            hideMessageIfAttached();
            LoaderManager.getInstance(this).restartLoader(lyricsLoaderId, null, loaderCallbacks);
        }
    }

    private void updateRefreshPosition() {
        lyricsView.setAdditionalRefreshPosition(0
                + lyricsState.getLyricsAdditionalTiming());
    }

    private void applyKaraokeMode() {
        if (getSettings().isKaraoke()) {
            lyricsView.setLyricsMode(LyricsFormat.WSY);
        } else {
            lyricsView.setLyricsMode(LyricsFormat.LSY);
        }
    }

    /**
     * TXT lyrics force mode 9, the single-line layout. Otherwise the per-orientation setting
     * decides: 1 to 3 use multi-line, 9 single-line, and any other value leaves the layout
     * unchanged.
     */
    private void applyLyricsLayout() {
        lyricsView.getSong();
        int lineMode;
        if (isTextLyricsType(lyricsView.getLyricsType())) {
            lineMode = 9;
        } else {
            lineMode = getSettings().getLyricsLines(MediaUtils.isPortrait(getResources()));
        }
        switch (lineMode) {
        case 1:
            showMultiLineLayout(1);
            break;
        case 2:
            showMultiLineLayout(2);
            break;
        case 3:
            showMultiLineLayout(3);
            break;
        case 9:
            showSingleLineLayout();
            break;
        default:
        }
    }

    private void applyColors() {
        lyricsView.setHighlightColors(getSettings().getLyricsColor(),
                getSettings().getHighlightColor());
    }

    /**
     * Setting 0 centres, 1 aligns left, 2 aligns right; any other value leaves gravity unchanged.
     */
    private void applyGravity() {
        int gravity = getSettings().getLyricsPosition();
        switch (gravity) {
        case 0:
            lyricsView.setGravity(Gravity.CENTER);
            break;
        case 1:
            lyricsView.setGravity(Gravity.LEFT);
            break;
        case 2:
            lyricsView.setGravity(Gravity.RIGHT);
            break;
        }
    }

    /**
     * The size is set in dp, then lineHeight is recomputed from the view's resulting pixel size.
     * The layout is reapplied because the multi-line height depends on it. For example, ascent
     * -40, descent 10 and scale 3 give 56.
     */
    private void applyTextSize() {
        lyricsView.applyTextSize(TypedValue.COMPLEX_UNIT_DIP, getSettings().getLyricsTextSize(
                MediaUtils.isPortrait(getResources())));
        textPaint.setTextSize(lyricsView.getTextSize());
        Paint.FontMetrics metrics = textPaint.getFontMetrics();
        lineHeight = metrics.descent - metrics.ascent + (2 * displayScale);
        lyricsView.enableLyricsUpdates();
        applyLyricsLayout();
    }

    /**
     * True under the same conditions that make applyLyricsLayout choose the single-line layout.
     */
    public boolean usesTextLayout() {
        lyricsView.getSong();
        return isTextLyricsType(lyricsView.getLyricsType()) || (9 == getSettings()
                .getLyricsLines(MediaUtils.isPortrait(getResources())));
    }

    /**
     * Runs after onCreateView, so lyricsView exists when songLyricsLoader is bound to it. The
     * receiver registered here is unregistered in onDestroy.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (CursorChecks.isNotNull(savedInstanceState)) {
            doNotLoadLyrics = savedInstanceState.getBoolean("state_do_not_load_lyrics");
            hasSavedState = true;
        }
        final FragmentActivity activity = getActivity();
        songLyricsLoader = new LyricsClient(activity, RequestType.LYRICS)
                .setLyricsView(lyricsView).createRequest();
        lyricsListLoader = new LyricsClient(activity, RequestType.LYRICS)
                .createRequest();

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.valvotia.android.apps.music.metachanged");
        requireContext().registerReceiver(this.metaChangedReceiver, filter);
        setHasOptionsMenu(true);
    }

    /**
     * If the host does not implement LyricsCallback, callback stays null and host notifications
     * are skipped.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            this.callback = (LyricsCallback) activity;
        } catch (ClassCastException e) {
            // ignore
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        viewFlipper = (ViewAnimator) inflater.inflate(R.layout.fragment_lyrics_playback,
                container, false);
        errorMessageView = (TextView) viewFlipper.findViewById(R.id.lyrics_error_message);
        retryView = viewFlipper.findViewById(R.id.lyrics_retry);
        retryView.setOnClickListener(retryClickListener);
        lyricsView = (SpLyricsView) viewFlipper.findViewById(R.id.lyrics_view);
        lyricsView.setMediaPlayer(mediaControl);
        displayScale = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());

        headerSpacer = new View(getActivity());
        footerSpacer = new View(getActivity());
        lyricsView.addHeaderView(headerSpacer);
        lyricsView.addFooterView(footerSpacer);
        // Header height = (container height - lineHeight) / 2, recomputed only when it changes.
        // The footer adds the mini-player height when that half is smaller. For example, 1000 and
        // 56 give 472. Container 300 gives 122, which is below a 150 panel, so the footer is 272.
        viewFlipper.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            int lastHeight = -1;

            @Override
            public void onGlobalLayout() {
                if (viewFlipper.getViewTreeObserver().isAlive()) {
                    int newHeight = (int) (viewFlipper.getHeight() - lineHeight) / 2;
                    if (newHeight != lastHeight) {
                        Logger.d("container height: %s", viewFlipper.getHeight());
                        Logger.d("header/footer height: %s", newHeight);
                        headerSpacer.setMinimumHeight(newHeight);
                        lastHeight = newHeight;
                        int panelHeight = MediaUtils.getMiniPlayerHeight(footerSpacer.getContext());
                        if (newHeight < panelHeight) {
                            newHeight += panelHeight;
                        }
                        footerSpacer.setMinimumHeight(newHeight);
                    }
                }
            }
        });
        return viewFlipper;
    }

    /**
     * Unregisters quietly, since the receiver may not be registered if onActivityCreated never
     * ran.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        cancelPendingMessages();
        MediaUtils.unregisterQuietly(getActivity(), this.metaChangedReceiver);
    }

    /**
     * Cancels both requests and removes the preference listener added in onViewCreated.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        songLyricsLoader.cancel();
        lyricsListLoader.cancel();
        PreferenceManager.getDefaultSharedPreferences(getActivity())
                .unregisterOnSharedPreferenceChangeListener(this);
    }

    /**
     * The country item only cycles countryCode and shows it in a toast. Refresh repeats the last
     * lyrics request's arguments.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == countryMenuId) {
            if ("US".equals(countryCode)) {
                countryCode = "JP";
            } else if ("JP".equals(countryCode)) {
                countryCode = null;
            } else {
                countryCode = "US";
            }
            MediaUtils.showToast(this.getContext(), "Country code set to " + countryCode);
            return true;
        } else if (item.getItemId() == refreshMenuId) {
            loadLyrics(this.songLyricsLoader.getLastArguments());
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * lyricsView follows playback only while the fragment is resumed.
     */
    @Override
    public void onPause() {
        super.onPause();
        lyricsView.stopPlayback();
    }

    @Override
    public void onResume() {
        super.onResume();
        lyricsView.startPlayback();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("state_do_not_load_lyrics", doNotLoadLyrics);
    }

    /**
     * Null or empty keys are ignored. Both text-size keys go through applyTextSize, which also
     * redoes the layout.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
            String key) {
        if (CursorChecks.isEmpty(key)) {
            return;
        }
        switch (key) {
        case "lyrics_position":
            applyGravity();
            break;
        case "lyrics_color_highlight":
        case "lyrics_color":
            applyColors();
            break;
        case "karaoke":
            applyKaraokeMode();
            break;
        case "lyrics_text_size_landscape":
        case "lyrics_text_size_portrait":
            applyTextSize();
            break;
        case "lyrics_view_lines_landscape":
        case "lyrics":
            applyLyricsLayout();
            break;
        case "lyrics_retrive":
            onRetrieveModeChanged();
            break;
        default:
        }
    }

    /**
     * Retrieve mode is read before anything loads. Text size is applied before layout because
     * layout uses lineHeight. The listener is registered last, after every setting is applied.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initRetrieveMode();
        applyKaraokeMode();
        applyTextSize();
        applyColors();
        applyGravity();
        applyLyricsLayout();
        PreferenceManager.getDefaultSharedPreferences(getActivity())
                .registerOnSharedPreferenceChangeListener(this);
    }

    void hideMessageIfAttached() {
        if (isActive()) {
            hideMessage();
        }
    }

    private void initRetrieveMode() {
        this.retrieveMode = getSettings().getLyricsRetrieve();
    }

    /**
     * Null gives false.
     */
    private static boolean isTextLyricsType(LyricsFormat lsyType) {
        return CursorChecks.isNotNull(lsyType) && LyricsFormat.TXT.equals(lsyType);
    }

    /**
     * Static and given only copied values, so the background thread reads no fragment fields.
     */
    private static void saveLyricsToDatabase(Context context, String title,
            String artist, String album, ContentValues values) {
        LyricsSaver.save(context, title, artist, album, values);
    }

    /**
     * Returns the song lyricsView currently holds; may be null before any lyrics load.
     */
    public SongParcel getCurrentSong() {
        return lyricsView.getSong();
    }

    /**
     * Takes effect at the next onLoadFinished.
     */
    void setDoNotLoadFlag(boolean value) {
        this.doNotLoadLyrics = value;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    private void hideFooterSpacer() {
        this.footerSpacer.setVisibility(View.INVISIBLE);
    }

    private boolean hasRetrieveMode() {
        return retrieveMode != 0;
    }

    private boolean isRetrieveModeTwo() {
        return retrieveMode == 2;
    }

    private void hideMessage() {
        showMessage(null, false);
    }

    private void showLoadingPage() {
        viewFlipper.setDisplayedChild(1);
    }

    private void showLyricsPage() {
        viewFlipper.setDisplayedChild(0);
    }

    /**
     * Pairs a song with the source that found it for a found message.
     */
    private static class LyricsResult {

        LyricsResult(SongParcel song, LyricsSource lyricsSource) {
            super();
            this.song = song;
            this.foundBy = lyricsSource;
        }

        SongParcel song;
        LyricsSource foundBy;
    }

    /**
     * Holds the fragment weakly so queued messages do not keep it alive. Messages are dropped once
     * it is collected or has no callback.
     */
    private static class LyricsMessageHandler extends Handler {

        final WeakReference fragmentRef;

        LyricsMessageHandler(LyricsPlaybackFragment host) {
            fragmentRef = new WeakReference(host);
        }

        @Override
        public void handleMessage(Message message) {
            LyricsPlaybackFragment fragment = (LyricsPlaybackFragment) fragmentRef.get();

            if (CursorChecks.isNotNull(fragment) &&
                    CursorChecks.isNotNull(fragment.callback)) {
                switch (message.what) {
                case 0:
                    fragment.callback.onLyricsLoading();
                    break;
                case 1:
                    LyricsResult result = (LyricsResult) message.obj;
                    fragment.callback.onLyricsFound(result.song, result.foundBy);
                    break;
                case 2:
                    fragment.callback.onLyricsNotFound();
                    break;
                case 3:
                    fragment.callback.onLyricsError((SpError) message.obj);
                    break;
                case 4:
                    fragment.callback.onLyricsReset();
                    break;
                default:
                }
            }
        }
    }

    /**
     * Implemented by the host activity. Every call arrives through LyricsMessageHandler.
     */
    public static interface LyricsCallback {

        public void onLyricsFound(SongParcel song, LyricsSource foundBy);

        public void onLyricsError(SpError error);

        public void onLyricsReset();

        public void onLyricsNotFound();

        public void onLyricsLoading();
    }

}
