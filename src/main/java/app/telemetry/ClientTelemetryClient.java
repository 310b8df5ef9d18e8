/*
 * Client for the ClientTelemetry API. A static block builds the API from a fresh client key and a
 * TelemetryClientBuilder, and the constructor registers this client with that API. c wraps
 * telemetry data in a TelemetryOperation and submits it through f, which returns the resulting
 * g_2.
 */
package app.telemetry;

import android.content.Context;

import f5.g_2;

import m4.t_2;
import m4.v_2;
import m4.w_2;

public final class ClientTelemetryClient extends com.google.android.gms.common.api.b_2 implements v_2 {
    public static final int DEFAULT_FLAGS;
    private static final com.google.android.gms.common.api.a_2.g_2 CLIENT_KEY;
    private static final com.google.android.gms.common.api.a_2.a_3 CLIENT_BUILDER;
    private static final com.google.android.gms.common.api.a_2 API;

    static {
        // TelemetryOperation reads this field so that this class, and with it the API, is
        // initialized before use.
        DEFAULT_FLAGS = 0;
        CLIENT_KEY = new com.google.android.gms.common.api.a_2.g_2();
        CLIENT_BUILDER = new TelemetryClientBuilder();
        API = new com.google.android.gms.common.api.a_2("ClientTelemetry.API", CLIENT_BUILDER, CLIENT_KEY);
    }

    @Override
    public final g_2 c(t_2 telemetryData) {
        // The builder receives y4.d_2.a, false, and the operation before a builds the call.
        com.google.android.gms.common.api.internal.d_2.a_2 builder = com.google.android.gms.common.api.internal.d_2.a();
        builder.d(y4.d_2.a);
        builder.c(false);
        builder.b(new TelemetryOperation(telemetryData));
        return f(builder.a());
    }

    public ClientTelemetryClient(Context context, w_2 options) {
        super(context, API, options, com.google.android.gms.common.api.b_2.a_2.c);
    }
}
