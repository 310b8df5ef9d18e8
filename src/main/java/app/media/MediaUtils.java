/*
 * Static helpers for the music screens: id generation, display sizing, placeholder and plural
 * labels, duration and count formatting, theme lookups and moving between tabs. Tab navigation
 * starts in setupTabMenu, whose listener calls onTabChanged, which calls openTab.
 * updatePlaybackTab enables tab 5 to match MediaChecks.isMediaAvailable, the same check openTab
 * applies for value 5. The formatters fill static argument arrays, a shared StringBuilder with its
 * Formatter, and a shared TypedValue, overwriting them on each call before the result is read.
 */
package app.media;

import static gesture.Preconditions.requireNonNull;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.Toast;

import app.main.AppInfo;
import com.valvotia.android.apps.music.ui.MediaPlaybackActivity;
import com.valvotia.android.apps.music.widget.TabMenu;
import com.valvotia.android.apps.music.ui.preference.main.MainPreferenceActivity;
import gesture.CursorChecks;
import lyrics.SongParcel;

import java.util.Calendar;
import java.util.Formatter;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import jp.welmerex.ValvoTia.R;

public abstract class MediaUtils {

    /**
     * builder backs formatter, whose locale is the default read when the class loads;
     * formatDuration clears builder before each use.
     */
    private static StringBuilder builder = new StringBuilder();
    private static Formatter formatter = new Formatter(builder, Locale.getDefault());
    /**
     * Argument arrays reused by the label methods; each call overwrites the slots it passes before
     * formatting.
     */
    private static final Object[] durationArgs = new Object[5];
    /**
     * Starts at 1, so nextId never hands out 0.
     */
    private static final AtomicInteger idCounter = new AtomicInteger(1);
    private static final TypedValue typedValue = new TypedValue();
    private static final Object[] singleArgs = new Object[1];
    private static final Object[] compilationArgs = new Object[3];

    public static int nextId() {
        int nextValue;
        int newValue;
        AtomicInteger ai = MediaUtils.idCounter;
        // Compare-and-set loop: if another thread changes the counter between get and set, the
        // step is retried with the fresh value.
        do {
            nextValue = ai.get();
            newValue = nextValue + 1;
            // Ids stay within 1 to 0x00ffffff: when the counter holds 0x00ffffff, that value is
            // returned and 1 is stored.
            boolean overflow = newValue > 0x00ffffff;
            if (overflow) {
                newValue = 0x00000001; //reset
            }
        } while (!ai.compareAndSet(nextValue, newValue));

        return nextValue;
    }

    public static int getMiniPlayerHeight(Context context) {
        if (context == null) return 0;

        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // Example: with a height of 2000 pixels, 15 percent is 300; at density 3, 50dp is 150
        // pixels, so 300 wins. On short screens the 50dp floor applies.
        float percent = displayMetrics.heightPixels * 0.15f;
        float threshold = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, displayMetrics);

