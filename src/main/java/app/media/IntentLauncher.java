package app.media;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import jp.welmerex.ValvoTia.R;

/**
 * Opens web pages and other apps.
 */
public final class IntentLauncher {

    private IntentLauncher() {
    }

    /** Opens url in a browser; when no app can open it, failureMessage (if any) is shown. */
    public static boolean openUrl(Context context, String url, CharSequence failureMessage) {
        return start(context, new Intent(Intent.ACTION_VIEW, Uri.parse(url)), failureMessage);
    }

    /** Opens the installed app, or its store listing when it is not installed. */
    public static boolean openApp(Context context, String packageName) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent == null) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        }
        return start(context, intent, null);
    }

    /** Starts intent; false when no app can handle it. */
    public static boolean launch(Context context, Intent intent) {
        return start(context, intent, null);
    }

    /** Opens the store listing of the app. */
    public static boolean openStoreListing(Context context, String packageName) {
        return openUrl(context, "market://details?id=" + packageName, null);
    }

    /** A plain-text send intent. */
    public static Intent createTextIntent(String text) {
        return new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
    }

    private static boolean start(Context context, Intent intent, CharSequence failureMessage) {
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            if (failureMessage != null) {
                Toast.makeText(context, failureMessage, Toast.LENGTH_SHORT).show();
            }
            return false;
        }
    }

    /** Searches YouTube for the track. */
    public static boolean launchYoutube(Context context, String artist, String title) {
        return search(context, R.string.url_youtube_search, artist, title);
    }

    /** Searches Wikipedia for the track. */
    public static boolean launchWikipedia(Context context, String artist, String title) {
        return search(context, R.string.url_wikipedia_search, artist, title);
    }

    /** Searches Amazon's music store for the artist. */
    public static boolean launchAmazonMusic(Context context, String artist) {
        return search(context, R.string.url_amazon_music_search, artist);
    }

    /** Searches Google for the track. */
    public static boolean launchGoogle(Context context, String artist, String title) {
        return search(context, R.string.url_google_search, artist, title);
    }

    /** Opens the search page of urlResId (a format taking the query) for the given words. */
    private static boolean search(Context context, int urlResId, String... words) {
        final StringBuilder query = new StringBuilder();
        for (String word : words) {
            if (!MediaChecks.isBlank(word)) {
                query.append(query.length() == 0 ? "" : " ").append(word);
            }
        }
        return openUrl(context, context.getString(urlResId, Uri.encode(query.toString())), null);
    }
}
