package app.media;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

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
        return launch(context, new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + packageName)));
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
}
