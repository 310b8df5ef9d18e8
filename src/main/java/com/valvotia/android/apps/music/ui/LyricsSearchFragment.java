/*
 * Shows a paged list of lyrics search results and keeps appending pages from a lyrics client into
 * one shared SongList. The first page is requested in onActivityCreated, and further pages come
 * from onScroll when the user nears the end of the list. Results arrive through onSuccess and
 * onError, which set the loading, hasMore and error flags. The adapter reads the same flags to
 * decide whether to add a trailing row that shows progress or an error with a retry button. The
 * instance is retained across recreation, so the request client and arguments built once in
 * onCreate carry over, and an activity implementing LyricsSearchListener is told about loaded
 * lists and selections.
 */
package com.valvotia.android.apps.music.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewAnimator;

import androidx.core.util.ObjectsCompat;
import androidx.fragment.app.FragmentActivity;

import app.main.AppRequestManager;
import app.main.GlideHelper;
import app.media.MediaUtils;
import app.ui.BaseListFragment;
import lyrics.LyricsFormat;
import lyrics.SongList;
import lyrics.SongParcel;
import lyrics.ErrorMessages;
import lyrics.LyricsClient;
import lyrics.LyricsRequest;
import lyrics.RequestCallback;
import lyrics.RequestType;

import gesture.CursorChecks;

import jp.welmerex.ValvoTia.R;
import jp.welmerex.sdk.SpError;

public class LyricsSearchFragment extends BaseListFragment implements RequestCallback, AbsListView.OnScrollListener, AdapterView.OnItemClickListener {

    private LyricsSearchListener listener;

    private LyricsRequest requestClient;

    private AppRequestManager lyricsLoader;

    private LyricsAdapter adapter;

    private ListView listView;

    private Bundle requestArgs;

    private SongList lyricsList = new SongList();

    private boolean loading;

    private boolean hasMore;

    private SpError error;

    private void loadNextPage() {
        if (isActive()) {
            loading = true;
            // The offset sent is the number of songs already held, so after one 50-item page the
            // next request asks from index "50". Setting loading first keeps onScroll from firing
            // a duplicate request while this one is pending.
            requestArgs.putString("index", String.valueOf(lyricsList.size()));
            requestClient.execute(requestArgs, this);
        }
    }

    private void onItemSelected(SongParcel song) {
        if (CursorChecks.isNotNull(listener)) {
            listener.onLyricSelected(song);
        }
    }

    private void notifyListLoaded(SongList list) {
        if (CursorChecks.isNotNull(listener)) {
            listener.onLyricsLoaded(list);
        }
    }

