/*
 * Picto describes one picture or video clip: its source size and date, its trim and duration,
 * titles, placement rectangle, volume, a 3x3 transform, orientation, scale and mask position. It
 * travels as a Parcel, using a fixed field order shared by the private constructor and
 * writeToParcel, or through Java serialization. compareTo sorts by date, newest first.
 */
package cc.pelvavio.lovemaker.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class Picto implements Parcelable, Comparable<Picto>, Serializable {

    public String path;
    public int width;
    public int height;
    /**
     * Boxed, yet both writeToParcel and compareTo unbox it, so it must be set before an instance
     * is parceled or sorted.
     */
    public Long date;
    public long id;

    public int type;

    public float videoStart;
    public int duration;

    public String subTitle;
    public String title;

    public float eLeft;
    public float eTop;
    public float eWidth;
    public float eHeight;
    /**
     * Defaults to 1 instead of 0. Any value read from a parcel replaces it.
     */
    public int volume = 1;

    //identity 3x3 matrix by default
    public float[] values = {1, 0, 0, 0, 1, 0, 0, 0, 1};
    public float videoDuration;
    public int orientation;

	public float scale;
	public int maskPosition;

    public Picto() {
    }

    /**
     * Reads in writeToParcel's order, for example title before subTitle. Swapping any two reads of
     * the same type would silently exchange their values.
     */
    private Picto(Parcel parcel) {
        this.path = parcel.readString();
        this.width = parcel.readInt();
        this.height = parcel.readInt();
        this.date = parcel.readLong();
        this.id = parcel.readLong();
        this.type = parcel.readInt();
        this.videoStart = parcel.readFloat();
        this.duration = parcel.readInt();
        this.eLeft = parcel.readFloat();
        this.eTop = parcel.readFloat();
        this.eWidth = parcel.readFloat();
        this.eHeight = parcel.readFloat();
        this.volume = parcel.readInt();
        this.title = parcel.readString();
        this.subTitle = parcel.readString();
        // readFloatArray fills the existing nine-element values array. The parcel must therefore
        // hold an array of exactly that length, or Android's Parcel throws.
        parcel.readFloatArray(values);
        this.videoDuration = parcel.readFloat();
        this.orientation = parcel.readInt();
        this.scale = parcel.readFloat();
        this.maskPosition = parcel.readInt();
    }

    @Override
    public int compareTo(Picto another) {
        // Compares the other item's date to this one's, so sorting gives descending dates. For
        // dates 5 and 9, the item dated 9 comes first.
        return another.date.compareTo(this.date);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // This order is the parcel format and must match the reading constructor. The values array
        // is written with its length.
        parcel.writeString(this.path);
        parcel.writeInt(this.width);
        parcel.writeInt(this.height);
        parcel.writeLong(this.date);
        parcel.writeLong(this.id);
        parcel.writeInt(this.type);
        parcel.writeFloat(this.videoStart);
        parcel.writeInt(this.duration);
        parcel.writeFloat(this.eLeft);
        parcel.writeFloat(this.eTop);
        parcel.writeFloat(this.eWidth);
        parcel.writeFloat(this.eHeight);
        parcel.writeInt(this.volume);
        parcel.writeString(this.title);
        parcel.writeString(this.subTitle);
        parcel.writeFloatArray(this.values);
        parcel.writeFloat(this.videoDuration);
        parcel.writeInt(this.orientation);
        parcel.writeFloat(this.scale);
        parcel.writeInt(this.maskPosition);
    }

    public static final Parcelable.Creator<Picto> CREATOR = new Creator<Picto>() {
        @Override
        public Picto createFromParcel(Parcel parcel) {
            return new Picto(parcel);
        }

        @Override
        public Picto[] newArray(int size) {
            return new Picto[size];
        }
    };

    /**
     * Changing this value breaks deserializing Picto objects stored with an earlier UID.
     */
    private static final long serialVersionUID = 2L;
}
