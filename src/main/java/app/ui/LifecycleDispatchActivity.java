/*
 * Activity base that reports each of seven lifecycle callbacks to the application once the
 * framework callback has run. The application must be a LifecycleApplication, because every report
 * goes through the cast in getLifecycleDispatcher.
 */
package app.ui;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public abstract class LifecycleDispatchActivity extends AppCompatActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // super runs first, so hooks see the activity after its own work for that step; the same order
    // holds in every callback here, teardown included.
    super.onCreate(savedInstanceState);
    final LifecycleApplication app = getLifecycleDispatcher();
    app.dispatchActivityCreated(this, savedInstanceState);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    final LifecycleApplication app = getLifecycleDispatcher();
    app.dispatchActivityDestroyed(this);
  }

  @Override
  protected void onPause() {
    super.onPause();
    final LifecycleApplication app = getLifecycleDispatcher();
    app.dispatchActivityPaused(this);
  }

  @Override
  protected void onResume() {
    super.onResume();
    final LifecycleApplication app = getLifecycleDispatcher();
    app.dispatchActivityResumed(this);
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    final LifecycleApplication app = getLifecycleDispatcher();
    app.dispatchActivitySaveInstanceState(this, outState);
  }

  @Override
  protected void onStart() {
    super.onStart();
    final LifecycleApplication app = getLifecycleDispatcher();
    app.dispatchActivityStarted(this);
  }

  @Override
  protected void onStop() {
    super.onStop();
    final LifecycleApplication app = getLifecycleDispatcher();
    app.dispatchActivityStopped(this);
  }

  /**
   * The cast throws ClassCastException if the app's Application class does not extend
   * LifecycleApplication; a subclass can override this to supply another instance.
   */
  protected LifecycleApplication getLifecycleDispatcher() {
    return (LifecycleApplication) getApplication();
  }
}
