/*
 * Holds one book's columns with getters and setters. Every String setter turns null into "" and
 * setGalleryImage turns null into an empty array, so equalsIgnoreRating can call equals on those
 * fields directly. equals adds the rating to equalsIgnoreRating, while hashCode uses only the id,
 * title, ISBN and creation time, which equal entities always share. The id stays 0 until
 * BookDao.insertBookWithAuthors writes back the inserted row id.
 */
package app.booklibrary.dao;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Objects;

/**
 * A row of the books table. Text columns read back as NULL are kept as "" and a NULL image as an
 * empty array, so Kotlin callers never see null. A new book is unread (-1) with an unknown page
 * count (-1) on the main shelf (-1).
 */
public class BookEntity implements Serializable {
    /**
     * 0 marks a book that is not stored yet: BookDao.saveBook inserts on 0 and updates otherwise.
     */
    private long bookId = 0;
    private String title = "";
    private int shelf = -1;
    private String description = "";
    private String genre = "";
    private String datePublished = "";
    private int pageCount = -1;
    private String language = "";
    private String imageLink = "";
    /**
     * Compared apart from the other columns, so callers can tell a rating-only change from any
     * other through equalsIgnoreRating.
     */
    private float rating = 0f;
    /**
     * Kept as text in whatever form the caller stores; it is one of the four hashCode inputs.
     */
    private String timeCreated = "";
    private int lentStatus = 0;
    private String lentTo = "";
    private String lentToMail = "";
    private String lentAtTime = "";
    private String returnDeadline = "";
    private int wishlistStatus = 0;
    /**
     * An empty array, never null, stands for no stored picture; equality compares its bytes, not
     * the array object.
     */
    private byte[] galleryImage = new byte[0];
    private String lentToPlace = "";
    private String isbn = "";
    private int readState = -1;
    private String price = "";
    private String productLink = "";
    private String borrowedFrom = "";
    private String borrowedDeadline = "";
    private String source = "";
    private int emailReminderActive = 0;
    /**
     * Public and written without the null guard, so it may hold null; that is why
     * equalsIgnoreRating compares it with Objects.equals.
     */
    public String notes = "";

    /**
     * Every field keeps its declared default: empty text and an empty image, -1 for shelf, page
     * count and read state, and 0 for the id, rating and the other numbers.
     */
    public BookEntity() {
    }

    public BookEntity(boolean isForTest) {
        this();
    }

    public long getBookId() {
        return bookId;
    }

    public void setBookId(long bookId) {
        this.bookId = bookId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title == null ? "" : title;
    }

    public int getShelf() {
        return shelf;
    }

    public void setShelf(int shelf) {
        this.shelf = shelf;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description == null ? "" : description;
    }

    public String getGenre() {
        return genre;
    }

    public void setGenre(String genre) {
        this.genre = genre == null ? "" : genre;
    }

    public String getDatePublished() {
        return datePublished;
    }

    public void setDatePublished(String datePublished) {
        this.datePublished = datePublished == null ? "" : datePublished;
    }

    public int getPageCount() {
        return pageCount;
    }

    public void setPageCount(int pageCount) {
        // No range check: any int is kept, including the -1 default for an unknown count.
        this.pageCount = pageCount;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language == null ? "" : language;
    }

    public String getImageLink() {
        return imageLink;
    }

    public void setImageLink(String imageLink) {
        this.imageLink = imageLink == null ? "" : imageLink;
    }

    public float getRating() {
        return rating;
    }

    public void setRating(float rating) {
        // Changing only the rating leaves equalsIgnoreRating true against an old copy while equals
        // turns false.
        this.rating = rating;
    }

    public String getTimeCreated() {
        return timeCreated;
    }

    public void setTimeCreated(String timeCreated) {
        this.timeCreated = timeCreated == null ? "" : timeCreated;
    }

    public int getLentStatus() {
        return lentStatus;
    }

    public void setLentStatus(int lentStatus) {
        this.lentStatus = lentStatus;
    }

    public String getLentTo() {
        return lentTo;
    }

    public void setLentTo(String lentTo) {
        this.lentTo = lentTo == null ? "" : lentTo;
    }

    public String getLentToMail() {
        return lentToMail;
    }

    public void setLentToMail(String lentToMail) {
        this.lentToMail = lentToMail == null ? "" : lentToMail;
    }

    public String getLentAtTime() {
        return lentAtTime;
    }

