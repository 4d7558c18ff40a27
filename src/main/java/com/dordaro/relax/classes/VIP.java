/*
 * Wraps a provider's single VIP status number, so that Firebase can map it and it can be parcelled
 * as one int.
 */
package com.dordaro.relax.classes;

import android.os.Parcel;
import android.os.Parcelable;

public class VIP implements Parcelable {

    /**
     * 0 for a normal provider; above 0 is VIP.
     */
    private int status;

    /**
     * Firebase deserialisation needs this no-arg constructor.
     */
    public VIP() {
    }

    /**
     * When the record has no status, Firebase leaves the int at its default of 0, which reads as a
     * normal provider.
     */
    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    @Override
    public String toString() {
        return "VIP{" +
                "status=" + status +
                '}';
    }

    public static final Parcelable.Creator<VIP> CREATOR = new Parcelable.Creator<VIP>() {
        @Override
        public VIP createFromParcel(Parcel in) {
            return new VIP(in);
        }

        @Override
        public VIP[] newArray(int size) {
            return new VIP[size];
        }
    };

    private VIP(Parcel in) {
        status = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This must stay the only value written, to match the single readInt in the Parcel
        // constructor.
        dest.writeInt(status);
    }
}
