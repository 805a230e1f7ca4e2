/*
 * Holds a parsed level.dat for LevelDatUtils, which builds it on read and serialises its fields on
 * write. The name accessors work directly on the root compound map, so a change shows up in the
 * next write.
 */
package io.utk.util.nbt;

import java.util.LinkedHashMap;

/**
 * A world's level.dat: the storage version from its header and the root compound of its NBT,
 * all tags kept so that writing it back changes only what was set.
 */
public class Level
{
    static final String TAG_LEVEL_NAME = "LevelName";

    final int storageVersion;
    final String rootName;
    final LinkedHashMap<String, Nbt.Tag> root;

    Level(int storageVersion, String rootName, LinkedHashMap<String, Nbt.Tag> root)
    {
        this.storageVersion = storageVersion;
        this.rootName = rootName;
        this.root = root;
    }

    /**
     * The world's name, null when the file has no LevelName text tag.
     */
    public String getLevelName()
    {
        final Nbt.Tag tag = root.get(TAG_LEVEL_NAME);
        // A LevelName tag of another type is treated as absent rather than cast.
        return tag != null && tag.type == Nbt.TAG_STRING ? (String) tag.value : null;
    }

    public void setLevelName(String levelName)
    {
        // Replacing an existing tag keeps its place in the map's order, while a new tag goes last.
        // A null name is stored as an empty text.
        root.put(TAG_LEVEL_NAME, new Nbt.Tag(Nbt.TAG_STRING, levelName == null ? "" : levelName));
    }
}