    public void setLentAtTime(String lentAtTime) {
        this.lentAtTime = lentAtTime == null ? "" : lentAtTime;
    }

    public String getReturnDeadline() {
        return returnDeadline;
    }

    public void setReturnDeadline(String returnDeadline) {
        this.returnDeadline = returnDeadline == null ? "" : returnDeadline;
    }

    public int getWishlistStatus() {
        return wishlistStatus;
    }

    public void setWishlistStatus(int wishlistStatus) {
        this.wishlistStatus = wishlistStatus;
    }

    public byte[] getGalleryImage() {
        // Returns the stored array itself, so writing into it changes this entity and its
        // equality.
        return galleryImage;
    }

    public void setGalleryImage(byte[] galleryImage) {
        // A non-null array is stored as it is, not copied, so later writes into it by the caller
        // show in this entity.
        this.galleryImage = galleryImage == null ? new byte[0] : galleryImage;
    }

    public String getLentToPlace() {
        return lentToPlace;
    }

    public void setLentToPlace(String lentToPlace) {
        this.lentToPlace = lentToPlace == null ? "" : lentToPlace;
    }

    public String getIsbn() {
        return isbn;
    }

    public void setIsbn(String isbn) {
        this.isbn = isbn == null ? "" : isbn;
    }

    public int getReadState() {
        return readState;
    }

    public void setReadState(int readState) {
        this.readState = readState;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price == null ? "" : price;
    }

    public String getProductLink() {
        return productLink;
    }

    public void setProductLink(String productLink) {
        this.productLink = productLink == null ? "" : productLink;
    }

    public String getBorrowedFrom() {
        return borrowedFrom;
    }

    public void setBorrowedFrom(String borrowedFrom) {
        this.borrowedFrom = borrowedFrom == null ? "" : borrowedFrom;
    }

    public String getBorrowedDeadline() {
        return borrowedDeadline;
    }

    public void setBorrowedDeadline(String borrowedDeadline) {
        this.borrowedDeadline = borrowedDeadline == null ? "" : borrowedDeadline;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source == null ? "" : source;
    }

    public int getEmailReminderActive() {
        return emailReminderActive;
    }

    public void setEmailReminderActive(int emailReminderActive) {
        this.emailReminderActive = emailReminderActive;
    }

    /**
     * Equal in every column but the rating.
     */
    public boolean equalsIgnoreRating(BookEntity o) {
        // Null o gives false. The id is compared first, and the first differing column ends the
        // check. String fields are compared with equals directly, which relies on the setters
        // never storing null.
        return o != null && bookId == o.bookId
                && title.equals(o.title)
                && shelf == o.shelf
                && description.equals(o.description)
                && genre.equals(o.genre)
                && datePublished.equals(o.datePublished)
                && pageCount == o.pageCount
                && language.equals(o.language)
                && imageLink.equals(o.imageLink)
                && timeCreated.equals(o.timeCreated)
                && lentStatus == o.lentStatus
                && lentTo.equals(o.lentTo)
                && lentToMail.equals(o.lentToMail)
                && lentAtTime.equals(o.lentAtTime)
                && returnDeadline.equals(o.returnDeadline)
                && wishlistStatus == o.wishlistStatus
                && Arrays.equals(galleryImage, o.galleryImage)
                && lentToPlace.equals(o.lentToPlace)
                && isbn.equals(o.isbn)
                && readState == o.readState
                && price.equals(o.price)
                && productLink.equals(o.productLink)
                && borrowedFrom.equals(o.borrowedFrom)
                && borrowedDeadline.equals(o.borrowedDeadline)
                && source.equals(o.source)
                && emailReminderActive == o.emailReminderActive
                && Objects.equals(notes, o.notes);
    }

    @Override
    public boolean equals(Object o) {
        // instanceof also accepts subclasses. Float.compare treats NaN as equal to NaN and 0.0f as
        // different from -0.0f, unlike ==, so two entities both rated NaN are equal.
        return o instanceof BookEntity && equalsIgnoreRating((BookEntity) o)
                && Float.compare(rating, ((BookEntity) o).rating) == 0;
    }

    @Override
    public int hashCode() {
        // Uses fewer columns than equals, so equal entities always hash alike, and entities that
        // differ only in, say, rating or shelf share a hash. Changing the title or ISBN of an
        // entity held in a HashSet or as a map key changes its hash.
        return Objects.hash(bookId, title, isbn, timeCreated);
    }
}
