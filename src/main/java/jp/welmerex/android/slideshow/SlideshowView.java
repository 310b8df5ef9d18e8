/*
 * Shows one image at a time from a paged item list and advances on a timer. Submitted PagingData
 * flows through SwitchingSource into a PositionTracker. Its selection events call updateSlides,
 * which shows the current item and preloads the next, and updateTimer, which runs the
 * SlideshowAnimator only while the view is attached, shown, non-empty and started. Images come
 * from the supplied ImageLoader through a two-entry cache, and the image view's tag decides
 * whether a finished load is still wanted. Saved state carries the selection, the paused flag, the
 * timer state and the child state, and a restored position is held until the data can reach it.
 */
package jp.welmerex.android.slideshow;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.LruCache;
import androidx.core.util.Consumer;
import androidx.core.util.ObjectsCompat;
import androidx.core.view.ViewCompat;
import androidx.lifecycle.Lifecycle;
import androidx.paging.PagingData;
import androidx.recyclerview.widget.DiffUtil;

import java.util.concurrent.atomic.AtomicBoolean;

import res.Styleable;
import util.MainThreadHelper;

public class SlideshowView extends FrameLayout {

    // 一度だけ画像を受け取り、メインスレッドで呼び出し元へ渡す。
    public static final class OnceCallback {

        /**
         * compareAndSet lets only the first deliver call through, even when the loader calls back
         * more than once or from several threads. Later calls are dropped.
         */
        private final AtomicBoolean delivered = new AtomicBoolean(false);

        private final Consumer<Drawable> callback;

        OnceCallback(final Consumer<Drawable> callback) {
            this.callback = callback;
        }

        /**
         * The drawable is handed to MainThreadHelper.runOnMainThread rather than to the consumer
         * directly.
         */
        public void deliver(@Nullable Drawable drawable) {
            if (delivered.compareAndSet(false, true)) {
                MainThreadHelper.runOnMainThread(() -> dispatch(drawable));
            }
        }

        private void dispatch(@Nullable final Drawable drawable) {
            callback.accept(drawable);
        }
    }

    public interface Item {

        boolean hasSameId(@NonNull Item other);

        boolean hasSameContent(@NonNull Item other);
    }

    public interface ImageLoader {

        void load(@NonNull Item item, @NonNull OnceCallback callback);
    }

    public static final class SavedState extends BaseSavedState {

        SparseArray hierarchyState;
        boolean paused;
        int position;
        Parcelable timerState;

        SavedState(final Parcelable superState) {
            super(superState);
        }

        /**
         * Reads fields in the same order writeToParcel writes them: child states, paused as 0 or
         * 1, position, then timer state. Both methods must change together.
         */
        SavedState(final Parcel source, ClassLoader loader) {
            super(source);
            hierarchyState = source.readSparseArray(loader);
            paused = source.readInt() != 0;
            position = source.readInt();
            timerState = source.readParcelable(loader);
        }

        @Override
        public void writeToParcel(final Parcel dest, final int flags) {
            super.writeToParcel(dest, flags);
            dest.writeSparseArray(hierarchyState);
            dest.writeInt(paused ? 1 : 0);
            dest.writeInt(position);
            dest.writeParcelable(timerState, 0);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<SavedState> CREATOR = new ClassLoaderCreator<SavedState>() {

            @Override
            public SavedState createFromParcel(final Parcel source) {
                // Without a class loader, the sparse array and the timer state are read with a
                // null loader.
                return new SavedState(source, null);
            }

            @Override
            public SavedState createFromParcel(final Parcel source, ClassLoader loader) {
                return new SavedState(source, loader);
            }

            @Override
            public SavedState[] newArray(final int size) {
                return new SavedState[size];
            }
        };
    }

    // ID用の定数。
    private static final int imageViewId = ViewCompat.generateViewId();

    // ScaleType用の定数。
    private static final ImageView.ScaleType scaleTypes[] =
            {
                    ImageView.ScaleType.MATRIX,
                    ImageView.ScaleType.FIT_XY,
                    ImageView.ScaleType.FIT_START,
                    ImageView.ScaleType.FIT_CENTER,
                    ImageView.ScaleType.FIT_END,
                    ImageView.ScaleType.CENTER,
                    ImageView.ScaleType.CENTER_CROP,
                    ImageView.ScaleType.CENTER_INSIDE
            };

