package com.dordaro.relax.classes;

import com.google.firebase.database.PropertyName;

/**
 * One entry of chats/<chatId>/messages. A text message has an empty file; a photo message has an
 * empty text and the stored file name in file.
 */
public class ChatMessage {

    /**
     * Stored as "text", which is the name the chat listener reads back. The field and both
     * accessors carry it so Firebase maps one property, not two.
     */
    @PropertyName("text")
    private String message;
    private String file;
    private String sender;
    private Integer statusUser;
    private Integer statusProvider;
    private Long createdAt;

    /**
     * Firebase deserialisation needs this no-arg constructor.
     */
    public ChatMessage() {
    }

    @PropertyName("text")
    public String getMessage() {
        return message;
    }

    @PropertyName("text")
    public void setMessage(String message) {
        this.message = message;
    }

    public String getFile() {
        return file;
    }

    public void setFile(String file) {
        this.file = file;
    }

    public String getSender() {
        return sender;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public Integer getStatusUser() {
        return statusUser;
    }

    public void setStatusUser(Integer statusUser) {
        this.statusUser = statusUser;
    }

    public Integer getStatusProvider() {
        return statusProvider;
    }

    public void setStatusProvider(Integer statusProvider) {
        this.statusProvider = statusProvider;
    }

    public Long getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Long createdAt) {
        this.createdAt = createdAt;
    }
}
