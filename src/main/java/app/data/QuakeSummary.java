/*
 * Immutable Parcelable summary of three ints and five strings, built directly or from a
 * VolcanoNews record. Every string field is turned from null into an empty string, both in the
 * public constructor and when read from a parcel, so readers never see null.
 */
package app.data;

import android.os.Parcel;
import android.os.Parcelable;

public final class QuakeSummary implements Parcelable {

    public final int id;
    public final int level;
    public final int order;
    public final String title;
    public final String region;
    public final String country;
    public final String detail;
    public final String url;

    public QuakeSummary(int id, int level, int order, String title, String region, String country, String detail, String url) {
        this.id = id;
        this.level = level;
        this.order = order;
        this.title = orEmpty(title);
        this.region = orEmpty(region);
        this.country = orEmpty(country);
        this.detail = orEmpty(detail);
        this.url = orEmpty(url);
    }

    public static QuakeSummary fromRecord(VolcanoNews record) {
        // Passes the record's fields in constructor order.
        return new QuakeSummary(record.id, record.level, record.order, orEmpty(record.title), orEmpty(record.region), orEmpty(record.country), orEmpty(record.detail), orEmpty(record.url));
    }

    private static String orEmpty(String value) { return value == null ? "" : value; }

    @Override public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeInt(this.level);
        dest.writeInt(this.order);
        dest.writeString(this.title);
        dest.writeString(this.region);
        dest.writeString(this.country);
        dest.writeString(this.detail);
        dest.writeString(this.url);
    }

    /**
     * Reads in the order writeToParcel writes: three ints, then title, region, country, detail and
     * url.
     */
    protected QuakeSummary(Parcel in) {
        this.id = in.readInt();
        this.level = in.readInt();
        this.order = in.readInt();
        this.title = orEmpty(in.readString());
        this.region = orEmpty(in.readString());
        this.country = orEmpty(in.readString());
        this.detail = orEmpty(in.readString());
        this.url = orEmpty(in.readString());
    }

    /**
     * Android looks up this public static field by the name CREATOR.
     */
    public static final Creator<QuakeSummary> CREATOR = new Creator<QuakeSummary>() {
        @Override public QuakeSummary createFromParcel(Parcel source) { return new QuakeSummary(source); }
        @Override public QuakeSummary[] newArray(int size) { return new QuakeSummary[size]; }
    };
}
