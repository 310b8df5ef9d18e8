/*
 * Combines a library spinner, an "all" checkbox and a paged album list into one picker, with a
 * ViewAnimator pane chosen by showStatus. Spinner selections reach LibraryIdListener objects
 * through spinnerListener, and album selections reach AlbumIdListener objects through the callback
 * given to bindAdapterSelection. Checking the box clears albumId and hides the list, and the
 * callback given to bindSelectionListener brings the box back in line when albumId changes.
 * Children's saved state travels inside the private SavedState, not the window's shared container,
 * and albumId is reapplied after the children are restored.
 */
package com.valvotia.android.apps.music.slideshow.widget

import android.content.Context
import android.content.Intent
import android.os.Parcel
import android.os.Parcelable
import android.util.AttributeSet
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.View
import android.widget.AdapterView
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.ViewAnimator

import androidx.core.view.isVisible
import androidx.lifecycle.Lifecycle
import androidx.paging.PagingData
import androidx.recyclerview.widget.RecyclerView

import adapter.items

import com.valvotia.android.apps.music.slideshow.widget.AlbumPickerBindingsKt.bindAdapterSelection
import com.valvotia.android.apps.music.slideshow.widget.AlbumPickerBindingsKt.bindSelectionListener
import jp.welmerex.ValvoTia.R
import library.MediaLibrary
import mediastore.slideshow.AlbumItem
import slideshow.LibraryStatus

import java.util.concurrent.CopyOnWriteArrayList

