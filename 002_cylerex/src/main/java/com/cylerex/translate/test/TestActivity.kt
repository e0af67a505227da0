/*
 * Captures a still from the camera preview, decodes it, and shows it beside the bitmap that a
 * native routine returns for it. onCreate configures the CameraView and wires a button to
 * takePictureSnapshot. The listener's onPictureTaken then hides the camera, decodes the picture
 * bytes with Glide and passes the bitmap to dealPicture, both on the IO dispatcher inside
 * lifecycleScope. imageView3 gets the decoded bitmap and imageView4 gets the native result, and
 * taps on these two views switch imageView4's visibility.
 */
package com.cylerex.translate.test

import android.graphics.Bitmap
import android.graphics.ImageFormat
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.bumptech.glide.Glide
import com.photo.translation.R
import com.cylerex.translate.camera.view.CameraListener
import com.cylerex.translate.camera.view.CameraView
import com.cylerex.translate.camera.view.PictureResult
import com.cylerex.translate.camera.view.controls.Audio
import com.cylerex.translate.camera.view.controls.Engine
import com.cylerex.translate.camera.view.controls.Facing
import com.cylerex.translate.camera.view.controls.Flash
import com.cylerex.translate.camera.view.controls.Grid
import com.cylerex.translate.camera.view.controls.Mode
import com.cylerex.translate.camera.view.controls.Preview
import com.cylerex.translate.camera.view.gesture.Gesture
import com.cylerex.translate.camera.view.gesture.GestureAction
import com.cylerex.translate.camera.view.markers.DefaultAutoFocusMarker
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class TestActivity: AppCompatActivity() {
    
    /**
     * This runs when the class is first initialized, so both libraries are loaded before any call
     * to dealPicture can happen.
     */
    companion object {
        init {
            System.loadLibrary("opencv_java4")
            System.loadLibrary("imgprocessor")
        }
    }
    
    /**
     * Implemented in the loaded native libraries; it takes the decoded picture and returns the
     * bitmap that is shown in imageView4.
     */
    external fun dealPicture(bitmap: Bitmap): Bitmap
    
    
    /**
     * Assigned in onCreate, so the camera listener and the button handler can use it only after
     * onCreate has run.
     */
    private lateinit var mCamera: CameraView
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.test_layout)
        mCamera = findViewById(R.id.camera);
        mCamera.apply {
            engine = Engine.CAMERA2
            setExperimental(true)
            setPreview(Preview.GL_SURFACE)
            setPlaySounds(false)
            grid = Grid.OFF
            flash = Flash.OFF
            audio = Audio.OFF
            facing = Facing.BACK
            mapGesture(Gesture.TAP, GestureAction.AUTO_FOCUS)
            mapGesture(Gesture.LONG_TAP, GestureAction.NONE)
            mapGesture(Gesture.PINCH, GestureAction.ZOOM)
            mode = Mode.PICTURE
            setAutoFocusMarker(DefaultAutoFocusMarker())
            useDeviceOrientation = false
            setFrameProcessingFormat(ImageFormat.YUV_420_888)
        }
        mCamera.setLifecycleOwner(this)
        mCamera.addCameraListener(object : CameraListener() {
            override fun onPictureTaken(result: PictureResult) {
                mCamera.visibility = View.INVISIBLE
                // launch returns at once, so the visibility lines below run before either bitmap
                // is set, and each view fills in when its withContext step finishes.
                // lifecycleScope cancels this work if the activity is destroyed.
                lifecycleScope.launch {
                    // submit().get() blocks until Glide has decoded result.data, so it has to run
                    // off the main thread.
                    val bitmap = withContext(Dispatchers.IO) {
                        Glide.with(this@TestActivity)
                            .asBitmap()
                            .load(result.data)
                            .submit().get()
                    }
                    findViewById<ImageView>(R.id.imageView3).setImageBitmap(bitmap)
                    val dealBitmap = withContext(Dispatchers.IO) {
                        dealPicture(bitmap)
                    }
                    findViewById<ImageView>(R.id.imageView4).setImageBitmap(dealBitmap)
                }
                findViewById<ImageView>(R.id.imageView4).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.imageView3).visibility = View.VISIBLE
                // A new listener is set on each capture, replacing the earlier one, and each tap
                // flips imageView4 between visible and invisible.
                findViewById<ImageView>(R.id.imageView3).setOnClickListener {
                    if (findViewById<ImageView>(R.id.imageView4).visibility == View.VISIBLE) {
                        findViewById<ImageView>(R.id.imageView4).visibility = View.INVISIBLE
                    } else {
                        findViewById<ImageView>(R.id.imageView4).visibility = View.VISIBLE
                    }
                }
                // Tapping the processed image only hides it; tapping imageView3 shows it again.
                findViewById<ImageView>(R.id.imageView4).setOnClickListener {
                    if(it.visibility == View.VISIBLE) {
                        it.visibility = View.INVISIBLE
                    }
                }
            }
        })
        // Each tap requests a snapshot, and its result arrives in onPictureTaken above.
        findViewById<Button>(R.id.button).setOnClickListener {
            mCamera.takePictureSnapshot()
        }
    }
    
    
}
