/*
 * Base activity that adds a shared options menu, lazily built settings and short toast helpers.
 * Help and settings menu clicks are handled here, and every other item goes to the superclass.
 */
package app.ui;

import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import app.main.AppSettings;
import jp.welmerex.ValvoTia.R;
import app.media.IntentLauncher;
import app.media.MediaUtils;

public abstract class AppBaseActivity extends LifecycleDispatchActivity {

  private AppSettings settings;

  /**
   * Built once, on the first call, from the application context so it does not hold this activity;
   * later calls return the same instance.
   */
  public AppSettings getSettings() {
    if (settings == null) {
      settings = AppSettings.create(getApplicationContext());
    }
    return settings;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.common, menu);
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();
    if (id == R.id.action_help) {
      IntentLauncher.openUrl(this, getString(R.string.url_help), getString(R.string.message_failed_to_open_help));
      return true;
    } else if (id == R.id.action_setting) {
      MediaUtils.openPreferences(this);
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  public void showToast(int resId) {
    Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
  }

  public void showMessage(CharSequence text) {
    Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
  }
}
