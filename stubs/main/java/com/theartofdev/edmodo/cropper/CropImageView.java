package com.theartofdev.edmodo.cropper;

/**
 * REPLACEMENT for the image cropper library, which no registry serves: the options Backgammon
 * passes to CropImage's builder.
 */
public class CropImageView {

    /** Whether the crop frame shows its guidelines; the replacement's frame has none to show. */
    public enum Guidelines {
        ON
    }

    /** How the cut picture meets the requested size: RESIZE_FIT scales it down to fit inside. */
    public enum RequestSizeOptions {
        RESIZE_FIT
    }
}
