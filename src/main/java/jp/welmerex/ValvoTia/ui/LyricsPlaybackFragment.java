/*
 * Shows lyrics for the track that is playing and keeps the lyrics view and playback in step. A
 * track-change broadcast stores the new title, artist, album and duration and restarts a cursor
 * loader that reads the saved lyrics record for that track. The loader result decides whether to
 * search by metadata, load by a stored lyrics id, or keep the song already shown. Search results
 * update the view, reach the host activity as Handler messages and are written back to the
 * provider on a worker thread. In karaoke mode playback is paused while the lyrics change and
 * resumed when a result or error arrives, and preference changes re-apply size, colours, alignment
 * and line layout.
 */
package jp.welmerex.ValvoTia.ui;

import timber.log.Timber;
import android.annotation.SuppressLint;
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

import ext.common.android.ui.util.DimensionUtils;
import ext.common.base.lang.util.CursorUtils;
import jp.welmerex.ValvoTia.LyricsRecord;
import jp.welmerex.ValvoTia.R;
import jp.welmerex.ValvoTia.base.BaseFragment;
import jp.welmerex.ValvoTia.search.LyricsErrors;
import jp.welmerex.ValvoTia.search.LyricsMatch;
import jp.welmerex.ValvoTia.search.LyricsSearcher;
import jp.welmerex.ValvoTia.search.SearchCallback;
import jp.welmerex.ValvoTia.search.SearchType;
import jp.welmerex.ValvoTia.media.PlaybackController;
import jp.welmerex.ValvoTia.media.PlayerProvider;
import jp.welmerex.ValvoTia.provider.LyricsContract;
import jp.welmerex.ValvoTia.util.AppUtils;
import jp.welmerex.ValvoTia.util.LyricsQueries;
import jp.welmerex.sdk.LyricsInfo;
import jp.welmerex.sdk.LyricsList;
import jp.welmerex.sdk.LyricsType;
import jp.welmerex.sdk.SpError;
import jp.welmerex.sdk.SpLyricsView;
import jp.welmerex.sdk.Lyrics;

