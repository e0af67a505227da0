package com.google.firebase.ml.common;

/**
 * Stand-in for Firebase ML's FirebaseMLException (Firebase ML Vision is not served): the failure the
 * text recognizer stand-in reports when tesseract cannot run on the image.
 */
public class FirebaseMLException extends Exception {

    public FirebaseMLException(String message, Throwable cause) {
        super(message, cause);
    }
}
