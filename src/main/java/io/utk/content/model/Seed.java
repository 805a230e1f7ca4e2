/*
 * Seed upload: fixes the type code to 3 and adds the seed text. It passes no interaction, so
 * getInteraction always returns null for a seed.
 */
package io.utk.content.model;

import java.util.List;

public class Seed extends Content {
    private final String seed;

    public Seed(long id, String name, String creator, long creatorUid, int creatorRank, String description,
                String videoId, String seed, long views, int downloads, int rating, int featured, int status,
                boolean liked, long timeCreated, long timeUpdated, List<String> tags, List<String> screenshots) {
        super(3, id, name, creator, creatorUid, creatorRank, description, videoId, views, downloads, rating, featured,
                status, liked, timeCreated, timeUpdated, tags, screenshots, null);
        // Kept as a String, so text seeds and numbers of any length are held unchanged.
        this.seed = seed;
    }

    /**
     * The world seed as typed into the game.
     */
    public String getSeed() {
        return seed;
    }
}
