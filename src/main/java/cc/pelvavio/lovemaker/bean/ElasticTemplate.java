/*
 * ElasticTemplate carries a type string and a list of element strings. It parcels them as the
 * string followed by the list, and also supports Java serialization.
 */
package cc.pelvavio.lovemaker.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;

public class ElasticTemplate implements Serializable, Parcelable {
    public ElasticTemplate() {
    }

    private ElasticTemplate(Parcel parcel) {
        type = parcel.readString();
        // The element initializer runs before this constructor body even though it is declared
        // further down, so readList fills an existing empty list.
        parcel.readList(element, getClass().getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Must stay in the same order as the reading constructor: type first, then element.
        parcel.writeString(type);
        parcel.writeList(element);
    }

    public static final Parcelable.Creator<ElasticTemplate> CREATOR = new Creator<ElasticTemplate>() {
        @Override
        public ElasticTemplate createFromParcel(Parcel parcel) {
            return new ElasticTemplate(parcel);
        }

        @Override
        public ElasticTemplate[] newArray(int size) {
            return new ElasticTemplate[size];
        }
    };

    public String type;

    public ArrayList<String> element = new ArrayList<String>();

    private static final long serialVersionUID = 10L;
}
