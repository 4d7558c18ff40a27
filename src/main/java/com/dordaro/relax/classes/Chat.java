package com.dordaro.relax.classes;

/**
 * The chats/<chatId> record: which provider talks with which user.
 */
public class Chat {

    private String providerKey;
    private String userKey;

    /**
     * Firebase deserialisation needs this no-arg constructor.
     */
    public Chat() {
    }

    public String getProviderKey() {
        return providerKey;
    }

    public void setProviderKey(String providerKey) {
        this.providerKey = providerKey;
    }

    public String getUserKey() {
        return userKey;
    }

    public void setUserKey(String userKey) {
        this.userKey = userKey;
    }
}
