/*
 * The block part of a texture pack; its id, name and tiles all live in TiledPart.
 */
package io.utk.tools.creator.texturepack.model;

import java.util.List;

/**
 * A block texture from the pack's textures/blocks folder.
 */
public class Block extends TiledPart {

    public Block(int id, String name, List<Tile> tiles) {
        super(id, name, tiles);
    }
}
