/*
 * Holds a person's email, name, phone number and description as a bean that Firebase fills through
 * the no-arg constructor and setters. The same object can be parcelled to pass between components:
 * writeToParcel writes the four strings in a fixed order, and the private Parcel constructor reads
 * them back in that order.
 */
package com.dordaro.relax.classes;

import android.os.Parcel;
import android.os.Parcelable;

public class PersonalData implements Parcelable {

    private String email;
    private String name;
    private String phoneNumber;
    /**
     * Any of the four fields may be null, and toString prints a null field as the word null.
     */
    private String description;

    /**
     * Firebase deserialisation needs this no-arg constructor.
     */
    public PersonalData() {
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public String toString() {
        return "PersonalData{" +
                "email='" + email + '\'' +
                ", name='" + name + '\'' +
                ", phoneNumber='" + phoneNumber + '\'' +
                ", description='" + description + '\'' +
                '}';
    }

    /**
     * Android looks up this field by the name CREATOR when it rebuilds a PersonalData from a
     * parcel. newArray only sizes an empty array.
     */
    public static final Parcelable.Creator<PersonalData> CREATOR = new Parcelable.Creator<PersonalData>() {
        @Override
        public PersonalData createFromParcel(Parcel in) {
            return new PersonalData(in);
        }

        @Override
        public PersonalData[] newArray(int size) {
            return new PersonalData[size];
        }
    };

    /**
     * Reads in the order writeToParcel writes. writeString/readString carry null as well.
     */
    private PersonalData(Parcel in) {
        email = in.readString();
        name = in.readString();
        phoneNumber = in.readString();
        description = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * A new field has to be written here and read at the same position in the Parcel constructor;
     * otherwise every field after it is read from the wrong place.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(email);
        dest.writeString(name);
        dest.writeString(phoneNumber);
        dest.writeString(description);
    }
}
