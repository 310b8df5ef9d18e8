package app.mediastore

import androidx.media3.common.MediaItem
import app.mediastore.MediaStoreItemsKt.getNumberOfTracks
import app.mediastore.MediaStoreItemsKt.getNumberOfTracksForArtist
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.mediastore.MediaStoreStandIn

/** The library's queries against the MediaStore filled from the sample folder. */
@RunWith(RobolectricTestRunner::class)
class MediaStoreRepositoryTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Property initializers run in declaration order, so the sample rows are installed before the
     * repository is built and its resolver already sees them.
     */
    private val media = MediaStoreStandIn.install(app)
    private val repository = MediaStoreRepository(app, app.contentResolver)

    private fun titles(items: List<MediaItem>) = items.map { it.mediaMetadata.title.toString() }

    @Test
    fun tracksAreTheMusicInTitleOrderAndAnAlbumsTracksInTrackOrder() = runBlocking {
        // The ringtone (Chime) is no music.
        assertEquals(
            listOf("Harbor Lights", "Harbor Song", "Lanterns", "Northbound", "Open Window",
                "Paper Skies", "Quiet Rooms", "Slow Current"),
            titles(repository.observeTracks().first())
        )
        val quietRooms = "content:audio:album:" + media.albumId("Quiet Rooms")
        // An album's tracks come in track order, not title order, and the one-shot getAlbumTracks
        // must match the first emission of the observed flow.
        assertEquals(listOf("Quiet Rooms", "Open Window", "Harbor Song"),
            titles(repository.observeAlbumTracks(quietRooms).first()))
        assertEquals(titles(repository.observeAlbumTracks(quietRooms).first()),
            titles(repository.getAlbumTracks(quietRooms)))
    }

    @Test
    fun anArtistsAlbumsCountTheArtistsOwnTracks() = runBlocking {
        val harborLights = "content:audio:artist:" + media.artistId("The Harbor Lights")
        val albums = repository.getArtistAlbums(harborLights)
        assertEquals(listOf("Evening Tide", "Quiet Rooms"), titles(albums))
        assertEquals(listOf(3, 3), albums.map { getNumberOfTracks(it.mediaMetadata) })
        // Quiet Rooms has three tracks in all but only one by this artist, so the two counts
        // differ: 3 and 1.
        assertEquals(listOf(3, 1), albums.map { getNumberOfTracksForArtist(it.mediaMetadata) })
        assertEquals(listOf("Harbor Lights", "Harbor Song", "Lanterns", "Slow Current"),
            titles(repository.getArtistTracks(harborLights)))
    }
}
