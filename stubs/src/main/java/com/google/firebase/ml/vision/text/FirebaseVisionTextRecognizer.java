package com.google.firebase.ml.vision.text;

import android.graphics.Bitmap;
import com.cylerex.stubs.ocr.Tesseract;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.ml.common.FirebaseMLException;
import com.google.firebase.ml.vision.common.FirebaseVisionImage;
import java.io.IOException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Stand-in for Firebase ML Vision's on-device text recognizer (not served): writes the image to a
 * temporary PNG and hands it to Debian's tesseract off the main thread. No text: an empty result.
 */
public class FirebaseVisionTextRecognizer {

    private static final Executor EXECUTOR = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "vision-text");
        thread.setDaemon(true);
        return thread;
    });

    public FirebaseVisionTextRecognizer() {
    }

    /** Fails with FirebaseMLException when the image cannot be written or tesseract cannot run. */
    public Task<FirebaseVisionText> processImage(FirebaseVisionImage image) {
        TaskCompletionSource<FirebaseVisionText> source = new TaskCompletionSource<>();
        EXECUTOR.execute(() -> {
            try {
                // the on-device recognizer reads Latin script
                source.setResult(new FirebaseVisionText(Tesseract.run(out -> {
                    if (!image.getBitmap().compress(Bitmap.CompressFormat.PNG, 100, out)) {
                        throw new IOException("bitmap not written");
                    }
                }, "en", 3)));
            } catch (IOException | RuntimeException e) {
                source.setException(new FirebaseMLException("text recognition failed: " + e.getMessage(), e));
            }
        });
        return source.getTask();
    }
}
