/*
 * Holds the base data for one stored book part: an id, name, checksum, optional page index, size,
 * download flag, timestamps and a version number, with getters for all but the version. It is
 * Parcelable: writeToParcel and the Parcel constructor encode the fields in one fixed order.
 * Subclasses append their own fields after calling the super versions, so both sides must change
 * together. isVoucher answers false here and subclasses can override it.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

public class BookPiece implements Parcelable {
    protected long id;
    protected String name;
    protected String checksum;
    protected Integer pageIndex;
    protected Long lastModified;
    protected long size;
    protected boolean downloaded;
    protected Long createdAt;
    protected Long updatedAt;
    protected Long expiresAt;
    protected int version;

    /**
     * Values are stored as given; the boxed fields may be null, and that null survives parceling.
     */
    public BookPiece(
            long id, String name, String checksum, Integer pageIndex,
            Long lastModified, long size, boolean downloaded,
            Long createdAt, Long updatedAt, Long expiresAt, int version
    ) {
        this.id = id;
        this.name = name;
        this.checksum = checksum;
        this.pageIndex = pageIndex;
        this.lastModified = lastModified;
        this.size = size;
        this.downloaded = downloaded;
        this.createdAt = createdAt;
        this.updatedAt = updatedAt;
        this.expiresAt = expiresAt;
        this.version = version;
    }

    public final long getId() {
        return id;
    }

    public final String getName() {
        return name;
    }

    public final String getChecksum() {
        return checksum;
    }

    public final Integer getPageIndex() {
        return pageIndex;
    }

    public final Long getLastModified() {
        return lastModified;
    }

    public final long getSize() {
        return size;
    }

    public final boolean isDownloaded() {
        return downloaded;
    }

    public final Long getCreatedAt() {
        return createdAt;
    }

    public final Long getUpdatedAt() {
        return updatedAt;
    }

    public final Long getExpiresAt() {
        return expiresAt;
    }

    /**
     * Plain pieces are never vouchers; BookResource overrides this by type.
     */
    public boolean isVoucher() {
        return false;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them, since a mismatch shifts
     * every later read. A presence byte of 0 means null and no value follows, so a null pageIndex
     * costs one byte, while pageIndex 5 is read as byte 1 and then int 5.
     */
    protected BookPiece(Parcel in) {
        id = in.readLong();
        name = in.readString();
        checksum = in.readString();
        if (in.readByte() == 0) {
            pageIndex = null;
        } else {
            pageIndex = in.readInt();
        }
        if (in.readByte() == 0) {
            lastModified = null;
        } else {
            lastModified = in.readLong();
        }
        size = in.readLong();
        // Any nonzero byte means true; writeToParcel only ever writes 0 or 1.
        downloaded = in.readByte() != 0;
        createdAt = in.readByte() == 0 ? null : in.readLong();
        updatedAt = in.readByte() == 0 ? null : in.readLong();
        expiresAt = in.readByte() == 0 ? null : in.readLong();
        // version is read last, so a subclass's own fields start right after it in the parcel.
        this.version = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(name);
        dest.writeString(checksum);
        // Nullable values are preceded by a presence flag byte.
        if (pageIndex == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(pageIndex);
        }
        if (lastModified == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeLong(lastModified);
        }
        dest.writeLong(size);
        dest.writeByte((byte) (downloaded ? 1 : 0));
        if (createdAt == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeLong(createdAt);
        }
        if (updatedAt == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeLong(updatedAt);
        }
        if (expiresAt == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeLong(expiresAt);
        }

        dest.writeInt(version);
    }

    /**
     * Android uses CREATOR to rebuild instances from a parcel; this one always yields a base
     * BookPiece, so subclasses declare their own.
     */
    public static final Creator<BookPiece> CREATOR = new Creator<BookPiece>() {
        @Override
        public BookPiece createFromParcel(Parcel in) {
            return new BookPiece(in);
        }

        @Override
        public BookPiece[] newArray(int size) {
            return new BookPiece[size];
        }
    };

}
