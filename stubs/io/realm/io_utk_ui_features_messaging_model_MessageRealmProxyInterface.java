// Stand-in for the accessor interface that Realm's annotation processor (io.realm:realm-annotations-processor)
// generates for io.utk.ui.features.messaging.model.Message: one realmGet$/realmSet$ pair per stored field.
package io.realm;

public interface io_utk_ui_features_messaging_model_MessageRealmProxyInterface {

    int realmGet$conversationType();

    void realmSet$conversationType(int conversationType);

    long realmGet$id();

    void realmSet$id(long id);

    String realmGet$receiverName();

    void realmSet$receiverName(String receiverName);

    long realmGet$receiverUid();

    void realmSet$receiverUid(long receiverUid);

    String realmGet$senderName();

    void realmSet$senderName(String senderName);

    long realmGet$senderUid();

    void realmSet$senderUid(long senderUid);

    int realmGet$status();

    void realmSet$status(int status);

    String realmGet$text();

    void realmSet$text(String text);

    long realmGet$time();

    void realmSet$time(long time);
}
