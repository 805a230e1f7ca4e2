/*
 * Holds a texture pack upload's metadata as a Content of type code 6, adding the pixel resolution,
 * the pack's own version, the game version it targets and a progress value; unlike Skin, it adds
 * no screenshot fallback.
 */
package io.utk.content.model;

import java.util.List;

public class TexturePack extends Content {
    private final int resolution;
    private final String version;
    private final String targetVersion;
    private final int progress;

    public TexturePack(long id, String name, String creator, long creatorUid, int creatorRank, String description,
                       String videoId, int resolution, String version, String targetVersion, int progress,
                       long views, int downloads, int rating, int featured, int status, boolean liked,
                       long timeCreated, long timeUpdated, List<String> tags, List<String> screenshots) {
        // Passes the same base fields as Skin, in the same order, with the final base argument
        // null here as well.
        super(6, id, name, creator, creatorUid, creatorRank, description, videoId, views, downloads, rating, featured,
                status, liked, timeCreated, timeUpdated, tags, screenshots, null);
        this.resolution = resolution;
        this.version = version;
        this.targetVersion = targetVersion;
        this.progress = progress;
    }

    public int getProgress() {
        return progress;
    }

    /**
     * Side length of one texture in pixels, e.g. 16 for a 16x16 pack.
     */
    public int getResolution() {
        return resolution;
    }

    public String getTargetVersion() {
        return targetVersion;
    }
}
