/*
 * Tracks which item of a list is selected and how many items there are, and keeps the selection
 * consistent as items are inserted, removed or moved. List changes arrive through the
 * ListUpdateCallback returned by getObserver, while moveTo and moveNext change the selection on
 * request. Every change runs through switchEvent, which compares position and count before and
 * after and reports any difference to the single SelectionListener. List changes are reported as
 * non-immediate and requests as immediate.
 */
package jp.welmerex.android.slideshow;

import androidx.recyclerview.widget.ListUpdateCallback;

/**
 * 画像選択を変更可能にするためのクラス。
 */
final class PositionTracker {

    // 選択位置が空の選択を意味する値。
    static final int NO_POSITION = -1;

    /**
     * 選択状態の変化を検知するためのリスナー。
     */
    interface SelectionListener {

        /**
         * アイテム数の変化を引数とともに通知する。
         *
         * @param oldCount 元のアイテム数を指す値。
         * @param newCount 新しいアイテム数を指す値。
         */
        void onCountChanged(int oldCount, int newCount);

        /**
         * 選択位置の変化を引数とともに通知する。
         *
         * @param oldPosition 元の選択位置を指す値。
         * @param newPosition 新しい選択位置を指す値。
         * @param immediate   即時性を持つ変化である場合にtrueが渡される。
         */
        void onSelectionChanged(int oldPosition, int newPosition, boolean immediate);
    }

    /**
     * 選択されたアイテムを引数とともに受け取る。
     */
    interface ItemAcceptor {

        /**
         * 選択されたアイテムに対するアクションを実行する。
         *
         * @param position 選択位置。
         * @param item     画像を表すオブジェクト。
         */
        void accept(int position, Object item);
    }

    private int position = NO_POSITION;

    private int count = 0;

    private final ListUpdateCallback observer = new ListUpdateCallback() {

        @Override
        public void onInserted(int p, int c) {
            switchEvent(false, () -> handleInserted(c, p));
        }

        // Content changes leave position and count untouched, so they are ignored.
        @Override
        public void onChanged(int p, int c, Object tag) {
        }

        @Override
        public void onRemoved(int p, int c) {
            switchEvent(false, () -> handleRemoved(c, p));
        }

        @Override
        public void onMoved(int source, int target) {
            switchEvent(false, () -> handleMoved(source, target));
        }

        // With position 3, inserting 2 items at index 1 or at index 3 moves the selection to 5,
        // while inserting at index 4 leaves it at 3. The first insert into an empty list selects
        // 0.
        private void handleInserted(int c, int p) {

            // 画像を追加する。
            count += c;

            // 追加された位置以降の画像を選択していた場合は、選択位置を増加させる。
            if (p <= position) {
                position = position + c;
            }

            // 追加前に画像が何も無かった場合は先頭を選択する。
            if (position == NO_POSITION && count > 0) {

                position = 0;
            }
        }

        // With count 6, removing 2 items at index 3 turns position 5 into 3, and turns position 4,
        // which lies inside the removed range, into 3. With count 5 and position 4, removing 1
        // item at index 4 first leaves position at 4, and the clamp then turns it into 3.
        private void handleRemoved(int c, int p) {

            // 画像を削除する。
            count -= c;

            // 削除された位置以降を選択している場合は選択位置が削除の影響で変化する。
            if (p <= position) {

                // 削除された範囲を選択している場合。
                if (position < p + c) {
                    position = p;
                }
                // 削除された範囲より後ろを選択している場合。
                else {
                    position = position - c;
                }
            }

            // 末尾で選択している場合で、末尾の画像が削除された場合は末尾の位置を変更する。
            if (position >= count) {
                position = count - 1;
            }

            // 画像がゼロになった場合は未選択にする。
            if (count == 0) {
                position = NO_POSITION;
            }
        }

        // With position 2, moving item 0 to index 3 shifts the selection to 1, and moving item 4
        // to index 1 shifts it to 3. Moving item 2 itself carries the selection to the target.
        private void handleMoved(int source, int target) {

            // 移動前に選択していた場合は対応する位置に移動する。
            if (position == source) {
                position = target;
            } else if (source < position && target >= position) {
                position = position - 1;
            } else if (source > position && target <= position) {
                position = position + 1;
            }
        }
    };

