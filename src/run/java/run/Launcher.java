package run;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubs.lyrics.LyricsServer;
import stubs.mediastore.MediaStoreStandIn;

/**
 * The start command: runs the app under Robolectric as a phone's launcher would. The manifest's
 * Application is created, then the LAUNCHER activity (or the intent given) is started; each
 * activity it starts is resolved through the manifest and started in turn. Every screen is drawn
 * to target/screens/NN-Name.png and its visible text printed.
 *
 * Options (one launch; "--then" starts another launch in the same run, on the same app data):
 *   --component CLASS  --action ACTION  --type MIME  --data URI  --extra KEY=VALUE (true/false
 *   give a boolean, anything else a string). A launch with none of them is the LAUNCHER.
 * For the whole run: --media DIR, the folder the MediaStore is filled from (default stubs/media).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Launcher {

    private static final String ARGS = "launcher.args";
    private static final int MAX_SCREENS = 20;

    private int screen;
    private File media = MediaStoreStandIn.DEFAULT_FOLDER;

    public static void main(String[] args) {
        System.setProperty(ARGS, String.join("\n", args));
        final Result result = new JUnitCore().run(Launcher.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** The options of one launch. */
    static final class Options {
        String component;
        String action;
        String type;
        String data;
        final List<String> extras = new ArrayList<>();

        boolean isLauncher() {
            return component == null && action == null && type == null && data == null && extras.isEmpty();
        }
    }

    private List<Options> parse(String joined) {
        final List<Options> launches = new ArrayList<>();
        Options current = new Options();
        launches.add(current);
        final List<String> args = joined.isEmpty() ? List.of() : Arrays.asList(joined.split("\n"));
        for (int i = 0; i < args.size(); i++) {
            final String arg = args.get(i);
            if (arg.equals("--then")) {
                current = new Options();
                launches.add(current);
                continue;
            }
            if (i + 1 >= args.size()) {
                throw new IllegalArgumentException("Missing value after " + arg);
            }
            final String value = args.get(++i);
            switch (arg) {
                case "--component": current.component = value; break;
                case "--action": current.action = value; break;
                case "--type": current.type = value; break;
                case "--data": current.data = value; break;
                case "--extra": current.extras.add(value); break;
                case "--media": media = new File(value); break;
                default: throw new IllegalArgumentException("Unknown option " + arg);
            }
        }
        return launches;
    }

    @Test
    public void run() throws Exception {
        final List<Options> launches = parse(System.getProperty(ARGS, ""));
        installHost();
        for (Options options : launches) {
            follow(createIntent(options));
        }
    }

    /**
     * The host's part, installed before the app runs: the MediaStore stand-in filled from the media
     * folder, with each file's duration told to the audio device, and the lyrics web API stand-in
     * on a free loopback port (stubs/lyrics).
     */
    private void installHost() throws Exception {
        MediaStoreStandIn.install(RuntimeEnvironment.getApplication(), media);
        LyricsServer.start();
    }

    private Intent createIntent(Options options) {
        final Application app = RuntimeEnvironment.getApplication();
        if (options.isLauncher()) {
            return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        }
        final Intent intent = new Intent(options.action);
        if (options.component != null) {
            intent.setClassName(app, options.component);
        }
        final Uri data = options.data == null ? null : Uri.parse(options.data);
        if (options.type != null) {
            intent.setDataAndType(data, options.type);
        } else {
            intent.setData(data);
        }
        for (String extra : options.extras) {
            final int eq = extra.indexOf('=');
            final String key = extra.substring(0, eq);
            final String value = extra.substring(eq + 1);
            if (value.equals("true") || value.equals("false")) {
                intent.putExtra(key, Boolean.parseBoolean(value));
            } else {
                intent.putExtra(key, value);
            }
        }
        return intent;
    }

    /** Starts intent's activity, then each activity started from there, as Android would. */
    private void follow(Intent intent) throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        while (intent != null && screen < MAX_SCREENS) {
            System.out.println("start " + intent);
            final ComponentName component = resolve(intent);
            if (component == null) {
                System.out.println("  no activity of the app resolves it");
                return;
            }
            final Class<?> activityClass;
            try {
                activityClass = Class.forName(component.getClassName(), false, getClass().getClassLoader());
            } catch (ClassNotFoundException e) {
                System.out.println("  resolves to " + component.getClassName() + ", which is not in this build yet");
                return;
            }
            final Activity activity = Robolectric.buildActivity(activityClass.asSubclass(Activity.class),
                    new Intent(intent).setComponent(component)).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            capture(activity);
            Intent service;
            while ((service = shadowOf(app).getNextStartedService()) != null) {
                System.out.println("  started service " + service);
            }
            intent = shadowOf(app).getNextStartedActivity();
        }
    }

    /** An explicit component is kept; an implicit intent goes through the manifest's filters. */
    private static ComponentName resolve(Intent intent) {
        if (intent.getComponent() != null) {
            return intent.getComponent();
        }
        final ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        return info == null ? null : new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
    }

    private void capture(Activity activity) throws Exception {
        screen++;
        final View decor = activity.getWindow().getDecorView();
        final DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        decor.measure(View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, metrics.widthPixels, metrics.heightPixels);
        final Bitmap bitmap = Bitmap.createBitmap(metrics.widthPixels, metrics.heightPixels, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        final File file = new File("target/screens", String.format("%02d-%s.png", screen, activity.getClass().getSimpleName()));
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen " + screen + ": " + activity.getClass().getName()
                + (activity.isFinishing() ? " (finished)" : "") + " -> " + file.getPath());
        printText(decor);
    }

    private static void printText(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            final CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                System.out.println("  | " + text);
            }
        }
        if (view instanceof ViewGroup) {
            final ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printText(group.getChildAt(i));
            }
        }
    }
}
