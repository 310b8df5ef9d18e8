/*
 * Media activity that applies the theme from settings and rebuilds itself when the "skin"
 * preference changes. The listener is registered in onCreate and removed in onDestroy, so it is
 * active only while the activity exists.
 */
package app.ui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

public abstract class AppBaseMediaActivity extends MediaBaseActivity {
  /**
   * Kept in a field because SharedPreferences holds registered listeners only weakly, so a lambda
   * passed inline could be collected and stop firing.
   */
  private final SharedPreferences.OnSharedPreferenceChangeListener preferenceListener;

  public AppBaseMediaActivity() {
    super();
    AppBaseMediaActivity activity = this;
    preferenceListener = (prefs, s) -> activity.onPreferenceChanged(prefs, s);
  }

  private void onPreferenceChanged(SharedPreferences preferences, String key) {
    if ("skin".equals(key)) {
      // recreate() runs onCreate again, which reads the new theme from settings.
      recreate();
    }
  }

  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    // Must come before super.onCreate so the theme is set before the activity creates its views.
    setTheme(this.getSettings().getThemeResId());
    super.onCreate(savedInstanceState);

    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    prefs.registerOnSharedPreferenceChangeListener(preferenceListener);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    prefs.unregisterOnSharedPreferenceChangeListener(preferenceListener);
  }
}
