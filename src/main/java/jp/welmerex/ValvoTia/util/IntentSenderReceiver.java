/*
 * Turns the share-chooser callback into a Firebase Analytics share event. createPendingIntent
 * builds a broadcast PendingIntent aimed explicitly at the one receiver that findReceiverComponent
 * finds in this package, and it carries the caller's extras. When the chooser fires it, onReceive
 * checks the action, reads the chosen component that the platform adds, and passes both to
 * logShareEvent. An event is logged only when the extras also carry the log-share content action,
 * so other uses of the same PendingIntent are only logged to the debug log.
 */
package jp.welmerex.ValvoTia.util;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import logging.log.Logger;

import java.util.List;

public class IntentSenderReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    // A null intent gives a null action, which fails the check below and returns with a warning
    // instead of throwing.
    String action = intent == null ? null : intent.getAction();
    if (!"com.valvotia.android.player.ACTION_INTENT_SENDER".equals(action)) {
      Logger.warn("Unsupported action: %s", action);
      return;
    }

    Bundle extras = intent.getExtras();
    if (extras == null) {
      Logger.warn("Intent's extras is null");
      return;
    }

    ComponentName componentName = null;
    // The platform fills the chosen-component extra only from API 22. Below that, componentName
    // stays null and the check after this block returns.
    if (Build.VERSION.SDK_INT >= 22) {
      componentName = extras.getParcelable("android.intent.extra.CHOSEN_COMPONENT");
    } else {
      Logger.warn("Chooser with IntentSender requires Android 22 or higher");
    }

    if (componentName == null) {
      Logger.warn("Chosen component not found");
      return;
    }
    Logger.info("Chosen component: %s", componentName);

    // The whole extras bundle is passed on, so logShareEvent can read the content extras that were
    // put in through createPendingIntent.
    logShareEvent(context, componentName, extras);
  }

  /**
   * Logs nothing unless the content-action extra matches exactly. The method parameter is the
   * target label, lowercased, with spaces turned into underscores: "Android Message" becomes
   * "android_message", and an unmapped package name passes through only lowercased.
   */
  private void logShareEvent(Context context, ComponentName componentName, Bundle extras) {
    String action = extras.getString("com.valvotia.android.player.EXTRA_CONTENT_ACTION");
    if (!"com.valvotia.android.player.CONTENT_ACTION_LOG_SHARE".equals(action)) {
      return;
    }

    String method = getShareTargetName(componentName).toLowerCase().replace(' ', '_');
    // Either extra may be missing, in which case a null is stored under that analytics parameter.
    String contentName = extras.getString("com.valvotia.android.player.EXTRA_CONTENT_NAME");
    String contentId = extras.getString("com.valvotia.android.player.EXTRA_CONTENT_ID");

    Bundle b = new Bundle();
    b.putString(FirebaseAnalytics.Param.METHOD, method);
    b.putString(FirebaseAnalytics.Param.ITEM_NAME, contentName);
    b.putString(FirebaseAnalytics.Param.ITEM_ID, contentId);
    b.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "text");

    FirebaseAnalytics.getInstance(context).logEvent(FirebaseAnalytics.Event.SHARE, b);

    Logger.debug("method=%s, id=%s, name=%s", method, contentId, contentName);
  }

  /**
   * Maps known package names to display labels, with the package name as the fallback. Only one
   * package also looks at the class name: a class containing "clipboard" in any case gives "Copy".
   * Two pairs of different packages share the same label, so analytics cannot tell them apart.
   */
  private static String getShareTargetName(ComponentName componentName) {
    String packageName = componentName.getPackageName();
    String className = componentName.getClassName();
    if ("com.android.bluetooth".equals(packageName)) {
      return "Bluetooth";
    } else if ("com.android.nfc".equals(packageName)) {
      return "Beam";
    } else if ("com.google.android.apps.docs".equals(packageName)) {
      if (className.toLowerCase().contains("clipboard")) {
        return "Copy";
      }
      return "Google Drive";
    } else if ("com.google.android.apps.messaging".equals(packageName)) {
      return "Android Message";
    } else if ("com.google.android.talk".equals(packageName)) {
      return "Google Hangout";
    } else if ("com.google.android.gm".equals(packageName)) {
      return "Gmail";
    } else if ("com.google.android.apps.plus".equals(packageName)) {
      return "Google+";
    } else if ("com.google.android.keep".equals(packageName)) {
      return "Google Keep";
    } else if ("com.twitter.android".equals(packageName)) {
      return "Twitter";
    } else if ("com.facebook.katana".equals(packageName)) {
      return "Facebook";
    } else if ("com.facebook.orca".equals(packageName)) {
      return "Facebook Messenger";
    } else if ("com.facebook.lite".equals(packageName)) {
      return "Facebook";
    } else if ("com.facebook.mlite".equals(packageName)) {
      return "Facebook Messenger";
    } else if ("com.instagram.android".equals(packageName)) {
      return "Instagram";
    } else if ("jp.naver.line.android".equals(packageName)) {
      return "LINE";
    } else if ("com.linecorp.lineat.android".equals(packageName)) {
      return "LINE@";
    } else if ("com.ss.android.ugc.trill".equals(packageName)) {
      return "TikTok";
    } else if ("com.kakao.talk".equals(packageName)) {
      return "KakaoTalk";
    } else if ("com.snapchat.android".equals(packageName)) {
      return "Snapchat";
    } else if ("com.tencent.mm".equals(packageName)) {
      return "WeChat";
    } else if ("com.tumblr".equals(packageName)) {
      return "Tumblr";
    } else if ("com.skype.raider".equals(packageName)) {
      return "Skype";
    } else if ("com.Slack".equals(packageName)) {
      return "Slack";
    }
    // Any package not listed above is reported by its raw package name.
    return packageName;
  }

  /**
   * Returns null when the receiver cannot be resolved to exactly one component, so callers must
   * handle a missing PendingIntent. A null extras bundle gives an intent with only the action and
   * component.
   */
  public static PendingIntent createPendingIntent(Context context, Bundle extras) {
    ComponentName componentName = findReceiverComponent(context);
    if (componentName == null) {
      return null;
    }

    Intent intent =
        new Intent("com.valvotia.android.player.ACTION_INTENT_SENDER").setComponent(
            componentName);
    if (extras != null) {
      intent.putExtras(extras);
    }

    // The request code is fixed. Intent matching ignores extras, so FLAG_UPDATE_CURRENT replaces
    // the extras of any earlier PendingIntent from this method that is still live.
    int requestCode = 9879;
    // Intent matching ignores extras, so it does not separate one PendingIntent from another here.
    // The newest call's extras win for every holder of an earlier one.
    int flags = PendingIntent.FLAG_UPDATE_CURRENT;
    return PendingIntent.getBroadcast(context, requestCode, intent, flags);
  }

  /**
   * Builds the ComponentName from the single manifest-registered receiver in this package that
   * handles the action. Both zero and several matches are treated as failures and give null, so
   * the result is never ambiguous.
   */
  static ComponentName findReceiverComponent(Context context) {
    Intent intent = new Intent("com.valvotia.android.player.ACTION_INTENT_SENDER").setPackage(
        context.getPackageName());

    PackageManager pm = context.getPackageManager();
    // The query is limited to this app's own package by setPackage, and it sees only receivers
    // declared in the manifest, not ones registered at runtime.
    List<ResolveInfo> resolveInfos = pm.queryBroadcastReceivers(intent, 0);
    if (resolveInfos.size() == 1) {
      ResolveInfo resolveInfo = resolveInfos.get(0);
      return new ComponentName(resolveInfo.activityInfo.packageName,
          resolveInfo.activityInfo.name);
    } else {
      if (resolveInfos.size() == 0) {
        Logger.warn("No BroadcastReceiver that handles %s was found, returning null.",
            "com.valvotia.android.player.ACTION_INTENT_SENDER");
      } else {
        Logger.warn("More than one BroadcastReceiver that handles %s was found, returning null.",
            "com.valvotia.android.player.ACTION_INTENT_SENDER");
      }
    }
    return null;
  }
}
