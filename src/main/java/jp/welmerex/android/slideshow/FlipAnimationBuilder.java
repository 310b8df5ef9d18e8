/*
 * Builds the alpha and rotation keyframe tracks for one slide transition, in two phases: an
 * incoming phase chosen by resolvedSlide and an outgoing phase chosen by resolvedFlip. A caller
 * sets the type and fraction, calls resolveState to fix both phases, and then calls
 * buildAnimators. buildAnimators turns the filled keyframe prefixes into PropertyValuesHolders for
 * View.ALPHA, ROTATION_X and ROTATION_Y. Type 99 draws from flipOrder through the injected
 * RandomSource. saveState and restoreState carry the type, the fraction and both resolved phases,
 * and the next resolveState replays a restored state instead of drawing new phases.
 */
package jp.welmerex.android.slideshow;

import android.animation.Keyframe;
import android.animation.PropertyValuesHolder;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

import androidx.annotation.NonNull;

import function.RandomSource;

import java.util.ArrayList;
import java.util.List;

final class FlipAnimationBuilder {
    /**
     * Candidates for a random draw when the type is 99; 0 is not among them, so a random draw
     * never yields the no-flip case.
     */
    private static final int[] flipOrder = {
            1, 3, 2,
    };

    /**
     * All-null template copied over the three working arrays at the start of each build, so
     * keyframes from the previous build cannot carry into the next.
     */
    private static final Keyframe[] emptyFrames = {
            null, null, null, null,
    };

    /**
     * Reused scratch arrays of up to four keyframes per property; each branch writes them from
     * index 0 upward with no gaps, which countFilled relies on.
     */
    private final Keyframe[] alphaFrames = new Keyframe[4];
    private final Keyframe[] rotationXFrames = new Keyframe[4];
    private final Keyframe[] rotationYFrames = new Keyframe[4];
    private final RandomSource randomSource;
    /**
     * Configured type: 0 to 3, or 99 for a random pick, as setFlipType enforces.
     */
    private int flipType = 0;
    /**
     * Outgoing phase used by the current build, fixed by resolveState.
     */
    private int resolvedFlip = 0;
    /**
     * Incoming phase used by the current build; 0 leaves every track empty, whatever resolvedFlip
     * holds.
     */
    private int resolvedSlide = 0;
    /**
     * Share of the duration given to the two phases; each phase takes fraction / 2 at its own end
     * of the timeline.
     */
    private float fraction;
    /**
     * Held from restoreState until the next resolveState consumes it.
     */
    private FlipSavedState savedState;

    FlipAnimationBuilder(@NonNull RandomSource random) {
        randomSource = random;
    }

    /**
     * Returns the length of the non-null prefix: [a, b, null, null] gives 2, and an all-null array
     * gives 0, so that property is skipped.
     */
    private static int countFilled(@NonNull Object[] frames) {
        int i;
        for (i = 0; i < frames.length; ++i) {
            if (frames[i] == null) {
                break;
            }
        }
        return i;
    }

    /**
     * With type 99, the incoming phase reuses the previous outgoing flip when that value is 1, 2
     * or 3. A fresh value is drawn only while resolvedFlip is still 0, as on the first call. Other
     * types are returned unchanged.
     */
    private int resolveFlipType() {
        int type = flipType;
        if (type == 99) {
            for (int value : flipOrder) {
                if (resolvedFlip == value) {
                    return resolvedFlip;
                }
            }
            type = flipOrder[randomSource.nextInt(flipOrder.length)];
        }
        return type;
    }

    /**
     * For type 99 this is always a fresh draw, independent of earlier picks.
     */
    private int pickFlipType() {
        int type = flipType;
        if (type == 99) {
            type = flipOrder[randomSource.nextInt(flipOrder.length)];
        }
        return type;
    }

