package com.dalbera.booklibrary.filter

import androidx.annotation.Keep
import com.dalbera.booklibrary.MyApp
import java.io.Serializable

class Filter {
    /**
     * Defaults are read from settings at construction, so MyApp.onCreate must have run first or
     * requireSettings() throws.
     */
    @Keep // For Proguard
    data class FilterItem (
        var sortBy: SortOrder = SortOrder.fromCode(MyApp.requireSettings().filterSortBy), // One of SortOrder
        var readState: Set<Int> = MyApp.requireSettings().filterReadState, // The filters applied to the list
        var lendState: Set<Int> = MyApp.requireSettings().filterLendState, // The filters applied to the list
        var rating: Set<Int> = MyApp.requireSettings().filterRating, // The filters applied to the list
        var shelves: Set<Int> = MyApp.requireSettings().filteredShelves, // The filters applied to the list
        var genres: Set<String> = MyApp.requireSettings().filteredGenres, // The filters applied to the list
        var languages: Set<String> = MyApp.requireSettings().filteredLanguages // The filters applied to the list
    ) : Serializable
}
