// Stands in for the camera device and its camera view library: no real camera here, a picture is the
// image file named by the system property cylerex.camera.picture.
package com.cylerex.translate.camera.view;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Size;
import android.widget.FrameLayout;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import com.cylerex.translate.camera.view.controls.Audio;
import com.cylerex.translate.camera.view.controls.Engine;
import com.cylerex.translate.camera.view.controls.Facing;
import com.cylerex.translate.camera.view.controls.Flash;
import com.cylerex.translate.camera.view.controls.Grid;
import com.cylerex.translate.camera.view.controls.Mode;
import com.cylerex.translate.camera.view.controls.PictureFormat;
import com.cylerex.translate.camera.view.controls.Preview;
import com.cylerex.translate.camera.view.gesture.Gesture;
import com.cylerex.translate.camera.view.gesture.GestureAction;
import com.cylerex.translate.camera.view.markers.AutoFocusMarker;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The camera preview view. It opens and closes with the lifecycle owner it is given; a picture it
 * takes is the bytes of the file named by {@link #PICTURE_PROPERTY}, handed to the listeners on the
 * main looper. With the property unset, the file missing or not an image, the listeners get
 * onCameraError instead.
 */
public class CameraView extends FrameLayout {
    public static final String PICTURE_PROPERTY = "cylerex.camera.picture";

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<CameraListener> listeners = new CopyOnWriteArrayList<>();
    private final Map<Gesture, GestureAction> gestures = new EnumMap<>(Gesture.class);
    private Engine engine = Engine.CAMERA2;
    private Preview preview = Preview.GL_SURFACE;
    private Grid grid = Grid.OFF;
    private Flash flash = Flash.OFF;
    private Audio audio = Audio.OFF;
    private Facing facing = Facing.BACK;
    private Mode mode = Mode.PICTURE;
    private AutoFocusMarker autoFocusMarker;
    private boolean experimental;
    private boolean playSounds = true;
    private boolean useDeviceOrientation = true;
    private int frameProcessingFormat;
    private boolean opened;
    private LifecycleOwner lifecycleOwner;
    private final LifecycleEventObserver lifecycleObserver = (source, event) -> {
        if (event == Lifecycle.Event.ON_RESUME) {
            open();
        } else if (event == Lifecycle.Event.ON_PAUSE) {
            close();
        } else if (event == Lifecycle.Event.ON_DESTROY) {
            destroy();
        }
    };

    public CameraView(Context context) {
        this(context, null);
    }

    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // No live picture: the preview area stays dark like a covered lens.
        setBackgroundColor(Color.BLACK);
    }

    /** Opens on resume, closes on pause and is destroyed with the owner. */
    public void setLifecycleOwner(LifecycleOwner owner) {
        if (lifecycleOwner != null) {
            lifecycleOwner.getLifecycle().removeObserver(lifecycleObserver);
        }
        lifecycleOwner = owner;
        if (owner != null) {
            owner.getLifecycle().addObserver(lifecycleObserver);
        }
    }

    /**
     * Only sets a flag: no device or engine starts, and no listener hears of it, unlike the
     * library, which opens the camera asynchronously and then calls onCameraOpened.
     */
    public void open() {
        opened = true;
    }

    public void close() {
        opened = false;
    }

    public boolean isOpened() {
        return opened;
    }

    public void destroy() {
        close();
        setLifecycleOwner(null);
        listeners.clear();
        mainHandler.removeCallbacksAndMessages(null);
    }

    public void addCameraListener(CameraListener listener) {
        listeners.add(listener);
    }

    public void takePicture() {
        capture();
    }

    /**
     * Gives the same file bytes as takePicture, while the library takes this picture from the
     * preview frames.
     */
    public void takePictureSnapshot() {
        capture();
    }

    private void capture() {
        final boolean open = opened;
        mainHandler.post(() -> {
            if (!open) {
                dispatchError(new CameraException("camera is not open", CameraException.REASON_FAILED_TO_CONNECT));
                return;
            }
            String path = System.getProperty(PICTURE_PROPERTY);
            if (path == null || !new File(path).isFile()) {
                dispatchError(new CameraException("no picture file: " + path, CameraException.REASON_PICTURE_FAILED));
                return;
            }
            byte[] data;
            try {
                data = Files.readAllBytes(new File(path).toPath());
            } catch (IOException e) {
                dispatchError(new CameraException(e, CameraException.REASON_PICTURE_FAILED));
                return;
            }
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
                dispatchError(new CameraException("not an image: " + path, CameraException.REASON_PICTURE_FAILED));
                return;
            }
            // The file is taken as it is stored, so it needs no turn to stand upright.
            PictureResult result = new PictureResult(data, new Size(bounds.outWidth, bounds.outHeight),
                    0, facing, PictureFormat.JPEG);
            for (CameraListener listener : listeners) {
                listener.onPictureTaken(result);
            }
        });
    }

    private void dispatchError(CameraException exception) {
        for (CameraListener listener : listeners) {
            listener.onCameraError(exception);
        }
    }

    /**
     * Stores the action without ever acting on it and always returns true; the library returns
     * false when the gesture cannot take that action.
     */
    public boolean mapGesture(Gesture gesture, GestureAction action) {
        gestures.put(gesture, action);
        return true;
    }

    public Engine getEngine() {
        return engine;
    }

    /**
     * Like the other control setters here, only stores the value, so nothing about the camera
     * changes as it would in the library.
     */
    public void setEngine(Engine engine) {
        this.engine = engine;
    }

    public void setExperimental(boolean experimental) {
        this.experimental = experimental;
    }

    public void setPreview(Preview preview) {
        this.preview = preview;
    }

    public void setPlaySounds(boolean playSounds) {
        this.playSounds = playSounds;
    }

    public Grid getGrid() {
        return grid;
    }

    public void setGrid(Grid grid) {
        this.grid = grid;
    }

    /** {@link Flash#TORCH} keeps the light on; it stays set across close and open. */
    public Flash getFlash() {
        return flash;
    }

    public void setFlash(Flash flash) {
        this.flash = flash;
    }

    public Audio getAudio() {
        return audio;
    }

    public void setAudio(Audio audio) {
        this.audio = audio;
    }

    public Facing getFacing() {
        return facing;
    }

    public void setFacing(Facing facing) {
        this.facing = facing;
    }

    public Mode getMode() {
        return mode;
    }

    public void setMode(Mode mode) {
        this.mode = mode;
    }

    public void setAutoFocusMarker(AutoFocusMarker marker) {
        this.autoFocusMarker = marker;
    }

    public boolean getUseDeviceOrientation() {
        return useDeviceOrientation;
    }

    public void setUseDeviceOrientation(boolean useDeviceOrientation) {
        this.useDeviceOrientation = useDeviceOrientation;
    }

    public void setFrameProcessingFormat(int format) {
        this.frameProcessingFormat = format;
    }
}
