package com.dordaro.relax.classes;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The search filter FilterSearchActivity returns under Utils.FILTER_TEXT_KEY.
 */
public class Filter implements Parcelable {

    /**
     * 0 = any, 1 = men, 2 = women; compared with Provider's genre.
     */
    private int gender;
    /**
     * A single word matched against the provider's name and description; empty matches all.
     */
    private String filter;

    public Filter() {
    }

    public int getGender() {
        return gender;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }

    public String getFilter() {
        return filter;
    }

    public void setFilter(String filter) {
        this.filter = filter;
    }

    public static final Parcelable.Creator<Filter> CREATOR = new Parcelable.Creator<Filter>() {
        @Override
        public Filter createFromParcel(Parcel in) {
            return new Filter(in);
        }

        @Override
        public Filter[] newArray(int size) {
            return new Filter[size];
        }
    };

    private Filter(Parcel in) {
        gender = in.readInt();
        filter = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(gender);
        dest.writeString(filter);
    }
}
