/*
 * Carries one ad response's version, response id, adapter name, an optional previous response and
 * a binder across a Parcel, and converts them to g3 value objects. writeToParcel writes the five
 * fields under ids 1 to 5 through n4.b_2, and the CREATOR comes from w3_2. toResponseInfo and
 * toAdapterInfo both flatten the previous response into a g3.a_2 of only its version, id and name,
 * so anything chained behind it is dropped. toResponseInfo also turns the binder into an m2_2
 * interface.
 */
package app.adresponse;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;

import app.adresponse.k2_2;
import app.adresponse.m2_2;
import app.adresponse.w3_2;

public final class AdResponseInfoParcel extends n4.a_2 {
    public static final Parcelable.Creator<AdResponseInfoParcel> CREATOR = new w3_2();

    public final int version;

    public final String responseId;

    public final String adapterName;

    public AdResponseInfoParcel previousInfo;

    public IBinder interfaceBinder;

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        // The value from a is handed to b after the last field, so every field write must stay
        // between these two calls; ids 1 to 5 tag the fields.
        int start = n4.b_2.a(parcel);
        n4.b_2.k(parcel, 1, this.version);
        n4.b_2.q(parcel, 2, this.responseId, false);
        n4.b_2.q(parcel, 3, this.adapterName, false);
        // The previous response is written as a nested parcelable with the same flags.
        n4.b_2.p(parcel, 4, this.previousInfo, flags, false);
        n4.b_2.j(parcel, 5, this.interfaceBinder, false);
        n4.b_2.b(parcel, start);
    }

    public final g3.l_2 toResponseInfo() {
        g3.a_2 previousAdapterInfo;
        AdResponseInfoParcel adResponseInfoParcel = previousInfo;
        m2_2 responseInfoInterface = null;
        // With no previous response, the result gets null as its previous adapter info.
        if (adResponseInfoParcel == null) {
            previousAdapterInfo = null;
        } else {
            int previousVersion = adResponseInfoParcel.version;
            String previousResponseId = adResponseInfoParcel.responseId;
            String previousAdapterName = adResponseInfoParcel.adapterName;
            previousAdapterInfo = new g3.a_2(previousVersion, previousResponseId, previousAdapterName);
        }
        int currentVersion = version;
        String currentResponseId = responseId;
        String currentAdapterName = adapterName;

        IBinder iBinder = interfaceBinder;
        if (iBinder != null) {
            // A binder living in this process returns its own m2_2, which is used directly; any
            // other binder is wrapped in a new k2_2.
            IInterface localInterface = iBinder.queryLocalInterface("com.google.android.gms.ads.internal.client.IResponseInfo");
            if (localInterface instanceof m2_2) {
                responseInfoInterface = (m2_2) localInterface;
            } else {
                responseInfoInterface = new k2_2(iBinder);
            }
        }
        // With a null binder, null is passed to g3.t_2.d.
        return new g3.l_2(currentVersion, currentResponseId, currentAdapterName, previousAdapterInfo, g3.t_2.d(responseInfoInterface));
    }

    public AdResponseInfoParcel(
            int version,
            String responseId,
            String adapterName,
            AdResponseInfoParcel previousInfo,
            IBinder interfaceBinder
    ) {
        this.version = version;
        this.responseId = responseId;
        this.adapterName = adapterName;
        this.previousInfo = previousInfo;
        this.interfaceBinder = interfaceBinder;
    }

    /**
     * Unlike toResponseInfo, ignores the binder and uses the four-argument g3.a_2 constructor,
     * with the flattened previous info or null when there is none.
     */
    public final g3.a_2 toAdapterInfo() {
        AdResponseInfoParcel adResponseInfoParcel = this.previousInfo;
        g3.a_2 previousAdapterInfo = null;
        if (adResponseInfoParcel != null) {
            previousAdapterInfo = new g3.a_2(adResponseInfoParcel.version, adResponseInfoParcel.responseId, adResponseInfoParcel.adapterName);
        }
        return new g3.a_2(this.version, this.responseId, this.adapterName, previousAdapterInfo);
    }
}
