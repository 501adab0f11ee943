/*
 * Shows genre cards with their book counts in a RecyclerView and works in two modes chosen by
 * selectionMode. In normal mode a tap or long press on a card is passed to the GenreCallback. In
 * selection mode taps instead toggle a card's checked state, add or remove the genre in
 * selectedGenres, and animate the count's end margin. The query genre and the entry with an empty
 * name are instead shaded and cannot be tapped. bind reads selectionMode, selectedGenre and
 * selectedGenres on every call, so set them before assigning items, because that assignment is
 * what redraws the rows.
 */
package app.adapters

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.Transformation
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import app.booksearch.ActivityHelper
import com.google.android.material.card.MaterialCardView
import com.dalbera.booklibrary.R
import com.dalbera.booklibrary.room.GenreItem

import callbacks.GenreCallback

/**
 * The callback receives taps and long presses in normal mode only. The context is used to inflate
 * rows, convert dp to pixels, resolve theme attributes and read colours.
 */
class GenreAdapter(private val callback: GenreCallback, val context: Context)
    : RecyclerView.Adapter<GenreAdapter.GenreViewHolder>() {

    /**
     * Only assigning a new list redraws every row. Adding to or removing from the current list in
     * place does not notify the RecyclerView.
     */
    var items = ArrayList<GenreItem>()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    /**
     * This flag is read in bind, so changing it affects only rows bound afterwards.
     */
    var selectionMode: Boolean = false
    /**
     * This genre is shown checked and shaded in selection mode, but it is never added to
     * selectedGenres.
     */
    var selectedGenre: GenreItem? = null
    /**
     * Holds the genres the user has checked. It is filled and emptied only by handleCardClick.
     */
    val selectedGenres = ArrayList<GenreItem>()

    init {
        setHasStableIds(true)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun getItemId(position: Int): Long {
        // The id comes from the genre name, so a row keeps its identity when only its count
        // changes.
        return items[position].name.hashCode().toLong()
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onBindViewHolder(holder: GenreViewHolder, position: Int) {
        holder.bind(items[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GenreViewHolder {
        val view = LayoutInflater.from(context).inflate(
            R.layout.card_genre,
            parent,
            false
        )
        return GenreViewHolder(view)
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
    }

    /* ViewHolder class */
    inner class GenreViewHolder(itemView: View)
        : RecyclerView.ViewHolder(itemView) {

        private val container = itemView.findViewById<ConstraintLayout>(R.id.cl_genre)
        private val card = itemView.findViewById<MaterialCardView>(R.id.cv_genre)
        private val titleView = itemView.findViewById<TextView>(R.id.text)

        val countView = itemView.findViewById<TextView>(R.id.tv_num_books)

        /**
         * Margins are in pixels, so the checked end margin is baseMargin plus extraMargin.
         */
        val baseMargin = ActivityHelper.dpToPx(16, context)
        val extraMargin = ActivityHelper.dpToPx(28, context)

        private fun animateMarginIn() {
            val anim = object : Animation() {
                override fun applyTransformation(
                    interpolatedTime: Float,
                    t: Transformation?
                ) {
                    val params = countView.layoutParams as ConstraintLayout.LayoutParams
                    // The margin grows linearly with interpolatedTime, reaching baseMargin +
                    // extraMargin / 2 halfway through the 200 ms. Reassigning layoutParams makes
                    // the view lay out again on each frame.
                    params.marginEnd = (baseMargin + (extraMargin * interpolatedTime)).toInt()
                    countView.layoutParams = params
                }
            }

            anim.duration = 200
            countView.startAnimation(anim)
        }

        private fun animateMarginOut() {
            val anim = object : Animation() {
                override fun applyTransformation(
                    interpolatedTime: Float,
                    t: Transformation?
                ) {
                    val params = countView.layoutParams as ConstraintLayout.LayoutParams
                    // This mirrors animateMarginIn, shrinking from the expanded margin back to
                    // baseMargin over 300 ms.
                    params.marginEnd = (baseMargin + (extraMargin * (1 - interpolatedTime))).toInt()
                    countView.layoutParams = params
                }
            }

            anim.duration = 300
            countView.startAnimation(anim)
        }

        private fun handleCardClick(holder: GenreViewHolder, adapter: GenreAdapter, genre: GenreItem, v: View) {
            // Toggle card checked state
            holder.card.isChecked = !holder.card.isChecked

            if (holder.card.isChecked) {
                // Membership is checked and removed through GenreItem equality, the same test that
                // bind uses to restore the checked state.
                adapter.selectedGenres.add(genre)
                holder.animateMarginIn()
            } else {
                adapter.selectedGenres.remove(genre)
                holder.animateMarginOut()
            }
        }

        private fun handleGenreClick(adapter: GenreAdapter, holder: GenreViewHolder, v: View) {
            // The item is looked up by the holder's current position when the tap happens, not by
            // the genre it was bound to.
            adapter.callback.onGenreClicked(adapter.items[holder.adapterPosition])
        }

        private fun handleGenreLongClick(genre: GenreItem, adapter: GenreAdapter, v: View): Boolean {
            // A long press on the entry with an empty name does nothing, but returning true still
            // consumes the press.
            if (genre.name.isNotEmpty()) {
                adapter.callback.onGenreLongClicked(genre)
            }
            return true
        }

        /**
         * This sets the margin at once without animation, so a recycled holder does not keep a
         * margin left by earlier animation.
         */
        private fun applyExpandedMargin() {
            val params = countView.layoutParams as ConstraintLayout.LayoutParams
            params.marginEnd = baseMargin + extraMargin
            countView.layoutParams = params
        }

        private fun applyBaseMargin() {
            val params = countView.layoutParams as ConstraintLayout.LayoutParams
            params.marginEnd = baseMargin
            countView.layoutParams = params
        }

        fun bind(genre: GenreItem) {

            // Set card stroke states based on selection mode
            if (selectionMode) {

                // Disable long click options
                card.setOnLongClickListener(null)

                // Resolve card highlight theme attribute
                val typedValue = TypedValue()
                // The resolved data is used directly as a colour, so the attribute must resolve to
                // a colour value.
                context.theme.resolveAttribute(R.attr.cardHighlightBackground, typedValue, true)
                val queryColor = typedValue.data


                // Highlight the query genre and the entry without a genre
                if (selectedGenre == genre || genre.name.isEmpty()) {

                    // Shaded rows get their click listener cleared, so they cannot be toggled.
                    container.background = GradientDrawable().apply {
                        setColor(queryColor)
                    }

                    // Independently disable click
                    card.setOnClickListener(null)
                }

                // Other genres can be selected
                else {

                    // Remove background;
                    container.background = null

                    // Independently enable click
                    card.setOnClickListener { view ->
                        handleCardClick(this@GenreViewHolder, this@GenreAdapter, genre, view)
                    }
                }

                // Set "checked" highlight
                if (selectedGenres.contains(genre) || selectedGenre == genre) {
                    // A row counts as checked if it is in selectedGenres or is the query genre.
                    // Jumping the drawables stops a recycled card from animating its stroke on
                    // bind.
                    applyExpandedMargin()
                    card.isChecked = true
                    card.jumpDrawablesToCurrentState() // Skip animation
                }

                // Remove "checked" highlight
                else {
                    applyBaseMargin()
                    card.isChecked = false
                    card.jumpDrawablesToCurrentState() // Skip animation
                }

            } else {
                // Normal mode clears every selection visual that a recycled holder may have kept
                // from selection mode.
                applyBaseMargin()
                card.isChecked = false
                container.background = null

                card.setOnClickListener { view ->
                    handleGenreClick(this@GenreAdapter, this@GenreViewHolder, view)
                }
                card.setOnLongClickListener { view ->
                    handleGenreLongClick(genre, this@GenreAdapter, view)
                }
            }

            // The title colour is reset on every bind because the empty-name branch below turns it
            // gray, and a recycled holder would otherwise keep that gray.
            titleView.setTextColor(
                ContextCompat.getColor(
                    context,
                    R.color.colorTitle
                )
            )

            countView.text = "${genre.count}"

            // A genre with an empty name stands for books that have no genre, so it shows a fixed
            // label in gray instead of its name.
            if (genre.name.isEmpty()) {
                titleView.setText(R.string.no_genre)
                titleView.setTextColor(Color.parseColor("#d3d3d3"))
            } else {
                titleView.text = genre.name
            }
        }
    }
}