    @Override
    public void onSuccess(Object result) {
        // Whether or not the fragment is active, the page is merged into lyricsList, so data that
        // arrives while the fragment is inactive is kept for later.
        loading = false;
        error = null;
        SongList list = (SongList) result;
        // The total from the latest response replaces the stored total. For example, holding 50 of
        // a total of 120 gives hasMore true, and after the third page 120 of 120 gives false.
        int total = list.getTotal();
        lyricsList.addAll(list);
        lyricsList.setTotal(total);
        hasMore = lyricsList.size() < total;
        // The adapter and listener are only refreshed while active; the list itself was updated
        // above regardless.
        if (isActive()) {
            adapter.notifyDataSetChanged();
            notifyListLoaded(lyricsList);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The first page is requested on a fresh start or when no request has been made yet.
        // Otherwise the list already held is reported again.
        if (CursorChecks.isNull(savedInstanceState) || !requestArgs.containsKey("index")) {
            loadNextPage();
        } else {
            notifyListLoaded(lyricsList);
        }
        // Refreshes the adapter that onViewCreated created, so a retained list shows up again in
        // the new view.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // An activity that does not implement the interface leaves listener null, and the
            // notify helpers then skip the call.
            listener = (LyricsSearchListener) activity;
        } catch (ClassCastException e) {
            // Do nothing
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true); // 回転時の処理

        // Because the instance is retained, this block runs only on first creation, so the
        // accumulated "index" in requestArgs survives recreation.
        if (CursorChecks.isNull(requestClient)) {
            FragmentActivity activity = getActivity();
            requestClient = new LyricsClient(activity, RequestType.LYRICS).createRequest();

            Bundle args = getArguments();
            // Copies the arguments, so the "index" and "maxCount" entries written later do not
            // change the fragment's own argument bundle.
            requestArgs = CursorChecks.isNotNull(args) ? new Bundle(args) : new Bundle();
            // Each request asks for at most 50 songs, which is the page size the "index" offset
            // advances by.
            requestArgs.putString("maxCount", String.valueOf(50));
        }

        // The image loader is outside the once-only block and is rebuilt on every onCreate.
        lyricsLoader = GlideHelper.withFragment(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_lyrics_search, container, false);
        listView = (ListView) view.findViewById(android.R.id.list);
        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Header rows shift list positions, so they are subtracted to get the adapter index. The
        // trailing row is disabled through isEnabled, so clicks land only on song rows.
        position -= listView.getHeaderViewsCount();
        onItemSelected((SongParcel) adapter.getItem(position));
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // No automatic load while a request is pending, after an error (only retry clears it) or
        // when no more pages exist.
        if (isLoading() || hasError() || !canLoadMore()) {
            return;
        }
        // Prefetches within 10 rows of the end. With 50 songs plus the trailing row,
        // totalItemCount is 51, so a first visible row of 35 with 6 visible gives 41, which
        // reaches 51 - 10 = 41 and loads. A count of zero visible items is ignored before layout.
        if (visibleItemCount != 0 && (firstVisibleItem + visibleItemCount) >= (totalItemCount - 10)) {
            loadNextPage();
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Do nothing
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The adapter must exist before onActivityCreated, which calls notifyDataSetChanged on it.
        adapter = new LyricsAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        listView.setOnScrollListener(this);
    }

    @Override
    public void onError(SpError error) {
        loading = false;
        // The stored error blocks scroll loading and switches the trailing row to its error state
        // until retry clears it.
        this.error = error;
        if (isActive()) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * When the fragment is not added, these helpers report loading, no error and no more pages, so
     * scrolling and the adapter add no requests.
     */
    private boolean hasError() {
        return isAdded() && error != null;
    }

    private boolean canLoadMore() {
        return isAdded() && hasMore;
    }

    private boolean isLoading() {
        return !isAdded() || loading;
    }

    public interface LyricsSearchListener {

        void onLyricsLoaded(SongList lyrics);

        void onLyricSelected(SongParcel song);

    }

    private static class LoadingViewHolder {

        ViewAnimator toggle;

        ProgressBar progress;

        TextView message;

        Button retryButton;

    }

    private static class LyricsItemViewHolder {

        ImageView kashiMessage;
        TextView title;
        TextView artist;
        TextView album;
        TextView duration;
        ImageView userIcon;
        TextView userName;

    }

    private class LyricsAdapter extends BaseAdapter {

        private final LayoutInflater inflater;

        LyricsAdapter() {
            inflater = LayoutInflater.from(getActivity());
        }

        /**
         * The error is cleared first so the trailing row switches back to progress. The loading
         * guard stops a second request if one is already in flight.
         */
        private void retry(View view) {
            error = null;
            if (!isLoading()) {
                loadNextPage();
            }
            notifyDataSetChanged();
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public int getCount() {
            // Adds one trailing row for an empty list that is still loading, for more pages or for
            // an error. For example, 50 songs with hasMore give 51, and a finished list with no
            // error gives exactly its size.
            int count = lyricsList.size();
            if (isLoading() && lyricsList.size() == 0
                    || canLoadMore()
                    || hasError()) {
                ++count;
            }
            return count;
        }

        @Override
        public Object getItem(int position) {
            // Positions past the song list belong to the trailing row and yield null.
            switch (getItemViewType(position)) {
                case 0:
                    return lyricsList.get(position);
                case 1:
                    return null;
            }
            return null;
        }

        @Override
        public long getItemId(int position) {
            // Song rows use their position as id, and the trailing row uses -1.
            return getItemViewType(position) == 0 ? position : -1;
        }

        // 0: lyrics row, 1: loading/error row
        @Override
        public int getItemViewType(int position) {
            return position < lyricsList.size() ? 0 : 1;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            FragmentActivity activity = getActivity();
            switch (getItemViewType(position)) {
                case 0:
                    if (CursorChecks.isNull(view)) {
                        view = inflater.inflate(R.layout.list_item_lyrics, parent, false);
                        LyricsItemViewHolder holder = new LyricsItemViewHolder();
                        holder.kashiMessage = (ImageView) view.findViewById(R.id.lyrics_kashi_message);
                        holder.title = (TextView) view.findViewById(R.id.lyrics_title);
                        holder.artist = (TextView) view.findViewById(R.id.lyrics_artist);
                        holder.album = (TextView) view.findViewById(R.id.lyrics_album);
                        holder.duration = (TextView) view.findViewById(R.id.lyrics_duration);
                        holder.userIcon = (ImageView) view.findViewById(R.id.lyrics_post_user_icon);
                        holder.userName = (TextView) view.findViewById(R.id.lyrics_post_user_name);

                        view.setTag(holder);
                    }

                    LyricsItemViewHolder holder = (LyricsItemViewHolder) view.getTag();
                    final SongParcel item = (SongParcel) getItem(position);
                    // The indicator is shown only when the value equals "1", and
                    // ObjectsCompat.equals tolerates a null value.
                    holder.kashiMessage.setVisibility(ObjectsCompat.equals(item.getKashiMesse(), "1") ? View.VISIBLE : View.GONE);
                    holder.title.setText(item.getTitle());
                    holder.artist.setText(item.getArtist());
                    holder.album.setText(item.getAlbum());

                    // 歌詞タイプの種別に従って、表記を変更する。
                    if (LyricsFormat.TXT.equals(item.getLyricsType())) {
                        holder.duration.setText(R.string.valvotia_lyrics_type_txt);
                    } else {
                        // getDuration() is divided by 1000 before formatting, so 245000 is passed
                        // as 245.
                        holder.duration.setText(MediaUtils.formatDuration(activity, item.getDuration() / 1000));
                    }

                    String checkUserIcon = item.getPostUserName();
                    holder.userName.setText(checkUserIcon);
                    // PLユーザーアイコン
                    String iconUrl = MediaUtils.photoUrl(item);
                    // The icon URL is loaded with a circular crop, and the default user drawable
                    // is set as the placeholder.
                    lyricsLoader.load(iconUrl)
                            .circleCrop()
                            .placeholder(R.drawable.ic_lyrics_post_user_default)
                            .into(holder.userIcon);
                    break;
                case 1:
                    if (CursorChecks.isNull(view)) {
                        view = inflater.inflate(R.layout.list_item_loading, parent, false);
                        LoadingViewHolder lHolder = new LoadingViewHolder();
                        lHolder.toggle = (ViewAnimator) view.findViewById(android.R.id.toggle);
                        lHolder.progress = (ProgressBar) view.findViewById(android.R.id.progress);
                        lHolder.retryButton = (Button) view.findViewById(android.R.id.button1);
                        // The click handler is attached once at inflation, and retry reads the
                        // fragment's state when clicked, so a recycled row still acts on current
                        // data.
                        lHolder.retryButton.setOnClickListener(v -> retry(v));

                        lHolder.message = (TextView) view.findViewById(android.R.id.text1);

                        view.setTag(lHolder);
                    }
                    LoadingViewHolder lHolder = (LoadingViewHolder) view.getTag();
                    if (hasError()) {
                        // Child 1 of the animator is the error panel and child 0 is the progress
                        // panel.
                        lHolder.toggle.setDisplayedChild(1);
                        lHolder.message.setText(ErrorMessages.getMessage(activity, error));
                    } else {
                        lHolder.toggle.setDisplayedChild(0);
                        lHolder.message.setText("Loading...");
                    }
                    break;
            }
            return view;
        }

        @Override
        public int getViewTypeCount() {
            // Matches the two values from getItemViewType, so a recycled view always carries the
            // holder type its branch casts to.
            return 2;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public boolean isEnabled(int position) {
            return getItemViewType(position) == 0;
        }

    }
}
