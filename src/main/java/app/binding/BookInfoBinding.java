/*
 * Gives typed access to the views of the fragment_book_info layout, whose root is a ScrollView.
 * inflate builds that layout and passes its root to bind, which looks up each required child by
 * resource ID in a fixed order, hands two included sub-layouts to their own binding classes, and
 * either returns a fully filled instance or throws naming the first ID it could not find. Once
 * built, an instance only hands out the references it was given and holds no other state.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.imageview.ShapeableImageView;
import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.dalbera.booklibrary.R;

import util.ViewBindingHelper;

// Binding class for the fragment BookInfo

public final class BookInfoBinding {
    /**
     * Root of the layout; bind requires it to be a ScrollView and getRootView returns it.
     */
    @NonNull
    private final ScrollView rootView;

    /**
     * Filled from tv_author.
     */
    @NonNull
    public final TextView authorText;

    /**
     * Nested binding built by LendLayoutBinding.bind from the layout_lend view, so the children of
     * that sub-layout are reached through it rather than through this class.
     */
    @NonNull
    public final LendLayoutBinding lendLayout;

    /**
     * Filled from tv_buy.
     */
    @NonNull
    public final TextView buyText;

    /**
     * Filled from cv_borrowed; this card is a separate view from borrowedLayout, which wraps
     * layout_borrowed.
     */
    @NonNull
    public final MaterialCardView borrowedCard;

    /**
     * Filled from tv_description.
     */
    @NonNull
    public final TextView descriptionText;

    /**
     * Filled from cv_description.
     */
    @NonNull
    public final MaterialCardView descriptionCard;

    /**
     * Filled from tv_genre.
     */
    @NonNull
    public final TextView genreText;

    /**
     * Filled from tv_isbn.
     */
    @NonNull
    public final TextView isbnText;

    /**
     * Filled from tv_language; languageHeaderText holds its header.
     */
    @NonNull
    public final TextView languageText;

    /**
     * Filled from tv_language_header.
     */
    @NonNull
    public final TextView languageHeaderText;

    /**
     * Filled from cv_lend; this card is a separate view from lendLayout, which wraps layout_lend.
     */
    @NonNull
    public final MaterialCardView lendCard;

    /**
     * Filled from cv_notes.
     */
    @NonNull
    public final MaterialCardView notesCard;

    /**
     * Filled from tv_notes.
     */
    @NonNull
    public final TextView notesText;

    /**
     * Filled from tv_pages; pagesHeaderText holds its header.
     */
    @NonNull
    public final TextView pagesText;

    /**
     * Filled from tv_pages_header.
     */
    @NonNull
    public final TextView pagesHeaderText;

    /**
     * Filled from iv_bookcover_background and typed as AppCompatImageView, unlike the cover image
     * itself.
     */
    @NonNull
    public final AppCompatImageView coverBackgroundImage;

    /**
     * Filled from iv_bookcover as a ShapeableImageView.
     */
    @NonNull
    public final ShapeableImageView coverImage;

    /**
     * Filled from tv_shelf.
     */
    @NonNull
    public final TextView shelfText;

    /**
     * Filled from tv_title.
     */
    @NonNull
    public final TextView titleText;

    /**
     * Filled from the view with ID tv_year_publishead_header.
     */
    @NonNull
    public final TextView yearPublishedHeaderText;

    /**
     * Filled from tv_year_published.
     */
    @NonNull
    public final TextView yearPublishedText;

    /**
     * Nested binding built by BorrowedDetailsBinding.bind from the layout_borrowed view.
     */
    @NonNull
    public final BorrowedDetailsBinding borrowedLayout;

    /**
     * Filled from cPb_read_state.
     */
    @NonNull
    public final CircularProgressIndicator readStateProgress;

    /**
     * Filled from rb_rating.
     */
    @NonNull
    public final RatingBar ratingBar;

    /**
     * Filled from tv_read_percentage.
     */
    @NonNull
    public final TextView readPercentageText;

    /**
     * Filled from helperViewYear and typed only as View.
     */
    @NonNull
    public final View yearHelperView;

    /**
     * Filled from helperViewLanguage and typed only as View.
     */
    @NonNull
    public final View languageHelperView;

    /**
     * Filled from helperViewPages and typed only as View.
     */
    @NonNull
    public final View pagesHelperView;

    /**
     * Filled from view_read_state and typed only as View.
     */
    @NonNull
    public final View readStateView;

    /**
     * Filled from view_shelf and typed only as View.
     */
    @NonNull
    public final View shelfView;

    /**
     * Filled from focus_view and typed only as View.
     */
    @NonNull
    public final View focusView;

    /**
     * Private so only bind creates instances, after every lookup has succeeded. The parameters
     * largely follow bind's lookup order rather than the field declaration order, so adding a view
     * means editing the field, this list, the assignments and the call in bind together.
     */
    private BookInfoBinding(
            @NonNull ScrollView rootView,
            @NonNull CircularProgressIndicator readStateProgress,
            @NonNull MaterialCardView borrowedCard,
            @NonNull MaterialCardView descriptionCard,
            @NonNull MaterialCardView lendCard,
            @NonNull MaterialCardView notesCard,
            @NonNull View focusView,
            @NonNull View languageHelperView,
            @NonNull View pagesHelperView,
            @NonNull View yearHelperView,
            @NonNull ShapeableImageView coverImage,
            @NonNull AppCompatImageView coverBackgroundImage,
            @NonNull BorrowedDetailsBinding borrowedLayout,
            @NonNull LendLayoutBinding lendLayout,
            @NonNull RatingBar ratingBar,
            @NonNull TextView textView21,
            @NonNull TextView textView22,
            @NonNull TextView authorText,
            @NonNull TextView buyText,
            @NonNull TextView descriptionText,
            @NonNull TextView genreText,
            @NonNull TextView isbnText,
            @NonNull TextView languageText,
            @NonNull TextView languageHeaderText,
            @NonNull TextView notesText,
            @NonNull TextView pagesText,
            @NonNull TextView pagesHeaderText,
            @NonNull TextView readPercentageText,
            @NonNull TextView shelfText,
            @NonNull TextView titleText,
            @NonNull TextView yearPublishedHeaderText,
            @NonNull TextView yearPublishedText,
            @NonNull View readStateView,
            @NonNull View shelfView

    ) {
        this.rootView = rootView;
        this.readStateProgress = readStateProgress;
        this.borrowedCard = borrowedCard;
        this.descriptionCard = descriptionCard;
        this.lendCard = lendCard;
        this.notesCard = notesCard;
        this.focusView = focusView;
        this.languageHelperView = languageHelperView;
        this.pagesHelperView = pagesHelperView;
        this.yearHelperView = yearHelperView;
        this.coverImage = coverImage;
        this.coverBackgroundImage = coverBackgroundImage;
        this.borrowedLayout = borrowedLayout;
        this.lendLayout = lendLayout;
        this.ratingBar = ratingBar;
        this.authorText = authorText;
        this.buyText = buyText;
        this.descriptionText = descriptionText;
        this.genreText = genreText;
        this.isbnText = isbnText;
        this.languageText = languageText;
        this.languageHeaderText = languageHeaderText;
        this.notesText = notesText;
        this.pagesText = pagesText;
        this.pagesHeaderText = pagesHeaderText;
        this.readPercentageText = readPercentageText;
        this.shelfText = shelfText;
        this.titleText = titleText;
        this.yearPublishedHeaderText = yearPublishedHeaderText;
        this.yearPublishedText = yearPublishedText;
        this.readStateView = readStateView;
        this.shelfView = shelfView;
    }

    /**
     * Checks each required child in turn with one nested if per view; the first null ends the walk
     * and control falls through to the throw below, with id still holding the ID that failed. For
     * instance, if tv_isbn is missing, every lookup before it has run, none after it has, and the
     * message names tv_isbn. The method never returns null: it either returns an instance or
     * throws.
     */
    public static BookInfoBinding bind(View view) {
        int id;
        id = R.id.cPb_read_state;
        CircularProgressIndicator readStateProgress = ViewBindingHelper.findChildViewById(view, id);
        if (readStateProgress != null) {
            id = R.id.cv_borrowed;
            MaterialCardView borrowedCard = ViewBindingHelper.findChildViewById(view, id);
            if (borrowedCard != null) {
                id = R.id.cv_description;
                MaterialCardView descriptionCard = ViewBindingHelper.findChildViewById(view, id);
                if (descriptionCard != null) {
                    id = R.id.cv_lend;
                    MaterialCardView lendCard = ViewBindingHelper.findChildViewById(view, id);
                    if (lendCard != null) {
                        id = R.id.cv_notes;
                        MaterialCardView notesCard = ViewBindingHelper.findChildViewById(view, id);
                        if (notesCard != null) {
                            // focus_view is required like the text and card views, even though it
                            // is held only as a plain View.
                            id = R.id.focus_view;
                            View focusView = ViewBindingHelper.findChildViewById(view, id);
                            if (focusView != null) {
                                id = R.id.helperViewLanguage;
                                View languageHelperView = ViewBindingHelper.findChildViewById(view, id);
                                if (languageHelperView != null) {
                                    id = R.id.helperViewPages;
                                    View pagesHelperView = ViewBindingHelper.findChildViewById(view, id);
                                    if (pagesHelperView != null) {
                                        id = R.id.helperViewYear;
                                        View yearHelperView = ViewBindingHelper.findChildViewById(view, id);
                                        if (yearHelperView != null) {
                                            id = R.id.iv_bookcover;
                                            ShapeableImageView coverImage = ViewBindingHelper.findChildViewById(view, id);
                                            if (coverImage != null) {
                                                id = R.id.iv_bookcover_background;
                                                AppCompatImageView coverBackgroundImage = ViewBindingHelper.findChildViewById(view, id);
                                                if (coverBackgroundImage != null) {
                                                    // The included sub-layout is first found as a plain
                                                    // View and only then wrapped in its own binding.
                                                    id = R.id.layout_borrowed;
                                                    View borrowedLayout = ViewBindingHelper.findChildViewById(view, id);
                                                    if (borrowedLayout != null) {
                                                        // BorrowedDetailsBinding.bind runs at once, before
                                                        // the remaining lookups here; any exception it
                                                        // throws leaves this method immediately, so the
                                                        // missing-view message at the end is not produced
                                                        // for failures inside that sub-layout.
                                                        BorrowedDetailsBinding _borrowedLayout = BorrowedDetailsBinding.bind(borrowedLayout);
                                                        // id is reassigned only after the nested bind has
                                                        // returned, so a later null still reports the ID of
                                                        // this method's own lookup.
                                                        id = R.id.layout_lend;
                                                        View lendLayout = ViewBindingHelper.findChildViewById(view, id);
                                                        if (lendLayout != null) {
                                                            // Same pattern as the borrowed sub-layout:
                                                            // LendLayoutBinding.bind runs before any later
                                                            // lookup, and its exceptions propagate unchanged.
                                                            LendLayoutBinding _lendLayout = LendLayoutBinding.bind(lendLayout);
                                                            id = R.id.rb_rating;
                                                            RatingBar ratingBar = ViewBindingHelper.findChildViewById(view, id);
                                                            if (ratingBar != null) {
                                                                // textView21 and textView22 must both be present for
                                                                // bind to succeed, like every other ID in this
                                                                // chain.
                                                                id = R.id.textView21;
                                                                TextView textView21 = ViewBindingHelper.findChildViewById(view, id);
                                                                if (textView21 != null) {
                                                                    id = R.id.textView22;
                                                                    TextView textView22 = ViewBindingHelper.findChildViewById(view, id);
                                                                    if (textView22 != null) {
                                                                        id = R.id.tv_author;
                                                                        TextView authorText = ViewBindingHelper.findChildViewById(view, id);
                                                                        if (authorText != null) {
                                                                            id = R.id.tv_buy;
                                                                            TextView buyText = ViewBindingHelper.findChildViewById(view, id);
                                                                            if (buyText != null) {
                                                                                id = R.id.tv_description;
                                                                                TextView descriptionText = ViewBindingHelper.findChildViewById(view, id);
                                                                                if (descriptionText != null) {
                                                                                    id = R.id.tv_genre;
                                                                                    TextView genreText = ViewBindingHelper.findChildViewById(view, id);
                                                                                    if (genreText != null) {
                                                                                        id = R.id.tv_isbn;
                                                                                        TextView isbnText = ViewBindingHelper.findChildViewById(view, id);
                                                                                        if (isbnText != null) {
                                                                                            id = R.id.tv_language;
                                                                                            TextView languageText = ViewBindingHelper.findChildViewById(view, id);
                                                                                            if (languageText != null) {
                                                                                                id = R.id.tv_language_header;
                                                                                                TextView languageHeaderText = ViewBindingHelper.findChildViewById(view, id);
                                                                                                if (languageHeaderText != null) {
                                                                                                    id = R.id.tv_notes;
                                                                                                    TextView notesText = ViewBindingHelper.findChildViewById(view, id);
                                                                                                    if (notesText != null) {
                                                                                                        id = R.id.tv_pages;
                                                                                                        TextView pagesText = ViewBindingHelper.findChildViewById(view, id);
                                                                                                        if (pagesText != null) {
                                                                                                            id = R.id.tv_pages_header;
                                                                                                            TextView pagesHeaderText = ViewBindingHelper.findChildViewById(view, id);
                                                                                                            if (pagesHeaderText != null) {
                                                                                                                id = R.id.tv_read_percentage;
                                                                                                                TextView readPercentageText = ViewBindingHelper.findChildViewById(view, id);
                                                                                                                if (readPercentageText != null) {
                                                                                                                    id = R.id.tv_shelf;
                                                                                                                    TextView shelfText = ViewBindingHelper.findChildViewById(view, id);
                                                                                                                    if (shelfText != null) {
                                                                                                                        id = R.id.tv_title;
                                                                                                                        TextView titleText = ViewBindingHelper.findChildViewById(view, id);
                                                                                                                        if (titleText != null) {
                                                                                                                            id = R.id.tv_year_publishead_header;
                                                                                                                            TextView yearPublishedHeaderText = ViewBindingHelper.findChildViewById(view, id);
                                                                                                                            if (yearPublishedHeaderText != null) {
                                                                                                                                id = R.id.tv_year_published;
                                                                                                                                TextView yearPublishedText = ViewBindingHelper.findChildViewById(view, id);
                                                                                                                                if (yearPublishedText != null) {
                                                                                                                                    // Second to last lookup; only view_shelf is checked
                                                                                                                                    // after it.
                                                                                                                                    id = R.id.view_read_state;
                                                                                                                                    View readStateView =  ViewBindingHelper.findChildViewById(view, id);
                                                                                                                                    if (readStateView != null) {
                                                                                                                                        id = R.id.view_shelf;
                                                                                                                                        View shelfView = ViewBindingHelper.findChildViewById(view, id);
                                                                                                                                        if (shelfView != null) {
                                                                                                                                            // The root is cast to ScrollView only here, so a
                                                                                                                                            // root of another type passes every lookup and then
                                                                                                                                            // fails with a ClassCastException. Argument order
                                                                                                                                            // must match the constructor; many TextView
                                                                                                                                            // arguments sit side by side, so a swap would
                                                                                                                                            // compile and wire the wrong widgets.
                                                                                                                                            return new BookInfoBinding((ScrollView) view, readStateProgress, borrowedCard, descriptionCard, lendCard, notesCard, focusView, languageHelperView, pagesHelperView, yearHelperView,
                                                                                                                                                    coverImage, coverBackgroundImage, _borrowedLayout, _lendLayout,
                                                                                                                                                    ratingBar, textView21, textView22, authorText, buyText, descriptionText, genreText,
                                                                                                                                                    isbnText, languageText, languageHeaderText, notesText,
                                                                                                                                                    pagesText, pagesHeaderText, readPercentageText, shelfText, titleText,
                                                                                                                                                    yearPublishedHeaderText, yearPublishedText, readStateView, shelfView
                                                                                                                                            );
                                                                                                                                        }
                                                                                                                                    }
                                                                                                                                }
                                                                                                                            }
                                                                                                                        }
                                                                                                                    }
                                                                                                                }
                                                                                                            }
                                                                                                        }
                                                                                                    }
                                                                                                }
                                                                                            }
                                                                                        }
                                                                                    }
                                                                                }
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // Reached only after a null lookup; getResourceName maps the failing int ID to its
        // resource name so the message is readable, and it throws Resources.NotFoundException
        // itself for an ID without a resource.
        String missingId = view.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    /**
     * Inflates fragment_book_info without attaching, so the parent only supplies layout
     * parameters; when attachToParent is true the root is added by hand, which requires a non-null
     * parent.
     */
    @NonNull
    public static BookInfoBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View view = inflater.inflate(R.layout.fragment_book_info, parent, false);
        if(attachToParent) {
            parent.addView(view);
        }

        // bind runs after the optional addView, so if a child is missing the exception is thrown
        // after the view may already sit in parent.
        return BookInfoBinding.bind(view);
    }

    /**
     * Returns the ScrollView that bind received, the same object inflate adds to parent when
     * asked.
     */
    @NonNull
    public ScrollView getRootView() {
        return this.rootView;
    }
}
