/*
 * Connects to the client telemetry service by its interface name and start action, and passes the
 * bundle from the client options through A. s turns the bound binder into the a_2 interface,
 * reusing a local implementation when the binder lives in this process. The constructor hands its
 * settings, callbacks and listener unchanged to g_2.
 */
package app.telemetry;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import l4.c_2;
import l4.h_2;

import m4.g_2;
import m4.w_2;

import app.telemetry.a_2;

public final class TelemetryServiceClient extends g_2 {
    private final w_2 clientOptions;

    @Override
    protected final IInterface s(IBinder iBinder) {
        a_2 service;
        // A null binder yields null instead of a wrapper.
        if (iBinder == null) {
            service = null;
        } else {
            IInterface localInterface = iBinder.queryLocalInterface("com.google.android.gms.common.internal.service.IClientTelemetryService");
            if (localInterface instanceof a_2) {
                service = (a_2) localInterface;
            } else {
                service = new a_2(iBinder);
            }
        }
        return service;
    }

    public TelemetryServiceClient(Context context, Looper looper, m4.d_2 settings, w_2 options, c_2 callbacks, h_2 listener) {
        super(context, looper, 270, settings, callbacks, listener);
        this.clientOptions = options;
    }

    @Override
    protected final Bundle A() {
        // The bundle comes from the options given at construction, so a null options object would
        // fail here.
        return this.clientOptions.b();
    }

    @Override
    protected final String E() {
        return "com.google.android.gms.common.internal.service.IClientTelemetryService";
    }

    @Override
    protected final String F() {
        return "com.google.android.gms.common.telemetry.service.START";
    }

    @Override
    protected final boolean I() {
        return true;
    }

    @Override
    public final int l() {
        return 203400000;
    }

    @Override
    public final j4.d_2[] v() {
        // Returns the shared array from y4.d_2.b, the same class whose field a is passed when
        // ClientTelemetryClient builds an operation.
        return y4.d_2.b;
    }
}
