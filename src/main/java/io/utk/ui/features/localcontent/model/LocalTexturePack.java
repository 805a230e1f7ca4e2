/*
 * A texture pack item with content type 6, named by the file or folder name as given.
 */
package io.utk.ui.features.localcontent.model;

import java.io.File;

/**
 * A texture pack zip or pack folder; its name is the file or folder name.
 */
public class LocalTexturePack extends LocalContent {
    public LocalTexturePack(File file) {
        super(file, file.getName());
    }

    @Override
    public int getContentType() {
        return 6;
    }
}
