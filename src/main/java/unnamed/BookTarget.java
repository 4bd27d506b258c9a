/*
 * Parcelable value that pairs an ASIN with a sample flag, so a book to open can travel in Intents
 * or Bundles. Equality and hashing both use exactly these two fields.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

import org.apache.commons.lang3.builder.EqualsBuilder;

/**
 * Identifies a book to open by its ASIN, and whether it is a sample.
 */
public final class BookTarget implements Parcelable {
    public String asin;
    public boolean sample;

    public BookTarget(String asin, boolean sample) {
        this.asin = asin;
        this.sample = sample;
    }

    /**
     * Android needs this to rebuild instances from a Parcel; it delegates to the protected Parcel
     * constructor.
     */
    public static final Parcelable.Creator<BookTarget> CREATOR = new Parcelable.Creator<BookTarget>() {
        public BookTarget createFromParcel(Parcel in) {
            return new BookTarget(in);
        }

        public BookTarget[] newArray(int size) {
            return new BookTarget[size];
        }
    };

    /**
     * Must read fields in the same order writeToParcel writes them: the ASIN string, then one byte
     * where any non-zero value means sample.
     */
    protected BookTarget(Parcel in) {
        this.asin = in.readString();
        this.sample = (in.readByte() != 0);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        BookTarget that = (BookTarget) o;
        return new EqualsBuilder().append(asin, that.asin)
                .append(sample, that.sample).isEquals();
    }

    @Override
    public int hashCode() {
        return Objects.hash(asin, sample);
    }

    @Override
    public String toString() {
        // Gives the AsinMapper.getAsin result followed by "/SAMPLE" or "/FULL".
        return AsinMapper.getAsin(asin) + "/" + (sample ? "SAMPLE" : "FULL");
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.asin);
        dest.writeByte((byte) (this.sample ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }


}
