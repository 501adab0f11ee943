/*
 * Holds a shelf label, a name plus a public int id, that can be passed between Android components
 * as a Parcelable and is also Serializable. Both public constructors turn a null name into an
 * empty string. The Parcel path restores whatever string was written, and CREATOR builds instances
 * through the protected Parcel constructor.
 */
package app.booklibrary.dao;

import android.os.Parcelable;

import java.util.Objects;

/**
 * Equality and hashing use only name, so labels with the same name but different ids are equal.
 */
public class LabelItem implements android.os.Parcelable, java.io.Serializable {
    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * A label built this way keeps the default id of 0.
     */
    public LabelItem(String name) {
        if (name != null) {
            this.name = name;
        } else {
            this.name = "";
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || LabelItem.class != o.getClass()) return false;
        LabelItem labelItem = (LabelItem) o;
        return name.equals(labelItem.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name);
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * Public and mutable, and written to the Parcel before the name.
     */
    public int id;

    @Override
    public void writeToParcel(android.os.Parcel dest, int flags) {
        // The write order, id then name, must match the read order in the Parcel constructor.
        dest.writeInt(this.id);
        dest.writeString(this.name);
    }

    @Override
    public int describeContents() {
        // 0 means no special objects such as file descriptors are flattened.
        return 0;
    }

    public LabelItem(int id, String name) {
        if (name != null) {
            this.name = name;
        } else {
            this.name = "";
        }
        this.id = id;
    }

    protected LabelItem(android.os.Parcel in) {
        this.id = in.readInt();
        this.name = in.readString();
    }

    public static final Parcelable.Creator<LabelItem> CREATOR = new Parcelable.Creator<LabelItem>() {
        @Override
        public LabelItem createFromParcel(android.os.Parcel source) {
            return new LabelItem(source);
        }

        @Override
        public LabelItem[] newArray(int size) {
            return new LabelItem[size];
        }
    };
}
