/*
 * Saved game servers, each kept as a small JSON file whose name comes from the address. The public
 * constructor picks the file from ip and port. addServer writes that file and refuses when it
 * already exists. fromFile reads a file back and gives null for anything unreadable. open hands
 * the server to the game through a minecraft: link. The file name is the only duplicate check, so
 * two entries with the same ip and port map to one file.
 */
package io.utk.ui.features.localcontent.model;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import io.utk.common.Toast;
import io.utk.content.model.Server;
import io.utk.ui.activity.UTKActivity;
import io.utk.util.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A server saved on the device, one small JSON file (id, name, ip, port) per server in the folder
 * of SERVERS_FILE.
 */
public class LocalServer extends LocalContent {
    /**
     * Its folder holds the saved servers; ContentUtil lists that folder.
     */
    public static final File SERVERS_FILE = new File(Environment.getExternalStorageDirectory(), "UTK/servers/servers.json");

    private final long id;
    private final String ip;
    private final int port;

    /**
     * A server to save, taken from the content page of server (its id and address).
     */
    public LocalServer(Server server, long id, String name, String ip, int port) {
        // The file name comes only from ip and port, so the same address always gives the same
        // file in the servers folder.
        this(new File(SERVERS_FILE.getParentFile(), fileName(ip, port)), id, name, ip, port);
    }

    private LocalServer(File file, long id, String name, String ip, int port) {
        super(file, name);
        this.id = id;
        this.ip = ip;
        this.port = port;
    }

    private static String fileName(String ip, int port) {
        // Lower-cases the address and replaces every character outside a-z, 0-9, dot, underscore
        // and hyphen with an underscore. For example, ip "My Server" with port 19132 gives "my
        // server_19132", then "my_server_19132.json".
        return (ip + "_" + port).toLowerCase().replaceAll("[^a-z0-9._-]", "_") + ".json";
    }

    /**
     * The server saved in this file, or null when the file is not a saved server.
     */
    public static LocalServer fromFile(File file) {
        try {
            // Any read or parse failure ends in the catch below, so a stray or broken file in the
            // folder yields null instead of an exception.
            JSONObject jo = new JSONObject(FileUtils.readFromFile(file));
            String ip = jo.optString("ip");
            // optString gives "" when ip is missing, and ip is the only field treated as required.
            if (ip.isEmpty()) {
                return null;
            }
            // A missing id or port reads as 0, and a missing name falls back to the ip.
            return new LocalServer(file, jo.optLong("id"), jo.optString("name", ip), ip, jo.optInt("port"));
        } catch (IOException | JSONException e) {
            return null;
        }
    }

    /**
     * Saves the server; a server with the same address is already saved when its file exists.
     */
    public static void addServer(LocalServer server) throws ServerAlreadyExistsException, IOException {
        File file = server.getFile();
        // This check runs before anything is written, so a file that already exists for this
        // address is never overwritten.
        if (file.exists()) {
            throw new ServerAlreadyExistsException(server.ip + ":" + server.port);
        }
        File dir = file.getParentFile();
        // mkdirs runs only when the folder is not there yet. A false result from it means the
        // folder could not be created.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Could not create " + dir);
        }
        String json;
        try {
            // JSONException is wrapped in an IOException, so callers handle only the two declared
            // exception types.
            json = new JSONObject().put("id", server.id).put("name", server.getName())
                    .put("ip", server.ip).put("port", server.port).toString();
        } catch (JSONException e) {
            throw new IOException(e);
        }
        // try-with-resources closes the stream even when the write fails. The JSON is stored as
        // UTF-8 bytes.
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Hands the server to the game, which offers to add it to its server list.
     */
    public void open(UTKActivity activity) {
        // Name, ip and port are joined as name|ip:port and encoded as one query value. Characters
        // such as | or spaces in the name therefore stay inside the parameter.
        Uri uri = Uri.parse("minecraft://?addExternalServer=" + Uri.encode(getName() + "|" + ip + ":" + port));
        try {
            // When no app handles the link, startActivity throws ActivityNotFoundException and a
            // long toast is shown instead.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, "Minecraft PE not installed", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public int getContentType() {
        return 4;
    }

    /**
     * Carries the ip:port text of the address that is already saved.
     */
    public static class ServerAlreadyExistsException extends Exception {
        public ServerAlreadyExistsException(String address) {
            super("Server already saved: " + address);
        }
    }
}
