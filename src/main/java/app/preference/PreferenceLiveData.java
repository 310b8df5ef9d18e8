/*
 * Wraps one SharedPreferences key as LiveData. On becoming active it reads the value through a
 * typed getter, which gives the default when the key is unset, and starts listening. While active,
 * each change to that key re-reads and publishes it. On going inactive it stops listening. The
 * three factories choose the getter by type.
 */
package app.preference;

import android.content.SharedPreferences;

import androidx.lifecycle.LiveData;

/**
 * The value of one shared preference, or its default while it is unset; follows its changes while
 * observed.
 */
public final class PreferenceLiveData<T> extends LiveData<T> implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Has the shape of getInt, getString and getBoolean, so the factories pass those method
     * references directly.
     */
    private interface Reader<T> {
        T read(SharedPreferences preferences, String key, T defaultValue);
    }

    private final SharedPreferences preferences;
    private final String key;
    private final T defaultValue;
    private final Reader<T> reader;

    private PreferenceLiveData(SharedPreferences preferences, String key, T defaultValue, Reader<T> reader) {
        this.preferences = preferences;
        this.key = key;
        this.defaultValue = defaultValue;
        this.reader = reader;
    }

    public static LiveData<Integer> intLiveData(SharedPreferences preferences, String key, int defaultValue) {
        return new PreferenceLiveData<>(preferences, key, defaultValue, SharedPreferences::getInt);
    }

    public static LiveData<String> stringLiveData(SharedPreferences preferences, String key, String defaultValue) {
        return new PreferenceLiveData<>(preferences, key, defaultValue, SharedPreferences::getString);
    }

    public static LiveData<Boolean> booleanLiveData(SharedPreferences preferences, String key, boolean defaultValue) {
        return new PreferenceLiveData<>(preferences, key, defaultValue, SharedPreferences::getBoolean);
    }

    @Override
    protected void onActive() {
        // Reading before registering gives observers the current value at once, because no change
        // event arrives for edits made while inactive.
        setValue(reader.read(preferences, key, defaultValue));
        preferences.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onInactive() {
        preferences.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String changedKey) {
        // The listener hears every key in these preferences, so changes to other keys are ignored.
        if (key.equals(changedKey)) {
            setValue(reader.read(preferences, key, defaultValue));
        }
    }
}
