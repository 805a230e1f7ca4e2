/*
 * Finds the user's local content on external storage and wraps each item in a model from the
 * localcontent package. Each getter lists fixed folders, sorts the entries by path, keeps those
 * that fit its content kind and returns them as an array. A folder that is missing or cannot be
 * listed adds nothing, so a getter returns an empty array rather than null. Folder locations are
 * computed once, when the class loads. getContentType separately maps integer codes to analytics
 * ContentType values.
 */
package io.utk.content;

import android.os.Environment;

import hugo.weaving.DebugLog;

import io.utk.analytics.ContentType;
import io.utk.tools.creator.texturepack.util.ResourcePackUtils;
import io.utk.ui.features.localcontent.model.LocalContent;
import io.utk.ui.features.localcontent.model.LocalMap;
import io.utk.ui.features.localcontent.model.LocalMod;
import io.utk.ui.features.localcontent.model.LocalServer;
import io.utk.ui.features.localcontent.model.LocalSkin;
import io.utk.ui.features.localcontent.model.LocalTexturePack;
import io.utk.util.FileUtils;
import io.utk.util.LogUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

public class ContentUtil {
    /**
     * Root of the app's folders on shared storage, read once at class load. The folders below sit
     * inside it, and the projects folder is nested inside the texture pack folder.
     */
    public static final File UTK_DIRECTORY = new File(Environment.getExternalStorageDirectory(), "UTK/");
    public static final File MOD_DIRECTORY = new File(UTK_DIRECTORY, "mods/");
    public static final File SKIN_DIRECTORY = new File(UTK_DIRECTORY, "skins/");
    public static final File TEXTUREPACK_DIRECTORY = new File(UTK_DIRECTORY, "texturepacks/");
    public static final File TEXTUREPACK_DIRECTORY_PROJECTS = new File(UTK_DIRECTORY, "texturepacks/projects/");
    public static final File MAP_DOWNLOADS_DIRECTORY = new File(UTK_DIRECTORY, "maps/");
    public static final File SERVER_DIRECTORY;

    static {
        new File(SKIN_DIRECTORY, ".autosave/");
        // Servers live in the folder that holds LocalServer's SERVERS_FILE, so this is resolved
        // from that class rather than from UTK_DIRECTORY.
        SERVER_DIRECTORY = LocalServer.SERVERS_FILE.getParentFile();
    }

    /**
     * Reads maps from MapUtil's folder, not from MAP_DOWNLOADS_DIRECTORY. Each non-empty subfolder
     * whose name does not start with an underscore becomes a map. The title comes from
     * levelname.txt when that file exists and is non-empty; otherwise, or on a read error, the map
     * is built without a title.
     */
    @DebugLog
    public static LocalMap [] getMaps() {
        ArrayList<LocalMap> maps = new ArrayList<>();
        File directory = MapUtil.MAP_DIRECTORY;
        if (directory.exists() && directory.isDirectory() && directory.listFiles() != null) {
            File [] fileArray = directory.listFiles();
            // File compares by pathname, so the entries of one folder come back in name order.
            Arrays.sort(fileArray);
            for (File dir: fileArray) {
                if (dir.exists() && dir.isDirectory() && dir.listFiles().length > 0 && !dir.getName().startsWith("_")) {
                    File file1 = new File(dir, "levelname.txt");
                    if (!file1.exists() || !file1.isFile() || file1.length() <= 0L) {
                        maps.add(new LocalMap(dir));
                        continue;
                    }

                    String title;
                    try {
                        String currentName = FileUtils.readFromFile(file1);
                        // Strips every line feed, not just a trailing one: "My World\n" gives "My
                        // World", and "A\nB" gives "AB".
                        currentName = currentName.replace("\n", "");
                        title = currentName;
                    } catch (IOException ex) {
                        LogUtils.log(ContentUtil.class, "Failed to read map name from " + file1.getAbsolutePath(), ex);
                        maps.add(new LocalMap(dir));
                        continue;
                    }

                    maps.add(new LocalMap(dir, title));
                }
            }
        }

        return maps.toArray(new LocalMap[maps.size()]);
    }

    /**
     * Each non-empty subfolder of the mods folder is one mod; loose files are ignored.
     */
    @DebugLog
    public static LocalMod [] getMods() {
        ArrayList<LocalMod> mods = new ArrayList<>();
        File directory = MOD_DIRECTORY;
        if (directory.exists() && directory.isDirectory() && directory.listFiles() != null) {
            File [] fileArray = directory.listFiles();
            Arrays.sort(fileArray);
            for (File file: fileArray) {
                if (file.exists() && file.isDirectory() && file.listFiles().length > 0) {
                    mods.add(new LocalMod(file));
                }
            }
        }

        return mods.toArray(new LocalMod[mods.size()]);
    }

