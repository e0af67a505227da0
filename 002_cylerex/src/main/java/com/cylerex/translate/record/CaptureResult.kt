/*
 * Carries one capture's status code, optional bitmap and optional list of rectangles through a
 * Parcel. writeToParcel writes the status, then the bitmap, then a presence flag and, when a list
 * exists, its count and each Rect. readFromParcel and CREATOR read the values back in that same
 * order, so all three must change together.
 */
package com.cylerex.translate.record

import android.graphics.Bitmap
import android.graphics.Rect
import android.os.Parcel
import android.os.Parcelable
import kotlin.jvm.JvmField

const val START_CAPTURE_PERMISSION_REQUEST = 0
const val CAPTURE_BITMAP_SUCCESS = 1
const val PROCESSOR_BITMAP_FAIL = 2

class CaptureResult(
    status: Int = 0, var bitmap:
    Bitmap? = null, var rects: List<Rect>? = null
) : Parcelable {

    /**
     * The setter is private, so outside code can only set the status through the constructor;
     * readFromParcel overwrites it when an existing instance is refilled.
     */
    var status: Int = status
        private set

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(status)
        dest.writeParcelable(bitmap, flags)
        val localList = rects
        if (localList != null) {
            // Flag 1 means a count and Rects follow, even for an empty list with count 0. Flag 0
            // means rects is null, so null and empty stay distinct after a round trip.
            dest.writeInt(1)
            dest.writeInt(localList.size)
            for (localRect in localList) {
                localRect.writeToParcel(dest, flags)
            }
        } else {
            dest.writeInt(0)
        }
    }

    fun readFromParcel(reply: Parcel) {
        this.status = reply.readInt()
        this.bitmap = reply.readParcelable(Bitmap::class.java.classLoader)
        val localList = rects
        // The flag and the count in the parcel decide what is read; existing rects are reused
        // only when there are as many as the parcel holds.
        if (reply.readInt() != 0) {
            val count = reply.readInt()
            if (localList != null && localList.size == count) {
                for (localRect in localList) {
                    localRect.readFromParcel(reply)
                }
            } else {
                // A null list or a size mismatch builds a fresh list from the parcel, for example
                // 3 held rects against a count of 5 gives a new list of 5.
                rects = List(count) { Rect.CREATOR.createFromParcel(reply) }
            }
        } else {
            rects = null
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<CaptureResult> = object : Parcelable.Creator<CaptureResult> {
            override fun createFromParcel(source: Parcel): CaptureResult {
                val status = source.readInt()
                val bitmap = source.readParcelable<Bitmap>(Bitmap::class.java.classLoader)
                var rects: MutableList<Rect>? = null
                if (source.readInt() != 0) {
                    val count = source.readInt()
                    rects = ArrayList<Rect>(count).apply {
                        for (index in 0 until count) {
                            val rect = Rect.CREATOR.createFromParcel(source)
                            add(rect)
                        }
                    }
                }
                return CaptureResult(status, bitmap, rects)
            }

            override fun newArray(size: Int): Array<CaptureResult?> {
                return arrayOfNulls(size)
            }
        }
    }
}
