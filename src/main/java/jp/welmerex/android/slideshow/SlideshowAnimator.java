/*
 * Drives one slide transition on a View by merging the flip holders from FlipAnimationBuilder with
 * the translate or scale holders from ViewAnimationBuilder into a single ObjectAnimator. start
 * builds the animator at once, or after layout if the view has no size yet, and parks it as
 * pendingAnimator. resume promotes it to activeAnimator and plays it, and pause pauses it. resume,
 * pause and the setters for duration, slide type, flip type and fraction all run through
 * runAndPostUpdate, which snapshots state before and after the change and posts one UpdateTask to
 * the main-thread handler. saveState and restoreState carry the duration, the play position and
 * both builders' states.
 */
package jp.welmerex.android.slideshow;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.ViewCompat;

import function.Callback;

import util.AnimatorAttacher;
import util.LayoutCallback;
import util.MainThreadHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

final class SlideshowAnimator {
    private final ViewAnimationBuilder slideBuilder;
    private final FlipAnimationBuilder flipBuilder;
    private final List<Object> listeners;
    private final UpdateTask updateTask;
    private long duration;
    /**
     * Animator that is playing or paused; resume replaces it when a newer pending animator exists.
     */
    private ObjectAnimator activeAnimator;
    /**
     * Built by runAnimation but not yet started; resume moves it to activeAnimator.
     */
    private ObjectAnimator pendingAnimator;
    /**
     * Deferred build waiting for layout; each zero-size start cancels and replaces it.
     */
    private CancellableCallback pendingCallback;
    /**
     * Last known play position in ms, or -1 for none; updated on each frame and reset when an
     * animation ends, so a restored value seeks only the next animator.
     */
    private long playTime = -1;
    /**
     * Set when resume arrives before the deferred animator exists, so that onLayoutReady can start
     * the animator once it is built.
     */
    private boolean resumeRequested = false;
    private boolean running = false;

    SlideshowAnimator(long duration) {
        updateTask = new UpdateTask(this);
        listeners = new CopyOnWriteArrayList<>();

        // One generator seeded from the clock feeds both builders through nextInt method
        // references.
        Random random = new Random(System.currentTimeMillis());

        slideBuilder = new ViewAnimationBuilder(random::nextInt);
        flipBuilder = new FlipAnimationBuilder(random::nextInt);

        this.duration = duration;
    }

    /**
     * Wraps a callback so that a superseded layout wait can be silenced: after cancel, onResult
     * does nothing.
     */
    static class CancellableCallback implements Callback {
        private final Callback callback;
        private boolean cancelled;
        private boolean delivered;

        CancellableCallback(@NonNull Callback callback) {
            this.callback = callback;
        }

        @Override
        public void onResult(@NonNull Object result) {
            if (!cancelled) {
                callback.onResult(result);
                delivered = true;
            }
        }

        void cancel() {
            cancelled = true;
        }

        /**
         * True until the wrapped callback has run or the wrapper has been cancelled.
         */
        boolean isPending() {
            return !delivered && !cancelled;
        }
    }

    /**
     * Collects state changes for one post. It holds the animator through a weak reference, so a
     * queued task does not keep the animator alive, and it keeps the earliest and latest snapshots
     * of the batch.
     */
    static class UpdateTask implements Runnable {
        final WeakReference<SlideshowAnimator> ownerRef;
        Snapshot oldSnapshot = null;
        Snapshot newSnapshot = null;

        UpdateTask(@NonNull SlideshowAnimator owner) {
            ownerRef = new WeakReference<>(owner);
        }

        void captureNewSnapshot() {
            SlideshowAnimator owner = ownerRef.get();
            if (owner != null) {
                newSnapshot = new Snapshot(owner);
            }
        }

        /**
         * Only the first capture in a batch is kept, so several quick changes are compared against
         * the state before the first of them.
         */
        void captureOldSnapshot() {
            SlideshowAnimator owner = ownerRef.get();
            if (owner != null && oldSnapshot == null) {
                oldSnapshot = new Snapshot(owner);
            }
        }

        /**
         * With no old snapshot, every value is pushed; otherwise only fields that differ are
         * pushed. For example, a duration change from 3000 to 5000 alone calls only setDuration.
         */
        void applyChanges(@Nullable StateSetter setter, @Nullable Snapshot oldSnapshot,
                          @NonNull Snapshot newSnapshot) {
            if (oldSnapshot == null) {
                setter.setRunning(newSnapshot.running);
                setter.setSlideType(newSnapshot.slideType);
                setter.setDuration(newSnapshot.duration);
                setter.setFlipType(newSnapshot.flipType);
                setter.setFlipFraction(newSnapshot.flipFraction);
            } else {
                if (oldSnapshot.running != newSnapshot.running) {
                    setter.setRunning(newSnapshot.running);
                }

                if (oldSnapshot.slideType != newSnapshot.slideType) {
                    setter.setSlideType(newSnapshot.slideType);
                }

                if (oldSnapshot.duration != newSnapshot.duration) {
                    setter.setDuration(newSnapshot.duration);
                }

                if (oldSnapshot.flipType != newSnapshot.flipType) {
                    setter.setFlipType(newSnapshot.flipType);
                }

                if (oldSnapshot.flipFraction != newSnapshot.flipFraction) {
                    setter.setFlipFraction(newSnapshot.flipFraction);
                }
            }
        }

