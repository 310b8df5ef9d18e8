package app.ui;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentFactory;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import jp.welmerex.ValvoTia.R;

public abstract class BasePreferenceActivity extends AppBaseActivity
    implements PreferenceFragmentCompat.e_2 {

  public static final Companion Companion = new Companion();
  private CharSequence title;

  @Override
  public boolean d0() {
    // Always reports handled; the activity is finished only when M().X0() returns false.
    if (M().X0()) {
      return true;
    }
    finish();
    return true;
  }

  @Override
  public boolean n(PreferenceFragmentCompat caller, Preference pref) {
    Bundle args = pref.p();

    final FragmentFactory factory = M().q0();
    final ClassLoader cl = getClassLoader();
    String fragmentName = pref.r();
    // With no fragment name the click is reported unhandled and nothing is shown.
    if (fragmentName == null) {
      return false;
    }
    Fragment fragment = factory.instantiate(cl, fragmentName);
    fragment.setArguments(args);
    fragment.setTargetFragment(caller, 0);

    M().n().o(R.id.fragment_container, fragment).g(null).h();
    // The page title replaces the activity title; the listener registered in onCreate puts the
    // original back.
    setTitle(pref.J());

    return true;
  }

  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_preference);

    final ActionBar actionBar = W();
    if (actionBar != null) {
      actionBar.s(true);
    }

    // Read before any saved title is applied, so this always holds the activity's own title.
    title = getTitle();

    // restore the activity title once the back stack is empty again
    BasePreferenceActivity activity = this;
    M().i(() -> {
      int count = activity.M().m0();
      if (count == 0) {
        activity.setTitle(activity.title);
      }
    });

    // Only a fresh start adds the root fragment; after recreation only the saved title is put
    // back.
    if (savedInstanceState == null) {
      M().n().o(R.id.fragment_container, createFragment()).h();
    } else {
      setTitle(savedInstanceState.getCharSequence("PreferenceActivity.title"));
    }
  }

  public abstract BasePreferenceFragment createFragment();

  @Override
  protected void onSaveInstanceState(Bundle outstate) {
    super.onSaveInstanceState(outstate);
    outstate.putCharSequence("PreferenceActivity.title", getTitle());
  }

  public static final class Companion {
    private Companion() {}
  }
}
