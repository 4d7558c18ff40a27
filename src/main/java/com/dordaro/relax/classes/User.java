package com.dordaro.relax.classes;

import com.google.firebase.database.Exclude;

import java.util.HashMap;

public class User {

    /**
     * The id is the auth uid, i.e. the record's key, so it is kept out of the record itself.
     */
    @Exclude
    private String id;
    private PersonalData personalData;
    private HashMap<String, ChatInfo> myChats = new HashMap<>();

    /**
     * Firebase deserialisation needs this no-arg constructor. personalData starts empty, so its
     * fields can be set right away.
     */
    public User() {
        personalData = new PersonalData();
    }

    @Exclude
    public String getId() {
        return id;
    }

    @Exclude
    public void setId(String id) {
        this.id = id;
    }

    public PersonalData getPersonalData() {
        return personalData;
    }

    public void setPersonalData(PersonalData personalData) {
        this.personalData = personalData;
    }

    public HashMap<String, ChatInfo> getMyChats() {
        return myChats;
    }

    public void setMyChats(HashMap<String, ChatInfo> myChats) {
        this.myChats = myChats;
    }
}
