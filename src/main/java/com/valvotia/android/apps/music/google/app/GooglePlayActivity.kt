/*
 * Starts an intent passed in through createIntent for a result and, when that activity returns,
 * posts GooglePlayResultEvent and finishes without animation. A missing extra finishes at once,
 * and an intent that no installed activity can handle shows a toast and finishes; neither case
 * posts the event.
 */
package com.valvotia.android.apps.music.google.app

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import app.activityutil.ActivityUtilsKt.finishWithoutAnimation
import org.greenrobot.eventbus.EventBus
import photos.auth.Messages
import playevent.GooglePlayResultEvent

class GooglePlayActivity : AppCompatActivity() {
    private val eventBusLazy = lazy { EventBus.getDefault() }
    private val eventBus by eventBusLazy

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        // On recreation the resolution activity is already running; its result arrives here.
        if (bundle != null) return
        val intent = intent.getParcelableExtra<Intent?>(EXTRAS_INTENT)
        if (intent == null) {
            finishWithoutAnimation(this)
        } else if (intent.resolveActivity(packageManager) != null) {
            startActivityForResult(intent, RC_GOOGLE_PLAY)
        } else {
            Toast.makeText(this, Messages.activityNotFound, Toast.LENGTH_SHORT).show()
            finishWithoutAnimation(this)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The result code and data are not examined, so listeners learn only that the flow ended.
        if (requestCode == RC_GOOGLE_PLAY) {
            eventBus.post(GooglePlayResultEvent.create())
            finishWithoutAnimation(this)
        }
    }

    companion object {
        private const val RC_GOOGLE_PLAY = 2891

        private const val EXTRAS_INTENT = "com.valvotia.android.apps.music.google.app.GooglePlayActivity.EXTRAS_INTENT"
        private const val ACTION_GOOGLE_PLAY = "com.valvotia.android.apps.music.google.action.GOOGLE_PLAY_RESOLUTION"

        /**
         * The wrapped intent travels as a parcelable extra, while setPackage keeps the outer
         * intent inside this app.
         */
        fun createIntent(context: Context, intent: Intent): Intent =
                Intent(ACTION_GOOGLE_PLAY)
                        .setPackage(context.packageName)
                        .putExtra(EXTRAS_INTENT, intent)
                        .addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
    }
}
