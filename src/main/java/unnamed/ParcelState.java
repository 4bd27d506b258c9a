/*
 * Saves entries, ids, groups, a selected index and a count into an Android Parcel and rebuilds
 * them through CREATOR.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

final class ParcelState implements Parcelable {
    public static final Parcelable.Creator<ParcelState> CREATOR = new Parcelable.Creator() {
        @Override
        public final Object createFromParcel(Parcel parcel) {
            return new ParcelState(parcel);
        }

        @Override
        public final Object[] newArray(int i) {
            return new ParcelState[i];
        }
    };
    int count;
    StateEntry[] entries;
    int[] ids;
    GroupEntry[] groups;
    int selectedIndex = -1;

    @Override
    public final int describeContents() {
        return 0;
    }

    public ParcelState() {
    }

    @Override
    public final void writeToParcel(Parcel parcel, int i) {
        // Write order must match the read order in ParcelState(Parcel): entries, ids, groups,
        // selectedIndex, count. Swapping any two corrupts the restored state.
        parcel.writeTypedArray(this.entries, i);
        parcel.writeIntArray(this.ids);
        parcel.writeTypedArray(this.groups, i);
        parcel.writeInt(this.selectedIndex);
        parcel.writeInt(this.count);
    }

    public ParcelState(Parcel parcel) {
        // A null array written earlier comes back as null, since the Parcel records a length of -1
        // for it.
        this.entries = parcel.createTypedArray(StateEntry.CREATOR);
        this.ids = parcel.createIntArray();
        this.groups = parcel.createTypedArray(GroupEntry.CREATOR);
        this.selectedIndex = parcel.readInt();
        this.count = parcel.readInt();
    }
}
