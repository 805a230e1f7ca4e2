/*
 * A mod folder item with content type 2, named by the folder name as given.
 */
package io.utk.ui.features.localcontent.model;

import java.io.File;

/**
 * A mod folder; its name is the folder name, so the folder can be found again from the name.
 */
public class LocalMod extends LocalContent {
    public LocalMod(File dir) {
        super(dir, dir.getName());
    }

    @Override
    public int getContentType() {
        return 2;
    }
}
