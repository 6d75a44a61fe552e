/*
 * Carries an algorithm name, a period in seconds and a Parameters value, read from JSON by Gson
 * and sent between components as a Parcelable.
 */
package app.card

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import unnamed.Parameters

data class TotpDetails(
  @SerializedName("algorithm")
  val algorithm: String,
  @SerializedName("period-sec")
  val periodSec: Long,
  @SerializedName("parameters")
  val parameters: Parameters,
) : Parcelable {

  /** The period in seconds, as the dashboard reads it. */
  fun getPeriod(): Long = periodSec

  override fun describeContents() = 0

  override fun writeToParcel(out: Parcel, flags: Int) {
    out.writeString(this.algorithm)
    out.writeLong(this.periodSec)
    // Parameters writes its own data after the period, so the creator must read the algorithm,
    // then the period, then call Parameters.CREATOR at this same point.
    this.parameters.writeToParcel(out, flags)
  }

  class TotpDetailsCreator : Parcelable.Creator<TotpDetails> {
    /**
     * The !! throws if the algorithm string reads back as null.
     */
    override fun createFromParcel(`in`: Parcel) = TotpDetails(
        `in`.readString()!!,
        `in`.readLong(),
        Parameters.CREATOR.createFromParcel(`in`),
    )

    override fun newArray(size: Int): Array<TotpDetails?> = arrayOfNulls(size)
  }

  companion object {
    @JvmField
    val CREATOR: Parcelable.Creator<TotpDetails> = TotpDetailsCreator()
  }
}
