/*
 * Builds a PendingIntent that broadcasts the ACTION_INTENT_SENDER action to this app's own
 * receiver, for use as a share chooser's callback, and handles that broadcast when it arrives.
 * createShareIntent relies on findReceiverComponent resolving exactly one receiver in the app's
 * package; otherwise it returns null. Extras put in at creation come back in onReceive, which
 * checks the action, the extras and the chosen component in turn before calling logShareEvent.
 * That method logs a Firebase Analytics share event only for the log-share content action, and
 * uses getShareTargetName to turn the chosen package into a method label.
 */
package com.valvotia.android.apps.music.util;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import logging.Logger;

import java.util.List;

public class IntentSenderReceiver extends BroadcastReceiver {

    /**
     * Returns null when no single receiver resolves, so callers must check. The extras bundle is
     * optional; without a content action in it, the later broadcast still reaches logShareEvent
     * but nothing is logged.
     */
    public static PendingIntent createShareIntent(Context context, Bundle extra) {
        // BroadcastReceiverのコンポーネントを取得
        ComponentName name = findReceiverComponent(context);
        if (name == null) {
            return null;
        }

        // ACTION_INTENT_SENDERのインテントを設定
        Intent intent = new Intent("com.valvotia.android.player.ACTION_INTENT_SENDER")
                .setComponent(name);
        if (extra != null) {
            intent.putExtras(extra);
        }

        // The request code 9879 is fixed, so every call matches the same PendingIntent slot for
        // this component and action; FLAG_UPDATE_CURRENT puts this share's extras in it. Mutable,
        // so the chooser can fill in EXTRA_CHOSEN_COMPONENT; an immutable one drops it.
        return PendingIntent.getBroadcast(context, 9879, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
    }

    /**
     * Matches the package exactly against a fixed list. Only the Drive package also looks at the
     * class: a class name containing "clipboard" in any case gives "Copy", and any other Drive
     * class gives "Google Drive". Lite and full variants share one label, so analytics groups
     * them. An unlisted package is returned unchanged, so "com.example.notes" becomes the method
     * "com.example.notes".
     */
    private static String getShareTargetName(ComponentName component) {
        String packageName = component.getPackageName();
        String className = component.getClassName();
        if ("com.android.bluetooth".equals(packageName)) {
            return "Bluetooth";
        }
        if ("com.android.nfc".equals(packageName)) {
            return "Beam";
        }
        if ("com.google.android.apps.docs".equals(packageName)) {
            if (className.toLowerCase().contains("clipboard")) {
                return "Copy";
            }
            else return "Google Drive";
        }
        if ("com.google.android.apps.messaging".equals(packageName)) {
            return "Android Message";
        }
        if ("com.google.android.talk".equals(packageName)) {
            return "Google Hangout";
        }
        if ("com.google.android.gm".equals(packageName)) {
            return "Gmail";
        }
        if ("com.google.android.apps.plus".equals(packageName)) {
            return "Google+";
        }
        if ("com.google.android.keep".equals(packageName)) {
            return "Google Keep";
        }
        if ("com.twitter.android".equals(packageName)) {
            return "Twitter";
        }
        if ("com.facebook.katana".equals(packageName)) {
            return "Facebook";
        }
        if ("com.facebook.orca".equals(packageName)) {
            return "Facebook Messenger";
        }
        if ("com.facebook.lite".equals(packageName)) {
            return "Facebook";
        }
        if ("com.facebook.mlite".equals(packageName)) {
            return "Facebook Messenger";
        }
        if ("com.instagram.android".equals(packageName)) {
            return "Instagram";
        }
        if ("jp.naver.line.android".equals(packageName)) {
            return "LINE";
        }
        if ("com.linecorp.lineat.android".equals(packageName)) {
            return "LINE@";
        }
        if ("com.ss.android.ugc.trill".equals(packageName)) {
            return "TikTok";
        }
        if ("com.kakao.talk".equals(packageName)) {
            return "KakaoTalk";
        }
        if ("com.snapchat.android".equals(packageName)) {
            return "Snapchat";
        }
        if ("com.tencent.mm".equals(packageName)) {
            return "WeChat";
        }
        if ("com.tumblr".equals(packageName)) {
            return "Tumblr";
        }
        if ("com.skype.raider".equals(packageName)) {
            return "Skype";
        }
        if ("com.Slack".equals(packageName)) {
            return "Slack";
        }
        return packageName;
    }

    /**
     * Resolution is limited to this app's package, so receivers in other apps for the same action
     * are not counted. Exactly one match yields its component. Zero or several matches are logged
     * and give null, so an explicit intent is only built when the target is unambiguous.
     */
    static ComponentName findReceiverComponent(Context context) {
        String action = "com.valvotia.android.player.ACTION_INTENT_SENDER";

        // BroadcastReceiverのコンポーネントを取得する
        Intent intent = new Intent(action)
                .setPackage(context.getPackageName());
        List<ResolveInfo> receivers = context.getPackageManager()
                .queryBroadcastReceivers(intent, 0);
        if (receivers.size() == 1) {
            ResolveInfo receiver = receivers.get(0);
            return new ComponentName(receiver.activityInfo.packageName,
                    receiver.activityInfo.name);
        }
        else {
            // 該当するBroadcastReceiverが1つでない場合はnullを返す
            if (receivers.size() == 0) {
                Logger.i("No BroadcastReceiver that handles %s was found, returning null.", action);

            } else {
                Logger.i("More than one BroadcastReceiver that handles %s was found, returning null.", action);
            }
        }

        return null;
    }

    /**
     * Callers must pass a non-null chosenComponent, because getShareTargetName reads it at once;
     * onReceive checks this. Any content action other than the log-share one, including a missing
     * one, is ignored.
     */
    private void logShareEvent(Context context, ComponentName chosenComponent, Bundle
            extras) {
        // コンテンツアクションの取得
        String action = extras.getString("com.valvotia.android.player.EXTRA_CONTENT_ACTION");
        String method;
        String itemId;
        String itemName;
        Bundle params;

        if ("com.valvotia.android.player.CONTENT_ACTION_LOG_SHARE".equals(action)) {
            // The label is lowercased and its spaces become underscores, so "Facebook Messenger"
            // becomes "facebook_messenger" and "LINE@" becomes "line@".
            method = getShareTargetName(chosenComponent).toLowerCase().replace(' ', '_');
            // Name and id may be null when the creator left them out; the event is still logged,
            // with those params null.
            itemName = extras.getString("com.valvotia.android.player.EXTRA_CONTENT_NAME");
            itemId = extras.getString("com.valvotia.android.player.EXTRA_CONTENT_ID");

            params = new Bundle();
            params.putString(FirebaseAnalytics.Param.METHOD, method);
            params.putString(FirebaseAnalytics.Param.ITEM_NAME, itemName);
            params.putString(FirebaseAnalytics.Param.ITEM_ID, itemId);
            params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "text");
            FirebaseAnalytics.getInstance(context).logEvent(FirebaseAnalytics.Event.SHARE, params);

            Logger.d("method=%s, id=%s, name=%s", method, itemId, itemName);
        }

    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null intent is treated like an unknown action and is only logged.
        String action = intent == null ? null : intent.getAction();

        // サポートされたIntentの場合のみ処理する
        if (!"com.valvotia.android.player.ACTION_INTENT_SENDER".equals(action)) {
            Logger.i("Unsupported action: %s", action);
            return;
        }

        Bundle extras = intent.getExtras();
        if (extras == null) {
            Logger.i("Intent's extras is null");
            return;
        }

        // Without a chosen component there is nothing to label, so no event is logged.
        ComponentName chosenComponent = extras.getParcelable(Intent.EXTRA_CHOSEN_COMPONENT);
        if (chosenComponent != null) {
            Logger.e("Chosen component: %s", chosenComponent);
            logShareEvent(context, chosenComponent, extras);

        } else {
            Logger.i("Chosen component not found");
        }
    }
}
