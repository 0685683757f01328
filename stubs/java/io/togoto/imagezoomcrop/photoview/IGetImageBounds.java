/*
 * Stand-in for the ImageZoomCrop library's IGetImageBounds (io.togoto.imagezoomcrop.photoview),
 * written from CropActivity's use.
 */
package io.togoto.imagezoomcrop.photoview;

import android.graphics.Rect;

/**
 * Tells a PhotoView where the crop window is, in the PhotoView's own coordinates (CropActivity
 * answers with CropOverlayView.getImageBounds, the overlay lying exactly over the photo).
 */
public interface IGetImageBounds {
    Rect getImageBounds();
}
