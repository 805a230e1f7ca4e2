/*
 * Holds one chat message as a Realm model: sender and receiver ids and names, the text, an int
 * conversation type, an int status and a creation time. The constructor and every public getter go
 * through the realmGet$/realmSet$ accessors rather than the fields, so a Realm proxy subclass that
 * overrides those accessors is consulted instead of these plain fields. The stored ints become
 * Conversation.Type and MessageType only when read. Equality rests on the message id alone.
 */
package io.utk.ui.features.messaging.model;

import io.realm.RealmObject;
import io.realm.internal.RealmObjectProxy;
import io.realm.io_utk_ui_features_messaging_model_MessageRealmProxyInterface;

public class Message extends RealmObject implements io_utk_ui_features_messaging_model_MessageRealmProxyInterface {

    private long id;  // Message ID.

    // Sender
    private long senderUid;
    private String senderName;

    // Receiver
    private long receiverUid;
    private String receiverName;

    // The conversation type.
    private int conversationType;

    // The message/text.
    private String text;

    // The message status.
    private int status;

    // The time the message was created.
    private long time;

    /**
     * Realm requires a no-argument constructor. When the instance is a generated proxy, it binds
     * its object context before any accessor is used.
     */
    public Message()
    {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    public Message(int conversationType, long id, long senderUid, String senderName, long receiverUid,
                   String receiverName, String text, int status, long time)
    {
        // The proxy's context is injected first, so that the realmSet$ calls that follow act on a
        // ready proxy.
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        realmSet$conversationType(conversationType);
        realmSet$id(id);
        realmSet$senderUid(senderUid);
        realmSet$senderName(senderName);
        realmSet$receiverUid(receiverUid);
        realmSet$receiverName(receiverName);
        realmSet$text(text);
        realmSet$status(status);
        realmSet$time(time);
    }

    // ------------- GET/SET -------------- //

    public long getId() {
        return realmGet$id();
    }

    public long getSenderUid() {
        return realmGet$senderUid();
    }

    public String getSenderName() {
        return realmGet$senderName();
    }

    public String getText() {
        return realmGet$text();
    }

    /**
     * The conversation type is persisted as its int code and converted by
     * Conversation.Type.fromInt on each read.
     */
    public Conversation.Type getConversationType() {
        return Conversation.Type.fromInt(realmGet$conversationType());
    }

    /**
     * The message type is read from the status field, not from conversationType.
     */
    public MessageType getType() {
        return MessageType.fromInt(realmGet$status());
    }

    public long getTime() {
        return realmGet$time();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The runtime classes must match. After that only the id is compared, so two messages with
        // equal ids but different text or status are equal.
        if (o == null || getClass() != o.getClass()) return false;

        Message message = (Message) o;

        return realmGet$id() == message.realmGet$id();

    }

    @Override
    public int hashCode() {
        // Each long is folded to an int by XORing its high and low halves, then combined as 31 * h
        // + next; for example id 5, senderUid 2 and receiverUid 0 give 5, then 157, then 4867.
        int result = (int) (realmGet$id() ^ (realmGet$id() >>> 32));
        result = 31 * result + (int) (realmGet$senderUid() ^ (realmGet$senderUid() >>> 32));
        result = 31 * result + (int) (realmGet$receiverUid() ^ (realmGet$receiverUid() >>> 32));
        return result;
    }

    @Override
    public String toString() {
        return "Message{" +
                "id=" + realmGet$id() +
                ", senderUid=" + realmGet$senderUid() +
                ", senderName='" + realmGet$senderName() + '\'' +
                ", receiverUid=" + realmGet$receiverUid() +
                ", receiverName='" + realmGet$receiverName() + '\'' +
                ", text='" + realmGet$text() + '\'' +
                ", status=" + realmGet$status() +
                ", time=" + realmGet$time() +
                '}';
    }

    /**
     * These are plain-field implementations of the proxy interface accessors. receiverUid and
     * receiverName are reachable only through them, since no public getter exposes those two
     * fields.
     */
    @Override
    public int realmGet$conversationType() {
        return conversationType;
    }

    @Override
    public long realmGet$id() {
        return id;
    }

    @Override
    public String realmGet$receiverName() {
        return receiverName;
    }

    @Override
    public long realmGet$receiverUid() {
        return receiverUid;
    }

    @Override
    public String realmGet$senderName() {
        return senderName;
    }

    @Override
    public long realmGet$senderUid() {
        return senderUid;
    }

    @Override
    public int realmGet$status() {
        return status;
    }

    @Override
    public String realmGet$text() {
        return text;
    }

    @Override
    public long realmGet$time() {
        return time;
    }

    /**
     * The constructor assigns every field through these setters, never directly.
     */
    public void realmSet$conversationType(int conversationType) {
        this.conversationType = conversationType;
    }

    public void realmSet$id(long id) {
        this.id = id;
    }

    public void realmSet$receiverName(String receiverName) {
        this.receiverName = receiverName;
    }

    public void realmSet$receiverUid(long receiverUid) {
        this.receiverUid = receiverUid;
    }

    public void realmSet$senderName(String senderName) {
        this.senderName = senderName;
    }

    public void realmSet$senderUid(long senderUid) {
        this.senderUid = senderUid;
    }

    public void realmSet$status(int status) {
        this.status = status;
    }

    public void realmSet$text(String text) {
        this.text = text;
    }

    public void realmSet$time(long time) {
        this.time = time;
    }

}
