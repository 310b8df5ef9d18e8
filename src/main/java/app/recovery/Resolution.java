/*
 * Models the outcome of handling a Problem as a closed family: Satisfied with optional extras,
 * Unsatisfied carrying the Problem, and the Dismissed singleton. The private constructor keeps
 * every subclass inside this class. FACTORY builds Satisfied or Unsatisfied values, and hands back
 * one shared empty Satisfied when no extras are given. Each subclass has its own parcel format and
 * creator, and no type tag is written, so a reader must already know which subclass it is reading.
 */
package app.recovery;

import kotlin.jvm.internal.Intrinsics;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

/** Outcome of resolving a {@link Problem}: satisfied, unsatisfied or dismissed. */
public abstract class Resolution implements Parcelable {
    private Resolution() {}

    public static final class ResolutionFactory {
        private ResolutionFactory() {}

        /** Applies the default for {@code extras} when bit 1 of {@code mask} is set. */
        public static Resolution fromExtras$default(
                Resolution.ResolutionFactory factory, Bundle extras, int mask, Object marker) {
            // When the lowest bit of mask is set, the passed extras are replaced by null. For
            // example, mask 1 always yields the shared empty Satisfied, whatever bundle was given.
            if ((mask & 0x1) != 0) extras = (Bundle)null;
            return factory.fromExtras(extras);
        }

        public final Resolution fromExtras(Bundle extras) {
            // Null maps to the shared EMPTY_SATISFIED, so repeated null calls return the same
            // reference. A non-null bundle, even an empty one, gets a new Satisfied.
            return (extras == null) ? (Resolution)Resolution.getEmptySatisfied() :
                                      (Resolution)new Satisfied(extras);
        }

        public final Resolution unsatisfied(Problem problem) {
            Intrinsics.checkNotNullParameter(problem, "problem");

            return new Unsatisfied(problem);
        }
    }

    public static final class Satisfied extends Resolution {
        private final Bundle extras;

        public final Bundle getExtras() { return extras; }

        public Satisfied(Bundle extras) { this.extras = extras; }

        public int describeContents() { return 0; }

        public boolean equals(Object other) {
            if (this == other) return true;
            if (!(other instanceof Satisfied)) return false;
            Satisfied another = (Satisfied)other;
            return Intrinsics.areEqual(this.extras, another.extras);
        }

        public int hashCode() { return ((this.extras == null) ? 0 : extras.hashCode()); }

        public String toString() {
            return "Satisfied(extras=" + extras + ')';
        }

        public void writeToParcel(Parcel out, int flags) {
            Intrinsics.checkNotNullParameter(out, "out");
            // writeBundle accepts null and readBundle returns it, so null extras survive the round
            // trip. The instance read back is new, though, not EMPTY_SATISFIED, so compare with
            // equals rather than by identity.
            out.writeBundle(this.extras);
        }

        public static final Parcelable.Creator<Satisfied> CREATOR = new SatisfiedCreator();

        public static final class SatisfiedCreator implements Parcelable.Creator<Satisfied> {
            public final Satisfied createFromParcel(Parcel parcel) {
                Intrinsics.checkNotNullParameter(parcel, "parcel");

                return new Satisfied(parcel.readBundle(Satisfied.class.getClassLoader()));
            }

            public final Satisfied[] newArray(int numElements) {
                return new Satisfied[numElements];
            }
        }
    }

    public static final class Unsatisfied extends Resolution {
        private final Problem problem;

        public final Problem getProblem() {
            return problem;
        }

        public Unsatisfied(Problem problem) {
            Intrinsics.checkNotNullParameter(problem, "problem");

            this.problem = problem;
        }

        public int describeContents() {
            return 0;
        }

        public boolean equals(Object other) {
            if (this == other) return true;
            if (!(other instanceof Unsatisfied)) return false;
            Unsatisfied another = (Unsatisfied)other;

            if (!Intrinsics.areEqual(this.problem, another.problem)) return false;

            return true;
        }

        /**
         * problem is null-checked in the constructor, so no null guard is needed here.
         */
        public int hashCode() { return problem.hashCode(); }

        public String toString() {
            return "Unsatisfied(problem=" + problem + ')';
        }

        public void writeToParcel(Parcel out, int flags) {
            Intrinsics.checkNotNullParameter(out, "out");
            // Writes only the Problem's fields, with no wrapper data, and the creator reads them
            // back through Problem.CREATOR.
            problem.writeToParcel(out, flags);
        }

        public static final Parcelable.Creator<Unsatisfied> CREATOR = new UnsatisfiedCreator();

        public static final class UnsatisfiedCreator
                implements Parcelable.Creator<Unsatisfied> {
            public final Unsatisfied createFromParcel(Parcel parcel) {
                Intrinsics.checkNotNullParameter(parcel, "parcel");

                return new Unsatisfied(Problem.CREATOR.createFromParcel(parcel));
            }

            public final Unsatisfied[] newArray(int numElements) {
                return new Unsatisfied[numElements];
            }
        }
    }

    /** Dismissed resolution; a singleton. */
    public static final class Dismissed extends Resolution {
        public static final Dismissed INSTANCE = new Dismissed();

        private Dismissed() {}

        public int describeContents() {
            return 0;
        }

        public void writeToParcel(Parcel out, int flags) {
            Intrinsics.checkNotNullParameter(out, "out");
            // Dismissed has no state. The single int written here is read and discarded by the
            // creator, which keeps writer and reader in step.
            out.writeInt(1);
        }

        public static final Parcelable.Creator<Dismissed> CREATOR = new DismissedCreator();

        public static final class DismissedCreator implements Parcelable.Creator<Dismissed> {
            public final Dismissed createFromParcel(Parcel parcel) {
                Intrinsics.checkNotNullParameter(parcel, "parcel");
                parcel.readInt();
                // Dismissed does not override equals, so returning INSTANCE keeps identity
                // comparisons working after parceling.
                return Dismissed.INSTANCE;
            }

            public final Dismissed[] newArray(int numElements) {
                return new Dismissed[numElements];
            }
        }
    }

    public static final Resolution.ResolutionFactory FACTORY = new Resolution.ResolutionFactory();

    public static final Satisfied getEmptySatisfied() { return Resolution.EMPTY_SATISFIED; }

    /**
     * Shared Satisfied with null extras, returned by fromExtras(null) and getEmptySatisfied().
     */
    private static final Satisfied EMPTY_SATISFIED = new Satisfied((Bundle)null);
}
