/*
 * Hosts a settings screen. The subclass supplies the root preference fragment, and each preference
 * that names a fragment opens it in the same container on the back stack. The title follows the
 * opened preference, returns to the activity's own title when the stack is empty, and is saved
 * across recreation.
 */
package app.ui;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentFactory;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import app.preference.dialog.BasePreferenceFragment;
import jp.welmerex.ValvoTia.R;

public abstract class BasePreferenceActivity extends AppBaseActivity
    implements PreferenceFragmentCompat.OnPreferenceStartFragmentCallback {

  public static final Companion Companion = new Companion();
  /**
   * Captured in onCreate before any saved title is applied, so it stays the label to restore when
   * the back stack empties.
   */
  private CharSequence title;

  @Override
  public boolean onSupportNavigateUp() {
    // Always reports handled; the activity is finished only when nothing was popped.
    if (getSupportFragmentManager().popBackStackImmediate()) {
      return true;
    }
    finish();
    return true;
  }

  @Override
  public boolean onPreferenceStartFragment(PreferenceFragmentCompat caller, Preference pref) {
    // The extras become the new fragment's arguments. With no fragment class name, false tells the
    // caller the click was not handled here.
    Bundle args = pref.getExtras();

    final FragmentFactory factory = getSupportFragmentManager().getFragmentFactory();
    final ClassLoader cl = getClassLoader();
    String fragmentName = pref.getFragment();
    if (fragmentName == null) {
      return false;
    }
    // Built through the FragmentManager's factory from the class name, so any custom factory is
    // honoured; the caller is set as the target with request code 0.
    Fragment fragment = factory.instantiate(cl, fragmentName);
    fragment.setArguments(args);
    fragment.setTargetFragment(caller, 0);

    getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).addToBackStack(null).commit();
    setTitle(pref.getTitle());

    return true;
  }

  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_preference);

    final ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setDisplayHomeAsUpEnabled(true);
    }

    title = getTitle();

    // restore the activity title once the back stack is empty again
    BasePreferenceActivity activity = this;
    getSupportFragmentManager().addOnBackStackChangedListener(() -> {
      int count = activity.getSupportFragmentManager().getBackStackEntryCount();
      if (count == 0) {
        activity.setTitle(activity.title);
      }
    });

    // Only on first creation. After recreation the FragmentManager restores the fragments itself,
    // and only the saved title needs putting back.
    if (savedInstanceState == null) {
      getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, createPreferenceFragment()).commit();
    } else {
      setTitle(savedInstanceState.getCharSequence("PreferenceActivity.title"));
    }
  }

  public abstract BasePreferenceFragment createPreferenceFragment();

  @Override
  protected void onSaveInstanceState(Bundle outstate) {
    super.onSaveInstanceState(outstate);
    // Saved because the current title may belong to a subpage, which the back stack listener alone
    // would not bring back.
    outstate.putCharSequence("PreferenceActivity.title", getTitle());
  }

  public static final class Companion {
    private Companion() {}
  }
}
