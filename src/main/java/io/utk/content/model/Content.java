/*
 * Common base for all upload types: immutable fields read from the service, plus identity and
 * display helpers. Subclasses fix the type code through one of the two constructors. The blog
 * constructor fills defaults and delegates to the full one, which copies the lists. equals and
 * hashCode use only the type code and id, while getCreatorRankName and getDescriptionHtml turn the
 * stored rank and BBCode into display text.
 */
package io.utk.content.model;

import android.content.Context;

import io.utk.android.R;
import io.utk.ui.features.contentlist.model.interaction.Interaction;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.kefirsf.bb.BBProcessorFactory;

/**
 * One upload of the content service. The type code is 1 map, 2 mod, 3 seed, 4 server, 5 skin,
 * 6 texture pack, 7 blog. Content is kept in bundles as Serializable; the interaction is only
 * Parcelable and is therefore not serialized.
 */
public abstract class Content implements Serializable {
    /**
     * Type code from the list in the class comment; each subclass passes a fixed value.
     */
    private final int contentType;
    private final long id;
    private final String name;
    private final String creatorName;
    private final long creatorUid;
    private final int creatorRank;
    private final String description;
    private final String videoId;
    private final long views;
    private final int downloads;
    private final int rating;
    private final int featured;
    private final int status;
    private final boolean liked;
    private final long timeCreated;
    private final long timeUpdated;
    /**
     * Declared as ArrayList rather than List so the fields themselves are Serializable.
     */
    private final ArrayList<String> tags;
    private final ArrayList<String> screenshots;
    private final transient Interaction interaction;

    /**
     * Used by blog posts, which have no status, screenshots or downloads: they count as visible
     * and a pinned post as featured.
     */
    protected Content(int contentType, long id, String name, String description, long creatorUid, int rating,
                      String creatorName, String creatorImage, long timeCreated, long timeUpdated, int comments,
                      int shares, long views, boolean pinned, long startTime, long endTime, List<Integer> tagIds,
                      List<String> tags, Interaction interaction) {
        // Defaults passed on: creator rank 0 (no rank name), no video, 0 downloads, status 1, not
        // liked and no screenshots.
        this(contentType, id, name, creatorName, creatorUid, 0, description, null, views, 0, rating,
                pinned ? 1 : 0, 1, false, timeCreated, timeUpdated, tags, null, interaction);
    }

    protected Content(int contentType, long id, String name, String creatorName, long creatorUid, int creatorRank,
                      String description, String videoId, long views, int downloads, int rating, int featured,
                      int status, boolean liked, long timeCreated, long timeUpdated, List<String> tags,
                      List<String> screenshots, Interaction interaction) {
        this.contentType = contentType;
        this.id = id;
        this.name = name;
        this.creatorName = creatorName;
        this.creatorUid = creatorUid;
        this.creatorRank = creatorRank;
        this.description = description;
        this.videoId = videoId;
        this.views = views;
        this.downloads = downloads;
        this.rating = rating;
        this.featured = featured;
        this.status = status;
        this.liked = liked;
        this.timeCreated = timeCreated;
        this.timeUpdated = timeUpdated;
        // Null lists become empty and others are copied, so later changes to the caller's list do
        // not reach this object.
        this.tags = tags == null ? new ArrayList<String>() : new ArrayList<>(tags);
        this.screenshots = screenshots == null ? new ArrayList<String>() : new ArrayList<>(screenshots);
        this.interaction = interaction;
    }

    public int getContentType() {
        return contentType;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getCreatorName() {
        return creatorName;
    }

    public long getCreatorUid() {
        return creatorUid;
    }

    public int getCreatorRank() {
        return creatorRank;
    }

    /**
     * Ranks start at 1; an unknown rank has no name.
     */
    public CharSequence getCreatorRankName(Context context) {
        String[] names = context.getResources().getStringArray(R.array.ranks_names);
        // Example: rank 1 gives names[0]; rank 0, or one past the array's end, gives "".
        return creatorRank >= 1 && creatorRank <= names.length ? names[creatorRank - 1] : "";
    }

    public String getDescription() {
        return description;
    }

    /**
     * The description is BBCode, turned into HTML. Unlike a profile's bio it keeps its digits and
     * words: versions, levels and the ids in its links are the upload's own.
     */
    public String getDescriptionHtml() {
        // The literal text "null" counts as no description, the same as a real null.
        if (description == null || description.equals("null")) {
            return "";
        }
        return BBProcessorFactory.getInstance().create()
                .process(description)
                .replaceAll("(\\[br\\])", "<br>");
    }

    public String getVideoId() {
        return videoId;
    }

    public long getViews() {
        return views;
    }

    public int getDownloads() {
        return downloads;
    }

    public int getRating() {
        return rating;
    }

    public int getFeatured() {
        return featured;
    }

    /**
     * 0 means the upload was removed by a moderator.
     */
    public int getStatus() {
        return status;
    }

    public boolean isLiked() {
        return liked;
    }

    public long getTimeCreated() {
        return timeCreated;
    }

    public long getTimeUpdated() {
        return timeUpdated;
    }

    /**
     * Never null; empty when the upload has no screenshots.
     */
    public List<String> getScreenshots() {
        // A read-only view, so callers cannot alter the stored screenshots.
        return Collections.unmodifiableList(screenshots);
    }

    /**
     * The first screenshot, or null.
     */
    public String getMainScreenshot() {
        List<String> list = getScreenshots();
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * Null when the item was not loaded from a feed, or after the item was restored from a bundle.
     */
    public Interaction getInteraction() {
        return interaction;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Content)) {
            return false;
        }
        Content other = (Content) o;
        // Two uploads are equal when type code and id match; a Map and a Mod with the same id
        // differ, and subclass fields are not compared.
        return contentType == other.contentType && id == other.id;
    }

    @Override
    public int hashCode() {
        // Mixes the same two fields as equals, with the id folded from 64 to 32 bits. Example:
        // type 1, id 5 gives 31 + 5 = 36.
        return 31 * contentType + (int) (id ^ (id >>> 32));
    }

    @Override
    public String toString() {
        // Example: a Map with id 42 prints "Map:1:42".
        return getClass().getSimpleName() + ":" + contentType + ":" + id;
    }
}
