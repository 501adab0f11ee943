/*
 * Shows a list of books as selectable cards and lets the user select several by clicking or
 * long-clicking. Each row comes from a BookViewHolder built in onCreateViewHolder and filled in
 * onBindViewHolder, which attaches the click handlers. Selection state lives in selectedBooks and
 * the selectionMode flag, and each change is reported to the BookSelectionListener. When no
 * selection is active, a plain click goes to the optional BookClickListener instead. Covers are
 * taken from stored image bytes first, then from an image URL via Picasso, and otherwise a
 * placeholder is shown.
 */
package app.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.card.MaterialCardView;
import com.dalbera.booklibrary.FragmentNewBookWeb;
import com.dalbera.booklibrary.R;
import com.dalbera.booklibrary.room.Book;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import app.navargs.NewBookWebFragmentDirections;

import listeners.BookSelectionListener;

import java.util.ArrayList;
import java.util.List;

public class BookListAdapter extends RecyclerView.Adapter<BookListAdapter.BookViewHolder> {
    /**
     * Used directly rather than copied, so changes made to the caller's list show up here once the
     * adapter is notified.
     */
    private final List<Book> books;
    private final BookSelectionListener selectionListener;
    /**
     * Taken from the parent in onCreateViewHolder; onBindViewHolder relies on that call having run
     * first, because it uses the context for the theme and for Picasso.
     */
    private Context context;
    /**
     * Matched with List.contains and remove, so which entries count as the same book depends on
     * Book's equals.
     */
    public List<Book> selectedBooks = new ArrayList<>();;
    /**
     * Set to true by a long click; nothing in this class sets it back to false.
     */
    private Boolean selectionMode = false;
    BookClickListener clickListener;

    public BookListAdapter(BookSelectionListener selectionListener,
                           List<Book> books) {
        this.books = books;
        this.selectionListener = selectionListener;
    }

    public interface BookClickListener {
        void onBookClick(Book book);
    }

    /**
     * Looks up each child view once per inflated row so that binding can reuse the references.
     */
    public class BookViewHolder extends RecyclerView.ViewHolder {
        private final TextView titleView, authorView;
        private final ImageView coverView;
        private final ImageButton descriptionButton;
        private final MaterialCardView cardView;
        private final ConstraintLayout rootLayout;

        public BookViewHolder(View view) {
            super(view);

            TextView tv_duplicate = view.findViewById(R.id.tv_duplicate);
            titleView = view.findViewById(R.id.tv_title);
            authorView = view.findViewById(R.id.tv_author);
            coverView = view.findViewById(R.id.ivBookcover);
            descriptionButton = view.findViewById(R.id.btn_description);
            cardView = view.findViewById(R.id.cv_book);
            rootLayout = view.findViewById(R.id.cl_book);
        }
    }

    private void handleClick(Book book, BookViewHolder holder, View view) {
        // Selection follows either the static flag on FragmentNewBookWeb or this adapter's own
        // long-click flag, so selection can be started from outside the adapter.
        if (FragmentNewBookWeb.selectionActive || selectionMode) {
            // Handle selection mode
            if (!selectedBooks.contains(book)) {
                selectedBooks.add(book);
                holder.cardView.setChecked(true);
                selectionListener.onBookSelected(book);
            } else {
                selectedBooks.remove(book);
                holder.cardView.setChecked(false);
                selectionListener.onBookDeselected(book);
            }
        } else {
            // Outside selection mode the click is passed on to the listener
            if (clickListener != null) {
                clickListener.onBookClick(book);
            }
        }
    }

    private void openBookDetails(BookViewHolder holder, View view) {
        NewBookWebFragmentDirections.ActionNewBookWebToBookInfo
                action = NewBookWebFragmentDirections.actionNewBookWebToBookInfo(books.get(holder.getAdapterPosition()), true, false);
        Navigation.findNavController(view).navigate(action);
    }

    @Override
    public int getItemCount() {
        return books.size();
    }

    @Override
    public void onBindViewHolder(BookViewHolder holder, int position) {
        TypedValue typedValue = new TypedValue();
        context.getTheme().resolveAttribute(R.attr.cardHighlightBackground, typedValue, true);

        final Book book = books.get(position);
        // Restores the checked state from selectedBooks, because a bound holder may still show the
        // state of whatever row it displayed before.
        holder.cardView.setChecked(selectedBooks.contains(book));
        holder.rootLayout.setOnClickListener(view -> {
            handleClick(book, holder, view);
        });

        holder.rootLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // LongClick will always activate selection mode:
                selectionMode = true;
                // toggle the selection of the book
                if (!selectedBooks.contains(book)) {
                    selectedBooks.add(book);
                    holder.cardView.setChecked(true);
                    selectionListener.onBookSelected(book);
                } else {
                    selectedBooks.remove(book);
                    holder.cardView.setChecked(false);
                    selectionListener.onBookDeselected(book);
                }
                // Returning true consumes the long click, so the plain click handler does not also
                // run and toggle the book a second time.
                return true;
            }
        });

        // Clears any previous cover first, so an old image is not visible while the new one loads.
        holder.coverView.setImageDrawable(null);
        holder.titleView.setText(book.getTitle());
        holder.authorView.setText(book.getAuthorsString());

        // Only text longer than two characters after trimming shows the button; for example, " ab
        // " hides it and "abc" shows it.
        if (book.getDescription().trim().length() > 2) {
            holder.descriptionButton.setVisibility(View.VISIBLE);
            holder.descriptionButton.setOnClickListener(view -> openBookDetails(holder, view));
        }
        else {
            holder.descriptionButton.setVisibility(View.GONE);
        }

        // Stored bytes take priority over the URL and are decoded synchronously on the calling
        // thread.
        if (book.getGalleryImage().length > 1) {
            byte[] galleryImage = book.getGalleryImage();
            Bitmap bmp = BitmapFactory.decodeByteArray(galleryImage, 0,
                    galleryImage.length);
            holder.coverView.setImageBitmap(bmp);
            holder.coverView.setBackgroundResource(R.drawable.book_border);
        } else if (book.getImage().length() > 0) {
            try {
                // Loads asynchronously at 172 by 275 with centre cropping; the border is added
                // only in onSuccess, so failed loads stay borderless.
                Picasso.with(context)
                        .load(book.getImage())
                        .resize(172, 275)
                        .centerCrop()
                        .placeholder(R.drawable.bookcover_placeholder).into(holder.coverView, new Callback() {
                            @Override
                            public void onError() {
                                holder.coverView.setImageResource(R.drawable.bookcover_placeholder);
                                holder.coverView.setBackgroundResource(0);
                            }

                            @Override
                            public void onSuccess() {
                                holder.coverView.setBackgroundResource(R.drawable.book_border);
                            }
                        }
                );
            } catch (Exception ex) {
                holder.coverView.setImageResource(R.drawable.bookcover_placeholder);
                holder.coverView.setBackgroundResource(0);
            }
        } else {
            holder.coverView.setImageResource(R.drawable.bookcover_placeholder);
            holder.coverView.setBackgroundResource(0);
        }
    }

    @Override
    public BookViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        context = viewGroup.getContext();
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.card_book_selectable, viewGroup, false);
        return new BookViewHolder(view);
    }

    public void setClickListener(BookClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public long getItemId(int position) {
        // Uses the position as the id.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Giving every position its own view type means a holder is only reused for the same
        // position.
        return position;
    }
}