        @Override
        public void run() {
            SlideshowAnimator owner = ownerRef.get();
            if (owner != null && newSnapshot != null) {
                for (Object listener : owner.listeners) {
                    applyChanges(null, oldSnapshot, newSnapshot);
                }
            }

            // Both snapshots are cleared after each run so that the next batch starts fresh.
            oldSnapshot = newSnapshot = null;
        }
    }

    static class Snapshot {
        final long duration;
        final int slideType;
        final int flipType;
        final float flipFraction;
        final boolean running;

        Snapshot(@NonNull SlideshowAnimator owner) {
            running = owner.isRunning();
            slideType = owner.getSlideType();
            duration = owner.getDuration();
            flipType = owner.getFlipType();
            flipFraction = owner.getFlipFraction();
        }
    }

    interface StateSetter {
        void setRunning(boolean running);
        void setSlideType(int type);
        void setDuration(long durationMs);
        void setFlipType(int type);
        void setFlipFraction(float fraction);
    }

    /**
     * Restores every property that the two builders animate to its neutral value, so a new
     * animator starts from the plain view rather than from where the previous one stopped.
     */
    static void resetView(@NonNull View view) {
        view.setAlpha(1f);
        view.setRotationX(0f);
        view.setRotationY(0f);
        view.setTranslationX(0);
        view.setTranslationY(0);
        view.setScaleX(1f);
        view.setScaleY(1f);
    }

    /**
     * Removing the queued task first coalesces changes: at most one UpdateTask is queued, and it
     * compares the state before the batch's first change with the state after its latest.
     */
    private void runAndPostUpdate(@NonNull Runnable runnable) {
        Handler handler = MainThreadHelper.getHandler();
        handler.removeCallbacks(updateTask);
        updateTask.captureOldSnapshot();
        runnable.run();
        updateTask.captureNewSnapshot();
        handler.post(updateTask);
    }