        return (int) Math.max(percent, threshold);
    }

    public static String albumOrUnknown(Context context, String album) {
        requireNonNull(context);

        // The placeholder comes from the string resources when MediaChecks.isBlank accepts the
        // value; otherwise the given text is returned unchanged, as in the artist and track
        // variants below.
        return MediaChecks.isBlank(album) ?
               context.getString(R.string.unknown_album_name) :
               album;
    }

    public static String artistOrUnknown(Context context, String artist) {
        requireNonNull(context);

        return MediaChecks.isBlank(artist) ?
               context.getString(R.string.unknown_artist_name) :
               artist;
    }

    public static String trackOrUnknown(Context context, String track) {
        requireNonNull(context);

        return MediaChecks.isBlank(track) ?
               context.getString(R.string.unknown_track_name) :
               track;
    }

    public static String photoUrl(SongParcel song) {
        Calendar now = Calendar.getInstance();
        // Calendar months start at 0, so 1 is added; year, month and day are joined with no
        // separator into the query, which therefore changes once a day.
        return String.format(
                Locale.getDefault(),
                "https://media.example/images/user/photo/photo_%s.jpg?%d%d%d",
                song.getPostUserId(), now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH));
    }

    public static int resolveThemeResource(Context context, int themeAttrId) {
        Resources.Theme theme = requireNonNull(context).getTheme();
        // The result lands in the shared typedValue; true follows references, so resourceId names
        // the final resource rather than an intermediate attribute.
        theme.resolveAttribute(themeAttrId, typedValue, true);
        return typedValue.resourceId;
    }

    public static void setupTabMenu(Activity activity, int menuResourceId, final int tabValue) {
        // The view found by menuResourceId must be a TabMenu, or the cast throws
        // ClassCastException.
        TabMenu menu = ((TabMenu) requireNonNull(((Activity) requireNonNull(activity)).findViewById(menuResourceId)));
        menu.setCurrentTab(tabValue);
        // The lambda captures this screen's tabValue, so onTabChanged can tell a switch from a
        // reselect.
        menu.setTabSelectionListener((t, s) -> onTabChanged(tabValue, activity, t, s));

        updatePlaybackTab(menu);

        AppInfo.setLastOpenedTab(tabValue);
    }

    public static boolean isInForeground() {
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
        // getMyMemoryState fills info for the calling process; visible importance counts as
        // foreground too.
        ActivityManager.getMyMemoryState(info);
        return (info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
            || (info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE);
    }

    private static void onTabChanged(int current, Activity target, int selected, boolean forced) {
        logging.Logger.debug("onTabSelectionChanged(%s, %s)", selected, forced);
        // Reselecting the current tab does nothing; forced is only logged.
        if (current != selected) {
            MediaUtils.openTab(target, selected);
        }
    }

    public static String getTrackOrAlbumCountText(Context context, int albums, int tracks, String artist) {
        requireNonNull(context);

        // No artist gives a track count, otherwise an album count; the count both fills the
        // argument and picks the plural form.
        if (MediaChecks.isBlank(artist)) {
            singleArgs[0] = tracks;
            return context.getResources().getQuantityString(R.plurals.label_media_number_of_tracks, tracks, singleArgs);
        }

        singleArgs[0] = albums;
        return context.getResources().getQuantityString(R.plurals.label_media_number_of_albums, albums, singleArgs);
    }

    /**
     * When an artist is given and not every track of the album is theirs, the compilation string
     * receives the album's track count, the artist's track count and the artist, and the album's
     * track count chooses the plural form.
     */
    public static String getCompilationTrackText(Context context, int totalTracks, int tracks, String artist) {
        requireNonNull(context);

        // With no artist, number equals tracks, so the plain track label is used; the same happens
        // when the artist owns all of the album's tracks. Example: totalTracks 12, tracks 3 and an
        // artist give the compilation label with 12, 3 and the artist.
        int number = MediaChecks.isBlank(artist) ? tracks : totalTracks;
        if (number == tracks) {
            singleArgs[0] = number;
            return context.getResources().getQuantityString(R.plurals.label_media_number_of_tracks, number, singleArgs);
        }

        compilationArgs[0] = number;
        compilationArgs[1] = tracks;
        compilationArgs[2] = artist;
        return context.getResources().getQuantityString(R.plurals.label_media_number_of_tracks_compilation, number, compilationArgs);
    }

    public static String getLyricsViewCountText(Context context, int count) {
        requireNonNull(context);

        singleArgs[0] = count;
        return context.getResources().getQuantityString(R.plurals.label_lyrics_number_of_views, count, singleArgs);
    }

    public static String formatDuration(Context context, long duration) {
        // duration is taken as seconds: under 3600, one hour, the short format is chosen.
        String format = context.getString((duration < 3600L) ?
                                          R.string.durationformatshort :
                                          R.string.durationformatlong);

        builder.setLength(0);
        // Slots hold hours, total minutes, minutes within the hour, total seconds and seconds
        // within the minute, and the format string uses the ones it needs. Example: 3725 gives 1,
        // 62, 2, 3725 and 5 with the long format.
        durationArgs[0] = (duration / 3600L);
        long minutes = duration / 60L;
        durationArgs[1] = minutes;
        durationArgs[2] = (minutes % 60L);
        durationArgs[3] = duration;
        durationArgs[4] = (duration % 60L);

        // toString copies the builder, so the returned text outlives the next call.
        return formatter.format(format, durationArgs).toString();
    }

    public static String formatCount(int number) {
        // Example: 2005 gives image 5 and total 2, so "5 (2)"; 1005 gives "5", since total must
        // exceed 1; any multiple of 1000, including 0, gives an empty string.
        int image = number % 1000;
        if (image == 0) {
            return "";
        }

        int total = number / 1000;
        if (total > 1) {
            return String.format(Locale.getDefault(), "%d (%d)", image, total);
        }

        return String.format(Locale.getDefault(), "%d", image);
    }

    public static void showToast(Context context, CharSequence text) {
        // Nothing is shown unless CursorChecks.isPresent accepts both the context and the text.
        if (CursorChecks.isPresent(context) && CursorChecks.isPresent(text)) {
            Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
        }
    }

    public static void openTab(Activity activity, int value) {
        requireNonNull(activity);

        // ACTION_PICK is limited by setPackage to this app, and CLEAR_TOP closes any screens above
        // an existing instance of the target.
        final Intent intent = new Intent(Intent.ACTION_PICK)
                .putExtra("withtabs", true)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        intent.setPackage(activity.getPackageName());

        // Values 0 to 4 each select a directory MIME type with an empty Uri; an unknown value
        // throws before anything is started.
        switch (value) {
            case 0:
                intent.setDataAndType(
                        Uri.EMPTY,
                        "vnd.valvoTia.cursor.dir/artistalbum");
                break;
            case 1:
                intent.setDataAndType(
                        Uri.EMPTY,
                        "vnd.valvoTia.cursor.dir/album");
                break;
            case 2:
                intent.setDataAndType(
                        Uri.EMPTY,
                        "vnd.valvoTia.cursor.dir/track");
                break;
            case 3:
                intent.setDataAndType(
                        Uri.EMPTY,
                        "vnd.valvoTia.cursor.dir/playlist");
                break;
            case 4:
                intent.setDataAndType(
                        Uri.EMPTY,
                        "vnd.valvoTia.cursor.dir/newtab");
                break;
            case 5:
                // When playback is available, the player opens over this screen, which is not
                // finished and gets no transition override.
                if (MediaChecks.isMediaAvailable()) {
                    activity.startActivity(MediaUtils.createPlaybackIntent(activity));
                    return;
                }
                // no playback available: the picker intent is started without a data type
                break;
            default:
                throw new IllegalArgumentException("Unknown Tab value: " + value);
        }

        // The current screen finishes after starting the next, and passing 0, 0 removes the switch
        // animation.
        activity.startActivity(intent);
        activity.finish();
        activity.overridePendingTransition(0, 0);
    }

    public static void refreshPlaybackTab(Activity activity, int menuResourceId) {
        // Runs only the playback-tab check of setupTabMenu, leaving the current tab, the listener
        // and the stored last tab alone.
        TabMenu menu = ((TabMenu) requireNonNull(((Activity) requireNonNull(activity)).findViewById(menuResourceId)));

        updatePlaybackTab(menu);
    }

    private static void updatePlaybackTab(TabMenu menu) {
        // Tab 5 is the playback tab, the same value openTab treats specially; its enabled state
        // follows MediaChecks.isMediaAvailable.
        View tabView = requireNonNull(menu).getTabView(5);
        if (CursorChecks.isPresent(tabView)) {
            final boolean enabled = MediaChecks.isMediaAvailable();
            tabView.setEnabled(enabled);
            logging.Logger.debug("Enabled playback tab: %s", enabled);
        } else {
            logging.Logger.debug("No playback tab");
        }
    }

    public static Intent createPlaybackIntent(Context context) {
        return new Intent(context, MediaPlaybackActivity.class);
    }

    public static boolean isLandscape(Resources res) {
        // Both isLandscape and isPortrait return false for an undefined orientation.
        return Configuration.ORIENTATION_LANDSCAPE == requireNonNull(res).getConfiguration().orientation;
    }

    public static boolean isPortrait(Resources res) {
        return Configuration.ORIENTATION_PORTRAIT == requireNonNull(res).getConfiguration().orientation;
    }

    public static void openPreferences(Context context) {
        requireNonNull(context).startActivity(new Intent(context, MainPreferenceActivity.class));
    }

    public static void unregisterQuietly(Context context, BroadcastReceiver receiver) {
        // Every Throwable is ignored, including the IllegalArgumentException Android raises for a
        // receiver that is not registered.
        try {
            requireNonNull(context).unregisterReceiver(receiver);
        } catch (Throwable ignored) {
        }
    }

}
