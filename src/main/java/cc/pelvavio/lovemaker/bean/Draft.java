/*
 * Draft bundles the chosen template, music and title with an ordered list of Picto items, and
 * moves them between components as a Parcel or through Java serialization. The private constructor
 * reads fields in exactly the order writeToParcel writes them. CREATOR is how the framework
 * rebuilds an instance. templateZipUrl is not part of the parcel format, so it is carried only by
 * Java serialization.
 */
package cc.pelvavio.lovemaker.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;

public class Draft implements Serializable, Parcelable {
    public int isPrivate = 0;
    public long templateId;
    public String templateName;
    public String themeName;
    public String templateType;
    public String templateUrl;
    public long musicAlbumId;
    public String musicName;
    public String musicCover;
    public String musicArtist;
    public long musicId;
    public String musicPath;
    public String videoTitle;

    public String templateZipUrl;
    public ArrayList<Picto> list = new ArrayList<>();

    public Draft() {
    }

    /**
     * Reads in the same order writeToParcel writes, so any field added, removed or moved must
     * change both methods together, or later values are read from the wrong offsets.
     */
    private Draft(Parcel parcel) {
        isPrivate = parcel.readInt();
        templateId = parcel.readLong();
        templateUrl = parcel.readString();
        musicId = parcel.readLong();
        musicPath = parcel.readString();
        musicCover = parcel.readString();
        musicAlbumId = parcel.readLong();
        videoTitle = parcel.readString();
        templateName = parcel.readString();
        themeName = parcel.readString();
        templateType = parcel.readString();
        musicName = parcel.readString();
        musicArtist = parcel.readString();
        // The field initializer has already made list an empty ArrayList, so readList fills it.
        // Draft's class loader resolves the Picto elements.
        parcel.readList(list, getClass().getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // The write order is the parcel format, mirrored field for field by the reading
        // constructor.
        parcel.writeInt(isPrivate);
        parcel.writeLong(templateId);
        parcel.writeString(templateUrl);
        parcel.writeLong(musicId);
        parcel.writeString(musicPath);
        parcel.writeString(musicCover);
        parcel.writeLong(musicAlbumId);
        parcel.writeString(videoTitle);
        parcel.writeString(templateName);
        parcel.writeString(themeName);
        parcel.writeString(templateType);
        parcel.writeString(musicName);
        parcel.writeString(musicArtist);
        parcel.writeList(list);
    }

    /**
     * Parcelable needs this static field to rebuild Draft instances and typed arrays of them.
     */
    public static final Parcelable.Creator<Draft> CREATOR = new Creator<Draft>() {
        @Override
        public Draft createFromParcel(Parcel parcel) {
            return new Draft(parcel);
        }

        @Override
        public Draft[] newArray(int size) {
            return new Draft[size];
        }
    };

    /**
     * Changing this value makes Java-serialized drafts from an earlier UID fail to deserialize.
     */
    private static final long serialVersionUID = 3L;
}
