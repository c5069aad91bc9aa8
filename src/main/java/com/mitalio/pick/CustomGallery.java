package com.mitalio.pick;

/**
 * Custom Gallery data model for all local images
 */
public class CustomGallery {
    public String sdcardPath;
    /**
     * Starts false and is set when the image is picked.
     */
    public boolean isSelected = false;
    /**
     * Position of the image in the current selection, -1 when not set
     */
    public int selectionIndex = -1;
}
