/*
 * Holds one provider record that maps to a Firebase Realtime Database node and can also pass
 * between Android components as a Parcelable. Fields marked @Exclude (key, lat, lon) live only in
 * memory and in the parcel, not in the database, while the VIP object is stored under the name
 * VIP. The parcel constructor reads fields in exactly the order writeToParcel writes them, so both
 * must change together.
 */
package com.dordaro.relax.classes;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.firebase.database.Exclude;
import com.google.firebase.database.PropertyName;

import java.util.HashMap;

public class Provider implements Parcelable {

    /**
     * Not stored in the database; set through setKey or the String constructor, and
     * ProviderListHelper matches providers on it.
     */
    @Exclude
    private String key;
    private int genre;
    private PersonalData personalData;
    private int status;
    private int visitNumber;
    /**
     * Coordinates are also excluded from the database and stay null until set; the parcel keeps
     * their null state.
     */
    @Exclude
    private Double lat;
    @Exclude
    private Double lon;

    private HashMap<String, ChatInfo> chats;
    private HashMap<String, Integer> ratings;
    /**
     * Stored in the database under the name VIP; the getter and setter carry the same name so
     * reading and writing agree.
     */
    @PropertyName("VIP")
    private VIP vip;

    /**
     * The no-arg constructor, used by the database mapper, starts with an empty VIP; the other two
     * constructors leave vip null.
     */
    public Provider(){
        vip = new VIP();
    }

    public Provider(String key){
        this.key = key;
    }

    public Provider(int genre, PersonalData personalData, int status, int visitNumber){
        this.genre = genre;
        this.personalData = personalData;
        this.status = status;
        this.visitNumber = visitNumber;
    }

    @Exclude
    public String getKey() {
        return key;
    }

    @Exclude
    public void setKey(String key) {
        this.key = key;
    }

    public int getGenre() {
        return genre;
    }

    public void setGenre(int genre) {
        this.genre = genre;
    }

    public PersonalData getPersonalData() {
        return personalData;
    }

    public void setPersonalData(PersonalData personalData) {
        this.personalData = personalData;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getVisitNumber() {
        return visitNumber;
    }

    public void setVisitNumber(int visitNumber) {
        this.visitNumber = visitNumber;
    }

    @Exclude
    public Double getLat() {
        return lat;
    }

    @Exclude
    public void setLat(Double lat) {
        this.lat = lat;
    }

    @Exclude
    public Double getLon() {
        return lon;
    }

    @Exclude
    public void setLon(Double lon) {
        this.lon = lon;
    }

    public HashMap<String, ChatInfo> getChats() {
        return chats;
    }

    public void setChats(HashMap<String, ChatInfo> chats) {
        this.chats = chats;
    }

    public HashMap<String, Integer> getRatings() {
        return ratings;
    }

    public void setRatings(HashMap<String, Integer> ratings) {
        this.ratings = ratings;
    }

    @PropertyName("VIP")
    public VIP getVip() {
        return vip;
    }

    @PropertyName("VIP")
    public void setVip(VIP vip) {
        this.vip = vip;
    }

    @Override
    public String toString() {
        return "Provider{" +
                "key='" + key + '\'' +
                ", genre=" + genre +
                ", personalData=" + personalData +
                ", status=" + status +
                ", visitNumber=" + visitNumber +
                ", lat=" + lat +
                ", lon=" + lon +
                ", chats=" + chats +
                ", ratings=" + ratings +
                ", VIP=" + vip +
                '}';
    }

    public static final Parcelable.Creator<Provider> CREATOR = new Parcelable.Creator<Provider>() {
        @Override
        public Provider createFromParcel(Parcel in) {
            return new Provider(in);
        }

        @Override
        public Provider[] newArray(int size) {
            return new Provider[size];
        }
    };

    /**
     * Reads in the same order writeToParcel writes; reordering either side shifts every later
     * value.
     */
    private Provider(Parcel in){
        key = in.readString();
        genre = in.readInt();
        personalData = (PersonalData) in.readValue(PersonalData.class.getClassLoader());
        status = in.readInt();
        visitNumber = in.readInt();
        // A flag byte precedes each coordinate: 0 means null and no double follows, so lat == null
        // reads back as null while lat 45.5 reads flag 1 then 45.5.
        lat = in.readByte() == 0x00 ? null : in.readDouble();
        lon = in.readByte() == 0x00 ? null : in.readDouble();
        // Unchecked casts: readValue returns Object, and the maps come back with whatever contents
        // were written.
        chats = (HashMap<String, ChatInfo>) in.readValue(HashMap.class.getClassLoader());
        ratings = (HashMap<String, Integer>) in.readValue(HashMap.class.getClassLoader());
        vip = (VIP) in.readValue(VIP.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no special content flags.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(key);
        dest.writeInt(genre);
        dest.writeValue(personalData);
        dest.writeInt(status);
        dest.writeInt(visitNumber);
        if (lat == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeDouble(lat);
        }
        if (lon == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeDouble(lon);
        }
        dest.writeValue(chats);
        dest.writeValue(ratings);
        dest.writeValue(vip);
    }
}