    List<PropertyValuesHolder> buildAnimators(@NonNull View view) {
        // Clear all three tracks first, because each branch below fills only some of them.
        System.arraycopy(emptyFrames, 0, alphaFrames, 0, 4);
        System.arraycopy(emptyFrames, 0, rotationXFrames, 0, 4);
        System.arraycopy(emptyFrames, 0, rotationYFrames, 0, 4);

        if (resolvedSlide == 1) { //手前が表示される場合(フェードイン(alpha))
            final float f = 0.0675f;
            alphaFrames[0] = Keyframe.ofFloat(0f, f);
            // Example with fraction 0.5, resolvedSlide 1 and resolvedFlip 1: the alpha keys are
            // (0, f), (0.25, 1), (0.75, 1) and (1, f), giving four frames and no rotation track.
            alphaFrames[1] = Keyframe.ofFloat(fraction / 2f, 1f);
            //ここからは次のスライドなので回転させて裏返す
            if (resolvedFlip == 1) {
                alphaFrames[2] = Keyframe.ofFloat(1 - fraction / 2f, 1f);
                alphaFrames[3] = Keyframe.ofFloat(1f, f);
            } else if (resolvedFlip == 2) {
                // Alpha holds 1 to the end while rotationX stays at 0 until 1 - fraction / 2 and
                // reaches 90 degrees at 1; with fraction 0.5 the turn spans 0.75 to 1.
                alphaFrames[2] = Keyframe.ofFloat(1f, 1f);
                rotationXFrames[0] = Keyframe.ofFloat(0f, 0f);
                rotationXFrames[1] = Keyframe.ofFloat(1 - fraction / 2f, 0f);
                rotationXFrames[2] = Keyframe.ofFloat(1f, 90f);
            } else if (resolvedFlip == 3) {
                alphaFrames[2] = Keyframe.ofFloat(1f, 1f);
                rotationYFrames[0] = Keyframe.ofFloat(0, 0);
                rotationYFrames[1] = Keyframe.ofFloat(1 - fraction / 2f, 0);
                rotationYFrames[2] = Keyframe.ofFloat(1f, 90f);
            }
        } else if (resolvedSlide == 2) { //回転したスライドの裏面が表示される場合(回転アニメ(X))
            // Starts edge-on at -90 degrees and reaches 0 by fraction / 2.
            rotationXFrames[0] = Keyframe.ofFloat(0f, -90f);
            rotationXFrames[1] = Keyframe.ofFloat(fraction / 2f, 0f);
            //ここから裏面なので回転させて次のスライドにひっくり返す
            if (resolvedFlip == 1) {
                rotationXFrames[2] = Keyframe.ofFloat(1f, 0f);
                alphaFrames[0] = Keyframe.ofFloat(0f, 1f);
                alphaFrames[1] = Keyframe.ofFloat(1 - fraction / 2f, 1f);
                alphaFrames[2] = Keyframe.ofFloat(1f, 0.0675f);
            } else if (resolvedFlip == 2) {
                // Both phases use the X axis, so this one track gets all four frames: -90, 0, 0
                // and 90 degrees.
                rotationXFrames[2] = Keyframe.ofFloat(1 - fraction / 2f, 0f);
                rotationXFrames[3] = Keyframe.ofFloat(1f, 90f);
            } else if (resolvedFlip == 3) {
                rotationXFrames[2] = Keyframe.ofFloat(1f, 0f);
                rotationYFrames[0] = Keyframe.ofFloat(0, 0);
                rotationYFrames[1] = Keyframe.ofFloat(1 - fraction / 2f, 0);
                rotationYFrames[2] = Keyframe.ofFloat(1f, 90f);
            }
        } else if (resolvedSlide == 3) { //回転したスライドの裏面が表示される場合(回転アニメ(Y))
            rotationYFrames[0] = Keyframe.ofFloat(0f, -90f);
            rotationYFrames[1] = Keyframe.ofFloat(fraction / 2f, 0f);
            //ここから裏面なので回転させて次のスライドにひっくり返す
            if (resolvedFlip == 1) {
                rotationYFrames[2] = Keyframe.ofFloat(1f, 0f);
                alphaFrames[0] = Keyframe.ofFloat(0f, 1f);
                alphaFrames[1] = Keyframe.ofFloat(1 - fraction / 2f, 1f);
                alphaFrames[2] = Keyframe.ofFloat(1f, 0.0675f);
            } else if (resolvedFlip == 2) {
                rotationYFrames[2] = Keyframe.ofFloat(1f, 0f);
                rotationXFrames[0] = Keyframe.ofFloat(0, 0);
                rotationXFrames[1] = Keyframe.ofFloat(1 - fraction / 2f, 0);
                rotationXFrames[2] = Keyframe.ofFloat(1f, 90f);
            } else if (resolvedFlip == 3) {
                rotationYFrames[2] = Keyframe.ofFloat(1 - fraction / 2f, 0f);
                rotationYFrames[3] = Keyframe.ofFloat(1f, 90f);
            }
        }

        // At most three holders, one per property, added in the order alpha, rotationX, rotationY.
        List<PropertyValuesHolder> animators = new ArrayList<>(3);

        int alphaLength = countFilled(alphaFrames);
        if (alphaLength > 0) {
            // Only the filled prefix is copied, so trailing null slots never reach ofKeyframe.
            Keyframe[] keys = new Keyframe[alphaLength];
            System.arraycopy(alphaFrames, 0, keys, 0, alphaLength);
            animators.add(PropertyValuesHolder.ofKeyframe(View.ALPHA, keys));
        }

        int xLength = countFilled(rotationXFrames);
        if (xLength > 0) {
            Keyframe[] keys = new Keyframe[xLength];
            System.arraycopy(rotationXFrames, 0, keys, 0, xLength);
            animators.add(PropertyValuesHolder.ofKeyframe(View.ROTATION_X, keys));
        }

        int yLength = countFilled(rotationYFrames);
        if (yLength > 0) {
            Keyframe[] keys = new Keyframe[yLength];
            System.arraycopy(rotationYFrames, 0, keys, 0, yLength);
            animators.add(PropertyValuesHolder.ofKeyframe(View.ROTATION_Y, keys));
        }

        return animators;
    }

