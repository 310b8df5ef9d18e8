/*
 * Fragment base that gives subclasses settings, toast helpers and a flag telling whether its view
 * exists. The toast helpers do nothing while the fragment has no context.
 */
package app.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import app.main.AppSettings;

public class BaseListFragment extends Fragment {

  /**
   * Null until onAttach, so getSettings returns null before then.
   */
  private AppSettings settings;
  private boolean viewCreated;

  public void showToast(int resId) {
    final Context ctx = getContext();
    if (ctx != null) {
      Toast.makeText(ctx, resId, Toast.LENGTH_SHORT).show();
    }
  }

  public void showText(CharSequence text) {
    final Context ctx = getContext();
    if (ctx != null) {
      Toast.makeText(ctx, text, Toast.LENGTH_SHORT).show();
    }
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    settings = AppSettings.create(context.getApplicationContext());
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    viewCreated = false;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    viewCreated = true;
  }

  /**
   * True from onViewCreated until onDestroyView, so late callbacks can check it before touching
   * views.
   */
  public boolean isActive() {
    return viewCreated;
  }

  protected AppSettings getSettings() {
    return this.settings;
  }
}
