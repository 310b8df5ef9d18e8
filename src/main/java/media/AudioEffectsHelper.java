/*
 * Builds the intent for the system audio-effects panel, and either checks that an activity
 * resolves it or starts that activity for a result. isAvailable and open both build it through
 * panelIntent, so the check and the launch use the same action and extras.
 */
package media;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.audiofx.AudioEffect;

/**
 * Opens the system's audio-effects panel (equalizer) for an audio session, where the device has
 * one.
 */
public final class AudioEffectsHelper {

    private static final int REQUEST_AUDIO_EFFECTS = 0;

    private AudioEffectsHelper() {
    }

    private static Intent panelIntent(Context context, int audioSessionId) {
        return new Intent(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL)
                .putExtra(AudioEffect.EXTRA_AUDIO_SESSION, audioSessionId)
                .putExtra(AudioEffect.EXTRA_PACKAGE_NAME, context.getPackageName())
                .putExtra(AudioEffect.EXTRA_CONTENT_TYPE, AudioEffect.CONTENT_TYPE_MUSIC);
    }

    public static boolean isAvailable(Context context) {
        // Session id 0 only serves to build the intent here: which activity resolves it depends on
        // the action, not on the extras.
        return panelIntent(context, 0).resolveActivity(context.getPackageManager()) != null;
    }

    public static void open(Activity activity, int audioSessionId) {
        activity.startActivityForResult(panelIntent(activity, audioSessionId), REQUEST_AUDIO_EFFECTS);
    }
}