    @DebugLog
    public static LocalServer [] getServers() {
        ArrayList<LocalServer> servers = new ArrayList<>();
        File directory = SERVER_DIRECTORY;
        if (directory.exists() && directory.isDirectory() && directory.listFiles() != null) {
            File [] fileArray = directory.listFiles();
            Arrays.sort(fileArray);
            for (File file: fileArray) {
                if (file.exists() && file.isFile()) {
                    // Every regular file is handed to LocalServer.fromFile, and files for which it
                    // returns null are left out of the result.
                    LocalServer server = LocalServer.fromFile(file);
                    if (server != null) {
                        servers.add(server);
                    }
                }
            }
        }

        return servers.toArray(new LocalServer[servers.size()]);
    }

    @DebugLog
    public static LocalSkin [] getSkins() {
        ArrayList<LocalSkin> skinList = new ArrayList<>();
        File skinDirectory = SKIN_DIRECTORY;
        if (skinDirectory.exists() && skinDirectory.isDirectory() && skinDirectory.listFiles() != null) {
            File [] fileArray = skinDirectory.listFiles();
            Arrays.sort(fileArray);
            for (File file: fileArray) {
                // Any non-empty regular file counts as a skin, whatever its extension; subfolders
                // are skipped.
                if (file.exists() && file.isFile() && file.length() > 0L) {
                    skinList.add(new LocalSkin(file));
                }
            }
        }

        return skinList.toArray(new LocalSkin[skinList.size()]);
    }

    /**
     * Filters getTexturePacks down to regular files ending in .zip, compared case-insensitively,
     * so project and resource pack folders drop out. It repeats the full folder scan on every
     * call.
     */
    public static LocalTexturePack [] getCompressedTexturePacks() {
        ArrayList<LocalTexturePack> texturePackList = new ArrayList<>();
        LocalTexturePack [] texturePacks = getTexturePacks();
        for (LocalContent content: texturePacks) {
            if (content.getFile().isFile() && content.getFile().getName().toLowerCase().endsWith(".zip")) {
                texturePackList.add((LocalTexturePack) content);
            }
        }

        return texturePackList.toArray(new LocalTexturePack[texturePackList.size()]);
    }

    /**
     * Collects from three places, in this order: .zip files in the texture pack folder, non-empty
     * folders in its projects subfolder, and non-empty folders in the resource pack folder named
     * by ResourcePackUtils. Each group is sorted on its own, so the result is grouped by source
     * rather than sorted overall.
     */
    @DebugLog
    public static LocalTexturePack [] getTexturePacks() {
        ArrayList<LocalTexturePack> texturePack = new ArrayList<>();
        File texturepackDirectory = TEXTUREPACK_DIRECTORY;
        if (texturepackDirectory.exists() && texturepackDirectory.isDirectory() && texturepackDirectory.listFiles() != null) {
            File [] fileArray = texturepackDirectory.listFiles();
            Arrays.sort(fileArray);
            for (File file: fileArray) {
                // The suffix match is case-sensitive, so PACK.ZIP is skipped. The projects
                // subfolder is a directory, so this filter keeps it out of the first group.
                if (file.exists() && file.isFile() && file.getName().endsWith(".zip")) {
                    texturePack.add(new LocalTexturePack(file));
                }
            }
        }

        File texturepackProjectsDirectory = TEXTUREPACK_DIRECTORY_PROJECTS;
        if (texturepackProjectsDirectory.exists() && texturepackProjectsDirectory.isDirectory() && texturepackProjectsDirectory.listFiles() != null) {
            File [] fileArray1 = texturepackProjectsDirectory.listFiles();
            Arrays.sort(fileArray1);
            for (File file1: fileArray1) {
                if (file1.exists() && file1.isDirectory() && file1.listFiles() != null && file1.listFiles().length > 0) {
                    texturePack.add(new LocalTexturePack(file1));
                }
            }
        }

        File resourcePacksDirectory = ResourcePackUtils.MINECRAFTPE_RESOURCE_PACKS_DIRECTORY;
        if (resourcePacksDirectory.exists() && resourcePacksDirectory.isDirectory() && resourcePacksDirectory.listFiles() != null) {
            File[] files2 = resourcePacksDirectory.listFiles();
            Arrays.sort(files2);
            for (File file2: files2) {
                if (file2.exists() && file2.isDirectory() && file2.listFiles() != null && file2.listFiles().length > 0) {
                    texturePack.add(new LocalTexturePack(file2));
                }
            }
        }

        return texturePack.toArray(new LocalTexturePack[texturePack.size()]);
    }

    /**
     * Codes 1, 2, 3, 5 and 6 map to map, mod, seed, skin and texture. Code 4 and every other value
     * return null, so getContentType(4) and getContentType(0) both give null, and callers must
     * handle that.
     */
    public static ContentType getContentType(int contentType) {
        switch (contentType) {
            case 1:
                return ContentType.MAP;
            case 2:
                return ContentType.MOD;
            case 3:
                return ContentType.SEED;
            case 4:
            default:
                return null;
            case 5:
                return ContentType.SKIN;
            case 6:
                return ContentType.TEXTURE;
        }
    }
}
