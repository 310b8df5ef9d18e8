/*
 * Media activity base that binds the media service once storage access is granted and passes
 * service connection events on to attached fragments. Permission is checked after creation; if it
 * is missing, subclasses ask for it through requestStoragePermission. The result comes back
 * through EasyPermissions and leads to either onPermissionGranted or onStoragePermissionDenied.
 * The binding token is kept so onDestroy can unbind.
 */
package app.ui;

import android.Manifest;
import android.content.ComponentName;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import com.valvotia.android.apps.music.media.MediaServiceBinder;
import jp.welmerex.ValvoTia.R;
import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public abstract class MediaBaseActivity extends AppBaseActivity implements ServiceConnection {

  private static final int REQ_PERMISSIONS_STATUS_CHANGED_FOR_STORAGE = 3079;
  private static final String[] storagePermissions = {
      Manifest.permission.WRITE_EXTERNAL_STORAGE
  };

  /**
   * Null until onPermissionGranted binds the service; onDestroy unbinds only when it is set.
   */
  private MediaServiceBinder.BindingToken mediaBinding;
  /**
   * Holds weak references to attached fragments that implement ServiceConnection, so this list
   * does not keep a removed fragment alive.
   */
  private List connectionListeners = new ArrayList();
  private boolean connected;

  private void dispatchServiceConnected(ComponentName name, IBinder binder) {
    // Entries whose fragment has been collected return null and are skipped. Listeners are called
    // in the order they were attached.
    for (Object obj : connectionListeners) {
      WeakReference ref = (WeakReference) obj;
      ServiceConnection listener = (ServiceConnection) ref.get();
      if (listener != null) {
        listener.onServiceConnected(name, binder);
      }
    }
  }

  private void dispatchServiceDisconnected(ComponentName name) {
    for (Object obj : connectionListeners) {
      WeakReference ref = (WeakReference) obj;
      ServiceConnection listener = (ServiceConnection) ref.get();
      if (listener != null) {
        listener.onServiceDisconnected(name);
      }
    }
  }

  /**
   * Result handler for the storage request: onPermissionGranted() on grant, else
   * onStoragePermissionDenied().
   */
  @AfterPermissionGranted(REQ_PERMISSIONS_STATUS_CHANGED_FOR_STORAGE)
  private void onPermissionsStatusChanged() {
    if (EasyPermissions.hasPermissions(this, storagePermissions)) {
      onPermissionGranted();
    } else {
      onStoragePermissionDenied();
    }
  }

  @Override
  public void onAttachFragment(Fragment fragment) {
    super.onAttachFragment(fragment);
    if (fragment instanceof ServiceConnection) {
      connectionListeners.add(new WeakReference((ServiceConnection) fragment));
    }
  }

  /**
   * Checks WRITE_EXTERNAL_STORAGE, the only entry in storagePermissions, directly through
   * ContextCompat.
   */
  protected final boolean hasStoragePermission() {
    return ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
  }

  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Hardware volume keys then change the music stream while this activity is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    final MediaServiceBinder.BindingToken token = mediaBinding;
    if (token != null) {
      MediaServiceBinder.unbind(token);
    }
  }

  @Override
  protected void onPostCreate(Bundle savedInstanceState) {
    // Runs after the subclass's onCreate, so its views exist before onPermissionGranted starts
    // loading.
    super.onPostCreate(savedInstanceState);
    if (hasStoragePermission()) {
      onPermissionGranted();
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // EasyPermissions calls the method annotated with the matching request code once every
    // requested permission is granted.
    EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    // Denial is handled here because the annotated method is invoked only on grant.
    if (requestCode == REQ_PERMISSIONS_STATUS_CHANGED_FOR_STORAGE && !hasStoragePermission()) {
      onStoragePermissionDenied();
    }
  }

  @Override
  public void onServiceConnected(ComponentName name, IBinder binder) {
    // Records the state first, then forwards the same name and binder to every live fragment
    // listener.
    connected = true;
    dispatchServiceConnected(name, binder);
  }

  @Override
  public void onServiceDisconnected(ComponentName name) {
    connected = false;
    dispatchServiceDisconnected(name);
  }

  protected void onStoragePermissionDenied() {
  }

  public final void onClickRequestWriteExternalStoragePermission(View v) {
    requestStoragePermission();
  }

  /**
   * Runs once the storage permission is granted: binds the media service. Media screens start
   * loading here.
   */
  protected void onPermissionGranted() {
    // Keeps the returned token for MediaServiceBinder.unbind in onDestroy; this activity serves as
    // both context and connection.
    mediaBinding = MediaServiceBinder.bind(this, this);
  }

  protected final void requestStoragePermission() {
    requestPermission(REQ_PERMISSIONS_STATUS_CHANGED_FOR_STORAGE);
  }

  /**
   * Any request code asks for the storage permission, but only the storage code is checked for
   * denial when the result returns.
   */
  protected final void requestPermission(int requestCode) {
    EasyPermissions.requestPermissions(
        this,
        getString(R.string.permission_rationale),
        requestCode,
        storagePermissions);
  }
}
