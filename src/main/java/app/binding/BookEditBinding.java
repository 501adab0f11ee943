/*
 * Holds typed references to the views of a book edit form whose root is a ConstraintLayout. bind
 * looks up each required child by resource ID in a fixed order and builds an instance only when
 * every lookup succeeds; otherwise it throws with the name of the first ID it could not find. The
 * constructor fills one set of fields and then points a second set of alias fields at the very
 * same view objects, so code using either name works on one widget. bind takes an already built
 * view tree, so the layout must be inflated before it is called.
 */
package app.binding;

import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.material.imageview.ShapeableImageView;
import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.google.android.material.textfield.MaterialAutoCompleteTextView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.dalbera.booklibrary.R;

import util.ViewBindingHelper;

public final class BookEditBinding {
    /**
     * Filled from etChangeLanguage; the same object is also reachable as etLanguage and
     * languageInput.
     */
    @NonNull
    public final TextInputEditText changeLanguageInput;

    /**
     * Filled from etChangePageCount; the same object is also reachable as etPageCount and
     * pageCountInput.
     */
    @NonNull
    public final TextInputEditText changePageCountInput;

    /**
     * Filled from etChangeYearPublished; the same object is also reachable as etPublishedYear and
     * publishedYearInput.
     */
    @NonNull
    public final TextInputEditText changeYearInput;

    /**
     * Filled from ivBookcover and also exposed as ivCover.
     */
    @NonNull
    public final ShapeableImageView coverImage;

    /**
     * Filled from the etDescription ID and also exposed as the etDescription field.
     */
    @NonNull
    public final TextInputEditText descriptionInput;

    /**
     * Filled from the etIsbn ID and also exposed as the etIsbn field.
     */
    @NonNull
    public final TextInputEditText isbnInput;

    /**
     * Filled from the etTitle ID and also exposed as the etTitle field.
     */
    @NonNull
    public final TextInputEditText titleInput;

    /**
     * Filled from llAuthors and also exposed as authorsContainer.
     */
    @NonNull
    public final LinearLayout authorsLayout;

    /**
     * Filled from cPb_read_state; the same indicator is also reachable as progressReadState and
     * readProgress.
     */
    @NonNull
    public final CircularProgressIndicator readStateProgress;

    /**
     * Filled from rb_rating; it has no alias field.
     */
    @NonNull
    public final RatingBar ratingBar;

    /**
     * Filled from et_notes and also exposed as etNotes.
     */
    @NonNull
    public final TextInputEditText notesInput;

    /**
     * Filled from tv_read_percentage; the same TextView is also reachable as tvReadState and
     * readStateText.
     */
    @NonNull
    public final TextView readPercentageText;

    /**
     * Filled from etIsbnBox, the box wrapping isbnInput, and also exposed as isbnBox.
     */
    @NonNull
    public final TextInputLayout isbnLayout;

    /**
     * Filled from spChangeGenre and also exposed as genreBox.
     */
    @NonNull
    public final TextInputLayout genreLayout;

    /**
     * Filled from spChangeGenreAcTv, the dropdown inside genreLayout, and also exposed as etGenre.
     */
    @NonNull
    public final AutoCompleteTextView genreInput;

    /**
     * Filled from spChangeShelf; it has no alias field.
     */
    @NonNull
    public final TextInputLayout shelfLayout;

    /**
     * Filled from spChangeShelfAcTv, the dropdown inside shelfLayout; the same object is also
     * reachable as actvShelf and shelfDropdown.
     */
    @NonNull
    public final MaterialAutoCompleteTextView shelfInput;

    /**
     * Filled from etAuthor1Box; the same layout is also reachable as authorBox and
     * addAuthorLayout.
     */
    @NonNull
    public final TextInputLayout author1Layout;

    /**
     * Filled from view_read_state and typed only as View; readStateLayout and wishListButton refer
     * to this same object.
     */
    @NonNull
    public final View readStateView;