    // Viewを構成するコンポーネント。
    private final ImageView imageView;
    private final PositionTracker selector;
    private final ItemSource source;
    /**
     * Drives automatic switching. showPage restarts it for each slide, and updateTimer pauses or
     * resumes it.
     */
    private final SlideshowAnimator timer;

    // 画像読み込みのコールバックをどこかに返すためのオブジェクト。
    private ImageLoader imageLoader;

    // 画像のキャッシュ。
    private final LruCache<Item, Drawable> cache = new LruCache<>(2);

    // ライフサイクルで変化する状態。
    private boolean attached = false;
    private boolean visible = false;
    /**
     * Starts true, so nothing advances until start is called or a restored state sets it to false.
     */
    private boolean paused = true;

    // 再起動前に表示していた位置。再起動後、有効な間のみ使う位置。
    // 現在位置を表す PositionTracker.getPosition() とは別の状態。
    private int position = PositionTracker.NO_POSITION;

    /**
     * Reacts to tracker events. The field position, when set, holds a restored selection still
     * waiting to be applied.
     */
    private final PositionTracker.SelectionListener listener = new PositionTracker.SelectionListener() {

        @Override
        public void onSelectionChanged(final int oldPosition, final int newPosition, boolean immediate) {

            // 復元待ちの位置が無い場合。
            if (position == PositionTracker.NO_POSITION) {
                // 即時の変化か、未選択からの変化の場合に表示とタイマーを更新する。
                if (immediate || oldPosition == PositionTracker.NO_POSITION) {
                    updateSlides();
                    updateTimer();
                }
            } else {
                if (newPosition == position) {

                    // 目的の画像になったらNO_POSITIONへ変更する。
                    position = PositionTracker.NO_POSITION;

                    // 必要な更新をまとめて行う。
                    updateSlides();
                    updateTimer();
                } else {
                    // The pending value is cleared before moveTo because moveTo reports an
                    // immediate change back into this method, which then takes the first branch
                    // and redraws. For example, a saved position of 3 with only 2 items loaded
                    // wraps to 1.
                    final int index = position;

                    position = PositionTracker.NO_POSITION;

                    selector.moveTo(index);
                }
            }
        }

        @Override
        public void onCountChanged(int oldCount, int newCount) {

            // データソースが空じゃなくなった時点でタイマーを再始動する。
            if (oldCount == 0 && newCount > 0) {
                updateTimer();
            }

            // データソースが空になった時点でタイマーを停止する。
            else if (oldCount > 0 && newCount == 0) {
                // A list that became empty also drops any restored position still waiting.
                position = PositionTracker.NO_POSITION;
                updateTimer();
            }
        }
    };

    public SlideshowView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlideshowView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // The inner ImageView is built from the same attributes and style, so image attributes set
        // on this view also apply to it.
        imageView = new ImageView(context, attrs, defStyleAttr);
        // The id lets saveHierarchyState and restoreHierarchyState store the child's state. It is
        // one static value shared by every instance.
        imageView.setId(imageViewId);
        addView(imageView);

        /*
         * 子Viewをクリップしない設定にする。
         */
        setClipChildren(false);

        selector = new PositionTracker();
        selector.setListener(listener);

        // The tracker's observer receives the list updates, and items are matched by hasSameId and
        // compared by hasSameContent.
        source = new SwitchingSource(
                MainThreadHelper::runOnMainThread,
                MainThreadHelper::runInBackground,
                selector.getObserver(),
                new DiffUtil.ItemCallback<Item>() {

                    @Override
                    public boolean areItemsTheSame(Item oldItem, Item newItem) {
                        return oldItem.hasSameId(newItem);
                    }

                    @Override
                    public boolean areContentsTheSame(Item oldItem, Item newItem) {
                        return oldItem.hasSameContent(newItem);
                    }
                }
        );

        timer = new SlideshowAnimator(4000L);

        // Each attribute is applied only when present and in range. Scale type, animation type,
        // duration and transition type need a non-negative value, and the fraction must lie
        // between 0 and 1.
        final TypedArray attr = context.obtainStyledAttributes(attrs, Styleable.SlideshowView, defStyleAttr, 0);