    /**
     * Builds the animator but does not start it; resume starts it. resolveState and resolveType
     * run first so that both builders fix their types, or replay restored ones, before any holders
     * are built.
     */
    private void runAnimation(@NonNull View view, @NonNull Runnable callback) {
        flipBuilder.resolveState();
        slideBuilder.resolveType();

        List<PropertyValuesHolder> animators = new ArrayList<>();
        animators.addAll(flipBuilder.buildAnimators(view));
        animators.addAll(slideBuilder.buildAnimators(view));

        PropertyValuesHolder[] values = new PropertyValuesHolder[animators.size()];
        animators.toArray(values);

        pendingAnimator = ObjectAnimator.ofPropertyValuesHolder(view, values);
        pendingAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        pendingAnimator.setDuration(duration);

        // A restored position is applied only when it lies inside the current duration: playTime
        // 2000 with duration 5000 starts at 2000 ms, while 6000 starts from 0.
        if (playTime != -1 && playTime < duration) {
            pendingAnimator.setCurrentPlayTime(playTime);
        }

        AnimatorAttacher.attach(view, pendingAnimator);
        pendingAnimator.addListener(new AnimatorListenerAdapter() {
            boolean cancelled = false;

            @Override
            public void onAnimationStart(Animator animation) {
                resetView(view);
            }

            // Android calls onAnimationEnd after a cancel as well, so the cancelled flag keeps a
            // replaced animator from running the completion callback.
            @Override
            public void onAnimationEnd(Animator animation) {
                if (animation instanceof ObjectAnimator) {
                    ((ObjectAnimator) animation).removeAllUpdateListeners();
                }

                // Reset so that the next animator starts from the beginning and saveState no
                // longer reports a position.
                playTime = -1;

                if (ViewCompat.isAttachedToWindow(view) && !cancelled) {
                    callback.run();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }
        });

        // Records the play position on every frame for saveState.
        pendingAnimator.addUpdateListener(this::onAnimationUpdate);
    }

    /**
     * Runs once the view has a size; a resume that arrived while waiting is carried out now that
     * the animator exists.
     */
    private void onLayoutReady(@NonNull View view, @NonNull Runnable callback,
                               @NonNull LayoutCallback data) {
        runAnimation(view, callback);

        if (resumeRequested) {
            resume();
            resumeRequested = false;
        }
    }

    /**
     * A view with zero width or height has not been laid out, and ViewAnimationBuilder derives its
     * offsets from the view's size, so the build waits for layout.
     */
    void start(@NonNull View view, @NonNull Runnable callback) {
        if (view.getWidth() == 0 || view.getHeight() == 0) {
            // Cancel any previous pending callback
            if (pendingCallback != null) {
                pendingCallback.cancel();
            }

            pendingCallback = new CancellableCallback(
                    (d) -> onLayoutReady(view, callback, (LayoutCallback) d));

            LayoutCallback.whenLaidOut(view, pendingCallback);
        } else {
            runAnimation(view, callback);
        }
    }

    /**
     * Must run on the main thread. A newer pending animator cancels and replaces the active one; a
     * paused animator resumes from its position, and an unstarted one starts.
     */
    void resume() {
        MainThreadHelper.assertMainThread();

        if (pendingAnimator != null) {
            if (activeAnimator != null) {
                activeAnimator.cancel();
            }
            activeAnimator = pendingAnimator;
            pendingAnimator = null;
        }

        if (activeAnimator != null) {
            if (activeAnimator.isPaused()) {
                activeAnimator.resume();
            } else {
                activeAnimator.start();
            }
            resumeRequested = false;
        } else if (pendingCallback != null && pendingCallback.isPending()) {
            resumeRequested = true;
        }

        runAndPostUpdate(this::refreshRunning);
    }

    /**
     * Pauses the active animator, or withdraws a resume that was requested while waiting for
     * layout.
     */
    void pause() {
        MainThreadHelper.assertMainThread();

        if (activeAnimator != null) {
            activeAnimator.pause();
            resumeRequested = false;
        } else if (pendingCallback != null && pendingCallback.isPending()) {
            resumeRequested = false;
        }

        runAndPostUpdate(this::refreshPaused);
    }

    /**
     * Should precede start, so that runAnimation seeks to the saved position and the builders
     * replay their saved types; other Parcelable classes are ignored.
     */
    void restoreState(@NonNull Parcelable state) {
        if (state instanceof AnimatorSavedState) {
            AnimatorSavedState s = (AnimatorSavedState) state;
            duration = s.duration;
            playTime = s.playTime;

            slideBuilder.restoreState(s.slideState);
            flipBuilder.restoreState(s.flipState);
        }
    }

    @NonNull Parcelable saveState() {
        return new AnimatorSavedState(duration, playTime,
                slideBuilder.saveState(), flipBuilder.saveState());
    }

    private void onAnimationUpdate(@NonNull ValueAnimator animation) {
        playTime = animation.getCurrentPlayTime();
    }

    private void applyDuration(long ms) {
        duration = ms;
    }

    private void applySlideType(int type) {
        slideBuilder.setAnimationType(type);
    }

    private void applyFlipFraction(float fraction) {
        flipBuilder.setFraction(fraction);
    }

    private void applyFlipType(int type) {
        flipBuilder.setFlipType(type);
    }

    /**
     * A queued resume counts as running even before its animator exists.
     */
    private void refreshRunning() {
        running = activeAnimator != null || resumeRequested;
    }

    private void refreshPaused() {
        running = resumeRequested;
    }

    /**
     * Each setter changes state inside runAndPostUpdate so the change appears in the posted
     * snapshot diff; the new value affects only animators built afterwards.
     */
    void setDuration(long ms) {
        runAndPostUpdate(() -> applyDuration(ms));
    }

    void setSlideType(int type) {
        runAndPostUpdate(() -> applySlideType(type));
    }

    void setFlipFraction(float fraction) {
        runAndPostUpdate(() -> applyFlipFraction(fraction));
    }

    void setFlipType(int type) {
        runAndPostUpdate(() -> applyFlipType(type));
    }

    long getDuration() {
        return duration;
    }

    int getSlideType() {
        return slideBuilder.getAnimationType();
    }

    float getFlipFraction() {
        return flipBuilder.getFraction();
    }

    int getFlipType() {
        return flipBuilder.getFlipType();
    }

    boolean isRunning() {
        return running;
    }

    @SuppressWarnings("WeakerAccess")
    static final class AnimatorSavedState implements Parcelable {
        final long duration;
        final long playTime;
        final Parcelable slideState;
        final Parcelable flipState;

        AnimatorSavedState(long duration, long playTime,
                           @NonNull Parcelable slideState, @NonNull Parcelable flipState) {
            this.duration = duration;
            this.playTime = playTime;
            this.slideState = slideState;
            this.flipState = flipState;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeLong(duration);
            dest.writeLong(playTime);
            dest.writeParcelable(slideState, flags);
            dest.writeParcelable(flipState, flags);
        }

        AnimatorSavedState(Parcel source, ClassLoader loader) {
            duration = source.readLong();
            playTime = source.readLong();
            slideState = source.readParcelable(loader);
            flipState = source.readParcelable(loader);
        }

        /**
         * A ClassLoaderCreator, so the nested states can be read with the caller's loader; the
         * plain variant passes null.
         */
        public static final ClassLoaderCreator<AnimatorSavedState> CREATOR = new ClassLoaderCreator<AnimatorSavedState>() {
            @NonNull
            @Override
            public AnimatorSavedState createFromParcel(Parcel source) {
                return new AnimatorSavedState(source, null);
            }

            @Nullable
            @Override
            public AnimatorSavedState createFromParcel(Parcel source, ClassLoader loader) {
                return new AnimatorSavedState(source, loader);
            }

            @NonNull
            @Override
            public AnimatorSavedState[] newArray(int size) {
                return new AnimatorSavedState[size];
            }
        };
    }
}
