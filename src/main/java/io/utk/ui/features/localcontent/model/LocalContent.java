/*
 * Base class for content found on the device. Each item holds a file and a name to show, and each
 * subclass returns its own numeric content type. Equality and hash code both use the path text of
 * the file, so two items of the same class with the same path count as one.
 */
package io.utk.ui.features.localcontent.model;

import java.io.File;

/**
 * Content found on the device: a file or folder with a name to show. Lists show its toString(),
 * which is the name.
 */
public abstract class LocalContent {
    private final File file;
    private final String name;

    protected LocalContent(File file, String name) {
        this.file = file;
        this.name = name;
    }

    public File getFile() {
        return file;
    }

    public String getName() {
        return name;
    }

    /**
     * 1 map, 2 mod, 4 server, 5 skin, 6 texture pack.
     */
    public abstract int getContentType();

    @Override
    public boolean equals(Object o) {
        // The getClass check keeps items of different subclasses unequal even when they share a
        // path. String.valueOf turns a null file into the text "null" instead of throwing.
        return o instanceof LocalContent && o.getClass() == getClass()
                && String.valueOf(file).equals(String.valueOf(((LocalContent) o).file));
    }

    @Override
    public int hashCode() {
        return String.valueOf(file).hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