    // The same views under the names the add screens use: FragmentNewBookManually (bookDetails)
    // and FragmentConfirmBook (bookInfo).
    public final TextInputEditText etTitle, etIsbn, etPageCount, etLanguage, etDescription, etNotes,
            etPublishedYear, pageCountInput, languageInput, publishedYearInput;
    public final TextInputLayout genreBox, isbnBox, authorBox, addAuthorLayout;
    public final AutoCompleteTextView etGenre;
    public final MaterialAutoCompleteTextView actvShelf, shelfDropdown;
    public final ShapeableImageView ivCover;
    public final TextView tvReadState, readStateText;
    public final CircularProgressIndicator progressReadState, readProgress;
    /**
     * Both names hold the plain View from view_read_state, so only View methods are available
     * through them without a cast.
     */
    public final View readStateLayout, wishListButton;
    public final LinearLayout authorsContainer;

    /**
     * Private so instances come only from bind, which checks every argument for null first. Every
     * final field, aliases included, must be assigned exactly once in this body, or the class will
     * not compile; a new alias needs its own assignment here.
     */
    private BookEditBinding(
            @NonNull ConstraintLayout rootView,
            @NonNull CircularProgressIndicator readStateProgress,
            @NonNull AutoCompleteTextView author1Input,
            @NonNull TextInputLayout author1Layout,
            @NonNull TextInputEditText changeLanguageInput,
            @NonNull TextInputLayout changeLanguageLayout,
            @NonNull TextInputEditText changePageCountInput,
            @NonNull TextInputLayout changePageCountLayout,
            @NonNull TextInputEditText changeYearInput,
            @NonNull TextInputLayout changeYearLayout,
            @NonNull TextInputEditText descriptionInput,
            @NonNull TextInputLayout descriptionLayout,
            @NonNull TextInputEditText isbnInput,
            @NonNull TextInputLayout isbnLayout,
            @NonNull TextInputEditText notesInput,
            @NonNull TextInputLayout notesLayout,
            @NonNull TextInputEditText titleInput,
            @NonNull TextInputLayout titleLayout,
            @NonNull ShapeableImageView coverImage,
            @NonNull LinearLayout authorsLayout,
            @NonNull RatingBar ratingBar,
            @NonNull TextInputLayout genreLayout,
            @NonNull AutoCompleteTextView genreInput,
            @NonNull TextInputLayout shelfLayout,
            @NonNull MaterialAutoCompleteTextView shelfInput,
            @NonNull TextView readPercentageText,
            @NonNull View readStateView
    ) {
        this.readStateProgress = readStateProgress;
        this.author1Layout = author1Layout;
        this.changeLanguageInput = changeLanguageInput;
        this.changePageCountInput = changePageCountInput;
        this.changeYearInput = changeYearInput;
        this.descriptionInput = descriptionInput;
        this.isbnInput = isbnInput;
        this.isbnLayout = isbnLayout;
        this.notesInput = notesInput;
        this.titleInput = titleInput;
        this.coverImage = coverImage;
        this.authorsLayout = authorsLayout;
        this.ratingBar = ratingBar;
        this.genreLayout = genreLayout;
        this.genreInput = genreInput;
        this.shelfLayout = shelfLayout;
        this.shelfInput = shelfInput;
        this.readPercentageText = readPercentageText;
        this.readStateView = readStateView;
        // Alias assignments start here; each alias receives the same object reference, so setting
        // text, an error or a listener through either name changes the one on-screen widget.
        etTitle = titleInput;
        etIsbn = isbnInput;
        // Chained assignment runs right to left: pageCountInput gets changePageCountInput, then
        // etPageCount gets that same value, so three fields name one EditText.
        etPageCount = pageCountInput = changePageCountInput;
        etLanguage = languageInput = changeLanguageInput;
        etDescription = descriptionInput;
        etNotes = notesInput;
        etPublishedYear = publishedYearInput = changeYearInput;
        genreBox = genreLayout;
        isbnBox = isbnLayout;
        authorBox = addAuthorLayout = author1Layout;
        etGenre = genreInput;
        actvShelf = shelfDropdown = shelfInput;
        ivCover = coverImage;
        tvReadState = readStateText = readPercentageText;
        progressReadState = readProgress = readStateProgress;
        readStateLayout = wishListButton = readStateView;
        authorsContainer = authorsLayout;
    }

