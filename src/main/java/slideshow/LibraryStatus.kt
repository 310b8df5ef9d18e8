package slideshow

import app.recovery.Problem

/** What an album picker shows about a slideshow library besides its albums. */
sealed class LibraryStatus {
    object Loading : LibraryStatus()

    /** Nothing to report. */
    object Empty : LibraryStatus()

    class Unavailable(val error: Problem) : LibraryStatus()
}
