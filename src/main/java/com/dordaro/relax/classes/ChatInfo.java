package com.dordaro.relax.classes;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.firebase.database.PropertyName;

/**
 * One entry of users/<uid>/chats/<providerKey>. It also travels to ChatActivity as the intent extra
 * "chatKey".
 */
public class ChatInfo implements Parcelable {

    private String providerKey;
    /**
     * Stored as "chatKey", which is the name ChatFragment reads. The field and both accessors
     * carry it so Firebase maps one property, not two.
     */
    @PropertyName("chatKey")
    private String idChat;
    private String providerName;
    private String lastMessage;
    private Long timestamp;
    /**
     * Starts at 0 (nothing unread), so a newly written chat has the value the list unboxes.
     */
    private Integer readStatus = 0;
    private boolean blocked;
    private boolean archived;

    /**
     * Firebase deserialisation needs this no-arg constructor.
     */
    public ChatInfo() {
    }

    public String getProviderKey() {
        return providerKey;
    }

    public void setProviderKey(String providerKey) {
        this.providerKey = providerKey;
    }

    @PropertyName("chatKey")
    public String getIdChat() {
        return idChat;
    }

    @PropertyName("chatKey")
    public void setIdChat(String idChat) {
        this.idChat = idChat;
    }

    public String getProviderName() {
        return providerName;
    }

    public void setProviderName(String providerName) {
        this.providerName = providerName;
    }

    public String getLastMessage() {
        return lastMessage;
    }

    public void setLastMessage(String lastMessage) {
        this.lastMessage = lastMessage;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }

    public Integer getReadStatus() {
        return readStatus;
    }

    public void setReadStatus(Integer readStatus) {
        this.readStatus = readStatus;
    }

    public boolean isBlocked() {
        return blocked;
    }

    public void setBlocked(boolean blocked) {
        this.blocked = blocked;
    }

    public boolean isArchived() {
        return archived;
    }

    public void setArchived(boolean archived) {
        this.archived = archived;
    }

    @Override
    public String toString() {
        return "ChatInfo{" +
                "providerKey='" + providerKey + '\'' +
                ", idChat='" + idChat + '\'' +
                ", providerName='" + providerName + '\'' +
                ", lastMessage='" + lastMessage + '\'' +
                ", timestamp=" + timestamp +
                ", readStatus=" + readStatus +
                ", blocked=" + blocked +
                ", archived=" + archived +
                '}';
    }

    public static final Parcelable.Creator<ChatInfo> CREATOR = new Parcelable.Creator<ChatInfo>() {
        @Override
        public ChatInfo createFromParcel(Parcel in) {
            return new ChatInfo(in);
        }

        @Override
        public ChatInfo[] newArray(int size) {
            return new ChatInfo[size];
        }
    };

    /**
     * Reads must follow writeToParcel field for field, in the same order.
     */
    private ChatInfo(Parcel in) {
        providerKey = in.readString();
        idChat = in.readString();
        providerName = in.readString();
        lastMessage = in.readString();
        // A flag byte of 0 means the value was null and nothing follows.
        timestamp = in.readByte() == 0x00 ? null : in.readLong();
        readStatus = in.readByte() == 0x00 ? null : in.readInt();
        blocked = in.readByte() != 0x00;
        archived = in.readByte() != 0x00;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeString carries null itself; Long and Integer get a presence byte first.
        dest.writeString(providerKey);
        dest.writeString(idChat);
        dest.writeString(providerName);
        dest.writeString(lastMessage);
        if (timestamp == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeLong(timestamp);
        }
        if (readStatus == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeInt(readStatus);
        }
        dest.writeByte((byte) (blocked ? 0x01 : 0x00));
        dest.writeByte((byte) (archived ? 0x01 : 0x00));
    }
}
