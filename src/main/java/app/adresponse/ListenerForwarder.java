/*
 * Forwards each g1_2 callback to an optional k_2 listener and does nothing when the listener is
 * null. The names do not map one to one: b calls a, c calls d, d calls b, and e calls e. e1 first
 * converts its parcel to a g3.a_2 through toAdapterInfo and then calls c.
 */
package app.adresponse;

import g3.k_2;

import app.adresponse.g1_2;

public final class ListenerForwarder extends g1_2 {
    private final k_2 listener;

    public ListenerForwarder(k_2 listener) {
        this.listener = listener;
    }

    @Override
    public final void b() {
        k_2 listener = this.listener;
        if (listener != null) {
            listener.a();
        }
    }

    @Override
    public final void c() {
        k_2 listener = this.listener;
        if (listener != null) {
            listener.d();
        }
    }

    @Override
    public final void d() {
        k_2 listener = this.listener;
        if (listener != null) {
            listener.b();
        }
    }

    @Override
    public final void e() {
        k_2 listener = this.listener;
        if (listener != null) {
            listener.e();
        }
    }

    @Override
    public final void e1(AdResponseInfoParcel adResponseInfoParcel) {
        k_2 listener = this.listener;
        if (listener != null) {
            listener.c(adResponseInfoParcel.toAdapterInfo());
        }
    }

}
