/*
 * Reports taps and long presses on a genre card, and the genre passed may be null.
 */
package callbacks

import com.dalbera.booklibrary.room.GenreItem

/**
 * Callbacks of the genre cards.
 */
interface GenreCallback {
    fun onGenreClicked(genre: GenreItem?)
    fun onGenreLongClicked(genre: GenreItem?)
}
