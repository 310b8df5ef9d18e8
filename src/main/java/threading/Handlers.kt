/*
 * Creates a new Handler bound to the main looper on each call.
 */
package threading

import android.os.Handler
import android.os.Looper

fun defaultHandler(): Handler = Handler(Looper.getMainLooper())
