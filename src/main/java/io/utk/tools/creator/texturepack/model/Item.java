/*
 * The item part of a texture pack, sharing TiledPart's id, name and tiles.
 */
package io.utk.tools.creator.texturepack.model;

import java.util.List;

/**
 * An item texture from the pack's textures/items folder.
 */
public class Item extends TiledPart {

    public Item(int id, String name, List<Tile> tiles) {
        super(id, name, tiles);
    }
}
