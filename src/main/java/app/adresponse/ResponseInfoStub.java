package app.adresponse;

import g3.n_2;

import app.adresponse.e2_2;
import app.adresponse.t4_2;

public final class ResponseInfoStub extends e2_2 {
    // The given callback is not kept; incoming events are ignored.
    public ResponseInfoStub(n_2 callback) {
    }

    /**
     * Empty body: the incoming info is dropped and nothing is forwarded.
     */
    @Override
    public final void r1(t4_2 info) {
    }
}
