/*
 * A world folder item with content type 1, named by the given title or else by the folder name.
 */
package io.utk.ui.features.localcontent.model;

import java.io.File;

/**
 * A world folder of the game; its name is the world's title, or the folder name when it has none.
 */
public class LocalMap extends LocalContent {
    public LocalMap(File dir) {
        super(dir, dir.getName());
    }

    public LocalMap(File dir, String title) {
        // A null, empty or blank title such as "  " falls back to the folder name.
        super(dir, title == null || title.trim().isEmpty() ? dir.getName() : title);
    }

    @Override
    public int getContentType() {
        return 1;
    }
}
