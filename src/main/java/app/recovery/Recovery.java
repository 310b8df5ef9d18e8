/*
 * A parcelable pair of an action number and a required Intent. The constructor rejects a null
 * intent, and the parcel form is the action int followed by the intent written as a parcelable.
 */
package app.recovery;

import kotlin.jvm.internal.Intrinsics;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

/** Describes how to recover from a {@link Problem}: an action id and an intent. */
public final class Recovery implements Parcelable {
    private final int action;
    private final Intent intent;

    public final int getAction() {
        return action;
    }

    public final Intent getIntent() {
        return intent;
    }

    public Recovery(int action, Intent intent) {
        Intrinsics.checkNotNullParameter(intent, "intent");
        this.action = action;
        this.intent = intent;
    }

    public int describeContents() {
        return 0;
    }

    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof Recovery)) return false;
        Recovery another = (Recovery)other;

        if (this.action != another.action) return false;
        if (!Intrinsics.areEqual(this.intent, another.intent)) return false;

        return true;
    }

    public int hashCode() {
        // intent cannot be null after construction, so it is used without a guard. Equality uses
        // the intent's own equals through areEqual.
        int result = 31 * Integer.hashCode(action) + intent.hashCode();

        return result;
    }

    public String toString() {
        return "Recovery(action=" + action + ", intent=" + intent + ')';
    }

    public void writeToParcel(Parcel out, int flags) {
        Intrinsics.checkNotNullParameter(out, "out");
        out.writeInt(this.action);
        // The intent is written with the same flags the caller passed, and the creator reads it
        // right after the action int.
        out.writeParcelable(this.intent, flags);
    }

    public static final Parcelable.Creator<Recovery> CREATOR = new RecoveryCreator();

    public static final class RecoveryCreator implements Parcelable.Creator<Recovery> {
        public final Recovery createFromParcel(Parcel parcel) {
            Intrinsics.checkNotNullParameter(parcel, "parcel");

            // readParcelable needs a class loader to rebuild the Intent. If the parcel holds a
            // null intent, the constructor's null check throws.
            return new Recovery(parcel.readInt(),
                    (Intent)parcel.readParcelable(Recovery.class.getClassLoader()));
        }

        public final Recovery[] newArray(int numElements) { return new Recovery[numElements]; }
    }
}
