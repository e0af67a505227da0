// Stands in for the camera device and its camera view library: no real camera here, a picture is the
// image file named by the system property cylerex.camera.picture.
package com.cylerex.translate.camera.view.controls;

public enum Audio {
    OFF
}
