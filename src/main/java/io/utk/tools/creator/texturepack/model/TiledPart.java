/*
 * Keeps a part's id, name and tile list exactly as given, without copying or checks; toString
 * reports the concrete class name.
 */
package io.utk.tools.creator.texturepack.model;

import java.util.List;

/**
 * A named part of a texture pack made of one or more tiles; Block and Item share this shape. The
 * id is the source file name's hash code.
 */
public abstract class TiledPart {

    private int id;
    private String name;
    private List<Tile> tiles;

    protected TiledPart(int id, String name, List<Tile> tiles) {
        this.id = id;
        this.name = name;
        this.tiles = tiles;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public List<Tile> getTiles() {
        // Returns the list passed to the constructor, so changes made through it affect the part.
        return tiles;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{id=" + id + ", name='" + name + "', tiles=" + tiles + '}';
    }
}
