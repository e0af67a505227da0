// Stands in for the camera device and its camera view library: no real camera here, a picture is the
// image file named by the system property cylerex.camera.picture.
package com.cylerex.translate.camera.view;

public class CameraException extends RuntimeException {
    /** The camera could not be opened or is not open. */
    public static final int REASON_FAILED_TO_CONNECT = 1;
    /** The picture could not be taken. */
    public static final int REASON_PICTURE_FAILED = 4;

    private final int reason;

    public CameraException(String message, int reason) {
        super(message);
        this.reason = reason;
    }

    public CameraException(Throwable cause, int reason) {
        super(cause);
        this.reason = reason;
    }

    public int getReason() {
        return reason;
    }
}
