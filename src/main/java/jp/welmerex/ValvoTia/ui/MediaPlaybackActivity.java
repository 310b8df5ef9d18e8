/*
 * Runs the now-playing screen for the playback service and keeps it in step with broadcasts about
 * track metadata, play state, shuffle mode and repeat mode. Each metadata broadcast stores the
 * track fields and reloads the per-track settings through a cursor loader keyed by title, artist
 * and album. The loader result, the lyrics search callbacks from the lyrics fragment and
 * preference changes all post one handler message, which runs applyPreferredContent. That method
 * picks between the slideshow fragment, the large artwork, the small artwork or no artwork. The
 * track fields written by the receiver are read later by dialogs, sharing, the settings button and
 * the loader selection.
 */
package jp.welmerex.ValvoTia.ui;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import app.log.AppLogger;

import lib.common.util.CursorUtils;
import lib.image.request.BitmapPool;
import lib.image.request.RequestBuilder;
import lib.image.request.Transformation;
import lib.image.util.BitmapUtils;

import java.lang.ref.WeakReference;

import jp.welmerex.ValvoTia.LyricsRecord;
import jp.welmerex.ValvoTia.Preferences;
import jp.welmerex.ValvoTia.R;
import jp.welmerex.ValvoTia.core.AlertDialogBuilder;
import jp.welmerex.ValvoTia.core.BaseActivity;
import jp.welmerex.ValvoTia.core.LyricsManager;
import jp.welmerex.ValvoTia.search.LyricsMatch;
import jp.welmerex.ValvoTia.media.MediaPlaybackService;
import jp.welmerex.ValvoTia.state.LyricsState;
import jp.welmerex.ValvoTia.provider.ValvoTiaContract;
import jp.welmerex.ValvoTia.ui.preference.track.TrackPreferenceActivity;
import jp.welmerex.ValvoTia.ui.slideshow.SlideshowFragment;
import jp.welmerex.ValvoTia.util.AppUtils;
import jp.welmerex.ValvoTia.util.AudioFxUtils;
import jp.welmerex.ValvoTia.util.IntentSenderReceiver;
import jp.welmerex.ValvoTia.util.IntentUtils;
import jp.welmerex.ValvoTia.util.WeakHandler;
import jp.welmerex.ValvoTia.widget.LyricsControlPanel;
import jp.welmerex.ValvoTia.widget.LyricsNotFoundView;
import jp.welmerex.ValvoTia.widget.LyricsSearchResultView;
import jp.welmerex.ValvoTia.widget.MediaPositionSeekBar;
import jp.welmerex.ValvoTia.widget.SwipeDetectorView;
import jp.welmerex.sdk.Lyrics;
import jp.welmerex.sdk.SpError;

/**
 * Acts as the callback target for the lyrics fragment, the settings loader, the remove and search
 * dialogs, generic alert dialogs and shared preference changes, so all of these reach the same
 * fields.
 */
