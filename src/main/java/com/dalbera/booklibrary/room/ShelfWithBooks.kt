/*
 * Pairs one shelf label with the books that belong to it.
 */
package com.dalbera.booklibrary.room

import androidx.annotation.Keep
import app.booklibrary.dao.LabelItem

@Keep
data class ShelfWithBooks(val shelf: LabelItem, val books: List<Book>)