open class SlideshowAlbumPicker @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * Assigned in init before the spinner is wired, so it exists before spinnerListener can read
     * from it.
     */
    private val libraryAdapter: PickerItemAdapter
    private val albumController = AlbumPickerAdapter()

    private val selectAllCheckBox: CheckBox
    private val switcher: ViewAnimator
    private val librarySpinner: Spinner
    private val albumRecycler: RecyclerView

    /**
     * Copy-on-write lists let the notify loops run over a snapshot, so a callback may add
     * listeners safely mid-loop.
     */
    private val libraryIdListeners = CopyOnWriteArrayList<LibraryIdListener>()
    private val albumIdListeners = CopyOnWriteArrayList<AlbumIdListener>()
    /**
     * Only one recovery listener is kept; setting a new one replaces the old.
     */
    private var recoveryClickListener: RecoveryClickListener? = null

    /**
     * Receives the recovery intent when the library recovery action is clicked.
     */
    interface RecoveryClickListener {
        fun onRecoveryRequested(recoveryIntent: Intent?)
    }

    /**
     * Maps the chosen position to its MediaLibrary and reports libraryName(), or null when the
     * selection is cleared.
     */
    private val spinnerListener: AdapterView.OnItemSelectedListener =
        object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>?, view: View?, position: Int, id: Long,
            ) {
                val item = libraryAdapter.getItem(position)
                notifyLibraryIdListeners(item?.libraryName())
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
                notifyLibraryIdListeners(null)
            }
        }

    interface AlbumIdListener {
        fun onAlbumIdChanged(albumId: String?)
    }

    interface LibraryIdListener {
        fun onLibraryIdChanged(libraryId: String?)
    }

    /**
     * Read from the spinner's current item, not a stored field, so it is null whenever the
     * selection is not a MediaLibrary.
     */
    var libraryId: String?
        get() {
            val current = librarySpinner.selectedItem
            return if (current is MediaLibrary) {
                current.libraryName()
            } else {
                null
            }
        }

        set(value) {
            // Matches on libraryName() and takes the first hit if several libraries share a name;
            // false skips the selection animation.
            val index = libraryAdapter.items().indexOfFirst { it?.libraryName() == value }
            librarySpinner.setSelection(index, false)
        }

    /**
     * Delegates to the adapter's selectedTitle, so the picker keeps no separate album state.
     */
    var albumId: String?
        get() = albumController.selectedTitle
        set(value) {
            albumController.selectedTitle = value
        }

    init {
        val inflater = LayoutInflater.from(context)
        // Inflating into this view must come first, since every findViewById below looks up
        // children of the inflated layout.
        inflater.inflate(R.layout.slideshow_album_picker, this, true)

        libraryAdapter = PickerItemAdapter(context)

        librarySpinner = findViewById<Spinner>(R.id.slideshow_album_picker_libraries).apply {
            adapter = libraryAdapter
            onItemSelectedListener = spinnerListener
        }

        switcher = findViewById(R.id.slideshow_album_picker_switcher)

        // Each selection change reported by albumController is forwarded to the album listeners.
        bindAdapterSelection(albumController) {
            notifyAlbumIdListeners(it as String?)
        }

        albumRecycler = findViewById<RecyclerView>(R.id.slideshow_album_picker_albums).apply {
            // The list shows the adapter wrapped with a load-state footer whose retry action asks
            // albumController to retry the failed page load.
            adapter = albumController.withLoadStateFooter(RetryLoadStateAdapter { albumController.retry() })
        }

        selectAllCheckBox = findViewById<CheckBox>(R.id.slideshow_album_picker_all)
        albumRecycler.isVisible = false
        // Checking means every album, so albumId is cleared and the list hidden; unchecking only
        // shows the list, leaving albumId null until the user picks one.
        selectAllCheckBox.setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked) {
                albumId = null
                albumRecycler.isVisible = false
            } else {
                albumRecycler.isVisible = true
            }
        }
        // Set after the listener is attached so that, if the layout left the box unchecked, the
        // listener runs and clears albumId on startup.
        selectAllCheckBox.isChecked = true

        // Keep the "all" checkbox and the album list in sync with the selected album
        var currentAlbumId = albumId
        // Reacts only when the value differs from the last one seen; e.g. going from "A" to null
        // checks the box and hides the list, and a second null does nothing.
        bindSelectionListener(this) {
            if (currentAlbumId != it) {
                selectAllCheckBox.isChecked = (it == null)
                albumRecycler.isVisible = !selectAllCheckBox.isChecked
                currentAlbumId = it as String?
            }
        }
    }

    /**
     * Duplicates are ignored; a newly added listener gets the current albumId on a posted
     * callback, after the caller's registration returns, rather than synchronously.
     */
    fun addAlbumIdListener(listener: AlbumIdListener) {
        val added = albumIdListeners.addIfAbsent(listener)
        if (added) {
            post { listener.onAlbumIdChanged(albumId) }
        }
    }

    fun addLibraryIdListener(listener: LibraryIdListener) {
        val added = libraryIdListeners.addIfAbsent(listener)
        if (added) {
            post { listener.onLibraryIdChanged(libraryId) }
        }
    }

    private fun notifyAlbumIdListeners(next: String?) {
        albumIdListeners.forEach { listener -> listener.onAlbumIdChanged(next) }
    }

    private fun notifyLibraryIdListeners(next: String?) {
        libraryIdListeners.forEach { listener -> listener.onLibraryIdChanged(next) }
    }

    /**
     * Foreign state goes straight to super. For SavedState, each child is restored from the one
     * hierarchy array built in onSaveInstanceState, and albumId is set only after that.
     */
    override fun onRestoreInstanceState(state: Parcelable?) {
        if (state !is SavedState) {
            super.onRestoreInstanceState(state)
            return
        }
        val ss: SavedState = state
        super.onRestoreInstanceState(ss.getSuperState())
        for (i in 0 until childCount) {
            getChildAt(i).restoreHierarchyState(ss.getHierarchyState())
        }
        albumId = ss.getAlbumId()
    }

    override fun onSaveInstanceState(): Parcelable? {
        val ss = SavedState(super.onSaveInstanceState())
        ss.setHierarchyState(SparseArray())
        for (i in 0 until childCount) {
            getChildAt(i).saveHierarchyState(ss.getHierarchyState())
        }
        ss.setLibraryId(libraryId)
        ss.setAlbumId(albumId)
        ss.setDisplayedChild(switcher.displayedChild)
        return ss
    }

    fun setOnLibraryRecoveryClickListener(listener: RecoveryClickListener) {
        recoveryClickListener = listener
    }

    fun bindAlbums(lifecycle: Lifecycle, albums: PagingData<AlbumItem>) {
        albumController.submitData(lifecycle, albums)
    }

    fun setLibraries(libraries: List<MediaLibrary>) {
        libraryAdapter.apply {
            clear()
            addAll(libraries)
            notifyDataSetChanged()
        }
    }

    fun showStatus(status: LibraryStatus) {
        // Each status maps to one ViewAnimator child: Loading 0, Empty 1, Unavailable 2.
        when (status) {
            is LibraryStatus.Loading -> showLoading()
            is LibraryStatus.Unavailable -> showUnavailable(status)
            is LibraryStatus.Empty -> showEmpty()
        }
    }

    private fun showUnavailable(status: LibraryStatus.Unavailable) {
        switcher.displayedChild = 2
        val recoveryButton = findViewById<TextView>(R.id.slideshow_album_picker_recovery)
        // The recovery button is shown only when the error carries a recovery; a click passes its
        // intent to whichever recoveryClickListener is set at click time.
        status.error.recovery?.let { recovery ->
            recoveryButton.isVisible = true
            recoveryButton.setText(recovery.getAction())
            recoveryButton.setOnClickListener { recoveryClickListener?.onRecoveryRequested(recovery.getIntent()) }
        } ?: run {
            recoveryButton.isVisible = false
        }

        val errorMessage = findViewById<TextView>(R.id.slideshow_album_picker_message)
        errorMessage.setText(status.error.description)
    }

    private fun showLoading() {
        switcher.displayedChild = 0
    }

    private fun showEmpty() {
        switcher.displayedChild = 1
    }

    // Children's state is kept in SavedState instead of the shared container
    override fun dispatchSaveInstanceState(container: SparseArray<Parcelable>?) {
        // Only this view's own onSaveInstanceState runs here, so ids from the inflated layout
        // never enter the window-wide container.
        dispatchFreezeSelfOnly(container)
    }

    override fun dispatchRestoreInstanceState(container: SparseArray<Parcelable>?) {
        dispatchThawSelfOnly(container)
    }

    /**
     * Carries the children's hierarchy state plus the picker's ids and pane index; the Parcel
     * constructor and writeToParcel must keep the same field order.
     */
    private class SavedState : BaseSavedState {

        private var hierarchyState: SparseArray<Parcelable>? = null
        private var libraryId: String? = null
        private var albumId: String? = null
        private var displayedChild = 0

        constructor(state: Parcelable?) : super(state)

        constructor(input: Parcel, loader: ClassLoader?) : super(input) {
            // Reads fields in exactly the order writeToParcel writes them; loader resolves the
            // Parcelable classes stored inside the sparse array.
            hierarchyState = input.readSparseArray(loader)
            libraryId = input.readString()
            albumId = input.readString()
            displayedChild = input.readInt()
        }

        override fun writeToParcel(dest: Parcel, flags: Int) {
            super.writeToParcel(dest, flags)
            dest.writeSparseArray(hierarchyState)
            dest.writeString(libraryId)
            dest.writeString(albumId)
            dest.writeInt(displayedChild)
        }

        fun getHierarchyState(): SparseArray<Parcelable>? = hierarchyState

        fun setHierarchyState(hierarchyState: SparseArray<Parcelable>?) {
            this.hierarchyState = hierarchyState
        }

        fun getAlbumId(): String? = albumId

        fun setAlbumId(albumId: String?) {
            this.albumId = albumId
        }

        fun setDisplayedChild(displayedChild: Int) {
            this.displayedChild = displayedChild
        }

        fun setLibraryId(libraryId: String?) {
            this.libraryId = libraryId
        }

        @Suppress("DEPRECATION")
        companion object {
            /**
             * A ClassLoaderCreator lets the system pass a class loader for the nested child
             * states; the plain variant passes null instead.
             */
            @JvmField
            val CREATOR: Parcelable.ClassLoaderCreator<SavedState> =
                object : Parcelable.ClassLoaderCreator<SavedState> {
                    override fun createFromParcel(input: Parcel): SavedState {
                        return SavedState(input, null)
                    }

                    override fun createFromParcel(input: Parcel, loader: ClassLoader?): SavedState {
                        return SavedState(input, loader)
                    }

                    override fun newArray(size: Int): Array<SavedState?> {
                        return arrayOfNulls(size)
                    }
                }
        }
    }
}
