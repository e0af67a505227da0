// Stands in for the camera device and its camera view library: no real camera here, a picture is the
// image file named by the system property cylerex.camera.picture.
package com.cylerex.translate.camera.view;

import android.util.Size;

import com.cylerex.translate.camera.view.controls.Facing;
import com.cylerex.translate.camera.view.controls.PictureFormat;

/** A taken picture: the encoded image bytes as read from the picture file. */
public class PictureResult {
    private final byte[] data;
    private final Size size;
    private final int rotation;
    private final Facing facing;
    private final PictureFormat format;

    PictureResult(byte[] data, Size size, int rotation, Facing facing, PictureFormat format) {
        this.data = data;
        this.size = size;
        this.rotation = rotation;
        this.facing = facing;
        this.format = format;
    }

    public byte[] getData() {
        return data;
    }

    /** Width and height of the encoded image. */
    public Size getSize() {
        return size;
    }

    /** Clockwise degrees (0, 90, 180, 270) the picture must turn to stand upright. */
    public int getRotation() {
        return rotation;
    }

    public Facing getFacing() {
        return facing;
    }

    public PictureFormat getFormat() {
        return format;
    }
}
