/*
 * Builds the connection for the ClientTelemetry API: it casts the untyped API options to w_2 and
 * passes them, with the other arguments, to a new TelemetryServiceClient.
 */
package app.telemetry;

import android.content.Context;
import android.os.Looper;

import l4.c_2;
import l4.h_2;

import m4.d_2;
import m4.w_2;

final class TelemetryClientBuilder extends com.google.android.gms.common.api.a_2.a_3 {
    @Override
    public final com.google.android.gms.common.api.a_2.f_2 b(Context context, Looper looper, d_2 settings, Object apiOptions, c_2 callbacks, h_2 listener) {
        w_2 options = (w_2) apiOptions;
        return new TelemetryServiceClient(context, looper, settings, options, callbacks, listener);
    }
}
