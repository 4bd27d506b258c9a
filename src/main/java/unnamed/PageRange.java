/*
 * A BookPiece that also records its layout id and the first and last page and position it covers.
 * To parcel, it appends layoutId and the four bounds after the BookPiece fields, in the order the
 * Parcel constructor reads them. Identity is the id alone, and toString gives a short summary of
 * the bounds and download state.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * A piece of a book covering a contiguous range of pages and positions.
 */
public final class PageRange extends BookPiece implements Parcelable {
    public int pageStart;
    public int pageEnd;
    public int positionStart;
    public int positionEnd;

    long layoutId;

    public PageRange(long id, long layoutId, String name, String checksum, Integer pageIndex,
                      Long lastModified, long size, int pageStart, int pageEnd,
                      int positionStart, int positionEnd, boolean downloaded, Long createdAt,
                      Long updatedAt, Long expiresAt, int version) {
        super(id, name, checksum, pageIndex, lastModified, size, downloaded, createdAt, updatedAt, expiresAt, version);
        this.layoutId = layoutId;
        this.pageStart = pageStart;
        this.pageEnd = pageEnd;
        this.positionStart = positionStart;
        this.positionEnd = positionEnd;
    }

    /**
     * Reads the super fields first, then layoutId, pageStart, pageEnd, positionStart and
     * positionEnd; changing the order on one side alone corrupts every later value.
     */
    protected PageRange(Parcel in) {
        super(in);
        layoutId = in.readLong();
        pageStart = in.readInt();
        pageEnd = in.readInt();
        positionStart = in.readInt();
        positionEnd = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeLong(layoutId);
        dest.writeInt(pageStart);
        dest.writeInt(pageEnd);
        dest.writeInt(positionStart);
        dest.writeInt(positionEnd);
    }

    public static final Creator<PageRange> CREATOR = new Creator<PageRange>() {
        @Override
        public PageRange createFromParcel(Parcel in) {
            return new PageRange(in);
        }

        @Override
        public PageRange[] newArray(int size) {
            return new PageRange[size];
        }
    };

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        PageRange that = (PageRange) o;

        // Only the id is compared, so ranges with equal ids but different bounds are equal;
        // hashCode matches this.
        return id == that.id;
    }

    @Override
    public int hashCode() {
        return Long.valueOf(id).hashCode();
    }

    @Override
    public String toString() {
        // With pages 3 to 7, positions 120 to 480 and downloaded true, this prints {pages = [3 -
        // 7], positions = [120 - 480], downloaded = true}; the default locale can change the digit
        // shapes.
        return String.format(Locale.getDefault(), "{pages = [%d - %d], positions = [%d - %d], downloaded = %s}", pageStart, pageEnd, positionStart, positionEnd, downloaded);
    }
}
