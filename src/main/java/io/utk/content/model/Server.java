/*
 * Server listing: fixes the type code to 4 and adds banner, country, address and port, plus a live
 * Status. getStatusFromJSON builds that Status from the service's JSON, using names() to read the
 * player and plugin lists. getNameHtml renders the game's colour codes in the name. Status, Player
 * and Plugin are Serializable, so a Server can be kept in a bundle with the rest of Content.
 */
package io.utk.content.model;

import android.text.Html;
import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Server extends Content {
    /**
     * HTML colours of the game's formatting codes 0 to f.
     */
    private static final String[] COLOR_CODES = {"#000000", "#0000AA", "#00AA00", "#00AAAA", "#AA0000", "#AA00AA",
            "#FFAA00", "#AAAAAA", "#555555", "#5555FF", "#55FF55", "#55FFFF", "#FF5555", "#FF55FF", "#FFFF55",
            "#FFFFFF"};

    private final String banner;
    private final String country;
    private final String ip;
    private final int port;
    private final Status serverStatus;

    public Server(long id, String name, String creator, long creatorUid, int creatorRank, String description,
                  String videoId, String banner, String country, String ip, int port, Status serverStatus, long views,
                  int downloads, int rating, int featured, int status, boolean liked, long timeCreated,
                  long timeUpdated, List<String> tags, List<String> screenshots) {
        super(4, id, name, creator, creatorUid, creatorRank, description, videoId, views, downloads, rating, featured,
                status, liked, timeCreated, timeUpdated, tags, screenshots, null);
        this.banner = banner;
        this.country = country;
        this.ip = ip;
        this.port = port;
        // A missing status becomes an offline one with empty texts and no players, so
        // getServerStatus never returns null.
        this.serverStatus = serverStatus == null ? new Status(false, "", "", "", 0, 0, null, null) : serverStatus;
    }

    /**
     * Reads the live status that the service sends with each server: online, software,
     * version_support, motd, players_online, players_max, players[] and plugins[] (names, or
     * objects with a name).
     */
    public static Status getStatusFromJSON(JSONObject serverJO) {
        List<Player> players = new ArrayList<>();
        for (String name : names(serverJO.optJSONArray("players"))) {
            players.add(new Player(name));
        }
        List<Plugin> plugins = new ArrayList<>();
        for (String name : names(serverJO.optJSONArray("plugins"))) {
            plugins.add(new Plugin(name));
        }
        // online may be a JSON boolean or a number: true gives true directly, while 1 is not a
        // boolean, so the fallback optInt("online") == 1 decides. Missing texts read as "" and
        // missing counts as 0.
        return new Status(serverJO.optBoolean("online", serverJO.optInt("online") == 1),
                serverJO.optString("software"), serverJO.optString("version_support"), serverJO.optString("motd"),
                serverJO.optInt("players_online"), serverJO.optInt("players_max"), players, plugins);
    }

    /**
     * Never returns null: a missing array gives an empty list.
     */
    private static List<String> names(JSONArray array) {
        List<String> names = new ArrayList<>();
        if (array == null) {
            return names;
        }
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.optJSONObject(i);
            // An object entry gives its name field and any other entry its string form; empty
            // names are dropped, so ["a", {"name":"b"}, ""] yields a and b.
            String name = object != null ? object.optString("name") : array.optString(i);
            if (!TextUtils.isEmpty(name)) {
                names.add(name);
            }
        }
        return names;
    }

    public String getBanner() {
        return banner;
    }

    public String getIp() {
        return ip;
    }

    public int getPort() {
        return port;
    }

    public Status getServerStatus() {
        return serverStatus;
    }

    /**
     * The name with the game's colour codes ("§" and 0-9/a-f) shown as colours; the style codes
     * k-o and r end the coloured part or are dropped.
     */
    public CharSequence getNameHtml() {
        String name = getName() == null ? "" : getName();
        // Example: "§cRed§rX" gives <font color="#FF5555">Red</font>X.
        StringBuilder html = new StringBuilder();
        boolean open = false;
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            // A section sign as the last character has no code after it and is kept as plain text.
            if (c == '\u00a7' && i + 1 < name.length()) {
                int code = Character.digit(name.charAt(++i), 16);
                // Any code closes an open colour first, so colours never nest; a non-hex code such
                // as r or l only closes it.
                if (open) {
                    html.append("</font>");
                    open = false;
                }
                if (code >= 0) {
                    html.append("<font color=\"").append(COLOR_CODES[code]).append("\">");
                    open = true;
                }
            } else {
                // Each character is escaped, so < or & in a name shows as text instead of becoming
                // markup.
                html.append(TextUtils.htmlEncode(String.valueOf(c)));
            }
        }
        if (open) {
            html.append("</font>");
        }
        //noinspection deprecation
        return Html.fromHtml(html.toString());
    }

    /**
     * Snapshot of the server's live state as sent with the listing; every field is set once in the
     * constructor.
     */
    public static class Status implements Serializable {
        private final boolean online;
        private final String software;
        private final String versionSupport;
        private final String motd;
        private final int playersOnline;
        private final int playersMax;
        private final ArrayList<Player> players;
        private final ArrayList<Plugin> plugins;

        public Status(boolean online, String software, String versionSupport, String motd, int playersOnline,
                      int playersMax, List<Player> players, List<Plugin> plugins) {
            this.online = online;
            this.software = software;
            this.versionSupport = versionSupport;
            this.motd = motd;
            this.playersOnline = playersOnline;
            this.playersMax = playersMax;
            // Lists are copied into ArrayLists, which are Serializable, and null becomes empty.
            this.players = players == null ? new ArrayList<Player>() : new ArrayList<>(players);
            this.plugins = plugins == null ? new ArrayList<Plugin>() : new ArrayList<>(plugins);
        }

        public boolean isOnline() {
            return online;
        }

        public String getSoftware() {
            return software;
        }

        public String getVersionSupport() {
            return versionSupport;
        }

        public String getMotd() {
            return motd;
        }

        public int getPlayersOnline() {
            return playersOnline;
        }

        public int getPlayersMax() {
            return playersMax;
        }

        public List<Player> getPlayers() {
            return Collections.unmodifiableList(players);
        }

        public List<Plugin> getPlugins() {
            return Collections.unmodifiableList(plugins);
        }
    }

    /**
     * Serializable because Status keeps lists of these and is itself serialized with the Server.
     */
    public static class Player implements Serializable {
        private final String name;

        public Player(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    public static class Plugin implements Serializable {
        private final String name;

        public Plugin(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }
}
