/*
 * Runs the now-playing screen that follows the playback service through four broadcasts: track
 * metadata, play state, shuffle mode and repeat mode. It keeps the current track's fields. Each
 * metadata change restarts a cursor loader that reads per-track slideshow settings keyed by title,
 * artist and album. Layout decisions (slideshow fragment, large blurred artwork, small artwork, or
 * none) run through message 0 on a handler, so lyrics callbacks, preference changes and loader
 * results all request one recomputation. Menu and button actions either send intents to the
 * playback service or call the track view model asynchronously, reporting results with toasts or
 * dialogs.
 */
package com.valvotia.android.apps.music.ui;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.media3.common.MediaItem;

import app.albumart.AlbumArtLoader;

import app.ui.AppBaseMediaActivity;
import app.ui.ImageApplication;
import app.ui.MessageDialogFragment;

import app.album.MediaFileInfoDialogFragment;

import display.ResourceLayouts;

import imaging.BlurUtils;

import com.valvotia.android.apps.music.media.MediaPlaybackService;
import com.valvotia.android.apps.music.provider.MediaContract;
import com.valvotia.android.apps.music.ui.preference.track.TrackPreferenceActivity;
import com.valvotia.android.apps.music.util.IntentSenderReceiver;
import com.valvotia.android.apps.music.widget.LyricsControlPanel;
import com.valvotia.android.apps.music.widget.LyricsNotFoundView;
import com.valvotia.android.apps.music.widget.LyricsSearchResultView;
import com.valvotia.android.apps.music.widget.MediaPositionSeekBar;
import com.valvotia.android.apps.music.widget.SwipeDetectorView;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import gesture.CursorChecks;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import jp.welmerex.ValvoTia.R;
import jp.welmerex.sdk.SpError;

import kotlin.Unit;

import logging.Logger;

import lyrics.SongParcel;

import media.AudioEffectsHelper;
import app.media.MediaChecks;
import app.media.IntentLauncher;
import app.media.MediaStoreUtilsKt;
import app.media.MediaUtils;
import media.SafeHandler;

import app.main.AppSettings;
import app.main.SlideshowSettings;

import slideshow.SlideshowFragment;

import app.lyrics.LyricsSource;

/**
 * Implements the callbacks of the lyrics fragment, the remove-lyrics dialog and the lyrics search
 * dialog, plus a cursor loader and a preference listener. All of these feed the same track fields
 * and the same refresh path.
 */