    private SelectionListener listener;

    /**
     * Taking the snapshot before running impl lets one callback both change state and report it.
     * The listener hears about the selection first and the count second, and with no listener set
     * the events are simply not sent.
     */
    private void switchEvent(boolean immediate, Runnable impl) {
        final int oldPosition = getPosition();
        final int oldCount = getCount();

        impl.run();

        final int newPosition = getPosition();
        final int newCount = getCount();

        // onSelectionChanged が設定されている場合のみ。
        if (oldPosition != newPosition && listener != null) {

            listener.onSelectionChanged(oldPosition, newPosition, immediate);
        }
        // 画像が1枚だけの場合は、位置が変わらなくても即時切り替えを通知する。
        else if (oldPosition == newPosition && newPosition == 0 && newCount == oldCount && oldCount == 1) {

            if (immediate) {
                // データに変化無くてもアニメーションだけさせる。
                if (listener != null) {
                    listener.onSelectionChanged(oldPosition, newPosition, immediate);
                }
            }
        }

        // onCountChanged が設定されている場合のみ。
        if (oldCount != newCount) {

            if (listener != null) {
                listener.onCountChanged(oldCount, newCount);
            }
        }
    }


    /**
     * Adding count before the second modulo brings negative requests into range: with count 5, -1
     * becomes 4 and 7 becomes 2. The handlers reset position to NO_POSITION when count reaches 0,
     * so this guard keeps the modulo off a zero count.
     */
    private void wrapTo(int requestedPosition) {
        if (position != NO_POSITION) {
            requestedPosition = requestedPosition % count + count;
            requestedPosition = requestedPosition % count;
            position = requestedPosition;
        }
    }

    /**
     * Wraps from the last item back to 0, so with a single item the position stays 0.
     */
    private void advance() {
        if (position != NO_POSITION) { // 何も選択していない場合は用事もない。

            // 最後の画像まで到達した場合は選択位置を頭に戻す。それ以外は普通に位置をインクリメントする。
            if (position < count - 1) {
                ++position;
            } else {
                position = 0;
            }
        }
    }

    /**
     * 現在位置の次の選択位置を取得する。
     *
     * @return 次の選択位置を指す値。
     */
    int getNextPosition() {

        // 次の画像の位置。
        int next = NO_POSITION;

        // Mirrors advance without changing state, so with one item the next position is the
        // current one.
        if (position != NO_POSITION) { // 何も選択していない場合は用事もない。

            // 最後の画像まで到達している場合は頭の画像になる。そうじゃないなら普通に位置が上がる。
            if (position < count - 1) {
                next = position + 1;
            } else {
                next = 0;
            }
        }

        return next;
    }

    /**
     * Calls the acceptor only when an item is selected. The item comes from source.getItem and may
     * be null.
     */
    void forCurrent(ItemSource source, PositionTracker.ItemAcceptor acceptor) {
        final int p = getPosition();

        if (p != NO_POSITION) {
            acceptor.accept(p, source.getItem(p));
        }
    }

    void forNext(ItemSource source, PositionTracker.ItemAcceptor acceptor) {
        final int p = getNextPosition();

        if (p != NO_POSITION) {
            acceptor.accept(p, source.getItem(p));
        }
    }

    /**
     * 現在位置を取得する。
     *
     * @return 現在位置。選択していない場合は{@link #NO_POSITION}が返される。
     */
    int getPosition() {
        return position;
    }

    /**
     * 位置の変化を監視するオブジェクトを返す。
     *
     * @return ListUpdateCallback オブジェクト。
     */
    ListUpdateCallback getObserver() {
        return observer;
    }

    /**
     * 現在の画像数を返す。
     *
     * @return 画像数。
     */
    int getCount() {
        return count;
    }

    /**
     * 選択位置を指定する。即時切り替えとしてイベントを送出する。
     *
     * @param requestedPosition 選択する位置。
     */
    void moveTo(int requestedPosition) {
        switchEvent(true, () -> wrapTo(requestedPosition));
    }

    /**
     * 選択位置を1つ先に移動する。即時切り替えとしてイベントを送出する。
     */
    void moveNext() {
        switchEvent(true, this::advance);
    }

    void setListener(SelectionListener listener) {
        this.listener = listener;
    }
}