        // スケールタイプの指定に対応する。
        if (attr.hasValue(Styleable.SlideshowView_scaleType)) {

            final int index = attr.getInt(Styleable.SlideshowView_scaleType, -1);

            if (index >= 0) {
                // The attribute value is used directly as an index into scaleTypes, so the order
                // of that array decides which value selects which scale type.
                setScaleType(scaleTypes[index]);
            }
        }

        // アニメーションの種類の指定に対応する。
        if (attr.hasValue(Styleable.SlideshowView_animationType)) {

            final int type = attr.getInt(Styleable.SlideshowView_animationType, -1);

            if (type >= 0) {
                setAnimationType(type);
            }
        }

        // アニメーション時間の指定。
        if (attr.hasValue(Styleable.SlideshowView_animationDuration)) {

            final int duration = attr.getInt(Styleable.SlideshowView_animationDuration, -1);

            if (duration >= 0) {
                setAnimationDuration(duration);
            }
        }

        // 画像切り替えアニメーションの種類の指定。
        if (attr.hasValue(Styleable.SlideshowView_transitionType)) {

            final int flipType = attr.getInt(Styleable.SlideshowView_transitionType, -1);

            if (flipType >= 0) {
                setTransitionType(flipType);
            }
        }

        // 画像切り替えアニメーションのfractionの指定。
        if (attr.hasValue(Styleable.SlideshowView_transitionFraction)) {

            final float fraction = attr.getFraction(Styleable.SlideshowView_transitionFraction, 1, 1, -1);

            if (0.0f <= fraction && fraction <= 1.0f) {
                setTransitionFraction(fraction);
            }
        }

        attr.recycle();
    }

    /**
     * Only a non-null drawable is put in the cache; the callback gets null results too.
     */
    private void deliverImage(@NonNull final Item item, @NonNull final Consumer<Drawable> callback, @Nullable final Drawable drawable) {
        if (drawable != null) {
            cache.put(item, drawable);
        }

        callback.accept(drawable);
    }

    /**
     * A load that finishes after the view has moved to another item finds a different tag and is
     * ignored.
     */
    private void applyImage(final Item item, final Drawable drawable) {
        if (ObjectsCompat.equals(item, imageView.getTag())) {
            imageView.setImageDrawable(drawable);
        }
    }

    private void showPage(final int position, Item item) {
        // Each page restarts the timer with selector::moveNext as its action for advancing.
        timer.start(imageView, selector::moveNext);

        /* 読み込み完了時に目的の画像か区別するため、目的の画像のアイテム情報をタグに残しておく。
         */
        imageView.setTag(item);
        // The tag is set before loading because a cache hit calls back synchronously. Clearing the
        // drawable keeps the previous slide from showing while the new image loads.
        imageView.setImageDrawable(null);

        loadImage(item, value -> applyImage(item, value));
    }

    /**
     * Preloading only needs the load to fill the cache, so the result is dropped here.
     */
    private static void discardImage(@Nullable Drawable drawable) {
    }

    /**
     * A cache hit answers synchronously. A miss goes to the ImageLoader through a OnceCallback,
     * whose result is cached by deliverImage, and with no loader the callback gets null at once. A
     * null item loads nothing and the callback is not called.
     */
    private void loadImage(final Item item, final Consumer<Drawable> callback) {

        if (item == null) {
            return;
        }

        // キャッシュから取り出す。
        Drawable drawable = cache.get(item);

        if (drawable == null) {
            if (imageLoader != null) {
                imageLoader.load(item, new OnceCallback((Drawable d) -> deliverImage(item, callback, d)));
            } else {
                callback.accept(null);
            }
        } else {
            callback.accept(drawable);
        }
    }

    /**
     * Warms the two-entry cache with the next slide so that switching to it can be served without
     * waiting.
     */
    private void preloadPage(final int position, final Item item) {
        loadImage(item, SlideshowView::discardImage);
    }

    /**
     * Shows the selected item and preloads the one after it, which with a single item is the same
     * item.
     */
    private void updateSlides() {
        selector.forCurrent(source, (index, item) -> showPage(index, (Item) item));
        selector.forNext(source, (index, item) -> preloadPage(index, (Item) item));
    }

