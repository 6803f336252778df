package app.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable snapshot of one Quake's display fields, with public mutable fields.
 */
public class QuakeInfo implements Parcelable {

    public int id;
    public long time;
    public int code;
    public int score;
    public int depth;
    public double magnitude;
    public double latitude;
    public double longitude;
    public double distance;
    public boolean felt;
    public String name;
    public String region;
    public String detail;

    public QuakeInfo() {
    }

    /**
     * Field names do not match the Quake names: code comes from sourceId, region from countryCode,
     * depth from linkedId, and distance from depth.
     */
    public static QuakeInfo fromQuake(Quake quake) {
        QuakeInfo item = new QuakeInfo();
        item.id = quake.id;
        item.time = quake.time;
        item.code = quake.sourceId;
        item.score = quake.score;
        item.depth = quake.linkedId;
        item.magnitude = quake.magnitude;
        item.latitude = quake.latitude;
        item.longitude = quake.longitude;
        item.distance = quake.depth;
        item.felt = quake.felt;
        item.name = quake.location;
        item.region = quake.countryCode;
        item.detail = quake.detail;
        return item;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the Parcel constructor's read order exactly. A new field
        // needs the same position in both.
        dest.writeInt(this.id);
        dest.writeLong(this.time);
        dest.writeInt(this.code);
        dest.writeInt(this.score);
        dest.writeInt(this.depth);
        dest.writeDouble(this.magnitude);
        dest.writeDouble(this.latitude);
        dest.writeDouble(this.longitude);
        dest.writeDouble(this.distance);
        // felt travels as one byte, and any nonzero byte reads back as true.
        dest.writeByte((byte) (this.felt ? 1 : 0));
        // These strings are not defaulted and can be null on both sides.
        dest.writeString(this.name);
        dest.writeString(this.region);
        dest.writeString(this.detail);
    }

    protected QuakeInfo(Parcel in) {
        this.id = in.readInt();
        this.time = in.readLong();
        this.code = in.readInt();
        this.score = in.readInt();
        this.depth = in.readInt();
        this.magnitude = in.readDouble();
        this.latitude = in.readDouble();
        this.longitude = in.readDouble();
        this.distance = in.readDouble();
        this.felt = in.readByte() != 0;
        this.name = in.readString();
        this.region = in.readString();
        this.detail = in.readString();
    }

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
