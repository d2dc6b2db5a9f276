/*
 * Declares the face engine's entry points as static native methods with no Java state, so whatever
 * init sets up, detect finds and release frees is held inside the loaded native library, and
 * results come back as flat float arrays.
 */
package com.mimetro.jni;

import android.content.res.AssetManager;

/**
 * JNI bridge to the native face engine. Arrays come back flat; FaceManager splits them per face.
 */
public class FaceSchedule {

    static {
        // Runs once, on first use of the class; without the library every native call below fails
        // with UnsatisfiedLinkError.
        System.loadLibrary("FaceSchedule");
    }

    public static native void init(AssetManager assetManager, int preview_w, int preview_h, int screen_w, int screen_h, String format);

    public static native void setOri(int ori, boolean is_screen_rotate, int screen_w, int screen_h);

    /** 4 floats per face: left, top, right, bottom. */
    public static native float[] detect(byte[] imageData);

    /** 1 for the back camera, 0 for the front. */
    public static native void switchCamera(int camera);

    public static native void release();

    /** Reports an event to the statistics server: "001" init, "002" release. */
    public static native void eventSend(String packageName, String uuid, String code);

    /** Per face: 2 floats per landmark, then 7 angle and eye or mouth values. */
    public static native float[] getLandmarks();

    /** 6 floats per face: age, gender (0 man), smile, glasses, beauty as man, beauty as woman. */
    public static native float[] attritube();
}
