/*
 * Mod upload: fixes the type code to 2 and adds its own version, the game version it targets, a
 * file format code and a progress value. It passes no interaction, so getInteraction is always
 * null for a mod.
 */
package io.utk.content.model;

import java.util.List;

public class Mod extends Content {
    private final String version;
    private final String targetVersion;
    private final int format;
    private final int progress;

    public Mod(long id, String name, String creator, long creatorUid, int creatorRank, String description,
               String videoId, String version, String targetVersion, int format, int progress, long views,
               int downloads, int rating, int featured, int status, boolean liked, long timeCreated,
               long timeUpdated, List<String> tags, List<String> screenshots) {
        super(2, id, name, creator, creatorUid, creatorRank, description, videoId, views, downloads, rating, featured,
                status, liked, timeCreated, timeUpdated, tags, screenshots, null);
        this.version = version;
        this.targetVersion = targetVersion;
        // Stored unchecked; values outside the documented codes are kept as they are.
        this.format = format;
        this.progress = progress;
    }

    /**
     * The file kind: 0 script (.js), 1 mod package (.modpkg, .zip), 2 app (.apk), 3 .mod,
     * 4 add-on (.mcaddon); -1 unknown.
     */
    public int getFormat() {
        return format;
    }

    public int getProgress() {
        return progress;
    }

    /**
     * The game version the mod was made for.
     */
    public String getTargetVersion() {
        return targetVersion;
    }
}