public final class MediaPlaybackActivity extends BaseActivity
        implements LyricsPlaybackFragment.PlaybackListener, LoaderManager.LoaderCallbacks<Cursor>,
                   ConfirmRemoveLyricsDialogFragment.Callback, LyricsSearchDialogFragment.Listener,
                   AlertDialogBuilder.DialogCallback, SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Obtained from AppUtils.nextId when the class loads, not written as a literal.
     * reloadTrackInfo hands this id to the loader manager, and onCreateLoader ignores the id it
     * receives.
     */
    private static final int loaderId = AppUtils.nextId();

    /**
     * These are the columns the settings query returns; onLoadFinished builds a LyricsRecord from
     * the resulting cursor.
     */
    private static String[] projection = {
        "slideshow_for_track", "slideshow"
    };

    /**
     * These ids are set at run time, so they are not compile-time constants and cannot be switch
     * labels. onOptionsItemSelected tests them with if statements before its switch.
     */
    private static final int menuDumpQueueId = AppUtils.nextId();
    private static final int menuDumpHistoryId = AppUtils.nextId();

    /**
     * Null until the first loader result arrives. shouldShowSlideshow checks for null, so the
     * slideshow is never chosen before that result.
     */
    private LyricsState lyricsState;

    /**
     * Replaced by an empty record in onCreate and by a cursor-backed record in each
     * onLoadFinished. onSharedPreferenceChanged queries it, so it must exist before the preference
     * listener is registered.
     */
    private LyricsRecord trackState;
    private Preferences preferences;

    /**
     * Written only by the metadata branch of playbackReceiver. Until the first broadcast the ids
     * stay 0 and the strings stay null, and every reader uses whatever values arrived last.
     */
    private long trackId;
    private String trackTitle;
    private String artistName;
    private String albumName;
    private long albumId;
    private long durationMs;
    private boolean playing;

    /**
     * Holds largeArtwork, smallArtwork or null, as chosen by applyPreferredContent.
     * updateArtworkBackground loads an image only when this is non-null.
     */
    private ImageView currentArtwork;
    private ImageView largeArtwork;
    private ImageView smallArtwork;
    /**
     * Both are decoded once in onCreate from theme attributes and used as placeholders: the dark
     * bitmap for the large view and the thumbnail for the small one.
     */
    private Bitmap darkArtworkBitmap;
    private Bitmap thumbnailBitmap;

    /**
     * Each flag is set by its toggle button's click listener and cleared by the next matching mode
     * broadcast. A mode-change message therefore appears only after a user click, not for a mode
     * changed some other way.
     */
    private boolean shuffleClicked;
    private boolean repeatClicked;

    private LyricsSearchResultView searchResultSummary;
    private MediaPositionSeekBar seekBar;
    private LyricsNotFoundView lyricsNotFoundView;
    private LyricsPlaybackFragment lyricsFragment;

    private SlidingUpPanelLayout slidingPanel;
    private View contentPanel;
    private ImageView dragHandle;
    private int handleUpResId;
    private int handleDownResId;

    /**
     * Holds the latest found lyrics, or null once a new search starts. applyPreferredContent
     * passes it to a slideshow fragment it creates.
     */
    private Lyrics lyricsResult;

    /**
     * Created with the activity instance, which the handler keeps only through a weak reference.
     */
    private PlaybackHandler handler = new PlaybackHandler(this);

    private BroadcastReceiver playbackReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Missing extras fall back to 0, false or null, and the fields take those values as
            // they are.
            String action = intent.getAction();
            if ("jp.welmerex.ValvoTia.metachanged".equals(action)) {
                trackId = intent.getLongExtra("id", 0);
                trackTitle = intent.getStringExtra("track");
                artistName = intent.getStringExtra("artist");
                albumName = intent.getStringExtra("album");

                albumId = intent.getLongExtra("jp.welmerex.ValvoTia.service.extra.EXTRA_TRACK_ALBUM_ID", 0);
                durationMs = intent.getLongExtra("jp.welmerex.ValvoTia.service.extra.EXTRA_TRACK_DURATION", 0);

                // Runs only after all fields are stored, because the loader key and the window
                // title are built from them.
                reloadTrackInfo();
            } else if ("jp.welmerex.ValvoTia.playstatechanged".equals(action)) {
                playing = intent.getBooleanExtra("playing", false);
                // Checked again on every play-state change, so the keep-screen-on flag follows
                // play and pause.
                updateScreenWakeLock();
            } else if ("jp.welmerex.ValvoTia.service.action.ACTION_SHUFFLE_MODE_CHANGED".equals(action)) {
                // When the extra is absent the default 0 reaches onShuffleModeChanged. If a click
                // is pending, that shows the shuffle-off message.
                int shuffleMode = intent.getIntExtra("jp.welmerex.ValvoTia.service.extra.EXTRA_SHUFFLE_MODE", 0);
                onShuffleModeChanged(shuffleMode);
            } else if ("jp.welmerex.ValvoTia.service.action.ACTION_REPEAT_MODE_CHANGED".equals(action)) {
                int repeatMode = intent.getIntExtra("jp.welmerex.ValvoTia.service.extra.EXTRA_REPEAT_MODE", 0);
                onRepeatModeChanged(repeatMode);
            }
        }
    };

    private View.OnClickListener shuffleListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            shuffleClicked = true;
        }
    };

    private View.OnClickListener repeatListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            repeatClicked = true;
        }
    };

    /**
     * The call goes through the handler instead of straight to applyPreferredContent. The handler
     * is paused in onPause and resumed in onPostResume.
     */
    private void scheduleApplyPreferredContent() {
        final PlaybackHandler handler = this.handler;
        // Each call posts a separate message, so several callbacks in a row each lead to an
        // applyPreferredContent pass. Each pass judges the same state again.
        Message msg = handler.obtainMessage(PlaybackHandler.handleApplyPreferredContent);
        handler.sendMessage(msg);
    }

    private void showSystemWriteSettingsDialog() {
        AlertDialogBuilder.Builder db = AlertDialogBuilder.newBuilder(this);
        db.setTitle(R.string.title_system_write_settings_request);
        db.setMessage(R.string.message_system_write_settings_request);
        db.setPositiveButton(R.string.positive_system_write_settings_request);
        db.setNegativeButton(R.string.negative_system_write_settings_request);
        db.create().a(getSupportFragmentManager(), "system_write_settings");
    }

    private void showAboutPostDialog() {
        // The post URL string is put into the HTML message and parsed into a Spanned, so the text1
        // view of the dialog layout shows formatted text.
        Spanned spanned = Html.fromHtml(getString(R.string.message_about_valvotia_post,
                getString(R.string.url_valvotia_about_post)));
        AlertDialogBuilder.Builder db = AlertDialogBuilder.newBuilder(this);
        db.setTitle(R.string.title_about_valvotia_post);
        db.setContent(R.layout.dialog_about_lyrics_post, new CharSequence[] { spanned },
                new int[] { android.R.id.text1 });
        db.setNegativeButton(android.R.string.cancel);
        db.create().a(getSupportFragmentManager(), "dialog_about_lyrics_post");
    }

    private void showLyricsSearchDialog() {
        // Uses the track fields as they are when the dialog opens. A later track change does not
        // update an open dialog.
        LyricsSearchDialogFragment.newInstance(trackId, trackTitle, artistName, albumName, durationMs)
                .a(getSupportFragmentManager(), "dialog_lyrics_search");
    }

    private void showConfirmRemoveLyricsDialog() {
        ConfirmRemoveLyricsDialogFragment.newInstance(trackId, trackTitle, artistName, albumName)
                .a(getSupportFragmentManager(), "dialog_confirm_remove_lyrics");
    }

    private void showLyricsRequestDialog() {
        LyricsRequestDialogFragment.newInstance(trackTitle, artistName, albumName, durationMs)
                .a(getSupportFragmentManager(), "dialog_lyrics_request");
    }

    private void shareTrack() {
        // lyricsFragment comes from the layout and is used here without a null check. Its lyrics
        // may be null, which leads to the branch without lyrics.
        Lyrics lyrics = lyricsFragment.getLyrics();

        String hashTag;
        String title = trackTitle;
        String artist = artistName;
        String lyricsId = lyrics == null ? null : lyrics.getLyricsId();

        // The format argument order must match the string resources. Without a lyrics id there are
        // five arguments: title, artist, app URL and two hashtags. With an id, the lyrics page URL
        // is placed before the app URL, making six.
        if (TextUtils.isEmpty(lyricsId)) {
            String url = getString(R.string.url_valvotia_apps);
            hashTag = String.format(getString(R.string.message_share_format_without_lyrics),
                    title,
                    artist,
                    url,
                    getString(R.string.hashtag_now_playing),
                    getString(R.string.hashtag_valvotia));
        } else {
            String lyricsUrl = getString(R.string.url_valvotia_lyrics, lyricsId);

            String apiUrl = getString(R.string.url_valvotia_apps);
            hashTag = String.format(getString(R.string.message_share_format_with_lyrics), title,
                    artist,
                    lyricsUrl,
                    apiUrl,
                    getString(R.string.hashtag_now_playing),
                    getString(R.string.hashtag_valvotia));
        }

        Intent shareIntent = IntentUtils.createShareIntent((CharSequence) hashTag);

        String title2 = getString(R.string.action_share);

        Intent chooserIntent;

        // These extras go into the PendingIntent that IntentSenderReceiver builds; lyricsId may be
        // null here.
        Bundle extras = new Bundle();
        extras.putString("com.valvotia.android.player.EXTRA_CONTENT_ACTION",
                "com.valvotia.android.player.CONTENT_ACTION_LOG_SHARE");

        extras.putString("com.valvotia.android.player.EXTRA_CONTENT_NAME", title);
        extras.putString("com.valvotia.android.player.EXTRA_CONTENT_ID", lyricsId);

        PendingIntent pendingIntent = IntentSenderReceiver.createPendingIntent(this, extras);
        // Intent.createChooser with an IntentSender exists only from API 22. On older systems, or
        // when no PendingIntent was made, the plain chooser opens and no callback is attached.
        if (pendingIntent != null && Build.VERSION.SDK_INT >= 22) {
            chooserIntent = Intent.createChooser(shareIntent, title2, pendingIntent.getIntentSender());
        } else {
            chooserIntent = Intent.createChooser(shareIntent, title2);
        }

        startActivity(chooserIntent);
    }

    private void showMediaFileInfoDialog() {
        // The lyrics passed here may be null when none are loaded.
        MediaFileInfoDialogFragment.newInstance(trackId, lyricsFragment.getLyrics())
                .a(getSupportFragmentManager(), "dialog_media_file_info");
    }

    private boolean shouldShowSlideshow() {
        // Both conditions must hold, so phones never get the slideshow, and tablets get it only
        // once lyricsState exists and enables it.
        boolean result0 = AppUtils.isTablet(getResources());

        boolean result1 = CursorUtils.nonNull(lyricsState)
                && lyricsState.isSlideshowEnabled();

        return result0 && result1;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When not ready, the activity finishes before any view, receiver or preference listener
        // is set up.
        if (!ensureReady()) {
            finish();
            return;
        }

        ActionBar ab = getSupportActionBar();
        if (AppUtils.isTablet(getResources()) && ab != null) {
            ab.i();
        }

        setContentView(R.layout.activity_media_playback);

        // An empty record gives onSharedPreferenceChanged something to query before the loader
        // delivers a real one.
        trackState = new LyricsRecord();
        // Must be set before updateScreenWakeLock and shouldShowLargeArtwork run, because both
        // read it without a null check.
        preferences = getAppPreferences();

        int largeBitmapId = AppUtils.resolveResourceId((Context) this, R.attr.mediaArtworkImageDarkDrawable);
        darkArtworkBitmap = BitmapFactory.decodeResource(getResources(),
                largeBitmapId);

        int smallBitmapId = AppUtils.resolveResourceId((Context) this, R.attr.mediaArtworkThumbnailDrawable);
        thumbnailBitmap = BitmapFactory.decodeResource(getResources(),
                smallBitmapId);

        // largeArtwork is used later without null checks, unlike smallArtwork, so the layout must
        // contain media_artwork_large.
        largeArtwork = ((ImageView) findViewById(R.id.media_artwork_large));
        smallArtwork = ((ImageView) findViewById(R.id.media_artwork_small));

        // setup control panel
        findViewById(R.id.media_toggle_shuffle_mode).setOnClickListener(shuffleListener);
        findViewById(R.id.media_toggle_repeat_mode).setOnClickListener(repeatListener);

        // setup seekbar
        seekBar = (MediaPositionSeekBar) findViewById(R.id.media_position_seek_bar);

        // menu bar
        CheckBox menuOpenClosedCheckBox = (CheckBox) findViewById(R.id.btn_menu_open_close);
        // The optional views below are null-checked. When the layout in use lacks one, its setup
        // block is skipped.
        if (CursorUtils.nonNull(menuOpenClosedCheckBox)) {
            final View lyricsMenu = findViewById(R.id.media_playback_overlay);
            menuOpenClosedCheckBox.setOnClickListener(v -> {
                if (menuOpenClosedCheckBox.isChecked()) {
                    lyricsMenu.setVisibility(View.VISIBLE);
                } else {
                    lyricsMenu.setVisibility(View.GONE);
                }
            });

            // setChecked(true) followed by performClick toggles the box back to unchecked and
            // fires the listener. So true becomes false and the overlay ends up GONE, with the
            // listener's branch applied from the start.
            menuOpenClosedCheckBox.setChecked(true);
            menuOpenClosedCheckBox.performClick();
        }

        // setup summary
        searchResultSummary = (LyricsSearchResultView) findViewById(R.id.lyrics_search_result_summary);
        if (CursorUtils.nonNull(searchResultSummary)) {
            searchResultSummary
                    .setListener(new LyricsSearchResultView.ResultListener() {
                        @Override
                        public void onRemoveClick() {
                            showConfirmRemoveLyricsDialog();
                        }

                        @Override
                        public void onNotFoundClick() {
                            // lyricsNotFoundView is assigned further down in onCreate. This
                            // callback only fires on a click after onCreate has returned.
                            lyricsNotFoundView.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onPostClick(String shortUrl) {
                            // The about dialog opens only when the URL is null or lacks the
                            // "welmerex" prefix; other URLs do nothing here.
                            if (!CursorUtils.nonNull((Object) shortUrl)
                                    || !shortUrl.startsWith("welmerex")) {
                                showAboutPostDialog();
                            }
                        }
                    });
            // The summary stays hidden until a search callback shows it.
            searchResultSummary.setVisibility(View.GONE);
        }

        // bottom sliding drawer
        slidingPanel = (SlidingUpPanelLayout) findViewById(R.id.sliding_panel_layout);
        if (CursorUtils.nonNull(slidingPanel)) {

            contentPanel = findViewById(R.id.sliding_panel_content_panel);
            // The panel and its content start hidden. onLyricsSearchFound shows them and
            // onLyricsSearchStarted hides them again.
            contentPanel.setVisibility(View.GONE);
            slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);

            dragHandle = (ImageView) findViewById(R.id.lyrics_search_result_panel_drag);

            // The two handle drawables are resolved from the theme. Two of the panel listener
            // callbacks swap between them.
            handleDownResId = AppUtils.resolveResourceId((Context) this,
                    R.attr.lyricsControlPanelHandleDownDrawable);
            handleUpResId = AppUtils.resolveResourceId((Context) this,
                    R.attr.lyricsControlPanelHandleUpDrawable);
            slidingPanel.setPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {

                @Override
                public void a(View panel) {
                    // do nothing
                }

                @Override
                public void onPanelSlide(View panel, float slideOffset) {
                    // do nothing
                }

                @Override
                public void c(View panel) {
                    dragHandle.setImageResource(handleDownResId);
                }

                @Override
                public void d(View panel) {
                    dragHandle.setImageResource(handleUpResId);
                }

                @Override
                public void b(View panel) {
                    // do nothing
                }
            });
        }

        // lyrics control panel
        View lyricsControlPanel = findViewById(R.id.lyrics_control_panel);
        if (CursorUtils.nonNull(lyricsControlPanel)) {
            ((LyricsControlPanel) lyricsControlPanel)
                    .setListener(new LyricsControlPanel.ControlPanelListener() {
                        @Override
                        public void onSearchClick() {
                            showLyricsSearchDialog();
                        }

                        @Override
                        public void onRemoveClick() {
                            showConfirmRemoveLyricsDialog();
                        }
                    });
        }

        // not found
        lyricsNotFoundView = (LyricsNotFoundView) findViewById(R.id.lyrics_not_found);
        // This view is mandatory and is used without checks here and in the search callbacks.
        lyricsNotFoundView.setListener(new LyricsNotFoundView.NotFoundListener() {
            @Override
            public void onSearchClick() {
                showLyricsSearchDialog();
            }

            @Override
            public void onMakerClick() {
                IntentUtils.openMarket(MediaPlaybackActivity.this, "jp.welmerex.android.valvotia.maker");
            }

            @Override
            public void onRequestClick() {
                showLyricsRequestDialog();
            }
        });
        lyricsNotFoundView.setVisibility(View.GONE);

        // get lyrics fragment
        lyricsFragment = (LyricsPlaybackFragment) getSupportFragmentManager().findFragmentById(
                R.id.fragment_lyrics);
        // search button
        View menuSearch = findViewById(R.id.btn_menu_search);
        if (CursorUtils.nonNull(menuSearch)) {
            menuSearch.setOnClickListener(v -> showLyricsSearchDialog());
        }

        // info button
        View menuInfo = findViewById(R.id.btn_menu_info);
        if (CursorUtils.nonNull(menuInfo)) {
            menuInfo.setOnClickListener(v -> showMediaFileInfoDialog());
        }

        // share button
        View menuShare = findViewById(R.id.btn_menu_share);
        if (CursorUtils.nonNull(menuShare)) {
            menuShare.setOnClickListener(v -> shareTrack());
        }

        // settings button
        View menuSettings = findViewById(R.id.btn_menu_settings);
        if (CursorUtils.nonNull(menuSettings)) {
            // The intent is built inside the lambda, so it carries the track fields current at
            // click time, not at onCreate.
            menuSettings.setOnClickListener(
                    v -> startActivity(new Intent(MediaPlaybackActivity.this, TrackPreferenceActivity.class)
                            .putExtra(
                                    "jp.welmerex.ValvoTia.extra.EXTRA_TRACK_TITLE", trackTitle)
                            .putExtra(
                                    "jp.welmerex.ValvoTia.extra.EXTRA_TRACK_ARTIST", artistName)
                            .putExtra(
                                    "jp.welmerex.ValvoTia.extra.EXTRA_TRACK_ALBUM", albumName)));
        }

        // setup swipe detector
        View swipeDetector = findViewById(R.id.swipe_detector);
        if (CursorUtils.nonNull(swipeDetector)) {
            ((SwipeDetectorView) swipeDetector).setOnSwipeListener(new SwipeDetectorView.SwipeListener() {

                // Both intents are built once per listener and reused for every swipe. A right
                // swipe sends the previous command and a left swipe sends next.
                final Intent previousIntent = new Intent(
                        MediaPlaybackActivity.this, MediaPlaybackService.class)
                        .setAction("jp.welmerex.ValvoTia.musicservicecommand.previous");

                final Intent nextIntent = new Intent(
                        MediaPlaybackActivity.this, MediaPlaybackService.class)
                        .setAction("jp.welmerex.ValvoTia.musicservicecommand.next");

                @Override
                public boolean onSwipeRight() {
                    startService(previousIntent);
                    return false;
                }

                @Override
                public boolean onSwipeLeft() {
                    startService(nextIntent);
                    return false;
                }
            });
        }

        // This first layout pass runs while lyricsState is still null, so it can pick only
        // artwork, never the slideshow.
        scheduleApplyPreferredContent();

        // playing is still false here, so this clears the keep-screen-on flag until a play-state
        // broadcast reports playback.
        updateScreenWakeLock();

        // create intent filters
        IntentFilter f = new IntentFilter();
        f.addAction("jp.welmerex.ValvoTia.metachanged");
        f.addAction("jp.welmerex.ValvoTia.playstatechanged");

        f.addAction("jp.welmerex.ValvoTia.service.action.ACTION_SHUFFLE_MODE_CHANGED");
        f.addAction("jp.welmerex.ValvoTia.service.action.ACTION_REPEAT_MODE_CHANGED");

        // register receiver
        registerReceiver(playbackReceiver, f);

        // register preferences listener
        PreferenceManager.getDefaultSharedPreferences(this)
                .registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.media_playback, menu);

        // The audio effects item is hidden when AudioFxUtils reports the effects as unavailable.
        menu.findItem(R.id.action_audio_fx).setVisible(AudioFxUtils.isAudioFxAvailable(this));

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Undoes the receiver registration made in onCreate.
        AppUtils.unregisterReceiverQuietly(this, playbackReceiver);

        // unregister preferences listener
        PreferenceManager.getDefaultSharedPreferences(this)
                .unregisterOnSharedPreferenceChangeListener(this);
    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Both debug ids send a dump action to the playback service and consume the menu event.
        if (item.getItemId() == menuDumpQueueId) {
            startService(new Intent(this, MediaPlaybackService.class)
                    .setAction("jp.welmerex.ValvoTia.service.action.ACTION_DUMP_QUEUE"));
            return true;
        }

        if (item.getItemId() == menuDumpHistoryId) {
            startService(new Intent(this, MediaPlaybackService.class)
                    .setAction("jp.welmerex.ValvoTia.service.action.ACTION_DUMP_HISTORY"));
            return true;
        }

        switch (item.getItemId()) {
            case R.id.action_add_to_playlist: {
                SelectPlaylistDialogFragment
                        .newInstance(new long[] {
                                trackId
                        })
                        .a(getSupportFragmentManager(), "select_playlist");
                return true;
            }

            case R.id.action_delete: {
                String message = getString(R.string.message_media_delete_track_file, trackTitle);
                DeleteTracksDialogFragment
                        .newInstance(new long[] {
                                trackId
                        }, message)
                        .a(getSupportFragmentManager(), "delete_tracks");
                return true;
            }

            case R.id.action_set_ringtone:
                // From API 23, setting a ringtone needs the write-settings permission. Without it
                // this click only shows the request dialog and does not set the ringtone.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.System.canWrite(this)) {
                    showSystemWriteSettingsDialog();
                    return true;
                }

                AudioFxUtils.setRingtone(this, trackId);
                return true;

            case R.id.action_audio_fx: {
                AudioFxUtils.openAudioFx(this, 0);
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The seek bar is paused and resumed together with the activity.
        if (CursorUtils.nonNull(seekBar)) {
            seekBar.pause();
        }

        // Pauses the handler that carries applyPreferredContent.
        final PlaybackHandler handler = this.handler;
        handler.pause();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();

        final PlaybackHandler handler = this.handler;
        // The handler is resumed in onPostResume, after onResume has returned, not in onResume
        // itself.
        handler.resume();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (CursorUtils.nonNull(seekBar)) {
            seekBar.resume();
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Null or empty keys are ignored. Keys outside the switch change nothing.
        if (CursorUtils.isNotEmpty(key)) {
            boolean updateArtwork = false;
            switch (key) {
                case "slideshow":
                    // When the track has its own settings, the global slideshow preference does
                    // not apply, so no refresh is posted.
                    if (trackState.hasTrackSettings()) {
                        break;
                    }

                    updateArtwork = true;
                    break;
                case "display_artwork":
                    updateArtwork = true;
                    break;
                case "lyrics":
                    updateArtwork = true;
                    break;
                case "lyrics_view_lines_landscape":
                    updateArtwork = true;
                    break;
                case "lyrics_wakelock":
                    // A wake-lock change only touches the window flag and needs no layout pass.
                    updateScreenWakeLock();
                    break;
            }
            // The flag collects every key that affects layout, so one message is posted per
            // change.
            if (updateArtwork) {
                scheduleApplyPreferredContent();
            }
        }
    }

    private void onRepeatModeChanged(int loopMode) {
        // A broadcast that no click preceded shows nothing and leaves the flag false.
        if (!repeatClicked) {
            return;
        }

        // The flag is cleared before the switch, so an unknown mode value still uses up the click
        // but shows no message.
        repeatClicked = false;

        switch (loopMode) {
            case 2:
                showMessage(R.string.message_media_repeat_all);
                break;

            case 1:
                showMessage(R.string.message_media_repeat_one);
                break;

            case 0:
                showMessage(R.string.message_media_repeat_off);
                break;
        }
    }

    private void onShuffleModeChanged(int shuffleMode) {
        if (!shuffleClicked) {
            return;
        }

        shuffleClicked = false;

        switch (shuffleMode) {
            case 1: {
                showMessage(R.string.message_media_shuffle_on);
                break;
            }
            case 0: {
                showMessage(R.string.message_media_shuffle_off);
                break;
            }
            // Modes 1 and 2 both show the shuffle-on message; only 0 shows shuffle-off.
            case 2: {
                showMessage(R.string.message_media_shuffle_on);
                break;
            }
        }
    }

    @Override
    public void onPositiveClick(String message) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // This is the same string that showSystemWriteSettingsDialog passes along with its
            // dialog. It opens the write-settings page for this package through
            // startActivitySafely.
            if ("system_write_settings".equals(message)) {
                IntentUtils.startActivitySafely(this,
                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS)
                                .setData(Uri.parse("package:" + getPackageName())));
            }
        }
    }

    @Override
    public void onNegativeClick(String message) {
    }

    @Override
    public void onLyricsSearchNotFound() {
        AppLogger.debug("onLyricsSearchNotFound");

        // On not-found, both the summary and the not-found view become visible before the layout
        // is judged again.
        if (CursorUtils.nonNull(searchResultSummary)) {
            searchResultSummary.setVisibility(View.VISIBLE);
        }

        lyricsNotFoundView.setVisibility(View.VISIBLE);

        scheduleApplyPreferredContent();
    }

    @Override
    public void onLyricsSearchCancelled() {
        AppLogger.debug("onLyricsSearchCancelled");

        if (CursorUtils.nonNull(searchResultSummary)) {
            searchResultSummary.setVisibility(View.VISIBLE);
        }

        scheduleApplyPreferredContent();
    }

    @Override
    public void onLyricsSearchStarted() {
        AppLogger.debug("onLyricsSearchStarted");

        // Cleared so that a slideshow fragment created during this search does not get lyrics from
        // the previous track.
        lyricsResult = null;

        if (((CursorUtils) (null)).nonNull(searchResultSummary)) {
            searchResultSummary.setVisibility(View.GONE);
            searchResultSummary.clear();
        }

        // The panel is hidden only after the next layout pass, through a one-shot global layout
        // listener.
        if (((CursorUtils) (null)).nonNull(slidingPanel) && ((CursorUtils) (null)).nonNull(contentPanel)) {
            final ViewTreeObserver observer = contentPanel.getViewTreeObserver();
            observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @SuppressWarnings("deprecation")
                @Override
                public void onGlobalLayout() {
                    // A ViewTreeObserver that is no longer alive throws when used, so the listener
                    // acts only while it is alive. It then removes itself, so it runs once.
                    if (observer.isAlive()) {
                        contentPanel.setVisibility(View.GONE);
                        slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);

                        observer.removeGlobalOnLayoutListener(this);
                    }
                }
            });
            // Requesting a layout forces a pass, so the listener above fires soon and does not
            // wait for an unrelated layout.
            contentPanel.requestLayout();
            // The handle is set to the down icon here, matching the hidden panel.
            dragHandle.setImageResource(handleDownResId);
        }

        lyricsNotFoundView.setVisibility(View.GONE);
    }

    @Override
    public void onLyricsSearchFound(Lyrics lyrics, LyricsMatch lyricsMatch) {
        AppLogger.debug("onLyricsSearchFound");

        // Kept so that a slideshow fragment added later by applyPreferredContent gets the same
        // lyrics.
        lyricsResult = lyrics;

        final Fragment slideshowFragment = getSupportFragmentManager().findFragmentById(R.id.fragment_slideshow);
        // An existing slideshow gets the new lyrics at once. If there is none,
        // applyPreferredContent gives lyricsResult to the fragment it creates.
        if (((CursorUtils) (null)).nonNull(slideshowFragment)) {
            // update slideshow
            ((SlideshowFragment) slideshowFragment)
                    .setLyrics(lyricsResult);
        }

        if (((CursorUtils) (null)).nonNull(searchResultSummary)) {
            searchResultSummary.setVisibility(View.VISIBLE);
            searchResultSummary.setResult(lyrics, lyricsMatch);
        }

        // This uses the same one-shot layout-listener pattern as onLyricsSearchStarted. Here it
        // shows the content and leaves the panel collapsed.
        if (((CursorUtils) (null)).nonNull(slidingPanel) && ((CursorUtils) (null)).nonNull(contentPanel)) {
            final ViewTreeObserver observer = contentPanel.getViewTreeObserver();
            observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @SuppressWarnings("deprecation")
                @Override
                public void onGlobalLayout() {
                    if (observer.isAlive()) {
                        contentPanel.setVisibility(View.VISIBLE);
                        slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);

                        observer.removeGlobalOnLayoutListener(this);
                    }
                }
            });
            contentPanel.requestLayout();
        }

        scheduleApplyPreferredContent();
    }

    @Override
    public void onLyricsSearchFailed(SpError e) {
        AppLogger.debug("onLyricsSearchFailed");

        // A failure changes no view state here and only triggers a new layout pass.
        scheduleApplyPreferredContent();
    }

    @Override
    public boolean onLyricsSelected(long id) {
        // Ids for another track are ignored, for example from a dialog opened before the track
        // changed. True is returned in every case.
        if (id == trackId) {
            lyricsFragment.setDoNotLoadLyrics(false);
        }
        return true;
    }

    @Override
    public boolean onLyricsRemoved(long id) {
        if (id == trackId) {
            // Loading is blocked and the shown lyrics are cleared only when the removed lyrics
            // belong to the current track.
            lyricsFragment.setDoNotLoadLyrics(true);

            lyricsFragment.clearLyrics();
        }
        return true;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int baseId, Bundle references) {

        // The id and arguments are ignored. The selection key is built from the current title,
        // artist and album, so a query after a metadata change matches the new track's row.
        Uri lyricsUri = ValvoTiaContract.LyricsContract.CONTENT_URI;
        String selectString = "key=?";
        String[] selectParam = new String[]{
            ValvoTiaContract.LyricsContract.createKey(trackTitle, artistName, albumName)
        };

        return new CursorLoader(this,
                lyricsUri, projection, selectString,
                selectParam, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor data) {
        // The old state is kept so that the new one can be compared against it.
        final LyricsState oldLyricsState = lyricsState;

        // If the cursor yields track-specific settings, they override the global preferences;
        // otherwise the state comes from the preferences.
        trackState = new LyricsRecord(data);
        if (trackState.hasTrackSettings()) {
            lyricsState = new LyricsState(trackState);
        } else {
            lyricsState = new LyricsState(preferences);
        }

        // An unchanged state posts nothing, so a loader result that changes nothing causes no
        // layout pass.
        if (lyricsState.differsFrom(oldLyricsState)) {
            scheduleApplyPreferredContent();
        }
    }

    private void applyPreferredContent() {
        AppLogger.debug("applyPreferredContent()");

        // The order of checks is slideshow first, then large artwork, then no artwork while lyrics
        // show, and the small artwork last.
        if (shouldShowSlideshow()) {

            // hide artworks
            currentArtwork = null;

            // The large view fades out, is set to GONE and has its drawable cleared, so it no
            // longer holds the bitmap.
            if (largeArtwork.getVisibility() == View.VISIBLE) {
                largeArtwork.startAnimation(AnimationUtils
                        .loadAnimation(this, android.R.anim.fade_out));
                largeArtwork.setVisibility(View.GONE);
                largeArtwork.setImageDrawable(null);
            }

            if (CursorUtils.nonNull(smallArtwork)) {
                if (smallArtwork.getVisibility() == View.VISIBLE) {
                    smallArtwork.setVisibility(View.GONE);
                    smallArtwork.setImageDrawable(null);
                }
            }

            FragmentManager fm = getSupportFragmentManager();
            Fragment f = fm.findFragmentById(R.id.fragment_slideshow);
            // The fragment is added only when none exists, so repeated passes never stack
            // slideshow fragments.
            if (CursorUtils.isNull(f)) {
                // add slide show fragment
                f = new SlideshowFragment();
                ((SlideshowFragment) f).setLyrics(lyricsResult);
                FragmentTransaction transaction = fm.beginTransaction();
                transaction.a(R.id.fragment_slideshow, f);
                transaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
                transaction.a();
            }
        } else {
            // cleanup slideshow fragment
            FragmentManager fm = getSupportFragmentManager();

            Fragment f = fm.findFragmentById(R.id.fragment_slideshow);
            // Any slideshow fragment is removed whenever the slideshow is not wanted.
            if (CursorUtils.nonNull(f)) {
                FragmentTransaction transaction = fm.beginTransaction();

                // remove fragment
                transaction.a(f);
                transaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
                transaction.a();
            }

            // show artwork
            if (shouldShowLargeArtwork()) {
                currentArtwork = this.largeArtwork;
                if (this.largeArtwork.getVisibility() != View.VISIBLE) {
                    this.largeArtwork.startAnimation(AnimationUtils
                            .loadAnimation(this, android.R.anim.fade_in));
                    this.largeArtwork.setVisibility(View.VISIBLE);
                }
                if (CursorUtils.nonNull(smallArtwork)) {
                    if (smallArtwork.getVisibility() == View.VISIBLE) {
                        smallArtwork.setVisibility(View.GONE);
                        smallArtwork.setImageDrawable(null);
                    }
                }
            } else if (isLyricsShown()) {
                // do not show artworks while lyrics is playing
                currentArtwork = null;
                if (this.largeArtwork.getVisibility() == View.VISIBLE) {
                    this.largeArtwork.setVisibility(View.GONE);
                    this.largeArtwork.setImageDrawable(null);
                }
                if (CursorUtils.nonNull(smallArtwork)) {
                    if (smallArtwork.getVisibility() == View.VISIBLE) {
                        smallArtwork.setVisibility(View.GONE);
                        smallArtwork.setImageDrawable(null);
                    }
                }
            } else {
                // use thumbnail size artwork
                currentArtwork = smallArtwork;
                if (this.largeArtwork.getVisibility() == View.VISIBLE) {
                    this.largeArtwork.setVisibility(View.GONE);
                    this.largeArtwork.setImageDrawable(null);
                }
                if (CursorUtils.nonNull(smallArtwork)) {
                    if (smallArtwork.getVisibility() != View.VISIBLE) {
                        smallArtwork.setVisibility(View.VISIBLE);
                    }
                }
            }

            // The artwork load runs only in the non-slideshow branch, into whichever view was just
            // chosen.
            updateArtworkBackground();
        }
    }

    private boolean shouldShowLargeArtwork() {
        boolean isTablet = AppUtils.isTablet(getResources());

        final int artworkDisplayMode = preferences.getArtworkDisplayMode();

        // A tablet always gets the large artwork whatever the mode is. A phone gets it only when
        // the display mode equals 1.
        return isTablet ||
                artworkDisplayMode == 1;
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {
    }

    private boolean isLyricsShown() {
        // This depends on lyricsFragment being present, like the other direct uses.
        return lyricsFragment.isShowingLyrics();
    }

    /**
     * Update screen wakelock mode.
     * <pre>
     * if "keep screen on" option is enabled, then
     *   if playing is true
     *     keep screen on
     *   otherwise
     *     allow screen off
     * else
     *   allow screen off
     * </pre>
     */
    private void updateScreenWakeLock() {
        // Both conditions must hold. If either playback stops or the preference is off, the flag
        // is cleared.
        if (playing && preferences.isKeepScreenOn()) {
            keepScreenOn();
        } else {
            allowScreenOff();
        }
    }

    /**
     * Reload track information.
     * <p>
     * track settings, title and background image
     */
    private void reloadTrackInfo() {
        // Passes loaderId and this activity as callbacks, so the result arrives in onLoadFinished.
        LoaderManager.getInstance(this)
                .b(loaderId, null, this);

        // The title may be null when the broadcast lacked the track extra.
        setTitle(trackTitle);

        updateArtworkBackground();
    }

    /**
     * Update background artwork image.
     */
    private void updateArtworkBackground() {
        // Nothing loads while the slideshow is shown or no view was chosen.
        if (CursorUtils.nonNull(currentArtwork)) {
            RequestBuilder request = LyricsManager.getInstance().newRequest();
            request.setAlbumId(albumId);

            // update background image
            if (currentArtwork == this.largeArtwork) {
                // For the large view the request uses the dark placeholder, a 0.5 downscale and
                // the "diffuse" tag. For the small view it uses the thumbnail placeholder and
                // thumbnail size.
                request.setPlaceholder(darkArtworkBitmap);
                request.setTransformation(new ScaleTransformation(0.5F));
                request.setTag("diffuse");
                request.asLarge();
            } else {
                request.setPlaceholder(thumbnailBitmap);
                request.asThumbnail();
            }

            request.setTarget(currentArtwork);
            request.submit();
        }
    }

    private void allowScreenOff() {
        // clear FLAG_KEEP_SCREEN_ON
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void keepScreenOn() {
        // add FLAG_KEEP_SCREEN_ON
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private static class ScaleTransformation implements Transformation {

        private final float scale;

        ScaleTransformation(float scale) {
            this.scale = scale;
        }

        @Override
        public Bitmap transform(BitmapPool pool, Bitmap src) {
            Bitmap result;
            // A null source, or a scale of 1.0 or more, is returned unchanged. Only a scale below
            // 1.0, such as the 0.5 used here, produces a scaled bitmap.
            if (CursorUtils.nonNull(src) && this.scale < 1.0F) {

                Bitmap.Config config = src.getConfig();
                // Bitmap.getConfig can return null for some bitmaps, so ARGB_8888 is used in that
                // case.
                if (CursorUtils.isNull(config)) {
                    // the source bitmap may report no config
                    config = Bitmap.Config.ARGB_8888;
                }

                result = BitmapUtils.scale(src, this.scale, config);
                // The source is recycled once the scaled result exists, so callers must not use
                // src after transform returns a scaled bitmap.
                src.recycle();
            } else {
                result = src;
            }
            return result;
        }
    }

    /**
     * The weak reference lets the activity be collected while messages are still queued.
     * processMessage then finds null and drops the message.
     */
    private static class PlaybackHandler extends WeakHandler {
        private static final int handleApplyPreferredContent = 0;
        private final WeakReference<MediaPlaybackActivity> activityRef;
        PlaybackHandler(MediaPlaybackActivity activity) {
            activityRef = new WeakReference<MediaPlaybackActivity>(activity);
        }

        @Override
        protected void processMessage(Message msg) {
            final MediaPlaybackActivity activity = activityRef.get();
            // The method runs only for the single message id that this handler defines.
            if (CursorUtils.nonNull(activity) &&
                    msg.what == handleApplyPreferredContent) {
                activity.applyPreferredContent();
            }
        }

        @Override
        protected boolean isUpdateMessage(Message msg) {
            // Only the apply-content message is reported as an update message.
            return msg.what == handleApplyPreferredContent;
        }
    }
}