public final class MediaPlaybackActivity extends AppBaseMediaActivity implements LyricsPlaybackFragment.LyricsCallback, LoaderManager.LoaderCallbacks<Cursor>,
        RemoveLyricsDialog.RemoveLyricsListener, LyricsSearchDialogFragment.LyricsSearchHost, SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Large artwork is chosen in landscape regardless of the setting. In portrait it is chosen
     * only when the display-artwork setting equals 1. For example, portrait with setting 0 gives
     * false, while landscape with setting 0 gives true.
     */
    private boolean shouldShowLargeArtwork() {
        boolean landscape = MediaUtils.isLandscape(getResources());
        int displayArtworkSetting = playerSettings.getDisplayArtwork();
        boolean displayArtwork = (displayArtworkSetting == 1);
        return landscape || displayArtwork;
    }

    /**
     * Loader ids and menu item ids come from MediaUtils.nextId() at class load, so they are not
     * compile-time constants and cannot be case labels.
     */
    private static final int SLIDESHOW_LOADER_ID = MediaUtils.nextId();
    /**
     * The loader reads these two columns, and SlideshowSettings is built from the resulting
     * cursor.
     */
    private static String[] SLIDESHOW_PROJECTION = new String[]{
            "slideshow_for_track",
            "slideshow",
    };

    private static final int DUMP_QUEUE_ITEM_ID = MediaUtils.nextId();
    private static final int DUMP_HISTORY_ITEM_ID = MediaUtils.nextId();

    /**
     * Runs track lookup, ringtone and delete work, and reports each result back through a
     * ResultListener.
     */
    private TrackViewModel trackViewModel;
    private SlideshowSettings slideshowSettings;
    private AppSettings playerSettings;

    /**
     * The current track fields are filled from the metachanged broadcast and read by the loader
     * key, the dialogs, sharing and the menu actions. A missing numeric extra leaves 0.
     */
    private long trackId;
    private long albumId;
    private String trackTitle;
    private String artistName;
    private String albumName;
    private long trackDuration;

    /**
     * Set only from the playstatechanged broadcast. Together with the lyrics wakelock setting, it
     * decides whether the screen is kept on.
     */
    private boolean isPlaying;

    /**
     * Either the large or the small view, or null, depending on which one applyPreferredContent
     * chose. updateArtwork loads into whichever view this holds.
     */
    private ImageView largeArtwork;
    private ImageView smallArtwork;
    private ImageView currentArtwork;
    /**
     * Theme placeholders decoded once in onCreate. The loader shows them until album art arrives.
     */
    private Bitmap largeArtworkBitmap;
    private Bitmap smallArtworkBitmap;

    /**
     * Looked up by id in onCreate and used without a null check, so the layout must contain
     * fragment_lyrics.
     */
    private LyricsPlaybackFragment lyricsFragment;

    private MediaPositionSeekBar positionSeekBar;
    private ImageView panelDragHandle;
    /**
     * Theme drawables for the panel drag handle. They are resolved only when the sliding panel
     * exists in the layout.
     */
    private int handleUpDrawable;
    private int handleDownDrawable;
    private LyricsSearchResultView lyricsSearchResultView;
    private LyricsNotFoundView lyricsNotFoundView;
    private SlidingUpPanelLayout slidingPanel;
    private View contentPanel;

    /**
     * The last song from onLyricsFound, cleared in onLyricsLoading. It is handed to the slideshow
     * fragment whether that fragment is created or already present.
     */
    private SongParcel currentLyrics;
    /**
     * Stays null until the first loader result arrives. The loader replaces it with the
     * track-specific or the global slideshow state.
     */
    private ResourceLayouts slideshowVisibility;

    /**
     * Registered in onCreate for the four service actions and unregistered in onDestroy. Each
     * action updates state and then triggers only the UI work that depends on it.
     */
    private BroadcastReceiver playbackReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.valvotia.android.apps.music.metachanged".equals(action)) {
                // All metadata fields are assigned before refreshMetadata runs, because the loader
                // key and the title are read from these fields.
                trackId = intent.getLongExtra("id", 0);
                trackTitle = intent.getStringExtra("track");
                artistName = intent.getStringExtra("artist");
                albumName = intent.getStringExtra("album");
                albumId = intent.getLongExtra("com.valvotia.android.apps.music.service.extra.EXTRA_TRACK_ALBUM_ID", 0);
                trackDuration = intent.getLongExtra("com.valvotia.android.apps.music.service.extra.EXTRA_TRACK_DURATION", 0);
                refreshMetadata();
            } else if ("com.valvotia.android.apps.music.playstatechanged".equals(action)) {
                // A missing extra counts as not playing, which lets the screen turn off.
                isPlaying = intent.getBooleanExtra("playing", false);
                updateKeepScreenOn();
            } else if ("com.valvotia.android.apps.music.service.action.ACTION_SHUFFLE_MODE_CHANGED".equals(action)) {
                // The mode is passed on as received. Whether a toast appears depends on the
                // pending flag in onShuffleModeChanged.
                int shuffleMode = intent.getIntExtra("com.valvotia.android.apps.music.service.extra.EXTRA_SHUFFLE_MODE",
                        0);
                onShuffleModeChanged(shuffleMode);
            } else if ("com.valvotia.android.apps.music.service.action.ACTION_REPEAT_MODE_CHANGED".equals(action)) {
                int repeatMode = intent.getIntExtra("com.valvotia.android.apps.music.service.extra.EXTRA_REPEAT_MODE",
                        0);
                onRepeatModeChanged(repeatMode);
            }
        }
    };

    /**
     * Set by a click on the shuffle button and consumed by the next shuffle broadcast. Mode
     * changes that arrive with no click pending produce no toast.
     */
    private boolean pendingShuffleChange;

    /**
     * The listener only records the click. The new mode itself arrives later through the shuffle
     * broadcast.
     */
    private View.OnClickListener shuffleClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            pendingShuffleChange = true;
        }
    };

    /**
     * Set by a click on the repeat button and consumed by the next repeat broadcast, in the same
     * way as the shuffle flag.
     */
    private boolean pendingRepeatChange;

    private View.OnClickListener repeatClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            pendingRepeatChange = true;
        }
    };

    /**
     * Handles message 0, which runs applyPreferredContent. The handler is paused in onPause and
     * resumed in onPostResume.
     */
    private MessageHandler messageHandler = new MessageHandler(this);

    /**
     * Holds the activity through a WeakReference, so a queued message does not keep a finished
     * activity reachable. If the reference has been cleared, the message does nothing.
     */
    private static class MessageHandler extends SafeHandler {
        private final WeakReference activityRef;

        MessageHandler(MediaPlaybackActivity context) {
            activityRef = new WeakReference(context);
        }

        @Override
        protected void handleSafeMessage(Message msg) {
            MediaPlaybackActivity activity = (MediaPlaybackActivity) activityRef.get();
            // The activity may already have been collected when a queued message runs, and this
            // check skips the work in that case.
            if (CursorChecks.isNonNull(activity)) {
                switch (msg.what) {
                    case 0:
                        activity.applyPreferredContent(); break;
                }
            }
        }

        @Override
        protected boolean isMessageAllowed(Message msg) {
            switch (msg.what) {
                case 0:
                    return true;
                default:
                    return false;
            }
        }
    }

    /**
     * Turns the received repeat mode into a toast, but only once per click. A value outside 0 to 2
     * still clears the flag and shows nothing.
     */
    private void onRepeatModeChanged(int repeatMode) {
        if (!pendingRepeatChange) {
            return;
        }
        pendingRepeatChange = false;
        // Mode 2 shows repeat-all, mode 1 repeat-one, and mode 0 repeat-off.
        switch (repeatMode) {
            case 2:
                showToast(R.string.message_media_repeat_all);
                break;
            case 1:
                showToast(R.string.message_media_repeat_one);
                break;
            case 0:
                showToast(R.string.message_media_repeat_off);
                break;
        }
    }

    /**
     * Both mode 1 and mode 2 count as shuffle on. For example, mode 2 after a click shows the "on"
     * message and clears the flag.
     */
    private void onShuffleModeChanged(int shuffleMode) {
        if (!pendingShuffleChange) {
            return;
        }
        pendingShuffleChange = false;
        switch (shuffleMode) {
            case 1:
            case 2:
                showToast(R.string.message_media_shuffle_on);
                break;
            case 0:
                showToast(R.string.message_media_shuffle_off);
                break;
        }
    }

    /**
     * True only in landscape with slideshowVisibility visible. Before the first loader result the
     * state is null, so this gives false.
     */
    private boolean isArtworkVisible() {
        boolean landscape = MediaUtils.isLandscape(getResources());
        boolean slideshowVisible = CursorChecks.isNonNull(slideshowVisibility) && slideshowVisibility.isVisible();
        return landscape && slideshowVisible;
    }

    /**
     * Restarting the loader, rather than initialising it, makes it requery with the new title,
     * artist and album key. The old cursor is discarded.
     */
    private void refreshMetadata() {
        LoaderManager.getInstance(this).restartLoader(SLIDESHOW_LOADER_ID, null, this);
        setTitle(trackTitle);
        updateArtwork();
    }

    /**
     * Loads art for albumId into whichever view is current, and does nothing when no view is
     * current. The large view gets the large placeholder, a blur of radius 0.5 and the micro kind.
     * The small view gets the small placeholder and the mini kind.
     */
    private void updateArtwork() {
        if (CursorChecks.isNonNull(currentArtwork)) {
            AlbumArtLoader.Builder builder = ImageApplication.getImageCache()
                    .obtainBuilder().setKey(albumId);
            if (currentArtwork == largeArtwork) {
                builder.setPlaceholder(largeArtworkBitmap)
                        .setTransformation(new BlurTransformation(0.5f))
                        .setTag("diffuse")
                        .setMicroKind();
            } else {
                builder.setPlaceholder(smallArtworkBitmap).setMiniKind();
            }
            // Submits the request with the current view as its target.
            builder.setTarget(currentArtwork).submit();
        }
    }

    /**
     * Keeps the screen on only when music is playing and the lyrics wakelock setting is enabled.
     * Every other combination clears the flag.
     */
    private void updateKeepScreenOn() {
        if (isPlaying && playerSettings.isLyricsWakelock()) {
            keepScreenOn();
        } else {
            allowScreenOff();
        }
    }

    /**
     * Runs on the handler through message 0. It decides among four outcomes: slideshow, large
     * artwork, small artwork, or no artwork. Views are hidden with their drawables cleared, so an
     * image is never left in a hidden view.
     */
    private void applyPreferredContent() {
        Logger.debug("applyPreferredContent()");
        boolean artworkVisible = isArtworkVisible();
        // Slideshow branch. Both artwork views are hidden, and currentArtwork is set to null so a
        // later updateArtwork loads nothing.
        if (artworkVisible) {
            currentArtwork = null;
            if (largeArtwork.getVisibility() == View.VISIBLE) {
                Animation animationOut = AnimationUtils.loadAnimation(this,
                        android.R.anim.fade_out);
                largeArtwork.startAnimation(animationOut);
                largeArtwork.setVisibility(View.GONE);
                largeArtwork.setImageDrawable(null);
            }

            if (CursorChecks.isNonNull(smallArtwork) && smallArtwork.getVisibility() == View.VISIBLE) {
                smallArtwork.setVisibility(View.GONE);
                smallArtwork.setImageDrawable(null);
            }

            FragmentManager fragmentManager = getSupportFragmentManager();
            Fragment slideshowFragment = fragmentManager.findFragmentById(R.id.fragment_slideshow);
            // A slideshow fragment is added only if none is present, so repeated refreshes do not
            // stack fragments. A new fragment receives the latest lyrics before it is added.
            if (CursorChecks.isNull(slideshowFragment)) {
                slideshowFragment = new SlideshowFragment();
                ((SlideshowFragment) slideshowFragment).setLyrics(currentLyrics);
                fragmentManager.beginTransaction()
                        .add(R.id.fragment_slideshow, slideshowFragment)
                        .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
                        .commit();
            }
        } else {
            // Any slideshow fragment present is removed before the artwork choice is made.
            FragmentManager fragmentManager = getSupportFragmentManager();
            Fragment slideshowFragment = fragmentManager.findFragmentById(R.id.fragment_slideshow);
            if (CursorChecks.isNonNull(slideshowFragment)) {
                fragmentManager.beginTransaction()
                        .remove(slideshowFragment)
                        .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
                        .commit();
            }

            boolean showLargeArtwork;
            boolean showSmallArtwork;
            // Small artwork is shown only when large artwork is not chosen and hasPlayerQueue is
            // false. For example, in portrait with display_artwork at 0 and a text-layout lyrics
            // fragment, neither view is shown and currentArtwork becomes null.
            if (shouldShowLargeArtwork()) {
                showLargeArtwork = true;
                showSmallArtwork = false;
            } else {
                boolean hasPlayerQueue = hasPlayerQueue();
                showLargeArtwork = false;
                showSmallArtwork = !hasPlayerQueue;
            }

            // Large branch. It fades the large view in only if it was not already visible, then
            // hides the small view.
            if (showLargeArtwork) {
                currentArtwork = largeArtwork;
                if (largeArtwork.getVisibility() != View.VISIBLE) {
                    Animation animationIn = AnimationUtils.loadAnimation(this,
                            android.R.anim.fade_in);
                    largeArtwork.startAnimation(animationIn);
                    largeArtwork.setVisibility(View.VISIBLE);
                }
                if (CursorChecks.isNonNull(smallArtwork) && smallArtwork.getVisibility() == View.VISIBLE) {
                    smallArtwork.setVisibility(View.GONE);
                    smallArtwork.setImageDrawable(null);
                }
            } else {
                // Small branch. It hides the large view without animation and shows the small view
                // when the layout has one.
                if (showSmallArtwork) {
                    currentArtwork = smallArtwork;
                    if (largeArtwork.getVisibility() == View.VISIBLE) {
                        largeArtwork.setVisibility(View.GONE);
                        largeArtwork.setImageDrawable(null);
                    }
                    if (CursorChecks.isNonNull(smallArtwork) && smallArtwork.getVisibility() != View.VISIBLE) {
                        smallArtwork.setVisibility(View.VISIBLE);
                    }
                } else {
                    // No-artwork branch. Both views are hidden and cleared.
                    currentArtwork = null;
                    if (largeArtwork.getVisibility() == View.VISIBLE) {
                        largeArtwork.setVisibility(View.GONE);
                        largeArtwork.setImageDrawable(null);
                    }
                    if (CursorChecks.isNonNull(smallArtwork) && smallArtwork.getVisibility() == View.VISIBLE) {
                        smallArtwork.setVisibility(View.GONE);
                        smallArtwork.setImageDrawable(null);
                    }
                }
            }
            // Reloads art into the view just chosen. This is skipped in the slideshow branch,
            // where no view is current.
            updateArtwork();
        }
    }

    @Override
    public void onLyricsError(SpError error) {
        Logger.debug("onLyricsSearchFailed");
        requestRefresh();
    }

    @Override
    public void onLyricsReset() {
        Logger.debug("onLyricsSearchCancelled");
        if (CursorChecks.isNonNull(lyricsSearchResultView)) {
            lyricsSearchResultView.setVisibility(View.VISIBLE);
        }
        requestRefresh();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        trackViewModel = new ViewModelProvider(this).get(TrackViewModel.class);
        ActionBar actionBar = getSupportActionBar();
        // The action bar is hidden in landscape, and only when one exists.
        if (MediaUtils.isLandscape(getResources()) && actionBar != null) {
            actionBar.hide();
        }

        setContentView(R.layout.activity_media_playback);

        slideshowSettings = new SlideshowSettings();
        playerSettings = getSettings();
        // Placeholder bitmaps are decoded from theme attributes, so they follow the active theme.
        int defaultArtworkId = MediaUtils.resolveThemeResource(this,
                R.attr.mediaArtworkImageDarkDrawable);
        largeArtworkBitmap = BitmapFactory.decodeResource(getResources(), defaultArtworkId);
        int smallArtworkId = MediaUtils.resolveThemeResource(this,
                R.attr.mediaArtworkThumbnailDrawable);
        smallArtworkBitmap = BitmapFactory.decodeResource(getResources(), smallArtworkId);

        largeArtwork = (ImageView) findViewById(R.id.media_artwork_large);
        smallArtwork = (ImageView) findViewById(R.id.media_artwork_small);

        // These buttons receive only the listeners that set the pending flags.
        findViewById(R.id.media_toggle_shuffle_mode).setOnClickListener(shuffleClickListener);
        findViewById(R.id.media_toggle_repeat_mode).setOnClickListener(repeatClickListener);

        positionSeekBar = (MediaPositionSeekBar) findViewById(R.id.media_position_seek_bar);

        // Toggles the overlay to match the checkbox state.
        CheckBox menuCheckbox = (CheckBox) findViewById(R.id.btn_menu_open_close);
        if (CursorChecks.isNonNull(menuCheckbox)) {
            final View menuOverlay = findViewById(R.id.media_playback_overlay);
            menuCheckbox.setOnClickListener(v -> toggleOverlay(menuCheckbox, menuOverlay, v));
            // performClick on a checked CheckBox toggles it to unchecked and then runs the
            // listener. The overlay therefore starts hidden.
            menuCheckbox.setChecked(true);
            menuCheckbox.performClick();
        }

        lyricsSearchResultView = (LyricsSearchResultView)
                findViewById(R.id.lyrics_search_result_summary);
        if (CursorChecks.isNonNull(lyricsSearchResultView)) {
            lyricsSearchResultView.setListener(new LyricsSearchResultView.SearchResultListener() {
                @Override
                public void onUserClick(String userId) {
                    // A user id that starts with the fixed prefix opens nothing. Any other id,
                    // including null, opens the about-post dialog.
                    if (CursorChecks.isNonNull(userId) && userId.startsWith("welmerex")) {
                        return;
                    }
                    showAboutPostDialog();
                }

                @Override
                public void onFoundByClick() {
                    showRemoveLyricsDialog();
                }

                @Override
                public void onNotFoundClick() {
                    lyricsNotFoundView.setVisibility(View.VISIBLE);
                }
            });
            // The result view stays hidden until a lyrics callback shows it.
            lyricsSearchResultView.setVisibility(View.GONE);
        }

        // The sliding panel starts hidden with its content gone. onLyricsFound and onLyricsLoading
        // later move it between the collapsed and hidden states.
        slidingPanel = (SlidingUpPanelLayout) findViewById(R.id.sliding_panel_layout);
        if (CursorChecks.isNonNull(slidingPanel)) {
            contentPanel = findViewById(R.id.sliding_panel_content_panel);
            contentPanel.setVisibility(View.GONE);
            slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);

            panelDragHandle = (ImageView) findViewById(R.id.lyrics_search_result_panel_drag);
            handleDownDrawable = MediaUtils.resolveThemeResource(this,
                    R.attr.lyricsControlPanelHandleDownDrawable);
            handleUpDrawable = MediaUtils.resolveThemeResource(this,
                    R.attr.lyricsControlPanelHandleUpDrawable);
            // Only the collapsed and expanded states change the handle image, so other states keep
            // the last image.
            slidingPanel.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
                @Override
                public void onPanelSlide(View panel, float slideOffset) {}

                @Override
                public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previous,
                        SlidingUpPanelLayout.PanelState current) {
                    if (current == SlidingUpPanelLayout.PanelState.COLLAPSED) {
                        panelDragHandle.setImageResource(handleDownDrawable);
                    }
                    if (current == SlidingUpPanelLayout.PanelState.EXPANDED) {
                        panelDragHandle.setImageResource(handleUpDrawable);
                    }
                }
            });
        }

        View lyricsControlPanel = findViewById(R.id.lyrics_control_panel);
        if (CursorChecks.isNonNull(lyricsControlPanel)) {
            ((LyricsControlPanel) lyricsControlPanel).setListener(new LyricsControlPanel.ControlPanelListener() {
                @Override
                public void onSearch() {
                    showLyricsSearchDialog();
                }

                @Override
                public void onRemove() {
                    showRemoveLyricsDialog();
                }
            });
        }

        lyricsNotFoundView = (LyricsNotFoundView) findViewById(R.id.lyrics_not_found);
        // The not-found view offers three actions: search, a store listing, and a request dialog.
        // It stays hidden until onLyricsNotFound.
        lyricsNotFoundView.setListener(new LyricsNotFoundView.NotFoundListener() {
            @Override
            public void onFirstAction() {
                showLyricsSearchDialog();
            }

            @Override
            public void onSecondAction() {
                IntentLauncher.openStoreListing(MediaPlaybackActivity.this,
                        "jp.welmerex.android.valvotia.maker");
            }

            @Override
            public void onThirdAction() {
                showLyricsRequestDialog();
            }
        });
        lyricsNotFoundView.setVisibility(View.GONE);

        // Fetched by fragment id, so the fragment must be declared in activity_media_playback.
        lyricsFragment = (LyricsPlaybackFragment)
                getSupportFragmentManager().findFragmentById(R.id.fragment_lyrics);

        View menuSearch = findViewById(R.id.btn_menu_search);
        if (CursorChecks.isNonNull(menuSearch)) {
            menuSearch.setOnClickListener(v -> onSearchClicked(v));
        }
        View menuInfo = findViewById(R.id.btn_menu_info);
        if (CursorChecks.isNonNull(menuInfo)) {
            menuInfo.setOnClickListener(v -> onInfoClicked(v));
        }
        View menuShare = findViewById(R.id.btn_menu_share);
        if (CursorChecks.isNonNull(menuShare)) {
            menuShare.setOnClickListener(v -> onShareClicked(v));
        }
        View menuSetting = findViewById(R.id.btn_menu_settings);
        if (CursorChecks.isNonNull(menuSetting)) {
            menuSetting.setOnClickListener(v -> openTrackPreferences(v));
        }

        // A left swipe skips to the next track and a right swipe to the previous one. Each sends a
        // command intent to the playback service.
        View swipeDetector = findViewById(R.id.swipe_detector);
        if (CursorChecks.isNonNull(swipeDetector)) {
            ((SwipeDetectorView)swipeDetector).setOnSwipeListener(new SwipeDetectorView.SwipeListener() {
                // Both intents are built once, when the listener is created, and reused for every
                // swipe.
                final Intent previousIntent = new Intent(MediaPlaybackActivity.this,
                        MediaPlaybackService.class).setAction("com.valvotia.android.apps.music.musicservicecommand.previous");
                final Intent nextIntent = new Intent(MediaPlaybackActivity.this,
                        MediaPlaybackService.class).setAction("com.valvotia.android.apps.music.musicservicecommand.next");

                @Override
                public boolean onSwipeLeft() {
                    // Returns false for both directions.
                    startService(nextIntent);
                    return false;
                }

                @Override
                public boolean onSwipeRight() {
                    startService(previousIntent);
                    return false;
                }
            });
        }

        // A refresh is queued before any loader result, so the first pass runs with
        // slideshowVisibility still null.
        requestRefresh();
        updateKeepScreenOn();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.valvotia.android.apps.music.metachanged");
        filter.addAction("com.valvotia.android.apps.music.playstatechanged");
        filter.addAction("com.valvotia.android.apps.music.service.action.ACTION_SHUFFLE_MODE_CHANGED");
        filter.addAction("com.valvotia.android.apps.music.service.action.ACTION_REPEAT_MODE_CHANGED");
        registerReceiver(playbackReceiver, filter);

        // Paired with the unregistration in onDestroy. Without it, the default preferences would
        // keep calling a destroyed activity.
        PreferenceManager.getDefaultSharedPreferences(this)
                .registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        super.onServiceConnected(name, binder);
        // Without a player, the activity finishes once the service is bound: a start from another
        // app or the widget binds only here.
        if (!MediaChecks.isMediaAvailable()) {
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.media_playback, menu);
        menu.findItem(R.id.action_audio_fx).setVisible(AudioEffectsHelper.isAvailable(this));
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the receiver registered in onCreate through MediaUtils.unregisterQuietly.
        MediaUtils.unregisterQuietly(this, playbackReceiver);
        PreferenceManager.getDefaultSharedPreferences(this)
                .unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // The generated ids are compared before the switch because they are not constants and
        // cannot be case labels. Each one sends a dump action to the service.
        if (itemId == DUMP_QUEUE_ITEM_ID) {
            startService(new Intent(this, MediaPlaybackService.class)
                    .setAction("com.valvotia.android.apps.music.service.action.ACTION_DUMP_QUEUE"));
            return true;
        } else if (itemId == DUMP_HISTORY_ITEM_ID) {
            startService(new Intent(this, MediaPlaybackService.class)
                    .setAction("com.valvotia.android.apps.music.service.action.ACTION_DUMP_HISTORY"));
            return true;
        }
        // The remaining resource ids map to four actions. Unknown items go to the superclass.
        switch (item.getItemId()) {
            case R.id.action_add_to_playlist:
                addCurrentToPlaylist();
                return true;
            case R.id.action_delete:
                confirmDeleteTrack();
                return true;
            case R.id.action_audio_fx:
                AudioEffectsHelper.open(this, 0);
                return true;
            case R.id.action_set_ringtone:
                setAsRingtone();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (CursorChecks.isNonNull(positionSeekBar)) {
            positionSeekBar.stopUpdates();
        }
        messageHandler.pause();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        messageHandler.resume();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (CursorChecks.isNonNull(positionSeekBar)) {
            positionSeekBar.startUpdates();
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
        // A null or empty key does nothing.
        if (CursorChecks.isNotEmpty(key)) {
            switch (key) {
                case "lyrics":
                case "lyrics_view_lines_landscape":
                case "display_artwork":
                    break;
                case "slideshow":
                    // A track-specific slideshow setting overrides the global one
                    if (slideshowSettings.isSlideshowForTrack()) {
                        return;
                    }
                    break;
                case "lyrics_wakelock":
                    updateKeepScreenOn();
                    return;
                default:
                    return;
            }
            requestRefresh();
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Uri uri = MediaContract.TrackExtrasColumns.CONTENT_URI;
        String selection = "key=?";
        String key = MediaContract.TrackExtrasColumns.buildKey(trackTitle,
                artistName, albumName);
        String[] selectionArgs = new String[]{key};
        return new CursorLoader(this, uri, SLIDESHOW_PROJECTION, selection, selectionArgs, null);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {}

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        onSlideshowSettingsLoaded(loader, data);
    }

    /**
     * Rebuilds the slideshow settings from the cursor. It takes the visibility from the track
     * settings when they override, and otherwise from the player settings. A refresh is requested
     * only when the new state differs from the previous one.
     */
    public void onSlideshowSettingsLoaded(Loader<Cursor> loader, Cursor cursor) {
        ResourceLayouts previousState = slideshowVisibility;
        this.slideshowSettings = new SlideshowSettings(cursor);
        if (this.slideshowSettings.isSlideshowForTrack()) {
            this.slideshowVisibility = new ResourceLayouts(slideshowSettings);
        } else {
            this.slideshowVisibility = new ResourceLayouts(playerSettings);
        }
        if (this.slideshowVisibility.hasChanged(previousState)) {
            requestRefresh();
        }
    }

    @Override
    public boolean canSaveLyrics(long id) {
        if (id == trackId) {
            lyricsFragment.setDoNotLoadFlag(false);
        }
        return true;
    }

    @Override
    public void onLyricsFound(SongParcel song, LyricsSource source) {
        Logger.debug("onLyricsSearchFound");
        currentLyrics = song;
        Fragment slideshowFragment = getSupportFragmentManager().findFragmentById(R.id.fragment_slideshow);
        if (CursorChecks.isNonNull(slideshowFragment)) {
            ((SlideshowFragment) slideshowFragment).setLyrics(currentLyrics);
        }

        if (CursorChecks.isNonNull(lyricsSearchResultView)) {
            lyricsSearchResultView.setVisibility(View.VISIBLE);
            lyricsSearchResultView.updateContent(song, source);
        }

        if (CursorChecks.isNonNull(slidingPanel) && CursorChecks.isNonNull(contentPanel)) {
            final ViewTreeObserver observer = contentPanel.getViewTreeObserver();
            // A one-shot listener: it acts only if the observer is still alive, and it removes
            // itself after the first call.
            observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    {
                        if (observer.isAlive()) {
                            contentPanel.setVisibility(View.VISIBLE);
                            slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                            observer.removeGlobalOnLayoutListener(this);
                        }
                    }
                }
            });
            // Requesting layout forces the layout pass that fires the listener above.
            contentPanel.requestLayout();
        }
        requestRefresh();
    }

    @Override
    public void onLyricsNotFound() {
        Logger.debug("onLyricsSearchNotFound");
        if (CursorChecks.isNonNull(lyricsSearchResultView)) {
            lyricsSearchResultView.setVisibility(View.VISIBLE);
        }
        lyricsNotFoundView.setVisibility(View.VISIBLE);
        requestRefresh();
    }

    @Override
    public void onLyricsLoading() {
        Logger.debug("onLyricsSearchStarted");
        currentLyrics = null;
        if (CursorChecks.isNonNull(lyricsSearchResultView)) {
            lyricsSearchResultView.setVisibility(View.GONE);
            lyricsSearchResultView.showNotFound();
        }
        // This mirrors onLyricsFound, but hides the panel after the next layout. The handle is
        // reset immediately.
        if (CursorChecks.isNonNull(slidingPanel) && CursorChecks.isNonNull(contentPanel)) {
            final ViewTreeObserver observer = contentPanel.getViewTreeObserver();
            observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    {
                        if (observer.isAlive()) {
                            contentPanel.setVisibility(View.GONE);
                            slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
                            observer.removeGlobalOnLayoutListener(this);
                        }
                    }
                }
            });
            contentPanel.requestLayout();
            panelDragHandle.setImageResource(handleDownDrawable);
        }
        lyricsNotFoundView.setVisibility(View.GONE);
    }

    @Override
    public boolean canRemove(long id) {
        if (id == trackId) {
            lyricsFragment.setDoNotLoadFlag(true);
            lyricsFragment.reloadLyrics();
        }
        return true;
    }

    private static void ignoreDialog(DialogInterface dialog, int which) {}

    /**
     * Blurs the loaded art with BlurUtils and recycles the source bitmap. A radius of 1.0 or more,
     * or a null source, returns the source unchanged. With the 0.5 used here, 0.5 is less than
     * 1.0, so the blur path runs.
     */
    private static class BlurTransformation implements AlbumArtLoader.Transformation {
        private final float radius;

        BlurTransformation(float radius) {
            this.radius = radius;
        }

        @Override
        public Bitmap transform(AlbumArtLoader.Request _request, Bitmap source) {
            // When the source reports no config, ARGB_8888 is used for the blurred copy.
            if (CursorChecks.isNonNull(source) && radius < 1.0f) {
                Bitmap.Config config = source.getConfig();
                if (CursorChecks.isNull(config)) {
                    config = Bitmap.Config.ARGB_8888;
                }
                Bitmap blurred = BlurUtils.blur(source, radius, config);
                // The source is recycled after blurring, so it must not be used after transform
                // returns.
                source.recycle();
                return blurred;
            }
            return source;
        }
    }

    /**
     * Makes the overlay match the checkbox state.
     */
    private void toggleOverlay(final CheckBox menuCheckbox, final View menuOverlay, View v) {
        if (menuCheckbox.isChecked()) {
            menuOverlay.setVisibility(View.VISIBLE);
        } else {
            menuOverlay.setVisibility(View.GONE);
        }
    }

    /**
     * Returns whatever the lyrics fragment's usesTextLayout reports. Small artwork is shown only
     * when this is false.
     */
    private boolean hasPlayerQueue() {
        return lyricsFragment.usesTextLayout();
    }

    /**
     * Opens the track preferences with title, artist and album extras, from which that screen
     * identifies the track.
     */
    private void openTrackPreferences(final View v) {
        startActivity(new Intent(this, TrackPreferenceActivity.class)
                .putExtra("com.valvotia.android.apps.music.extra.EXTRA_TRACK_TITLE", trackTitle)
                .putExtra("com.valvotia.android.apps.music.extra.EXTRA_TRACK_ARTIST", artistName)
                .putExtra("com.valvotia.android.apps.music.extra.EXTRA_TRACK_ALBUM", albumName));
    }

    /**
     * Loads the current track as a MediaItem and, on success, opens the add-to-playlist dialog.
     * Errors are only logged.
     */
    private void addCurrentToPlaylist() {
        trackViewModel.loadTrack(trackId, new TrackViewModel.ResultListener<MediaItem>() {
            @Override
            public void onLoaded(MediaItem track) {
                addTrackToPlaylist(track);
            }

            @Override
            public void onError(Throwable e) {
                MediaPlaybackActivity.this.logTrackError(e);
            }
        });
    }

    private void confirmDeleteTrack() {
        String trackTitle = MediaUtils.trackOrUnknown(this, this.trackTitle);
        // The id and title are copied to locals, so the dialog deletes the track that was current
        // when it opened, even if the fields change before the user confirms.
        long trackId = this.trackId;
        String title = getString(R.string.message_media_delete_track_file, trackTitle);
        new AlertDialog.Builder(MediaPlaybackActivity.this)
                .setMessage(title)
                .setPositiveButton(R.string.action_delete, (dialog, which) ->
                        onDeleteConfirmed(trackId, trackTitle, dialog, which))
                .setNegativeButton(android.R.string.cancel, (dialog, which) ->
                        onDeleteCancelled(dialog, which))
                .create()
                .show();
    }

    /**
     * Requires system write permission. Without it, the user is sent to the settings screen and
     * must start the action again afterwards.
     */
    private void setAsRingtone() {
        boolean canWriteSettings = Settings.System.canWrite(this);
        if (!canWriteSettings) {
            showWriteSettingsDialog();
            return;
        }
        // The title is captured before the asynchronous call, so the toast names the track that
        // was set.
        final String trackTitle = MediaUtils.trackOrUnknown(this, this.trackTitle);
        trackViewModel.setRingtone(trackId, new TrackViewModel.ResultListener<Unit>() {
            @Override
            public void onLoaded(Unit result) {
                showRingtoneSetToast(trackTitle);
            }

            @Override
            public void onError(Throwable e) {
                MediaPlaybackActivity.this.logRingtoneError(e);
            }
        });
    }

    /**
     * Sets the window flag, so the screen stays on only while this window is shown.
     */
    private void keepScreenOn() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void allowScreenOff() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * On success, shows a toast with the deleted track's name. On failure, passes the error to
     * showDeleteError.
     */
    private void deleteTrackFile(long trackId, final String trackTitle) {
        trackViewModel.deleteTrack(trackId, new TrackViewModel.ResultListener<Unit>() {
            @Override
            public void onLoaded(Unit result) {
                showDeletedToast(trackTitle);
            }

            @Override
            public void onError(Throwable e) {
                showDeleteError(e);
            }

        });
    }

    /**
     * Wraps the single track in a one-element list for the tracks dialog.
     */
    private void addTrackToPlaylist(MediaItem track) {
        List<MediaItem> tracks = new ArrayList<>(1);
        tracks.add(track);
        AddToPlaylistDialogFragment dialog =
                MediaArgumentsKt.newTracksFragment(AddToPlaylistDialogFragment.Companion, tracks);
        dialog.show(getSupportFragmentManager(), "add_to_playlist");
    }

    /**
     * Passes the error to handleRecoverableError with this activity as the host. Both callbacks do
     * nothing.
     */
    private void showDeleteError(Throwable e) {
        MediaStoreUtilsKt.handleRecoverableError(e, this::getActivity2,
                () -> Unit.INSTANCE,
                () -> Unit.INSTANCE);
    }

    private void showDeletedToast(String name) {
        Toast.makeText(this, "deleted " + name, Toast.LENGTH_SHORT).show();
    }

    private void showRingtoneSetToast(String name) {
        Toast.makeText(this, getString(R.string.message_media_ringtone_set, name),
                Toast.LENGTH_SHORT).show();
    }

    /**
     * The positive button opens the write-settings screen, and the negative button closes the
     * dialog with no other effect.
     */
    private void showWriteSettingsDialog() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.title_system_write_settings_request)
                .setMessage(R.string.message_system_write_settings_request)
                .setPositiveButton(R.string.positive_system_write_settings_request, (dialog, which) ->
                        onWriteSettingsConfirmed(dialog, which))
                .setNegativeButton(R.string.negative_system_write_settings_request, (dialog, which) ->
                        ignoreDialog(dialog, which))
                .create()
                .show();
    }

    private void requestRefresh() {
        // Every layout change goes through message 0, so applyPreferredContent always runs on the
        // handler. Each request is sent separately, and two requests run it twice.
        Message message = messageHandler.obtainMessage(0);
        messageHandler.sendMessage(message);
    }

    /**
     * Opens the system write-settings page for this package, using a package: URI.
     */
    private void requestWriteSettings() {
        IntentLauncher.launch(this,
                new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS)
                        .setData(Uri.parse("package:" + getPackageName())));
    }

    /**
     * Builds a share text in one of two formats. With a song id, it uses six arguments including
     * the lyrics link. Without one, it uses five. The chooser carries a callback intent sender
     * when one can be created.
     */
    private void shareTrack() {
        SongParcel song = lyricsFragment.getCurrentSong();
        String trackName = trackTitle;
        String artistName = this.artistName;
        // No current song gives a null id, which isEmpty treats the same as an empty id.
        String songId = song == null ? null : song.getId();
        String message;
        if (TextUtils.isEmpty(songId)) {
            String appUrl = getString(R.string.url_valvotia_apps);
            String format = getString(R.string.message_share_format_without_lyrics);
            String nowPlaying = getString(R.string.hashtag_now_playing);
            String hashTag = getString(R.string.hashtag_valvotia);
            message = String.format(format, trackName, artistName, appUrl, nowPlaying, hashTag);
        } else {
            String lyricsUrl = getString(R.string.url_valvotia_lyrics, songId);
            String appUrl = getString(R.string.url_valvotia_apps);
            String format = getString(R.string.message_share_format_with_lyrics);
            String nowPlaying = getString(R.string.hashtag_now_playing);
            String hashTag = getString(R.string.hashtag_valvotia);
            message = String.format(format, trackName, artistName, lyricsUrl, appUrl, nowPlaying,
                    hashTag);
        }
        Intent intent = IntentLauncher.createTextIntent(message);
        String title = getString(R.string.action_share);
        Bundle extras = new Bundle();
        extras.putString("com.valvotia.android.player.EXTRA_CONTENT_ACTION",
                "com.valvotia.android.player.CONTENT_ACTION_LOG_SHARE");
        extras.putString("com.valvotia.android.player.EXTRA_CONTENT_NAME", trackName);
        extras.putString("com.valvotia.android.player.EXTRA_CONTENT_ID", songId);
        // The extras name the share action, the track and the song id for the chooser callback. If
        // no callback can be created, a plain chooser is used.
        PendingIntent pendingIntent = IntentSenderReceiver.createShareIntent(this, extras);
        Intent chooser;
        if (pendingIntent == null) {
            chooser = Intent.createChooser(intent, title);
        } else {
            chooser = Intent.createChooser(intent, title, pendingIntent.getIntentSender());
        }
        startActivity(chooser);
    }

    /**
     * The dialog tags are fixed, so each of these dialogs is identified in the fragment manager by
     * its tag.
     */
    private void showRemoveLyricsDialog() {
        RemoveLyricsDialog.newInstance(trackId, trackTitle, artistName, albumName)
                .show(getSupportFragmentManager(), "dialog_confirm_remove_lyrics");
    }

    /**
     * The search dialog also receives the track duration.
     */
    private void showLyricsSearchDialog() {
        LyricsSearchDialogFragment.newInstance(trackId, trackTitle, artistName, albumName, trackDuration)
                .show(getSupportFragmentManager(), "dialog_lyrics_search");
    }

    private void showLyricsRequestDialog() {
        SendLyricsRequestDialog.newInstance(trackTitle, artistName, albumName, trackDuration)
                .show(getSupportFragmentManager(), "dialog_lyrics_request");
    }

    /**
     * Passes the track id and the current song, which may be null.
     */
    private void showMediaFileInfo() {
        MediaFileInfoDialogFragment.newInstance(trackId, lyricsFragment.getCurrentSong())
                .show(getSupportFragmentManager(), "dialog_media_file_info");
    }

    private void onSearchClicked(View v) {
        showLyricsSearchDialog();
    }

    private void onInfoClicked(View v) {
        showMediaFileInfo();
    }

    private void onShareClicked(View v) {
        shareTrack();
    }

    private void onWriteSettingsConfirmed(DialogInterface dialog, int which) {
        requestWriteSettings();
    }

    private void onDeleteConfirmed(long id, String trackTitle, DialogInterface dialog, int which) {
        deleteTrackFile(id, trackTitle);
    }

    private static void onDeleteCancelled(DialogInterface dialog, int which) {}

    private void showAboutPostDialog() {
        // The message resource takes the link as its argument and is parsed as HTML, so the link
        // shows as styled text.
        Spanned aboutPostMessage = Html.fromHtml(
                getString(R.string.message_about_valvotia_post,
                        getString(R.string.url_valvotia_about_post)));

        MessageDialogFragment.newBuilder(this)
                .setTitle(R.string.title_about_valvotia_post)
                .setListLayout(R.layout.dialog_about_lyrics_post,
                        new CharSequence[]{aboutPostMessage},
                        new int[]{android.R.id.text1})
                .setNegativeText(android.R.string.cancel)
                .build().show(getSupportFragmentManager(), "dialog_about_lyrics_post");
    }

    /**
     * Returns this activity, used as a method reference wherever a supplier of the host activity
     * is expected.
     */
    private Activity getActivity2() {
        return this;
    }

    /**
     * Errors from loading a track are only logged, with no message to the user.
     */
    private void logTrackError(final Throwable e) {
        Logger.error(e);
    }

    private void logRingtoneError(final Throwable e) {
        Logger.error(e);
    }
}
