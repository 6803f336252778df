/*
 * Carries a copy of a quake's fields between Android components as a Parcelable. fromQuake fills
 * it from a Quake. writeToParcel and the Parcel constructor must write and read the fields in the
 * same order and types, or every field after a mismatch is read wrong.
 */
package app.data;

import android.os.Parcel;
import android.os.Parcelable;

public class QuakeInfo implements Parcelable {

    public int id;
    public long time;
    public int sourceId;
    public int score;
    public int linkedId;
    public double magnitude;
    public double latitude;
    public double longitude;
    public double depth;
    public boolean felt;
    public String name;
    public String countryCode;
    public String magType;

    /**
     * Used by fromQuake, which then sets every field.
     */
    public QuakeInfo() {
    }

    /**
     * The place name comes from the quake's location.
     */
    public static QuakeInfo fromQuake(Quake quake) {
        // Copies only the thirteen fields declared here.
        QuakeInfo item = new QuakeInfo();
        item.id = quake.id;
        item.time = quake.time;
        item.sourceId = quake.sourceId;
        item.score = quake.score;
        item.linkedId = quake.linkedId;
        item.magnitude = quake.magnitude;
        item.latitude = quake.latitude;
        item.longitude = quake.longitude;
        item.depth = quake.depth;
        item.felt = quake.felt;
        item.name = quake.location;
        item.countryCode = quake.countryCode;
        item.magType = quake.magType;
        return item;
    }

    @Override
    public int describeContents() {
        // Zero: the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeLong(this.time);
        dest.writeInt(this.sourceId);
        dest.writeInt(this.score);
        dest.writeInt(this.linkedId);
        dest.writeDouble(this.magnitude);
        dest.writeDouble(this.latitude);
        dest.writeDouble(this.longitude);
        dest.writeDouble(this.depth);
        // felt travels as one byte, 1 or 0, and reads back as true for any nonzero byte.
        dest.writeByte((byte) (this.felt ? 1 : 0));
        // Null strings survive the round trip, since Parcel's writeString and readString carry
        // null.
        dest.writeString(this.name);
        dest.writeString(this.countryCode);
        dest.writeString(this.magType);
    }

    /**
     * Called by CREATOR to rebuild an instance in write order.
     */
    protected QuakeInfo(Parcel in) {
        this.id = in.readInt();
        this.time = in.readLong();
        this.sourceId = in.readInt();
        this.score = in.readInt();
        this.linkedId = in.readInt();
        this.magnitude = in.readDouble();
        this.latitude = in.readDouble();
        this.longitude = in.readDouble();
        this.depth = in.readDouble();
        this.felt = in.readByte() != 0;
        this.name = in.readString();
        this.countryCode = in.readString();
        this.magType = in.readString();
    }

    /**
     * Android finds this public static field by the name CREATOR to rebuild instances.
     */
    public static final Parcelable.Creator<QuakeInfo> CREATOR = new Parcelable.Creator<QuakeInfo>() {
        @Override
        public QuakeInfo createFromParcel(Parcel source) {
            return new QuakeInfo(source);
        }

        @Override
        public QuakeInfo[] newArray(int size) {
            return new QuakeInfo[size];
        }
    };
}
