/*
 * A mutable record for one image; CustomGalleryActivity sets sdcardPath and reads it back when it
 * returns a result.
 */
package com.mitalio.pick;

/**
 * One image of the picker: its file path and whether it is ticked (multiple-pick mode).
 */
public class CustomGallery {
    public String sdcardPath;
    public boolean isSeleted;
}