    void restoreState(@NonNull Parcelable state) {
        // A state of any other Parcelable class is ignored and leaves this builder unchanged.
        if (state instanceof FlipSavedState) {
            FlipSavedState s = (FlipSavedState) state;
            flipType = s.flipType;
            fraction = s.fraction;
            // Kept so the next resolveState reuses the saved phases instead of drawing new ones.
            savedState = s;
        }
    }

    /**
     * Must run before buildAnimators for each transition. resolvedSlide is computed first because,
     * for type 99, it reads the previous resolvedFlip before that field is overwritten.
     */
    void resolveState() {
        if (savedState != null) {
            resolvedSlide = savedState.resolvedSlide;
            resolvedFlip = savedState.resolvedFlip;
            // Cleared so that only the first transition after a restore replays the saved phases.
            savedState = null;
        } else {
            resolvedSlide = resolveFlipType();
            resolvedFlip = pickFlipType();
        }
    }

    void setFraction(float fraction) {
        // Accepts the closed range 0 to 1; a value outside it throws and leaves the stored
        // fraction unchanged.
        if (fraction < 0f || 1f < fraction) {
            throw new IllegalArgumentException();
        }
        this.fraction = fraction;
    }

    /**
     * Accepts only 0 to 3 and 99; a new type takes effect at the next resolveState.
     */
    void setFlipType(int flipType) {
        switch (flipType) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 99:
                break;
            default:
                throw new IllegalArgumentException("unknown transition type: " + flipType);
        }

        this.flipType = flipType;
    }

    float getFraction() {
        return fraction;
    }

    int getFlipType() {
        return flipType;
    }

    @NonNull
    Parcelable saveState() {
        // The resolved phases are saved too, so a restored builder can rebuild the same
        // transition.
        return new FlipSavedState(flipType, resolvedSlide, resolvedFlip, fraction);
    }

    /**
     * Parcelable record of the builder's settings and resolved phases.
     */
    static final class FlipSavedState implements Parcelable {
        public static final Creator<FlipSavedState> CREATOR = new Creator<FlipSavedState>() {
            public FlipSavedState createFromParcel(Parcel in) {
                return new FlipSavedState(in);
            }

            public FlipSavedState[] newArray(int size) {
                return new FlipSavedState[size];
            }
        };
        private final int flipType;
        private final int resolvedSlide;
        private final int resolvedFlip;
        private final float fraction;

        FlipSavedState(int flipType, int resolvedSlide, int resolvedFlip, float fraction) {
            this.flipType = flipType;
            this.resolvedSlide = resolvedSlide;
            this.resolvedFlip = resolvedFlip;
            this.fraction = fraction;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The write order must match the read order in the Parcel constructor below.
            dest.writeInt(flipType);
            dest.writeInt(resolvedSlide);
            dest.writeInt(resolvedFlip);
            dest.writeFloat(fraction);
        }

        FlipSavedState(Parcel source) {
            flipType = source.readInt();
            resolvedSlide = source.readInt();
            resolvedFlip = source.readInt();
            fraction = source.readFloat();
        }
    }
}
