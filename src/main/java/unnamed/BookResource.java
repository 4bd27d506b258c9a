/*
 * Extends BookPiece with a layout id, a path and a ResourceType parsed from a text label. create
 * reads the label once to choose the class. Image types become PieceDownloadTask, glyph and text
 * fragments become FragmentResource, and anything else, including an unknown label, stays a plain
 * BookResource. The type goes into a parcel as its label and fromLabel maps it back on read.
 */
package unnamed;

import android.os.Parcel;

/**
 * A typed resource of a book, such as metadata, fonts, images or text fragments.
 */
public class BookResource extends BookPiece {
    String path;
    ResourceType type;
    long layoutId;

    protected BookResource(long id, long layoutId, String path, String name, String checksum,
                           Integer pageIndex, Long lastModified, long size,
                           String typeIdentifier, boolean downloaded, Long createdAt, Long updatedAt, Long expiresAt,
                           int version) {

        super(id, name, checksum, pageIndex, lastModified, size, downloaded, createdAt, updatedAt, expiresAt, version);
        this.layoutId = layoutId;
        this.path = path;
        // An unknown label leaves type null, which toString and writeToParcel both handle.
        this.type = ResourceType.fromLabel(typeIdentifier);
    }

    /**
     * Reads in the same order writeToParcel writes: the BookPiece fields first, then layoutId,
     * path and the type label.
     */
    protected BookResource(Parcel in) {
        super(in);
        layoutId = in.readLong();
        path = in.readString();
        type = ResourceType.fromLabel(in.readString());
    }

    /**
     * This CREATOR always yields a plain BookResource, whatever subclass create would have chosen.
     */
    public static final Creator<BookResource> CREATOR = new Creator<BookResource>() {
        @Override
        public BookResource createFromParcel(Parcel in) {
            return new BookResource(in);
        }

        @Override
        public BookResource[] newArray(int size) {
            return new BookResource[size];
        }
    };

    public static BookResource create(long id, long layoutId, String path, String name, String checksum,
                                      Integer pageIndex, Long lastModified, long size,
                                      String typeLabel, boolean downloaded, Long createdAt,
                                      Long updatedAt, Long expiresAt, int version) {
        ResourceType type = ResourceType.fromLabel(typeLabel);
        if (isImage(type)) {
            return new PieceDownloadTask(id, layoutId, path, name, checksum, pageIndex,
                    lastModified, size, typeLabel, downloaded, createdAt, updatedAt, expiresAt,
                    version);
        } else if (type == ResourceType.GLYPH || type == ResourceType.TEXT) {
            return new FragmentResource(id, layoutId, path, name, checksum, pageIndex,
                    lastModified, size, typeLabel, downloaded, createdAt, updatedAt, expiresAt,
                    version);
        } else {
            return new BookResource(id, layoutId, path, name, checksum, pageIndex,
                    lastModified, size, typeLabel, downloaded, createdAt, updatedAt, expiresAt,
                    version);
        }
    }

    /**
     * Only the JPEG, GIF and PNG types count; null returns false.
     */
    public static boolean isImage(ResourceType resourceType) {
        return resourceType == ResourceType.IMAGE_JPEG ||
                resourceType == ResourceType.IMAGE_GIF ||
                resourceType == ResourceType.IMAGE_PNG;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeLong(layoutId);
        dest.writeString(path);
        // Writing the label rather than the enum name is what lets fromLabel restore the type. A
        // null type writes a null string, which reads back as null.
        dest.writeString(type == null ? null : type.toString());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        BookResource resource = (BookResource) o;

        // Identity is the id alone, so two objects of the same class with equal ids are equal even
        // if path or type differ; objects of different subclasses are never equal.
        return id == resource.id;
    }

    @Override
    public final boolean isVoucher() {
        // True only when the label mapped to VOUCHER.
        return type == ResourceType.VOUCHER;
    }

    @Override
    public int hashCode() {
        // Hashes the id only, which matches equals.
        return Long.valueOf(id).hashCode();
    }

    @Override
    public String toString() {
        // Unknown types print as RESOURCE; known ones print their label, such as GLYPH_FRAGMENT
        // for GLYPH.
        if (type == null) {
            return "RESOURCE";
        }
        return type.toString();
    }

    public enum ResourceType {
        METADATA("METADATA"),
        TABLE_OF_CONTENTS("TOC"),
        LOCATION_MAP("LOCATION_MAP"),
        PAGE_MAP("PAGE_MAP"),
        FONT("FONT"),
        VOUCHER("VOUCHER"),
        IMAGE_JPEG("IMAGE_JPEG"),
        IMAGE_PNG("IMAGE_PNG"),
        IMAGE_GIF("IMAGE_GIF"),
        GLYPH("GLYPH_FRAGMENT"),
        TEXT("TEXT_FRAGMENT");

        private String label;

        ResourceType(String label) {
            this.label = label;
        }

        /**
         * Scans the values in order and compares labels, not enum names: TOC gives
         * TABLE_OF_CONTENTS, while TABLE_OF_CONTENTS or null gives null.
         */
        public static ResourceType fromLabel(String label) {
            for (ResourceType resourceType : values()) {
                if (resourceType.label.equals(label)) {
                    return resourceType;
                }
            }
            return null;
        }

        @Override
        public final String toString() {
            return label;
        }
    }
}