@SuppressWarnings("deprecation")
public class LyricsPlaybackFragment extends BaseFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Pairs a song with its match source so both travel in the single Message.obj of a
     * LYRICS_FOUND message.
     */
    private static class LyricsResult {
        Lyrics song;
        LyricsMatch lyricsSource;

        LyricsResult(Lyrics song, LyricsMatch lyricsSource) {
            this.song = song;
            this.lyricsSource = lyricsSource;
        }
    }

    /**
     * Callbacks to the host activity. onAttach sets them only when the activity implements this
     * interface; otherwise listener stays null and every message is dropped.
     */
    public interface PlaybackListener {
        void onLoadingStarted();

        void onLyricsRetry();

        void onLyricsError(SpError error);

        void onLyricsFound(Lyrics song, LyricsMatch lyricsSource);

        void onLyricsNotFound();
    }

    /**
     * Delivers notifications on the looper of the thread that constructed the fragment. It holds
     * the fragment weakly, so queued messages do not keep a discarded fragment reachable.
     */
    private static class PlaybackHandler extends Handler {

        private final WeakReference<LyricsPlaybackFragment> fragmentRef;

        PlaybackHandler(LyricsPlaybackFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            final LyricsPlaybackFragment fragment = fragmentRef.get();
            // A message is ignored once the fragment has been collected or when no listener was
            // attached.
            if (CursorUtils.isNotNull(fragment) && CursorUtils.isNotNull(fragment.listener)) {
                switch (msg.what) {
                    case LYRICS_LOADING:
                        fragment.listener.onLoadingStarted();
                        break;
                    case LYRICS_FOUND:
                        // The cast holds because sendSongResult is the only sender of LYRICS_FOUND
                        // and always attaches a LyricsResult.
                        LyricsResult result = (LyricsResult) msg.obj;
                        fragment.listener.onLyricsFound(result.song, result.lyricsSource);
                        break;
                    case LYRICS_NOT_FOUND:
                        fragment.listener.onLyricsNotFound();
                        break;
                    case LYRICS_ERROR:
                        fragment.listener.onLyricsError((SpError) msg.obj);
                        break;
                    case LYRICS_RETRY:
                        fragment.listener.onLyricsRetry();
                        break;
                }
            }
        }
    }

    private static final int LOADER_ID = AppUtils.generateId();

    private static final int MENU_COUNTRY_ID = AppUtils.generateId();
    private static final int MENU_SEARCH_ID = AppUtils.generateId();

    /**
     * Message what-codes. clearPendingMessages removes each of these five.
     */
    private static final int LYRICS_LOADING = 0;
    private static final int LYRICS_FOUND = 1;
    private static final int LYRICS_NOT_FOUND = 2;
    private static final int LYRICS_ERROR = 3;
    private static final int LYRICS_RETRY = 4;

    /**
     * Columns of the stored record that lyricsRecord exposes to onLoadFinished,
     * updateRefreshPosition and saveFoundLyrics.
     */
    private static final String[] LYRICS_PROJECTION = new String[]{
            "lyrics_found_by",
            "lyrics_id",
            "lyrics_additional_timing"};

    private PlaybackListener listener;

    private ViewAnimator viewFlipper;
    private TextView errorMessage;
    private View retryButton;

    private SpLyricsView lyricsView;
    /**
     * density is pixels per dip, set in onCreateView. lineHeight is set in applyTextSize and used
     * by the line layouts and the global layout listener.
     */
    private float density;
    private float lineHeight;
    private View spacerView;
    private View licenseView;

    /**
     * Used only to measure font metrics at the lyrics view's current text size.
     */
    private TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);

    /**
     * searcher is built with the lyrics view and fills it. kashiSearcher has no view and is used
     * only to count flagged results.
     */
    private LyricsSearcher searcher;
    private LyricsSearcher kashiSearcher;

    private String trackTitle;
    private String artistName;
    private String albumName;
    private long trackDuration;

    /**
     * When doNotLoadLyrics is true, a finished load skips searching. restoring lets the first
     * broadcast after a state restore keep the saved flag.
     */
    private boolean doNotLoadLyrics;
    private boolean restoring;

    private int lyricsMode;

    /**
     * Set only when pausePlayback really paused the player, so resumePlayback never starts
     * playback that this fragment did not stop.
     */
    private boolean resumePending;

    /**
     * Holds the loader's latest cursor. Its old values stay readable until the next setCursor
     * call, which onLoadFinished relies on.
     */
    private LyricsRecord lyricsRecord = new LyricsRecord();

    private BroadcastReceiver metaChangedReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("jp.welmerex.ValvoTia.metachanged".equals(intent.getAction())) {
                // The first broadcast after a restore only consumes the restoring flag. Every
                // later broadcast clears doNotLoadLyrics so the new track gets lyrics.
                if (restoring) {
                    restoring = false;
                } else {
                    doNotLoadLyrics = false;
                }
                trackTitle = intent.getStringExtra("track");
                artistName = intent.getStringExtra("artist");
                albumName = intent.getStringExtra("album");
                // A missing duration extra becomes 0, which still goes into the search params as
                // the string "0".
                trackDuration = intent.getLongExtra("jp.welmerex.ValvoTia.service.extra.EXTRA_TRACK_DURATION", 0);
                onMetaChanged();
            }
        }
    };

    /**
     * The query key is built from the track fields when the loader is created. onMetaChanged
     * therefore calls restartLoader only after the receiver has updated those fields.
     */
    private LoaderManager.LoaderCallbacks<Cursor> loaderCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            return new CursorLoader(requireContext(),
                    LyricsContract.SongLyrics.CONTENT_URI,
                    LYRICS_PROJECTION,
                    "key=?",
                    new String[]{LyricsContract.SongLyrics.buildKey(trackTitle, artistName, albumName)},
                    null);
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            // Read before setCursor replaces the record, so the final branch can tell whether the
            // stored match source changed.
            final LyricsMatch previousSource = LyricsMatch.fromValue(lyricsRecord.getFoundBy());

            lyricsRecord.setCursor(data);
            final String lyricsId = lyricsRecord.getLyricsId();
            final Lyrics song = lyricsView.getSong();

            // Suppressed loading still resumes playback and tells the listener about loading and
            // then retry, so the host can offer a manual search.
            if (doNotLoadLyrics) {
                resumePlayback();
                notifyLoading();
                notifyRetry();
            } else if (CursorUtils.isNull(song)) {
                // With no song shown, an empty stored id means searching by title, artist and
                // album. Otherwise the stored id is loaded directly.
                if (TextUtils.isEmpty(lyricsId)) {
                    searchLyrics();
                } else {
                    loadLyricsById(lyricsId);
                }
            } else if (CursorUtils.notEquals(song.getLyricsId(), lyricsId)) {
                if (TextUtils.isEmpty(lyricsId)) {
                    searchLyrics();
                } else {
                    loadLyricsById(lyricsId);
                }
            } else {
                // Same song already shown: the listener is told again only when the stored source
                // differs from the one before this cursor.
                final LyricsMatch source = LyricsMatch.fromValue(lyricsRecord.getFoundBy());
                if (CursorUtils.notEquals(previousSource, source)) {
                    sendSongResult(song, source);
                }
                resumePlayback();
                showLyricsView();
            }

            // Runs after every branch because the timing offset comes from the new cursor.
            updateRefreshPosition();
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            // Drops the cursor reference when the loader resets.
            lyricsRecord.setCursor(null);
        }
    };

    /**
     * Cycled by the country menu item from null to US to JP and back to null.
     */
    private String countryCode = null;

    private SearchCallback searchCallback = new SearchCallback() {

        @Override
        public void onResult(Object results) {
            if (isReady()) {
                // Resumes first, so a karaoke pause is lifted whether lyrics were found or not.
                resumePlayback();

                LyricsList list = (LyricsList) results;
                Timber.d("country code: %s", LyricsInfo.getCountryCode(list));
                // Found only checks for a non-null list, and the first entry is taken as the
                // match.
                boolean found = CursorUtils.isNotNull(list);
                if (found) {
                    Timber.d("returned count: %s", list.size());
                    Lyrics lyrics = list.get(0);
                    Timber.d("lfShowRights: %s", LyricsInfo.getShowRights(lyrics));
                    Timber.d("lfWriter: %s", LyricsInfo.getWriter(lyrics));
                    Timber.d("lfPublisher: %s", LyricsInfo.getPublisher(lyrics));
                    // Line layout and the licence footer are re-applied because licensed or text
                    // lyrics switch the view to full height.
                    applyLyricsLines();
                    updateLicenseView();
                    showLyricsView();

                    // Text-type lyrics have no timing, so the user is told that synced lyrics were
                    // not found.
                    if (isTextLyrics(lyricsView.getLyricsType())) {
                        showMessage(R.string.message_sync_lyrics_not_found);
                    }
                } else {
                    // hideError switches to the error page with empty text and no retry button.
                    hideError();
                }

                String lyricsId;
                LyricsMatch source;
                if (found) {
                    Lyrics lyrics = list.get(0);
                    lyricsId = lyrics.getLyricsId();
                    // Keeps the stored source unless it is NOT_FOUND, which becomes APP. For
                    // example, a track first saved as NOT_FOUND and now matched is saved and
                    // reported as APP.
                    source = LyricsMatch.fromValue(lyricsRecord.getFoundBy());
                    if (LyricsMatch.NOT_FOUND.equals(source)) {
                        source = LyricsMatch.APP;
                    }
                    sendSongResult(lyrics, source);
                } else {
                    lyricsId = null;
                    source = LyricsMatch.NOT_FOUND;
                    notifyNotFound();
                }
                // saveFoundLyrics writes only when the id or the source differs from the record.
                saveFoundLyrics(lyricsId, source);
            }
        }

        @Override
        public void onError(SpError e) {
            Timber.e(e);
            if (isReady()) {
                resumePlayback();
                // A search error shows its message with a retry button and is also forwarded to
                // the listener.
                showError(LyricsErrors.getErrorMessage(getActivity(), e), true);
                sendError(e);
            }
        }
    };
    private SearchCallback kashiCallback = new SearchCallback() {
        @Override
        public void onResult(Object results) {
            // Requires a host so getString can resolve the resource. Errors in this search are
            // only logged.
            if (CursorUtils.isNotNull(getHost())) {
                LyricsList list = (LyricsList) results;
                if (CursorUtils.isNotNull(list)) {
                    int foundCount = countKashimesseLyrics(list);
                    if (foundCount > 0) {
                        // The count fills the format string, for example three flagged entries
                        // give a message showing 3.
                        showText(String.format(getString(R.string.message_lyrics_found_kashimesse), foundCount));
                    }
                }
            }
        }

        @Override
        public void onError(SpError e) {
            Timber.e(e);
        }
    };

    private PlaybackController player;
    private Handler handler;

    /**
     * Retry repeats the searcher's last request parameters unchanged.
     */
    private View.OnClickListener retryClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            loadLyrics(searcher.getLastParams());
        }
    };

    public LyricsPlaybackFragment() {
        // The handler binds to the constructing thread's looper, and the player comes from
        // PlayerProvider once per fragment.
        handler = new PlaybackHandler(this);
        player = PlayerProvider.getPlayer();
    }

    /**
     * Mode 0 turns lyrics off and mode 2 is karaoke. Other non-zero modes load lyrics without
     * pausing playback.
     */
    private boolean isLyricsEnabled() {
        return lyricsMode != 0;
    }

    private boolean isKaraokeMode() {
        return lyricsMode == 2;
    }

    private void hideError() {
        showError(null, false);
    }

    /**
     * Animator children: 0 is the lyrics view, 1 the loading view, 2 the error page.
     */
    private void showLoading() {
        viewFlipper.setDisplayedChild(1);
    }

    private void showLyricsView() {
        viewFlipper.setDisplayedChild(0);
    }

    private void onMetaChanged() {
        if (isReady()) {
            // Pausing comes first so karaoke playback does not run ahead while the new lyrics
            // load. restartLoader, unlike initLoader, forces a query with the new key.
            pausePlayback();

            hideError();
            resetView();

            LoaderManager.getInstance(this).restartLoader(LOADER_ID, null, loaderCallbacks);

        }
    }

    private void configureFullHeight() {
        // Full height: no padding, match-parent height and a visible spacer header, so lines can
        // scroll through the middle of the screen.
        lyricsView.setPadding(0, 0, 0, 0);
        ViewGroup.LayoutParams lp = lyricsView.getLayoutParams();
        lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
        lyricsView.setLayoutParams(lp);
        lyricsView.refresh();
        spacerView.setVisibility(View.VISIBLE);
        lyricsView.setLineHeight((int) lineHeight);
        lyricsView.setAutoFitEnabled(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Needs lyricsView, which onCreateView has already created. The receiver registered here
        // is unregistered in onDestroy.
        super.onActivityCreated(savedInstanceState);

        // A saved state marks restoring so the next metachanged broadcast keeps the restored
        // doNotLoadLyrics.
        if (CursorUtils.isNotNull(savedInstanceState)) {
            doNotLoadLyrics = savedInstanceState.getBoolean("state_do_not_load_lyrics");
            restoring = true;
        }

        final FragmentActivity activity = getActivity();
        LyricsSearcher.Builder builder = new LyricsSearcher.Builder(activity);
        builder.setType(SearchType.SONGS);
        builder.setLyricsView(lyricsView);
        searcher = builder.build();

        LyricsSearcher.Builder kashiBuilder = new LyricsSearcher.Builder(activity);
        kashiBuilder.setType(SearchType.SONGS);
        kashiSearcher = kashiBuilder.build();

        final IntentFilter filter = new IntentFilter();
        filter.addAction("jp.welmerex.ValvoTia.metachanged");
        requireContext().registerReceiver(metaChangedReceiver, filter);

        setHasOptionsMenu(true);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement PlaybackListener leaves listener null instead of
            // failing.
            listener = (PlaybackListener) activity;
        } catch (ClassCastException e) {
            // Ignore.
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The inflated ViewAnimator is the fragment's root view and owns every child looked up
        // below.
        viewFlipper = (ViewAnimator) inflater.inflate(R.layout.fragment_lyrics_playback, container, false);

        errorMessage = (TextView) viewFlipper.findViewById(R.id.lyrics_error_message);
        retryButton = viewFlipper.findViewById(R.id.lyrics_retry);
        retryButton.setOnClickListener(retryClickListener);

        lyricsView = (SpLyricsView) viewFlipper.findViewById(R.id.lyrics_view);
        lyricsView.setMediaPlayer(mediaControl);

        density = DimensionUtils.applyDimension(getResources(), TypedValue.COMPLEX_UNIT_DIP, 1f);

        spacerView = new View(getActivity());
        // Inflated with a null parent because it is added as a list footer; the lint warning is
        // suppressed for that.
        licenseView = inflater.inflate(R.layout.layout_lf_license, null, false);
        lyricsView.addHeaderView(spacerView);
        lyricsView.addFooterView(licenseView);

        viewFlipper.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            int lastHeight = -1;

            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {
                if (viewFlipper.getViewTreeObserver().isAlive()) {
                    // Header and footer each take half the height left after one line, so a single
                    // line can sit centred. For example, height 1000 and lineHeight 60 give 470.
                    int headerFooterHeight = (int) (viewFlipper.getHeight() - lineHeight) / 2;

                    // lastHeight skips the setter calls on layout passes that do not change the
                    // result.
                    if (headerFooterHeight != lastHeight) {
                        Timber.d("container height: %s", viewFlipper.getHeight());
                        Timber.d("header/footer height: %s", headerFooterHeight);
                        spacerView.setMinimumHeight(headerFooterHeight);
                        licenseView.setMinimumHeight(headerFooterHeight);
                        lastHeight = headerFooterHeight;
                    }
                }
            }
        });

        return viewFlipper;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Pending notifications are removed so the listener is not called after destruction.
        clearPendingMessages();

        AppUtils.unregisterReceiverSafely(getActivity(), metaChangedReceiver);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Cancels both searches so their callbacks do not touch views that are being torn down,
        // then stops preference updates registered in onViewCreated.
        searcher.cancel();
        kashiSearcher.cancel();

        PreferenceManager.getDefaultSharedPreferences(getActivity())
                .unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_COUNTRY_ID) {
            if ("US".equals(countryCode)) {
                countryCode = "JP";
            } else if ("JP".equals(countryCode)) {
                countryCode = null;
            } else {
                countryCode = "US";
            }
            AppUtils.showToast(getContext(), (CharSequence) ("Country code set to " + countryCode));
            return true;
        } else if (item.getItemId() == MENU_SEARCH_ID) {
            // Repeats the last search with the same parameters.
            loadLyrics(searcher.getLastParams());
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The lyrics view follows the fragment's pause and resume.
        lyricsView.pause();
    }

    @Override
    public void onResume() {
        super.onResume();
        lyricsView.resume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only doNotLoadLyrics is saved; the track fields come back with the next broadcast.
        outState.putBoolean("state_do_not_load_lyrics", doNotLoadLyrics);
    }

    @Override
    public void onSharedPreferenceChanged(final SharedPreferences prefs, String key) {
        // A null key names no setting, so nothing is re-applied.
        if (CursorUtils.isNull(key)) {
            return;
        }

        switch (key) {
            case "lyrics_retrive":
                onLyricsModeChanged();
                break;
            case "lyrics_text_size_landscape":
            case "lyrics_text_size_portrait":
                applyTextSize();
                break;
            case "lyrics_color":
            case "lyrics_color_highlight":
                applyColors();
                break;
            case "lyrics_position":
                applyGravity();
                break;
            case "lyrics":
            case "lyrics_view_lines_landscape":
                applyLyricsLines();
                break;
            case "karaoke":
                applyKaraokeMode();
                break;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Order matters: the mode is read first, and applyTextSize computes lineHeight before
        // applyLyricsLines lays lines out with it. The listener is registered only after the first
        // full apply.
        readLyricsMode();
        applyKaraokeMode();
        applyTextSize();
        applyColors();
        applyGravity();
        applyLyricsLines();

        PreferenceManager.getDefaultSharedPreferences(getActivity())
                .registerOnSharedPreferenceChangeListener(this);
    }

    private void updateRefreshPosition() {
        // The refresh offset is just the stored additional timing of the current record.
        final int position = 0 + lyricsRecord.getAdditionalTiming();
        lyricsView.setAdditionalRefreshPosition(position);
    }

    private void applyKaraokeMode() {
        // Karaoke on selects WSY, off selects LSY.
        if (getSettings().isKaraokeEnabled()) {
            lyricsView.setLyricsMode(LyricsType.WSY);
        } else {
            lyricsView.setLyricsMode(LyricsType.LSY);
        }
    }

    private void applyLyricsLines() {
        int lines;
        final Lyrics song = lyricsView.getSong();
        final LyricsType type = lyricsView.getLyricsType();

        // 9 lets the lyrics fill the whole height
        if (isLicensedSong(song) || isTextLyrics(type)) {
            lines = 9;
        } else {
            // Only 1, 2, 3 and 9 change the layout; any other value leaves the current one. A
            // setting of 2 ends up as three lines because layoutLyricsLines makes even counts odd.
            lines = getSettings().getLyricsLines(AppUtils.getOrientation(getResources()));
        }

        switch (lines) {
            case 1:
                layoutLyricsLines(1);
                break;
            case 2:
                layoutLyricsLines(2);
                break;
            case 3:
                layoutLyricsLines(3);
                break;
            case 9:
                configureFullHeight();
                break;
        }
    }

    private void applyColors() {
        lyricsView.setColors(getSettings().getTextColor(), getSettings().getHighlightColor());
    }

    private void applyGravity() {
        // Positions 0, 1 and 2 map to centre, left and right; other values keep the current
        // gravity.
        switch (getSettings().getLyricsPosition()) {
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

    private void applyTextSize() {
        lyricsView.setTextSize(
                TypedValue.COMPLEX_UNIT_DIP,
                getSettings().getTextSize(AppUtils.getOrientation(getResources())));

        textPaint.setTextSize(lyricsView.getTextSize());
        Paint.FontMetrics fm = textPaint.getFontMetrics();

        // Line height is font height plus 2 dip. For example, ascent -28, descent 7 and density 2
        // give 35 + 4 = 39 px.
        lineHeight = fm.descent - fm.ascent + density * 2;
        lyricsView.refresh();

        // Layout is redone because fixed line layouts depend on lineHeight.
        applyLyricsLines();
    }

    private void readLyricsMode() {
        lyricsMode = getSettings().getRetrieveMode();
    }

    /**
     * Builds a metadata search for the current track. It also runs when lyrics are switched on or
     * off.
     */
    private void searchLyrics() {
        Bundle params = new Bundle();
        params.putString("key_title", trackTitle);
        params.putString("key_artist", artistName);
        params.putString("key_album", albumName);
        params.putString("key_duration", String.valueOf(trackDuration));
        params.putString("lyricsType", "3");
        loadLyrics(params);
    }

    private void notifyRetry() {
        // Notifications are queued on the handler, so the listener runs later on the handler's
        // thread, never inside this call.
        Message msg = handler.obtainMessage(LYRICS_RETRY);
        handler.sendMessage(msg);
    }

    private void notifyNotFound() {
        Message msg = handler.obtainMessage(LYRICS_NOT_FOUND);
        handler.sendMessage(msg);
    }

    private void notifyLoading() {
        Message msg = handler.obtainMessage(LYRICS_LOADING);
        handler.sendMessage(msg);
    }

    private void pausePlayback() {
        // Pauses only in karaoke mode and only when playing, and records that it did so.
        if (isKaraokeMode() && player.isPlaying()) {
            player.pause();
            resumePending = true;
        }
    }

    private void clearPendingMessages() {
        handler.removeMessages(LYRICS_LOADING);
        handler.removeMessages(LYRICS_FOUND);
        handler.removeMessages(LYRICS_NOT_FOUND);
        handler.removeMessages(LYRICS_ERROR);
        handler.removeMessages(LYRICS_RETRY);
    }

    private void onLyricsModeChanged() {
        // A search runs only when lyrics are switched between off (0) and on. For example, 0 to 1
        // searches, while 1 to 2 only stores the new mode.
        final int mode = getSettings().getRetrieveMode();

        final boolean refresh = (mode == 0
                && lyricsMode != 0)
                || (mode != 0
                && lyricsMode == 0);

        lyricsMode = mode;

        if (refresh) {
            searchLyrics();
        }
    }

    private void resumePlayback() {
        // Resumes only a pause made by pausePlayback, and only if the player is still stopped.
        if (resumePending && !player.isPlaying()) {
            player.play();
            resumePending = false;
        }
    }

    private void searchKashimesse() {
        final Bundle params = new Bundle();
        params.putString("key_title", trackTitle);
        params.putString("key_artist", artistName);
        params.putString("key_album", albumName);
        // Asks for up to 10 results starting at index 0.
        params.putString("index", String.valueOf(0));
        params.putString("maxCount", String.valueOf(10));
        kashiSearcher.search(params, kashiCallback);
    }

    private void updateLicenseView() {
        final Lyrics song = lyricsView.getSong();

        if (isLicensedSong(song)) {
            // Licensed songs show writer, publisher and licence text in the footer.
            licenseView.setVisibility(View.VISIBLE);
            ((TextView) licenseView.findViewById(R.id.lf_writer))
                    .setText(LyricsInfo.getWriter(song));
            ((TextView) licenseView.findViewById(R.id.lf_publisher))
                    .setText(getString(R.string.template_lf_publisher, LyricsInfo.getPublisher(song)));
            ((TextView) licenseView.findViewById(R.id.lf_license))
                    .setText(LyricsInfo.getLicense(song));

        } else {
            // INVISIBLE, unlike GONE, keeps the footer's space, so its minimum height still pads
            // the end of the list.
            licenseView.setVisibility(View.INVISIBLE);
            ((TextView) licenseView.findViewById(R.id.lf_writer)).setText(null);
            ((TextView) licenseView.findViewById(R.id.lf_publisher)).setText(null);
            ((TextView) licenseView.findViewById(R.id.lf_license)).setText(null);
        }
    }

    void resetView() {
        // Shows the blank error page, as hideError does, only when the fragment is ready.
        if (isReady()) {
            hideError();
        }
    }

    /**
     * Lets the lyrics view control and query the shared player. Long durations and positions are
     * cast to int, buffering is reported as 0, and seeking and pausing are always allowed.
     */
    private MediaController.MediaPlayerControl mediaControl = new MediaController.MediaPlayerControl() {

        @Override
        public void start() {
            player.play();
        }

        @Override
        public void pause() {
            player.pause();
        }

        @Override
        public void seekTo(int pos) {
            player.seekTo(pos);
        }

        @Override
        public boolean isPlaying() {
            return player.isPlaying();
        }

        @Override
        public int getDuration() {
            return (int) player.getDuration();
        }

        @Override
        public int getCurrentPosition() {
            return (int) player.getCurrentPosition();
        }

        @Override
        public boolean canSeekForward() {
            return true;
        }

        @Override
        public boolean canSeekBackward() {
            return true;
        }

        @Override
        public boolean canPause() {
            return true;
        }

        @Override
        public int getAudioSessionId() {
            return player.getAudioSessionId();
        }

        @Override
        public int getBufferPercentage() {
            return 0;
        }

    };

    public Lyrics currentSong() {
        return lyricsView.getSong();
    }

    /**
     * True under the same conditions that make applyLyricsLines choose the full-height layout:
     * licensed song, text lyrics, or a lines setting of 9.
     */
    public boolean isUnavailable() {
        final Lyrics song = lyricsView.getSong();
        final LyricsType type = lyricsView.getLyricsType();

        return isLicensedSong(song)
                || isTextLyrics(type)
                || 9 == getSettings().getLyricsLines(AppUtils.getOrientation(getResources()));
    }

    private static boolean isLicensedSong(Lyrics song) {
        // A song is licensed when its show-rights value is "1"; a null song never is.
        return CursorUtils.isNotNull(song) && ObjectsCompat.equals(LyricsInfo.getShowRights(song), "1");
    }

    private static boolean isTextLyrics(LyricsType type) {
        return CursorUtils.isNotNull(type) && LyricsType.TXT.equals(type);
    }

    private static int countKashimesseLyrics(LyricsList list) {
        // Counts entries whose flag equals "1"; a null list gives 0.
        int foundCount = 0;
        if (CursorUtils.isNotNull(list)) {
            for (Lyrics lyrics : list) {
                if (ObjectsCompat.equals(lyrics.getKashimesseFlag(), "1")) {
                    foundCount++;
                }
            }
        }
        return foundCount;
    }

    private void sendError(SpError error) {
        // The SpError goes in Message.obj, and PlaybackHandler casts it back for onLyricsError.
        final Message msg = handler.obtainMessage(LYRICS_ERROR, error);
        handler.sendMessage(msg);
    }

    /**
     * Lays out the lyrics to fit the given lines.
     *
     * @param line No of the lines. One or greater.
     */
    private void layoutLyricsLines(int line) {
        if (line < 1) {
            line = 1;
        }

        // An even count is raised by one so the current line can sit in the middle, so 2 lines
        // become 3.
        if (line % 2 == 0) {
            line++;
        }

        // Padding is 8 dip top and bottom. For example, 3 lines at lineHeight 39 and density 2
        // give 3 * 39 + 2 * 16 = 149 px.
        final int padding = (int) (8 * density);
        lyricsView.setPadding(0, padding, 0, padding);

        lyricsView.setFillViewport(true);

        ViewGroup.LayoutParams layout = lyricsView.getLayoutParams();
        layout.height = (int) (line * lineHeight) + padding * 2;
        lyricsView.setLineHeight((int) lineHeight);
        lyricsView.setAutoFitEnabled(true);
        lyricsView.setLayoutParams(layout);
        lyricsView.refresh();
        // No spacer header in this layout, since the fixed height already frames the lines.
        spacerView.setVisibility(View.GONE);
    }

    /**
     * Takes effect at the next finished load, and the next track-change broadcast clears it unless
     * a restore is in progress.
     */
    void setDoNotLoadLyrics(boolean doNotLoadLyrics) {
        this.doNotLoadLyrics = doNotLoadLyrics;
    }

    private void loadLyrics(Bundle params) {
        Timber.d("loadLyrics: %s", params);

        if (isReady()) {
            // Loading is reported even when lyrics are off; in that case only the blank error page
            // is shown.
            notifyLoading();

            if (isLyricsEnabled()) {
                showLoading();

                params.remove("72pd2r7jzzjtzqfw");
                searcher.search(params, searchCallback);

                // The flagged-count search runs alongside the main search, using its own
                // parameters.
                searchKashimesse();
            } else {
                hideError();
            }
        }
    }

    private void loadLyricsById(String lyricsId) {
        // Looks up a known lyrics id instead of track metadata, with the same duration and type
        // values as searchLyrics.
        final Bundle params = new Bundle();
        params.putString("key_lyricsId", lyricsId);
        params.putString("key_duration", String.valueOf(trackDuration));
        params.putString("lyricsType", "3");
        loadLyrics(params);
    }

    private void saveFoundLyrics(String lyricsId, LyricsMatch source) {
        // Writes only when the id or the source differs from the record, so reporting the same
        // result again does not write.
        final boolean lyricsIdChanged = CursorUtils.notEquals(lyricsRecord.getLyricsId(), lyricsId);
        final boolean lyricsSourceChanged = CursorUtils.notEquals(LyricsMatch.fromValue(lyricsRecord.getFoundBy()), source);
        if (lyricsIdChanged || lyricsSourceChanged) {
            final Context context = getActivity();
            // The track fields are copied before the thread starts, so a later broadcast cannot
            // change what this write uses.
            final String title = trackTitle;
            final String artist = artistName;
            final String album = albumName;

            final ContentValues values = new ContentValues();
            values.put("lyrics_found_by", source.getValue());
            values.put("lyrics_id", lyricsId);

            new Thread(() ->
                    LyricsQueries.updateLyrics(context, title, artist, album, values)).start();
        }
    }

    private void sendSongResult(Lyrics song, LyricsMatch source) {
        // Both values go in one LyricsResult, unpacked by PlaybackHandler.
        Message msg = handler.obtainMessage(LYRICS_FOUND, new LyricsResult(song, source));
        handler.sendMessage(msg);
    }

    private void showError(CharSequence message, boolean hasRetry) {
        // Always switches to the error page. hasRetry only decides whether the retry button shows.
        viewFlipper.setDisplayedChild(2);
        errorMessage.setText(message);

        if (hasRetry) {
            retryButton.setVisibility(View.VISIBLE);
        } else {
            retryButton.setVisibility(View.GONE);
        }
    }
}
