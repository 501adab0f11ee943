/*
 * Carries one action id and a bundle, by default a fresh empty one per instance. setFilter writes
 * into that bundle and returns the same action for chaining.
 */
package app.navargs

import android.os.Bundle
import androidx.navigation.NavDirections
import com.dalbera.booklibrary.filter.Filter

/**
 * A navigation action with its arguments, as the Directions classes hand them out.
 */
open class NavAction(override val actionId: Int, override val arguments: Bundle = Bundle()) : NavDirections {
    fun setFilter(filter: Filter.FilterItem?): NavAction = apply { arguments.putSerializable("filter", filter) }
}