    private void updateTimer() {
        // The timer runs only when all four conditions hold, and any lifecycle change or an empty
        // list pauses it.
        if (attached && visible && !source.isEmpty() && !paused) {
            timer.resume();
        } else {
            timer.pause();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        attached = true;
        updateTimer();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        attached = false;
        updateTimer();
    }

    @Override
    protected void onRestoreInstanceState(final Parcelable state) {

        // States not produced by this view's onSaveInstanceState go to the superclass unchanged.
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }

        SavedState savedState = (SavedState) state;
        super.onRestoreInstanceState(savedState.getSuperState());

        // Children are restored from the array stored in SavedState, since
        // dispatchRestoreInstanceState skips them.
        for (int i = 0, l = getChildCount(); i < l; ++i) {
            getChildAt(i).restoreHierarchyState(savedState.hierarchyState);
        }

        paused = savedState.paused;

        // PositionTracker.getPosition()が即時に変化しない可能性があるため、
        // 実際に復元するタイミングを伺いながら位置を待つ。
        position = savedState.position;

        timer.restoreState(savedState.timerState);

        updateTimer();
    }

    /**
     * Every instance gives its ImageView the same static id, so child state is kept inside this
     * view's SavedState. This stops several SlideshowViews from overwriting each other's entries
     * in the shared container.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    @Override
    protected void dispatchRestoreInstanceState(final SparseArray container) {

        // 子Viewの状態はonRestoreInstanceState()で復元するので、自身の状態だけを戻す。
        super.dispatchThawSelfOnly(container);
    }

    @Override
    protected Parcelable onSaveInstanceState() {

        final SavedState savedState = new SavedState(super.onSaveInstanceState());

        savedState.hierarchyState = new SparseArray();
        for (int i = 0, l = getChildCount(); i < l; ++i) {
            getChildAt(i).saveHierarchyState(savedState.hierarchyState);
        }
        savedState.paused = paused;
        // A restored position that is still pending is saved in preference to the tracker's, so a
        // second save before the data arrives keeps it.
        savedState.position = position != PositionTracker.NO_POSITION ? position : selector.getPosition();
        savedState.timerState = timer.saveState();

        return savedState;
    }

    /**
     * Freezes only this view; onSaveInstanceState writes the children into SavedState.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    @Override
    protected void dispatchSaveInstanceState(final SparseArray container) {
        super.dispatchFreezeSelfOnly(container);
    }

    @Override
    protected void onVisibilityChanged(final View changedView, final int visibility) {
        super.onVisibilityChanged(changedView, visibility);

        // isShown also checks the ancestors and window attachment, so visibility changes anywhere
        // above this view are picked up.
        visible = isShown();
        updateTimer();
    }

    public void start() {
        paused = false;
        updateTimer();
    }

    /**
     * A null list clears any pending restored position, and AsyncItemSource then replaces the null
     * with empty data.
     */
    public void submitList(@NonNull Lifecycle lifecycle, @Nullable PagingData pagedList) {
        if (pagedList == null) {
            position = PositionTracker.NO_POSITION;
        }

        source.submitList(lifecycle, pagedList);
    }

    public long getAnimationDuration() {
        return timer.getDuration();
    }

    public int getAnimationType() {
        return timer.getSlideType();
    }

    @Nullable
    public ColorFilter getColorFilter() {
        return imageView.getColorFilter();
    }

    @Nullable
    public ImageLoader getImageLoader() {
        return imageLoader;
    }

    @Nullable
    public Matrix getImageMatrix() {
        return imageView.getImageMatrix();
    }

    @NonNull
    public ImageView.ScaleType getScaleType() {
        return imageView.getScaleType();
    }

    public float getTransitionFraction() {
        return timer.getFlipFraction();
    }

    public int getTransitionType() {
        return timer.getFlipType();
    }

    public void setAnimationDuration(long duration) {
        timer.setDuration(duration);
    }

    public void setAnimationType(int type) {
        timer.setSlideType(type);
    }

    public void setColorFilter(@Nullable ColorFilter cf) {
        imageView.setColorFilter(cf);
    }

    public void setImageLoader(@Nullable ImageLoader imageLoader) {
        this.imageLoader = imageLoader;
    }

    public void setImageMatrix(@Nullable Matrix matrix) {
        imageView.setImageMatrix(matrix);
    }

    public void setScaleType(@NonNull ImageView.ScaleType scaleType) {
        imageView.setScaleType(scaleType);
    }

    public void setTransitionFraction(float fraction) {
        timer.setFlipFraction(fraction);
    }

    public void setTransitionType(int flipType) {
        timer.setFlipType(flipType);
    }
}
