/*
 * A Parcelable value holding the migrated region names that Gson maps from the "migrated-regions"
 * key. Equality and hashing depend on the list alone. writeToParcel writes the list and CREATOR
 * reads it back, so any field added must be written and read in the same order.
 */
package app.region

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class MigrationInfo @JvmOverloads constructor(
    @field:SerializedName("migrated-regions")
    @field:Expose val mMigrationRegions: List<String>? = null
) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, i: Int) {
        out.writeStringList(mMigrationRegions)
    }

    override fun toString(): String {
        return "MigrationInfo(mMigrationRegions=$mMigrationRegions)"
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is MigrationInfo) {
            return false
        }
        return mMigrationRegions == other.mMigrationRegions
    }

    override fun hashCode(): Int {
        // A null list hashes to 0, which agrees with equals treating two null lists as equal.
        return mMigrationRegions?.hashCode() ?: 0
    }

    companion object CREATOR : Parcelable.Creator<MigrationInfo> {
        override fun createFromParcel(parcel: Parcel): MigrationInfo {
            // A null list written by writeStringList comes back as null here, so null survives the
            // round trip.
            return MigrationInfo(parcel.createStringArrayList())
        }

        override fun newArray(size: Int): Array<MigrationInfo?> {
            return arrayOfNulls(size)
        }
    }
}
