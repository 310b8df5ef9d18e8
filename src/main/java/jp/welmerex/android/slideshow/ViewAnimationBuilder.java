/*
 * Chooses and builds the movement part of a slide transition: a drift along X or Y by an eighth of
 * the view's size, or a zoom between 1 and 1.125. setAnimationType stores the configured type.
 * resolveType fixes the type for the next build, drawing from animationTypes for 99 or replaying a
 * restored type. buildAnimators then turns that type into PropertyValuesHolders. saveState and
 * restoreState keep both the configured and the resolved type.
 */
package jp.welmerex.android.slideshow;

import android.animation.PropertyValuesHolder;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

import androidx.annotation.NonNull;

import function.RandomSource;

import java.util.ArrayList;
import java.util.List;

final class ViewAnimationBuilder {
    /**
     * Candidates for a random pick; 0, which builds nothing, is not among them.
     */
    private static final int[] animationTypes = {
        1, 2,
        3, 4,
        5, 6,
    };

    private final RandomSource random;
    private int animationType;
    private int resolvedType;

    private AnimationSavedState savedState;

    ViewAnimationBuilder(@NonNull RandomSource random) {
        this.random = random;
    }

    /**
     * Types 1 and 2 move horizontally in opposite directions, 3 and 4 vertically, 5 zooms in and 6
     * zooms out; 0 returns an empty list. Example: a width of 800 gives an offset of 100, so type
     * 1 moves translationX from -100 to 100.
     */
    List<PropertyValuesHolder> buildAnimators(@NonNull View view) {
        List<PropertyValuesHolder> animators = new ArrayList<>(2);

        if (resolvedType == 1) {
            // The size is read at build time, so a view without a size would get a zero offset.
            float offset = view.getWidth() * 0.125f;
            animators.add(PropertyValuesHolder.ofFloat(
                    View.TRANSLATION_X, -offset, offset));
        } else if(resolvedType == 2) {
            float offset = view.getWidth() * 0.125f;
            animators.add(PropertyValuesHolder.ofFloat(
                    View.TRANSLATION_X, offset, -offset));
        } else if(resolvedType == 3) {
            float offset = view.getHeight() * 0.125f;
            animators.add(PropertyValuesHolder.ofFloat(
                    View.TRANSLATION_Y, -offset, offset));
        } else if(resolvedType == 4) {
            float offset = view.getHeight() * 0.125f;
            animators.add(PropertyValuesHolder.ofFloat(
                    View.TRANSLATION_Y, offset, -offset));
        } else if(resolvedType == 5) {
            animators.add(PropertyValuesHolder.ofFloat(View.SCALE_X, 1f, 1.125f));
            animators.add(PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f, 1.125f));
        } else if(resolvedType == 6) {
            animators.add(PropertyValuesHolder.ofFloat(View.SCALE_X, 1.125f, 1f));
            animators.add(PropertyValuesHolder.ofFloat(View.SCALE_Y, 1.125f, 1f));
        }

        return animators;
    }

    void restoreState(@NonNull Parcelable state) {
        if (state instanceof AnimationSavedState) {
            AnimationSavedState s = (AnimationSavedState) state;
            animationType = s.animationType;
            // Kept so that the next resolveType replays the saved resolved type once.
            savedState = s;
        }
    }

    void resolveType() {
        if (savedState != null) {
            resolvedType = savedState.resolvedType;
            savedState = null;
        } else if (animationType == 99) {
            // 99 picks one of the animation types at random
            resolvedType = animationTypes[random.nextInt(animationTypes.length)];
        } else {
            resolvedType = animationType;
        }
    }

    /**
     * Accepts 0 to 6 and 99; any other value throws and leaves the current type unchanged.
     */
    void setAnimationType(int animationType) {
        if (animationType != 99) {
            switch (animationType) {
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 0:
                    break;
                default:
                    throw new IllegalArgumentException(
                            "unknown animation type: " + animationType);
            }
        }

        this.animationType = animationType;
    }

    int getAnimationType() {
        return animationType;
    }

    @NonNull Parcelable saveState() {
        return new AnimationSavedState(animationType, resolvedType);
    }

    @SuppressWarnings("WeakerAccess")
    static final class AnimationSavedState implements Parcelable {
        private final int animationType;
        private final int resolvedType;

        AnimationSavedState(int animationType, int resolvedType) {
            this.animationType = animationType;
            this.resolvedType = resolvedType;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The write order must match the read order in the Parcel constructor below.
            dest.writeInt(animationType);
            dest.writeInt(resolvedType);
        }

        AnimationSavedState(Parcel source) {
            animationType = source.readInt();
            resolvedType = source.readInt();
        }

        public static final Creator<AnimationSavedState> CREATOR = new Creator<AnimationSavedState>() {
            public AnimationSavedState createFromParcel(Parcel in) {
                return new AnimationSavedState(in);
            }

            public AnimationSavedState[] newArray(int size) {
                return new AnimationSavedState[size];
            }
        };
    }
}
