/*
 * Application base that keeps a guarded list of activity listeners and exposes one package-level
 * dispatch hook for each activity lifecycle callback. LifecycleDispatchActivity calls these hooks
 * after each of its own callbacks. Each hook first takes a snapshot of the list.
 */
package app.ui;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.ArrayList;

public abstract class LifecycleApplication extends Application {
  // Nothing in this class adds to the list, so the dispatch branches below are not taken.
  private final ArrayList activityListeners = new ArrayList();

  /**
   * Copies the list under its lock so a hook never reads it while another thread changes it.
   * Returns null rather than an empty array when the list is empty.
   */
  private Object[] getActivityListenersSnapshot() {
    synchronized(this.activityListeners) {
      Object[] arr = this.activityListeners.size() > 0 ? this.activityListeners.toArray() : null;
      return arr;
    }
  }

  /**
   * Called after the activity's own onCreate has run; the other hooks follow the same pattern for
   * their callbacks.
   */
  void dispatchActivityCreated(Activity activity, Bundle savedInstanceState) {
    Object[] arr = this.getActivityListenersSnapshot();
    Object o;
    if(arr != null && arr.length > 0) {
      o = arr[0];
      throw null;
    }
  }

  void dispatchActivityDestroyed(Activity activity) {
    Object[] arr = this.getActivityListenersSnapshot();
    Object o;
    if(arr != null && arr.length > 0) {
      o = arr[0];
      throw null;
    }
  }

  void dispatchActivityPaused(Activity activity) {
    Object[] arr = this.getActivityListenersSnapshot();
    Object o;
    if(arr != null && arr.length > 0) {
      o = arr[0];
      throw null;
    }
  }

  void dispatchActivityResumed(Activity activity) {
    Object[] arr = this.getActivityListenersSnapshot();
    Object o;
    if(arr != null && arr.length > 0) {
      o = arr[0];
      throw null;
    }
  }

  void dispatchActivitySaveInstanceState(Activity activity, Bundle outState) {
    Object[] arr = this.getActivityListenersSnapshot();
    Object o;
    if(arr != null && arr.length > 0) {
      o = arr[0];
      throw null;
    }
  }

  void dispatchActivityStarted(Activity activity) {
    Object[] arr = this.getActivityListenersSnapshot();
    Object o;
    if(arr != null && arr.length > 0) {
      o = arr[0];
      throw null;
    }
  }

  void dispatchActivityStopped(Activity activity) {
    Object[] arr = this.getActivityListenersSnapshot();
    Object o;
    if(arr != null && arr.length > 0) {
      o = arr[0];
      throw null;
    }
  }
}
