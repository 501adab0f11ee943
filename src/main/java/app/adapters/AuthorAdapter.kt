/*
 * Shows AuthorItem entries as cards in a RecyclerView, each with a name and a book count, in
 * either a normal mode or a multi-select mode. In normal mode, a tap or long press on the card
 * content reports the author through the AuthorClickListener. In multi-select mode, taps toggle
 * the author in the adapter's own selection list. The owner supplies the list with setItems and
 * changes the mode and selected author through the setters. bind reads these flags each time a
 * card is bound, so a change shows on a card when it is next bound. On checked cards the count
 * view sits further from the end edge, set at once on bind or animated when toggled.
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
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.booksearch.ActivityHelper
import listeners.AuthorClickListener
import com.google.android.material.card.MaterialCardView
import com.dalbera.booklibrary.R
import com.dalbera.booklibrary.room.AuthorItem

class AuthorAdapter(private val callback: AuthorClickListener, val mContext: Context) : RecyclerView.Adapter<AuthorAdapter.AuthorViewHolder>() {
    /**
     * The list is indexed by adapter position and is replaced as a whole by setItems.
     */
    private var mItems = ArrayList<AuthorItem>()
    /**
     * In multi-select mode this author's card is checked and highlighted, and its click listener
     * is removed, so it cannot be toggled off.
     */
    private var selectedAuthor: AuthorItem? = null
    private var multiSelect = false
    /**
     * Authors toggled on in multi-select mode. Membership is tested with AuthorItem equality, both
     * here and in bind.
     */
    private val selectedItems = ArrayList<AuthorItem>()

    fun setSelectedAuthor(author: AuthorItem?) { selectedAuthor = author }
    fun getSelectedAuthor() = selectedAuthor
    fun setMultiSelect(on: Boolean) { multiSelect = on }
    fun isMultiSelect() = multiSelect
    fun getSelectedItems() = selectedItems

    init {
        // Stable ids come from getItemId, which uses the hash code of the author's name.
        setHasStableIds(true)
    }

    fun setItems(list: ArrayList<AuthorItem>) {
        // Keeps the caller's list itself rather than a copy and redraws every card.
        mItems = list
        notifyDataSetChanged()
    }

    inner class AuthorViewHolder (v: View) : RecyclerView.ViewHolder(v) {
        // Margins of the count view in pixels: 16dp base, plus 28dp while the card is checked.
        val baseMargin = ActivityHelper.dpToPx(16, mContext)
        val extraMargin = ActivityHelper.dpToPx(28, mContext)

        private val cardView = v.findViewById<MaterialCardView>(R.id.cv_author)
        private val contentLayout = v.findViewById<ConstraintLayout>(R.id.cl_author)
        private val faceView = v.findViewById<ImageView>(R.id.iv_author_face)
        private val nameView = v.findViewById<TextView>(R.id.tv_author)
        val countView = v.findViewById<TextView>(R.id.tv_num_books)

        /**
         * Sets the checked state, margin and listeners for the current mode first, then the name
         * and count texts, which are the same in both modes.
         */
        fun bind(authorItem: AuthorItem) {
            if (multiSelect) {
                setLongClickAlpha(authorItem)
                // A card is checked either when the user toggled it or when it is the selected
                // author.
                if (selectedItems.contains(authorItem) || selectedAuthor == authorItem) {
                    expandCountMargin()
                    cardView.isChecked = true
                    // Skips the checked-state transition, so a recycled card shows its state at
                    // once instead of animating.
                    cardView.jumpDrawablesToCurrentState()
                }
                else {
                    collapseCountMargin()
                    cardView.isChecked = false
                    cardView.jumpDrawablesToCurrentState()
                }
            } else {
                // Normal mode undoes any highlight, margin or toggle listener that a recycled card
                // may still carry from multi-select mode.
                collapseCountMargin()

                cardView.isChecked = false
                contentLayout.background = null
                contentLayout.setOnClickListener {
                    onAuthorClick(it)
                }
                contentLayout.setOnLongClickListener {
                    onAuthorLongClick(authorItem, it)
                }
            }

            // The colour is reset on every bind because a recycled view may still hold the gray
            // set for an empty name.
            nameView.setTextColor(ContextCompat.getColor(mContext, R.color.colorTitle))

            countView.text = "${authorItem.count}"
            // An empty name shows a placeholder string in light gray.
            if (authorItem.name.isEmpty()) {
                nameView.setText(R.string.no_author)
                nameView.setTextColor(Color.parseColor("#d3d3d3"))
            }
            else {
                nameView.text = authorItem.name
            }
        }

        // ---------- Helper methods ----------
        // Highlights the card in multi-select mode when it is the selected author or has no name.
        private fun setLongClickAlpha(authorItem: AuthorItem) {
            // Resolve the highlight color used for the card background.
            val typedValue = TypedValue()
            mContext.theme.resolveAttribute(R.attr.cardHighlightBackground, typedValue, true)
            val longClickColor = typedValue.data

            // Other named authors get a toggle listener. The selected author and nameless authors
            // get the highlight and lose their click listener.
            if (selectedAuthor != authorItem && authorItem.name.isNotEmpty()) {
                contentLayout.background = null
                contentLayout.setOnClickListener {
                    toggleSelection(it, authorItem)
                }
            }
            else {
                val gradientDrawable = GradientDrawable()
                gradientDrawable.setColor(longClickColor)
                contentLayout.background = gradientDrawable
                contentLayout.setOnClickListener(null)
            }
        }

        private fun onAuthorClick(view: View) {
            // adapterPosition is NO_POSITION while the item is being removed or a layout is
            // pending, so this check stops the list from being indexed with -1.
            if (this.adapterPosition != RecyclerView.NO_POSITION) {
                callback.onAuthorClick(mItems[this.adapterPosition])
            }
        }

        private fun onAuthorLongClick(authorItem: AuthorItem, view: View): Boolean {
            // Nameless authors do not reach the callback, but the long press is still consumed by
            // returning true.
            if (authorItem.name.isNotEmpty()) {
                callback.onAuthorLongClick(authorItem)
            }
            return true
        }

        private fun expandCountMargin() {
            val params = countView.layoutParams as ConstraintLayout.LayoutParams
            params.marginEnd = baseMargin + extraMargin
            countView.layoutParams = params
        }

        private fun collapseCountMargin() {
            val params = countView.layoutParams as ConstraintLayout.LayoutParams
            params.marginEnd = baseMargin
            countView.layoutParams = params
        }

        private fun animateCollapse() {
            val anim = object : Animation(){
                override fun applyTransformation(interpolatedTime : Float, t: Transformation) {
                    val params = countView.layoutParams as ConstraintLayout.LayoutParams
                    // For example, if the margins come out as 32 and 56 px, then halfway through
                    // (interpolatedTime 0.5) distance is 28 and marginEnd is 60.
                    val distance = extraMargin * (1 - interpolatedTime)
                    params.marginEnd = (baseMargin + distance).toInt()
                    countView.layoutParams = params
                }
            }

            // Collapsing takes 300 ms, while expanding takes 200 ms.
            anim.duration = 300
            countView.startAnimation(anim)
        }

        private fun animateExpand() {
            val anim = object : Animation() {
                override fun applyTransformation(interpolatedTime : Float, t: Transformation) {
                    val params = countView.layoutParams as ConstraintLayout.LayoutParams
                    val distance = extraMargin * interpolatedTime
                    params.marginEnd = (baseMargin + distance).toInt()
                    countView.layoutParams = params
                }
            }

            anim.duration = 200
            countView.startAnimation(anim)
        }

        private fun toggleSelection(view: View, authorItem: AuthorItem) {
            // Flips the card first, then uses the new state to decide whether to add or remove the
            // author and which animation to run.
            cardView.isChecked = !cardView.isChecked
            if (cardView.isChecked) {
                selectedItems.add(authorItem)
                animateExpand()
            } else {
                // Removes the first entry equal to this author.
                selectedItems.remove(authorItem)
                animateCollapse()
            }
        }
    }

    override fun getItemCount() : Int {
        return mItems.count()
    }

    override fun getItemId(position: Int) : Long {
        return mItems[position].name.hashCode().toLong()
    }

    // Replaces the content of a layout.
    @SuppressLint("ClickableViewAccessibility")
    override fun onBindViewHolder(holder: AuthorViewHolder, position: Int) {
        holder.bind(mItems[position])
    }

    // Called by the LayoutManager when it needs a new view.
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) : AuthorViewHolder {
        // attachToRoot is false because RecyclerView adds the view to the parent itself.
        val view = LayoutInflater.from(parent.context).inflate(R.layout.card_author, parent, false)
        return AuthorViewHolder(view)
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
    }
}
