/*
 * A parcelable value that pairs a title number and a description number with an optional Recovery.
 * Equality, hashing and the text form all use all three fields. The parcel form holds the two
 * ints, then a 0/1 presence marker, then the Recovery's own fields when one is present. The
 * creator reads the same sequence back, so the writer and the reader must change together.
 */
package app.recovery;

import kotlin.jvm.internal.Intrinsics;

import android.os.Parcel;
import android.os.Parcelable;

/** Describes a problem and an optional way to recover from it. */
public final class Problem implements Parcelable {
    private final int title;
    private final int description;
    private final Recovery recovery;

    public final int getDescription() {
        return description;
    }

    public final Recovery getRecovery() {
        return recovery;
    }

    public Problem(int title, int description, Recovery recovery) {
        this.title = title;
        this.description = description;
        this.recovery = recovery;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof Problem)) return false;
        Problem another = (Problem)other;

        if (this.title != another.title) return false;
        if (this.description != another.description) return false;
        if (!Intrinsics.areEqual(this.recovery, another.recovery)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Uses the usual multiplier of 31, and a missing recovery adds 0. For example, title 1 and
        // description 2 with no recovery give (1*31+2)*31 = 1023.
        int result = (Integer.hashCode(title) * 31 + Integer.hashCode(description)) * 31 +
                ((this.recovery == null) ? 0 : recovery.hashCode());

        return result;
    }

    @Override
    public String toString() {
        return "Problem(title=" + title + ", description=" + description + ", recovery=" +
                recovery + ')';
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        Intrinsics.checkNotNullParameter(out, "out");
        out.writeInt(this.title);
        out.writeInt(this.description);

        var recovery = this.recovery;
        // The marker lets the reader tell an absent Recovery from a present one, because Recovery
        // writes no marker of its own.
        if (recovery == null)
            out.writeInt(0);
        else {
            out.writeInt(1);
            recovery.writeToParcel(out, flags);
        }
    }

    public static final Parcelable.Creator<Problem> CREATOR = new ProblemCreator();

    public static final class ProblemCreator implements Parcelable.Creator<Problem> {
        public final Problem createFromParcel(Parcel parcel) {
            Intrinsics.checkNotNullParameter(parcel, "parcel");

            // Java evaluates arguments left to right, so the reads follow the write order: title,
            // description, marker, then Recovery.
            return new Problem(parcel.readInt(), parcel.readInt(),
                    parcel.readInt() == 0 ? null : Recovery.CREATOR.createFromParcel(parcel));
        }

        public final Problem[] newArray(int numElements) {
            return new Problem[numElements];
        }
    }
}