    /**
     * Looks up the required children in a fixed order with one nested null check per view, so the
     * first null stops the walk and control drops to the throw at the end with id still holding
     * that view's ID. For example, if etAuthor1 is found but etAuthor1Box is not, id equals
     * R.id.etAuthor1Box when the message is built. The root is cast to ConstraintLayout only after
     * all lookups succeed, so a wrong root type surfaces as a ClassCastException rather than the
     * missing-view error.
     */
    public static BookEditBinding bind(View view) {
        int id;
        // First lookup; if cPb_read_state is absent no other ID is searched.
        id = R.id.cPb_read_state;
        CircularProgressIndicator readStateProgress = ViewBindingHelper.findChildViewById(view, id);
        if(readStateProgress != null) {
            // etAuthor1 must be present for bind to succeed, like every other ID in this chain.
            id = R.id.etAuthor1;
            AutoCompleteTextView author1Input = ViewBindingHelper.findChildViewById(view, id);
            if(author1Input != null) {
                id = R.id.etAuthor1Box;
                TextInputLayout author1Layout = ViewBindingHelper.findChildViewById(view, id);
                if (author1Layout != null) {
                    // Each text input and its surrounding box are checked as a pair, input first,
                    // so a missing box is reported under the box's own ID.
                    id = R.id.etChangeLanguage;
                    TextInputEditText changeLanguageInput = ViewBindingHelper.findChildViewById(view, id);
                    if (changeLanguageInput != null) {
                        id = R.id.etChangeLanguageBox;
                        TextInputLayout changeLanguageLayout = ViewBindingHelper.findChildViewById(view, id);
                        if (changeLanguageLayout != null) {
                            id = R.id.etChangePageCount;
                            TextInputEditText changePageCountInput = ViewBindingHelper.findChildViewById(view, id);
                            if (changePageCountInput != null) {
                                id = R.id.etChangePageCountBox;
                                TextInputLayout changePageCountLayout = ViewBindingHelper.findChildViewById(view, id);
                                if (changePageCountLayout != null) {
                                    id = R.id.etChangeYearPublished;
                                    TextInputEditText changeYearInput = ViewBindingHelper.findChildViewById(view, id);
                                    if (changeYearInput != null) {
                                        id = R.id.etChangeYearPublishedBox;
                                        TextInputLayout changeYearLayout = ViewBindingHelper.findChildViewById(view, id);
                                        if (changeYearLayout != null) {
                                            id = R.id.etDescription;
                                            TextInputEditText descriptionInput = ViewBindingHelper.findChildViewById(view, id);
                                            if (descriptionInput != null) {
                                                id = R.id.etDescriptionBox;
                                                TextInputLayout descriptionLayout = ViewBindingHelper.findChildViewById(view, id);
                                                if (descriptionLayout != null) {
                                                    id = R.id.etIsbn;
                                                    TextInputEditText isbnInput = ViewBindingHelper.findChildViewById(view, id);
                                                    if (isbnInput != null) {
                                                        id = R.id.etIsbnBox;
                                                        TextInputLayout isbnLayout = ViewBindingHelper.findChildViewById(view, id);
                                                        if (isbnLayout != null) {
                                                            id = R.id.et_notes;
                                                            TextInputEditText notesInput = ViewBindingHelper.findChildViewById(view, id);
                                                            if (notesInput != null) {
                                                                id = R.id.et_notes_box;
                                                                TextInputLayout notesLayout = ViewBindingHelper.findChildViewById(view, id);
                                                                if (notesLayout != null) {
                                                                    id = R.id.etTitle;
                                                                    TextInputEditText titleInput = ViewBindingHelper.findChildViewById(view, id);
                                                                    if (titleInput != null) {
                                                                        id = R.id.etTitleBox;
                                                                        TextInputLayout titleLayout = ViewBindingHelper.findChildViewById(view, id);
                                                                        if (titleLayout != null) {
                                                                            id = R.id.ivBookcover;
                                                                            ShapeableImageView coverImage = ViewBindingHelper.findChildViewById(view, id);
                                                                            if (coverImage != null) {
                                                                                id = R.id.llAuthors;
                                                                                LinearLayout authorsLayout = ViewBindingHelper.findChildViewById(view, id);
                                                                                if (authorsLayout != null) {
                                                                                    id = R.id.rb_rating;
                                                                                    RatingBar ratingBar = ViewBindingHelper.findChildViewById(view, id);
                                                                                    if (ratingBar != null) {
                                                                                        // Genre and shelf each pair a TextInputLayout with
                                                                                        // an inner dropdown; the outer layout ID is checked
                                                                                        // before its AutoCompleteTextView.
                                                                                        id = R.id.spChangeGenre;
                                                                                        TextInputLayout genreLayout = ViewBindingHelper.findChildViewById(view, id);
                                                                                        if (genreLayout != null) {
                                                                                            id = R.id.spChangeGenreAcTv;
                                                                                            AutoCompleteTextView genreInput = ViewBindingHelper.findChildViewById(view, id);
                                                                                            if (genreInput != null) {
                                                                                                id = R.id.spChangeShelf;
                                                                                                TextInputLayout shelfLayout = ViewBindingHelper.findChildViewById(view, id);
                                                                                                if (shelfLayout != null) {
                                                                                                    id = R.id.spChangeShelfAcTv;
                                                                                                    // The variable's declared type must match the widget
                                                                                                    // in the layout, since the looked-up view is
                                                                                                    // assigned straight to it; a different widget type
                                                                                                    // at this ID fails with a ClassCastException instead
                                                                                                    // of a null.
                                                                                                    MaterialAutoCompleteTextView shelfInput = ViewBindingHelper.findChildViewById(view, id);
                                                                                                    if (shelfInput != null) {
                                                                                                        id = R.id.tv_read_percentage;
                                                                                                        TextView readPercentageText = ViewBindingHelper.findChildViewById(view, id);
                                                                                                        if (readPercentageText != null) {
                                                                                                            // Last required lookup; only after it succeeds is an
                                                                                                            // instance built.
                                                                                                            id = R.id.view_read_state;
                                                                                                            View readStateView = ViewBindingHelper.findChildViewById(view, id);
                                                                                                            if (readStateView != null) {
                                                                                                                // Argument order must match the constructor's
                                                                                                                // parameter list; many neighbours share a type, so a
                                                                                                                // swap would still compile and wire the wrong
                                                                                                                // widget.
                                                                                                                return new BookEditBinding((ConstraintLayout) view,
                                                                                                                        readStateProgress,
                                                                                                                        author1Input,
                                                                                                                        author1Layout,
                                                                                                                        changeLanguageInput, changeLanguageLayout,
                                                                                                                        changePageCountInput, changePageCountLayout,
                                                                                                                        changeYearInput, changeYearLayout,
                                                                                                                        descriptionInput, descriptionLayout,
                                                                                                                        isbnInput, isbnLayout,
                                                                                                                        notesInput, notesLayout,
                                                                                                                        titleInput, titleLayout,
                                                                                                                        coverImage,
                                                                                                                        authorsLayout,
                                                                                                                        ratingBar,
                                                                                                                        genreLayout, genreInput,
                                                                                                                        shelfLayout, shelfInput,
                                                                                                                        readPercentageText,
                                                                                                                        readStateView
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
        // Reached only after a null lookup; getResourceName converts the int ID to its resource
        // name so the message names the missing view, and it throws its own
        // Resources.NotFoundException if the ID has no resource.
        String missingId = view.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
