/*
 * Map upload: fixes the type code to 1 and adds a game version and a completion percentage to the
 * Content fields. Unlike Mod, Seed and Server, its constructor passes the feed interaction on to
 * Content.
 */
package io.utk.content.model;

import io.utk.ui.features.contentlist.model.interaction.Interaction;

import java.util.List;

public class Map extends Content {
    private final String version;
    private final int progress;

    public Map(long id, String name, String creator, long creatorUid, int creatorRank, String description,
               String videoId, String version, int progress, long views, int downloads, int rating, int featured,
               int status, boolean liked, long timeCreated, long timeUpdated, List<String> tags,
               List<String> screenshots, Interaction interaction) {
        super(1, id, name, creator, creatorUid, creatorRank, description, videoId, views, downloads, rating, featured,
                status, liked, timeCreated, timeUpdated, tags, screenshots, interaction);
        this.version = version;
        // Stored as given; no range check is made on the percentage.
        this.progress = progress;
    }

    /**
     * How far the creator says the map is finished, in percent.
     */
    public int getProgress() {
        return progress;
    }
}
