package run;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.audiofx.AudioEffect;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.Choreographer;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import com.valvotia.android.apps.music.appwidget.MediaAppWidgetProvider;
import com.valvotia.android.apps.music.media.MediaPlaybackService;
import com.valvotia.android.apps.music.media.IMediaPlaybackService;

import jp.welmerex.ValvoTia.R;

import stubs.lyrics.LyricsServer;
import stubs.mediastore.MediaStoreProvider;
import stubs.mediastore.MediaStoreStandIn;
import stubs.receiver.ManifestReceivers;
import stubs.service.ServiceHost;

/**
 * The start command: runs the app under Robolectric as a phone's launcher would. The manifest's
 * Application is created, then the LAUNCHER activity (or the intent given) is started; each
 * activity it starts is resolved through the manifest and started in turn. Every screen is drawn
 * to target/screens/NN-Name.png and its visible text printed; at the end, so is the app's widget,
 * which the home screen holds from the start.
 *
 * Options (one launch; "--then" starts another launch in the same run, on the same app data):
 *   --component CLASS  --action ACTION  --type MIME  --data URI  --extra KEY=VALUE (true/false
 *   give a boolean, anything else a string). A launch with none of them is the LAUNCHER;
 *   --home is the home screen, where the actions reach the app's widget.
 *   --deny PERMISSION: revoked, and denied by the user the next time the app asks for it (once for
 *   each --deny); any other ask is allowed.
 * Then the user's actions on the screen the launch reached, in order; each one's screen (and
 * dialog) is drawn and printed:
 *   --click NAME       taps the view or list row whose id name, text or description is NAME (in the
 *                      dialog on top, if one is open);
 *   --long-click NAME  long-presses it (opens a row's context or popup menu);
 *   --menu TITLE       picks that item of the open popup or context menu, else of the options menu;
 *   --input TEXT       types TEXT into the focused (or first) text field;
 *   --drag FROM TO     drags list row FROM by its handle onto row TO;
 *   --wait MS          lets MS milliseconds of the app's time pass (playback, animations).
 * For the whole run: --media DIR, the folder the MediaStore is filled from (default stubs/media);
 *   --orientation land|port, how the phone is held (default port).
 * The host answers the screens the app asks of the system: permission requests; "modify system
 * settings" (off at the start; the user allows it, unless --deny android.permission.WRITE_SETTINGS);
 * MediaStore delete consent (allowed); the share chooser (the first app that takes the intent).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Launcher {

    private static final String ARGS = "launcher.args";
    private static final int MAX_SCREENS = 60;
    /** How long the app must stay without posted work before a screen counts as settled. */
    private static final long QUIET_MILLIS = 300;
    /** A screen whose app keeps working longer is captured as it is then. */
    private static final long MAX_SETTLE_MILLIS = 20_000;
    /** Long enough for the next display frame, in milliseconds. */
    private static final long FRAME_MILLIS = 20;
    /** How long the app's animations may run after each action, in milliseconds of its clock. */
    private static final long MAX_ANIMATION_MILLIS = 400;
    /** How many half pages the user scrolls to find a name, each way. */
    private static final int MAX_SCROLLS = 20;
    /** How much of a web page's text is printed. */
    private static final int MAX_PAGE_TEXT = 300;
    /** More main-looper tasks due at one time than this: work that posts its next step at once. */
    private static final int MAX_DUE_TASKS = 100;
    /** The app on the phone that takes shared text, besides this one. */
    private static final ComponentName SHARE_TARGET =
            new ComponentName("com.google.android.apps.messaging", "com.google.android.apps.messaging.ShareActivity");
    /** The phone's audio effects panel. */
    private static final ComponentName AUDIO_EFFECTS =
            new ComponentName("com.android.musicfx", "com.android.musicfx.ControlPanelEffectActivity");

    private int screen;
    private File media = MediaStoreStandIn.DEFAULT_FOLDER;
    private MediaStoreStandIn mediaStore;
    private ServiceHost<MediaPlaybackService> playback;
    private ShadowAppWidgetManager homeScreen;
    private int widgetId;
    /** The permissions the user is yet to deny in the current launch, and the last request answered. */
    private List<String> deny = new ArrayList<>();
    private ShadowActivity.PermissionsRequest answered;
    /** The app's activities started so far, the top one last, and the intent that started each. */
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final Map<ActivityController<? extends Activity>, Intent> startedBy = new HashMap<>();
    /** The activities started for a result, and the request code of each. */
    private final Map<ActivityController<? extends Activity>, Integer> forResult = new HashMap<>();
    /** Whether the user is on the home screen, with the app's widget. */
    private boolean home;
    private PopupMenu popupDone;
    private int toasts;
    /** Whether the last thing drawn is the widget. */
    private boolean widgetDrawn;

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
        boolean home;
        final List<String> extras = new ArrayList<>();
        /** Each user action: its option and values. */
        final List<String[]> actions = new ArrayList<>();
        final List<String> deny = new ArrayList<>();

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
            if (arg.equals("--home")) {
                current.home = true;
                continue;
            }
            final int count = arg.equals("--drag") ? 2 : 1;
            if (i + count >= args.size()) {
                throw new IllegalArgumentException("Missing value after " + arg);
            }
            final String value = args.get(++i);
            switch (arg) {
                case "--component": current.component = value; break;
                case "--action": current.action = value; break;
                case "--type": current.type = value; break;
                case "--data": current.data = value; break;
                case "--extra": current.extras.add(value); break;
                case "--click":
                case "--long-click":
                case "--menu":
                case "--input":
                case "--wait": current.actions.add(new String[] {arg, value}); break;
                case "--drag": current.actions.add(new String[] {arg, value, args.get(++i)}); break;
                case "--deny": current.deny.add(value); break;
                case "--media": media = new File(value); break;
                case "--orientation": RuntimeEnvironment.setQualifiers("+" + value); break;
                default: throw new IllegalArgumentException("Unknown option " + arg);
            }
        }
        return launches;
    }

    @Test
    public void run() throws Exception {
        final List<Options> launches = parse(System.getProperty(ARGS, ""));
        // Frames run only as the app's clock moves: the player's animations never end.
        ShadowChoreographer.setPaused(true);
        installHost();
        for (Options options : launches) {
            shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(options.deny.toArray(new String[0]));
            deny = new ArrayList<>(options.deny);
            home = options.home;
            if (!home) {
                follow(createIntent(options));
            }
            for (String[] action : options.actions) {
                act(action);
            }
        }
        if (!widgetDrawn) {
            captureWidget();
        }
    }

    /**
     * The host's part, installed before the app runs: the MediaStore stand-in filled from the media
     * folder, with each file's duration told to the audio device, and the lyrics web API stand-in
     * on a free loopback port (stubs/lyrics); the storage permission, as granted by the user at an
     * earlier start, and "modify system settings" not allowed; the playback service, run by the service host (stubs/service); the manifest's
     * receivers, made once the app is up (stubs/receiver); the app's widget on the home screen;
     * Google Play services, an app that takes shared text and the audio effects panel installed on
     * the device.
     */
    private void installHost() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        mediaStore = MediaStoreStandIn.install(app, media);
        LyricsServer.start();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // "Modify system settings" is off until the user allows it on the system's screen.
        allowWriteSettings(AppOpsManager.MODE_DEFAULT);
        playback = ServiceHost.install(app, MediaPlaybackService.class);
        ManifestReceivers.renew(app);
        homeScreen = shadowOf(AppWidgetManager.getInstance(app));
        widgetId = homeScreen.createWidget(MediaAppWidgetProvider.class, R.layout.appwidget);
        final PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        playServices.applicationInfo = new ApplicationInfo();
        playServices.applicationInfo.packageName = playServices.packageName;
        shadowOf(app.getPackageManager()).installPackage(playServices);
        final IntentFilter share = new IntentFilter(Intent.ACTION_SEND);
        share.addCategory(Intent.CATEGORY_DEFAULT);
        share.addDataType("text/plain");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(SHARE_TARGET);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(SHARE_TARGET, share);
        final IntentFilter effects = new IntentFilter(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL);
        effects.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(AUDIO_EFFECTS);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(AUDIO_EFFECTS, effects);
    }

    /**
     * Runs what the app left to do, as Android would: the posted work of the main looper (service
     * connections, broadcasts, the results of the app's loads on the coroutine, Glide and lyrics API threads) and the intents started
     * for the playback service, until none has come for a quiet moment; then the display's frames
     * while the app animates, and again until quiet. The clock moves only for those frames and
     * for work that steps by it.
     */
    private void settle() throws InterruptedException {
        final long giveUp = System.currentTimeMillis() + MAX_SETTLE_MILLIS;
        long quietSince = System.currentTimeMillis();
        boolean drawn = false;
        while (System.currentTimeMillis() < giveUp) {
            final boolean busy = !shadowOf(Looper.getMainLooper()).isIdle() | playback.deliverStarted() > 0
                    | isWorking("DefaultDispatcher-worker") | isWorking("glide-") | isWorking("lyrics-api");
            if (!runDue()) {
                ShadowSystemClock.advanceBy(Duration.ofMillis(1));
            }
            if (busy) {
                quietSince = System.currentTimeMillis();
                drawn = false;
            } else if (System.currentTimeMillis() - quietSince < QUIET_MILLIS) {
                Thread.sleep(10);
            } else if (drawn) {
                return;
            } else {
                // The display's frames, while the app animates (a moment of its clock at most).
                long animated = 0;
                do {
                    step(FRAME_MILLIS);
                    animated += FRAME_MILLIS;
                } while (animated < MAX_ANIMATION_MILLIS && isFrameScheduled());
                quietSince = System.currentTimeMillis();
                drawn = true;
            }
        }
    }

    /**
     * Runs the main looper's work that is due now; returns false if more keeps coming (work that
     * posts its next step at once, such as an animation stepping by the clock).
     */
    private static boolean runDue() {
        for (int i = 0; i < MAX_DUE_TASKS; i++) {
            if (shadowOf(Looper.getMainLooper()).isIdle()) {
                return true;
            }
            try {
                shadowOf(Looper.getMainLooper()).runOneTask();
            } catch (NullPointerException e) {
                // Robolectric's recreate() of an activity waits for its new window's focus without
                // letting a frame pass (frames wait for the clock here): it is recreated by then.
                if (!Arrays.toString(e.getStackTrace()).contains("ActivityController.recreate")) {
                    throw e;
                }
            }
        }
        return false;
    }

    /** Whether the app asked for another display frame (an animation runs, or a view changed). */
    private static boolean isFrameScheduled() {
        return ReflectionHelpers.<Boolean>getField(Choreographer.getInstance(), "mFrameScheduled");
    }

    /** Lets millis of the clock pass, a millisecond at a time, with the work that comes due. */
    private static void step(long millis) {
        for (long i = 0; i < millis; i++) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(1));
            runDue();
        }
    }

    /** Whether one of the threads whose name starts with prefix is running. */
    private static boolean isWorking(String prefix) {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith(prefix) && thread.getState() == Thread.State.RUNNABLE) {
                return true;
            }
        }
        return false;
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

    /** The app's activity on top, or null on the home screen. */
    private Activity top() {
        return home || stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /**
     * Starts intent's activity, then each activity started from there, as Android would; the
     * system's own screens are answered by the host.
     */
    private void follow(Intent intent) throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        final Activity from = top();
        while (intent != null && screen < MAX_SCREENS) {
            System.out.println("start " + intent);
            final ComponentName component = resolve(intent);
            Class<?> activityClass = null;
            try {
                activityClass = component == null ? null
                        : Class.forName(component.getClassName(), false, getClass().getClassLoader());
            } catch (ClassNotFoundException e) {
                System.out.println("  resolves to " + component.getClassName() + ", which is not in this build yet");
            }
            if (component == null && !answerAsHost(intent)) {
                System.out.println("  no activity of the app resolves it");
            }
            if (activityClass != null) {
                final int requestCode = requestCode(top(), intent);
                while (top() != null && top().isFinishing()) {
                    stack.remove(stack.size() - 1);
                }
                final ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                        activityClass.asSubclass(Activity.class), new Intent(intent).setComponent(component));
                stack.add(controller);
                startedBy.put(controller, intent);
                if (requestCode >= 0) {
                    forResult.put(controller, requestCode);
                }
                home = false;
                // As setup() does, with what the app posts run before the window shows; its
                // background work (a web answer) comes after the window's first frame, as on a phone.
                controller.create().start().postCreate(null).resume();
                runDue();
                controller.visible().topActivityResumed(true);
                settle();
                answerPermissionRequest(top());
                capture(top(), true);
            }
            intent = shadowOf(app).getNextStartedActivity();
        }
        if (from != null && top() == from && !from.isFinishing()) {
            // Nothing of the app's started: back on the screen.
            capture(from, false);
        }
        back();
    }

    /**
     * Leaves each finished activity on top for the one under it, handing its result to that one,
     * and shows the one on top then.
     */
    private void back() throws Exception {
        boolean left = false;
        while (top() != null && top().isFinishing()) {
            final ActivityController<? extends Activity> finished = stack.remove(stack.size() - 1);
            left = true;
            if (top() != null && !top().isFinishing() && forResult.containsKey(finished)) {
                shadowOf(top()).receiveResult(startedBy.get(finished),
                        shadowOf(finished.get()).getResultCode(), shadowOf(finished.get()).getResultIntent());
                System.out.println("  result " + shadowOf(finished.get()).getResultCode() + " to " + top().getClass().getSimpleName());
            }
        }
        if (left) {
            settle();
            final Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (started != null) {
                follow(started);
            } else if (top() == null) {
                home = true;
                captureWidget();
            } else {
                capture(top(), true);
            }
        }
    }

    /** The request code that caller started intent with, or -1 if it asked for no result. */
    private static int requestCode(Activity caller, Intent intent) {
        ShadowActivity.IntentForResult started;
        while (caller != null && (started = shadowOf(caller).getNextStartedActivityForResult()) != null) {
            if (started.intent == intent) {
                return started.requestCode;
            }
        }
        return -1;
    }

    /** Does the user's action on the screen, then follows what it starts. */
    private void act(String[] action) throws Exception {
        System.out.println(action[0].substring(2) + " " + String.join(" ", Arrays.copyOfRange(action, 1, action.length)));
        final Activity activity = top();
        final View root = topWindow(activity);
        final boolean done;
        switch (action[0]) {
            case "--click": done = press(find(root, action[1]), false); break;
            case "--long-click": done = press(find(root, action[1]), true); break;
            case "--menu": done = pickMenuItem(activity, root, action[1]); break;
            case "--input": done = type(root, action[1]); break;
            case "--drag": done = drag(find(root, action[1]), find(root, action[2])); break;
            default: done = pass(Long.parseLong(action[1])); break;
        }
        if (!done) {
            System.out.println("  nothing of that name on the screen");
            return;
        }
        settle();
        answerPermissionRequest(top());
        final Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (started != null) {
            follow(started);
        } else if (top() == null) {
            captureWidget();
        } else if (top().isFinishing()) {
            back();
        } else {
            capture(top(), false);
        }
    }

    /** The view the user sees on top: the open dialog, else the screen, or the widget on the home screen. */
    private View topWindow(Activity activity) {
        if (activity == null) {
            return homeScreen.getViewFor(widgetId);
        }
        final Dialog dialog = openDialog(activity);
        return dialog != null ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
    }

    /** The dialog shown last over the activity and still open, or null. */
    private static Dialog openDialog(Activity activity) {
        final List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            final Dialog dialog = shown.get(i);
            final Activity owner = dialog.getOwnerActivity() != null ? dialog.getOwnerActivity() : activityOf(dialog.getContext());
            if (dialog.isShowing() && (owner == null || owner == activity)) {
                return dialog;
            }
        }
        return null;
    }

    private static Activity activityOf(Context context) {
        while (!(context instanceof Activity) && context instanceof ContextWrapper) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return context instanceof Activity ? (Activity) context : null;
    }

    /**
     * The shown view whose id name, text or description is name (ignoring case), or null. Out of
     * sight, the user scrolls the screen down, then up, half a page at a time, to find it.
     */
    private static View find(View root, String name) {
        final int id = root.getResources().getIdentifier(name, "id", root.getContext().getPackageName());
        final View view = id == 0 ? null : root.findViewById(id);
        if (view != null && view.isShown()) {
            return view;
        }
        View found = findText(root, name);
        for (int direction = 1; direction >= -1; direction -= 2) {
            for (int page = 0; found == null && page < MAX_SCROLLS && scroll(root, direction); page++) {
                found = findText(root, name);
            }
        }
        return found;
    }

    /**
     * Scrolls the innermost view inside view that can scroll that way (1 down, -1 up), as a list
     * wrapped in a view that answers for it; false if none.
     */
    private static boolean scroll(View view, int direction) {
        if (view.getVisibility() != View.VISIBLE) {
            return false;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (scroll(((ViewGroup) view).getChildAt(i), direction)) {
                    return true;
                }
            }
        }
        if (!view.canScrollVertically(direction)) {
            return false;
        }
        final int by = direction * view.getHeight() / 2;
        if (view instanceof AbsListView) {
            ((AbsListView) view).scrollListBy(by);
        } else {
            view.scrollBy(0, by);
        }
        return true;
    }

    private static View findText(View view, String name) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && name.equalsIgnoreCase(((TextView) view).getText().toString())
                || name.equalsIgnoreCase(String.valueOf(view.getContentDescription()))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            final ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                final View found = findText(group.getChildAt(i), name);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Taps (or long-presses) view where a finger would: the nearest view that reacts, the view itself
     * or one holding it, or the list row holding it.
     */
    private static boolean press(View view, boolean longClick) {
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (longClick ? v.isLongClickable() : v.isClickable() && v.isEnabled()) {
                if (longClick) {
                    v.performLongClick();
                } else {
                    v.performClick();
                }
                return true;
            }
            if (v.getParent() instanceof AdapterView) {
                final AdapterView<?> list = (AdapterView<?>) v.getParent();
                final int position = list.getPositionForView(v);
                if (longClick) {
                    // To the list's long-click listener, else its context menu.
                    v.performLongClick();
                } else {
                    list.performItemClick(v, position, list.getItemIdAtPosition(position));
                }
                return true;
            }
        }
        return false;
    }

    /** Picks the item of that title in the open popup or context menu, else in the options menu. */
    private boolean pickMenuItem(Activity activity, View root, String title) {
        final PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        if (popup != null && popup != popupDone && shadowOf(popup).isShowing()) {
            final MenuItem item = findItem(popup.getMenu(), title);
            if (item != null) {
                popupDone = popup;
                popup.getMenu().performIdentifierAction(item.getItemId(), 0);
                popup.dismiss();
            }
            return item != null;
        }
        if (activity == null) {
            return false;
        }
        if (root != activity.getWindow().getDecorView()) {
            // A context menu is a dialog listing its items.
            return press(find(root, title), false);
        }
        final MenuBuilder menu = new MenuBuilder(activity);
        menu.setCallback(new MenuBuilder.Callback() {
            @Override
            public boolean onMenuItemSelected(MenuBuilder menu, MenuItem item) {
                return activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
            }

            @Override
            public void onMenuModeChange(MenuBuilder menu) {
            }
        });
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        final MenuItem item = findItem(menu, title);
        return item != null && menu.performItemAction(item, 0);
    }

    /** The visible, enabled item of that title, in the menu or its submenus. */
    private static MenuItem findItem(Menu menu, String title) {
        for (int i = 0; i < menu.size(); i++) {
            final MenuItem item = menu.getItem(i);
            if (!item.isVisible() || !item.isEnabled()) {
                continue;
            }
            if (title.equalsIgnoreCase(String.valueOf(item.getTitle()))) {
                return item;
            }
            final MenuItem inner = item.hasSubMenu() ? findItem(item.getSubMenu(), title) : null;
            if (inner != null) {
                return inner;
            }
        }
        return null;
    }

    /** Types text into the focused text field, else the first one shown. */
    private static boolean type(View root, String text) {
        final View focused = root.findFocus();
        final EditText field = focused instanceof EditText ? (EditText) focused : firstField(root);
        if (field == null) {
            return false;
        }
        field.requestFocus();
        field.setText(text);
        field.setSelection(text.length());
        return true;
    }

    private static EditText firstField(View view) {
        if (!view.isShown()) {
            return null;
        }
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                final EditText field = firstField(((ViewGroup) view).getChildAt(i));
                if (field != null) {
                    return field;
                }
            }
        }
        return null;
    }

    /**
     * Drags list row from by its handle (the row's drag_handle, else the row itself) and drops it
     * on row to: a finger down, moved in small steps, then up, one frame apart.
     */
    private boolean drag(View from, View to) {
        final View fromRow = rowOf(from);
        final View toRow = rowOf(to);
        if (fromRow == null || toRow == null || fromRow.getParent() != toRow.getParent()) {
            return false;
        }
        final int handleId = fromRow.getResources().getIdentifier("drag_handle", "id", fromRow.getContext().getPackageName());
        final View handle = fromRow.findViewById(handleId) != null ? fromRow.findViewById(handleId) : fromRow;
        final View window = fromRow.getRootView();
        final int[] at = new int[2];
        handle.getLocationInWindow(at);
        final float x = at[0] + handle.getWidth() / 2f;
        final float y = at[1] + handle.getHeight() / 2f;
        toRow.getLocationInWindow(at);
        final float endY = at[1] + toRow.getHeight() / 2f;
        final long down = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        final int steps = 10;
        for (int i = 1; i <= steps; i++) {
            step(FRAME_MILLIS);
            window.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
                    x, y + (endY - y) * i / steps, 0));
        }
        step(FRAME_MILLIS);
        window.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, endY, 0));
        return true;
    }

    /** The list row holding view, or null. */
    private static View rowOf(View view) {
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v.getParent() instanceof AdapterView) {
                return v;
            }
        }
        return null;
    }

    /** Lets millis of the app's time pass, in steps, as background work keeps up. */
    private boolean pass(long millis) throws InterruptedException {
        for (long passed = 0; passed < millis; passed += 100) {
            step(Math.min(100, millis - passed));
            playback.deliverStarted();
            Thread.sleep(5);
        }
        return true;
    }

    /** Answers the activity's new permission request as the user would: denied when still in deny. */
    private void answerPermissionRequest(Activity activity) throws InterruptedException {
        final ShadowActivity.PermissionsRequest request = activity == null ? null : shadowOf(activity).getLastRequestedPermission();
        if (request == null || request == answered) {
            return;
        }
        answered = request;
        final Application app = RuntimeEnvironment.getApplication();
        // The system's permission dialog, answered here.
        final Intent dialog = shadowOf(app).peekNextStartedActivity();
        if (dialog != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(dialog.getAction())) {
            shadowOf(app).getNextStartedActivity();
        }
        final int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            final String permission = request.requestedPermissions[i];
            final boolean denied = deny.remove(permission);
            if (denied) {
                results[i] = PackageManager.PERMISSION_DENIED;
                // Android offers the rationale once a permission has been denied.
                shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(permission, true);
            } else {
                shadowOf(app).grantPermissions(permission);
            }
            System.out.println("  permission " + permission + (denied ? " denied" : " granted"));
        }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        settle();
    }

    /**
     * The system's screens that the app's intent asks for, played by the host: the share chooser
     * (the user picks the first app that takes the shared intent; the app's callback hears of the
     * pick), "modify system settings" (the user allows this app, unless the launch denies
     * WRITE_SETTINGS) and the MediaStore's consent to a delete (the user allows it). Returns false
     * for any other intent.
     */
    private boolean answerAsHost(Intent intent) throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        if (MediaStoreProvider.ACTION_CONFIRM_DELETE.equals(intent.getAction())) {
            System.out.println("  the user allows deleting " + mediaStore.approveDeleteRequest(top()) + " item(s)");
            settle();
            return true;
        }
        if (Intent.ACTION_CHOOSER.equals(intent.getAction())) {
            final Intent shared = intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
            final List<ResolveInfo> targets = app.getPackageManager().queryIntentActivities(shared, 0);
            if (targets.isEmpty()) {
                System.out.println("  chooser: no app takes " + shared);
                return true;
            }
            final ComponentName chosen = new ComponentName(targets.get(0).activityInfo.packageName, targets.get(0).activityInfo.name);
            System.out.println("  chooser: " + chosen.flattenToShortString() + " gets " + shared.getExtras());
            // Android 15 hands the chooser the app's callback under this name.
            final IntentSender callback = intent.getParcelableExtra(Intent.EXTRA_CHOOSER_RESULT_INTENT_SENDER, IntentSender.class);
            if (callback != null) {
                callback.sendIntent(app, 0, new Intent().putExtra(Intent.EXTRA_CHOSEN_COMPONENT, chosen), null, null);
            }
            settle();
            // What the app's analytics (a stand-in that only logs) was told of the pick.
            for (ShadowLog.LogItem event : ShadowLog.getLogsForTag("FirebaseAnalytics")) {
                System.out.println("  analytics: " + event.msg);
            }
            ShadowLog.clear();
            return true;
        }
        if (Settings.ACTION_MANAGE_WRITE_SETTINGS.equals(intent.getAction())) {
            final boolean allowed = !deny.remove(Manifest.permission.WRITE_SETTINGS);
            if (allowed) {
                allowWriteSettings(AppOpsManager.MODE_ALLOWED);
            }
            System.out.println("  system settings: the user " + (allowed ? "allows" : "doesn't allow")
                    + " the app to modify system settings, and goes back");
            return true;
        }
        return false;
    }

    /** Sets the user's "modify system settings" switch of the app (an app-op on Android). */
    private static void allowWriteSettings(int mode) {
        final Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                app.getApplicationInfo().uid, app.getPackageName(), mode);
    }

    /** An explicit component is kept; an implicit intent goes through the manifest's filters. */
    private static ComponentName resolve(Intent intent) {
        if (intent.getComponent() != null) {
            return intent.getComponent();
        }
        final ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        return info == null || !info.activityInfo.packageName.equals(RuntimeEnvironment.getApplication().getPackageName())
                ? null : new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
    }

    /** Draws the screen (unless withScreen is false and a dialog is open over it) and its open dialog. */
    private void capture(Activity activity, boolean withScreen) throws Exception {
        final DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        final Dialog dialog = openDialog(activity);
        if (withScreen || dialog == null) {
            draw(activity.getWindow().getDecorView(), View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.EXACTLY),
                    activity.getClass().getSimpleName(),
                    activity.getClass().getName() + (activity.isFinishing() ? " (finished)" : ""));
        }
        if (dialog != null) {
            draw(dialog.getWindow().getDecorView(), View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.AT_MOST),
                    activity.getClass().getSimpleName() + "-dialog", "dialog");
        }
        final PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        if (popup != null && popup != popupDone && shadowOf(popup).isShowing()) {
            System.out.println("  popup menu:");
            for (int i = 0; i < popup.getMenu().size(); i++) {
                if (popup.getMenu().getItem(i).isVisible()) {
                    System.out.println("  | " + popup.getMenu().getItem(i).getTitle());
                }
            }
        }
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    /** The home screen's widget of the app, as it shows now. */
    private void captureWidget() throws Exception {
        final IMediaPlaybackService player = IMediaPlaybackService.MediaPlaybackStub.asInterface(playback.service().onBind(null));
        draw(homeScreen.getViewFor(widgetId), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), "HomeScreenWidget",
                "home-screen widget (" + (player.isPlaying() ? "playing" : "not playing") + ")");
    }

    /** Draws the view at the screen's width, and at the height that heightSpec gives, then prints its text. */
    private void draw(View root, int heightSpec, String name, String title) throws Exception {
        screen++;
        final int width = root.getResources().getDisplayMetrics().widthPixels;
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), heightSpec);
        root.layout(0, 0, width, root.getMeasuredHeight());
        final Bitmap bitmap = Bitmap.createBitmap(width, root.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        final File file = new File("target/screens", String.format("%02d-%s.png", screen, name));
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen " + screen + ": " + title + " -> " + file.getPath());
        widgetDrawn = name.equals("HomeScreenWidget");
        printText(root);
    }

    private static void printText(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            final CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                System.out.println("  | " + text);
            }
        }
        final ShadowWebView.LoadDataWithBaseURL page = view instanceof WebView ? shadowOf((WebView) view).getLastLoadDataWithBaseURL() : null;
        if (page != null) {
            // Robolectric draws no web page: its text is printed, the start of it.
            final String text = Html.fromHtml(page.data.replaceAll("(?s)<style.*?</style>", ""), Html.FROM_HTML_MODE_COMPACT).toString().trim().replaceAll("\\s+", " ");
            System.out.println("  | (page) " + text.substring(0, Math.min(MAX_PAGE_TEXT, text.length())));
        }
        if (view instanceof ViewGroup) {
            final ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printText(group.getChildAt(i));
            }
        }
    }
}
