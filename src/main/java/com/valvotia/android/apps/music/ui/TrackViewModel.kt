/*
 * Runs track deletion, track loading and ringtone setting as coroutines in the view model scope.
 * Each one wraps its work in CoroutineRunner.run, and the resulting ResultState is handed to
 * dispatchResult, which turns it into a call on the caller's ResultListener. Deletion first
 * removes the track from the playback queue and then deletes it from the repository, looking it up
 * by the media id built from "track" and the numeric id.
 */
package com.valvotia.android.apps.music.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.media3.common.MediaItem
import androidx.lifecycle.viewModelScope
import app.main.AppProvider
import app.mediastore.MediaStoreRepository
import app.mediastore.MediaStoreItemsKt.mediaIdFor
import app.recovery.CoroutineRunner
import app.recovery.OperationFailure
import app.recovery.ResultState
import app.recovery.SuccessResult
import com.valvotia.android.apps.music.media.MediaServiceBinder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.media.setRingtoneFromMediaId

class TrackViewModel(application: Application) : AndroidViewModel(application) {
    private val trackRepository: MediaStoreRepository = AppProvider.provideMediaStoreRepository(application)
    private val mediaLibrary = MediaServiceBinder.getPlaybackControl()
    /**
     * Holds the most recent setRingtone launch; it stays null until the first call.
     */
    private var ringtoneJob: Job? = null

    interface ResultListener<T> {
        fun onLoaded(data: T)
        fun onError(error: Throwable)
    }

    fun deleteTrack(id: Long, listener: ResultListener<Unit>) {
        viewModelScope.launch {
            val result = deleteTrackData(id)
            dispatchResult(result, listener)
        }
    }

    /**
     * onLoaded receives a nullable MediaItem, so a track that getTrack does not find reaches the
     * listener as null rather than as an error.
     */
    fun loadTrack(id: Long, listener: ResultListener<MediaItem?>) {
        viewModelScope.launch {
            val result = loadTrackData(id)
            dispatchResult(result, listener)
        }
    }

    fun setRingtone(id: Long, listener: ResultListener<Unit>) {
        // Cancel a previous run before starting a new one
        ringtoneJob?.cancel()
        // Only this path keeps its Job, so a new run cancels an earlier setRingtone run but never a
        // deleteTrack or loadTrack launch.
        ringtoneJob = viewModelScope.launch {
            val result = setRingtoneData(id)
            dispatchResult(result, listener)
        }
    }

    /**
     * A ResultState that is neither SuccessResult nor OperationFailure triggers no listener
     * callback.
     */
    private fun <T> dispatchResult(result: ResultState<T>, listener: ResultListener<T>) {
        when (result) {
            is SuccessResult -> listener.onLoaded(result.data)
            is OperationFailure -> listener.onError(result.error)
            else -> {}
        }
    }

    private suspend fun deleteTrackData(id: Long) = CoroutineRunner.run {
        // The track leaves the play queue before it is deleted. Only this call moves to
        // Dispatchers.Default; the rest of the block stays on the caller's dispatcher.
        withContext(Dispatchers.Default) {
            mediaLibrary.removeFromQueue(id)
        }

        // When getTrack returns null, listOfNotNull hands an empty list to deleteTracks.
        val track = trackRepository.getTrack(mediaIdFor("track", id))
        val count = trackRepository.deleteTracks(listOfNotNull(track))

        // Any count of zero or less is thrown as an error, even though the track has already left
        // the queue by this point.
        if (count <= 0) {
            throw RuntimeException("Failed to delete a track from MediaStore")
        }
    }

    private suspend fun loadTrackData(id: Long) = CoroutineRunner.run {
        trackRepository.getTrack(mediaIdFor("track", id))
    }

    private suspend fun setRingtoneData(trackId: Long) = CoroutineRunner.run {
        // Uses the Application's ContentResolver rather than one tied to an Activity.
        val contentResolver = getApplication<Application>().contentResolver
        setRingtoneFromMediaId(contentResolver, trackId)
    }
}
