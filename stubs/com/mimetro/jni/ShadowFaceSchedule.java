/*
 * Answers FaceSchedule's native calls in Robolectric tests: it keeps the arguments in public
 * static fields, finds faces in frames by simple rules and records events instead of sending them.
 */
package com.mimetro.jni;

import android.content.res.AssetManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the native face engine behind FaceSchedule, and for the statistics server that its
 * eventSend reports to, which can't be loaded or reached here. A Robolectric shadow, named in
 * robolectric.properties. A face is a run of neighbouring columns with pixels of brightness 128
 * or more; landmarks and attributes follow from each face's box and pixels by plain rules.
 */
@Implements(FaceSchedule.class)
public class ShadowFaceSchedule {

    public static int previewW, previewH, screenW, screenH, ori, camera;
    public static String format;
    /** Each sent event: package name, uuid, code. */
    public static final List<String[]> events = new ArrayList<>();

    /** Per kept face: left, top, right, bottom on the screen, mean brightness, filled share. */
    private static final List<float[]> faces = new ArrayList<>();

    /**
     * Empty, so FaceSchedule's static block and its System.loadLibrary call never run, unlike on a
     * device, where the library must load.
     */
    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected static void init(AssetManager assetManager, int preview_w, int preview_h, int screen_w, int screen_h, String format) {
        previewW = preview_w;
        previewH = preview_h;
        screenW = screen_w;
        screenH = screen_h;
        ShadowFaceSchedule.format = format;
    }

    @Implementation
    protected static void setOri(int ori, boolean is_screen_rotate, int screen_w, int screen_h) {
        ShadowFaceSchedule.ori = ori;
        screenW = screen_w;
        screenH = screen_h;
    }

    @Implementation
    protected static void switchCamera(int camera) {
        ShadowFaceSchedule.camera = camera;
    }

    @Implementation
    protected static void release() {
        previewW = previewH = screenW = screenH = 0;
        format = null;
        faces.clear();
    }

    @Implementation
    protected static void eventSend(String packageName, String uuid, String code) {
        // Only keeps the event in memory; nothing goes to the statistics server.
        synchronized (events) {
            events.add(new String[]{packageName, uuid, code});
        }
    }

    @Implementation
    protected static float[] detect(byte[] imageData) {
        if (format == null) {
            return null;
        }
        faces.clear();
        int start = -1;
        for (int x = 0; x <= previewW; x++) {
            boolean bright = false;
            for (int y = 0; x < previewW && y < previewH && !bright; y++) {
                bright = brightness(imageData, x, y) >= 128;
            }
            if (bright && start < 0) {
                start = x;
            } else if (!bright && start >= 0) {
                keepFace(imageData, start, x);
                start = -1;
            }
        }
        float[] boxes = new float[faces.size() * 4];
        for (int i = 0; i < faces.size(); i++) {
            System.arraycopy(faces.get(i), 0, boxes, i * 4, 4);
        }
        return boxes;
    }

    /** Keeps the bounding box of the bright pixels in columns [from, to). */
    private static void keepFace(byte[] imageData, int from, int to) {
        int top = previewH, bottom = 0, bright = 0;
        float sum = 0;
        for (int x = from; x < to; x++) {
            for (int y = 0; y < previewH; y++) {
                int value = brightness(imageData, x, y);
                if (value >= 128) {
                    top = Math.min(top, y);
                    bottom = Math.max(bottom, y + 1);
                    sum += value;
                    bright++;
                }
            }
        }
        float sx = (float) screenW / previewW, sy = (float) screenH / previewH;
        faces.add(new float[]{from * sx, top * sy, to * sx, bottom * sy,
                sum / bright, (float) bright / ((to - from) * (bottom - top))});
    }

    private static int brightness(byte[] imageData, int x, int y) {
        int pixel = y * previewW + x;
        if (format.startsWith("RGB")) {
            int at = pixel * (format.equals("RGB") ? 3 : 4);
            return ((imageData[at] & 0xff) + (imageData[at + 1] & 0xff) + (imageData[at + 2] & 0xff)) / 3;
        }
        return imageData[pixel] & 0xff; // GRAY, and YUV_NV21 whose first width*height bytes are brightness
    }

    @Implementation
    protected static float[] getLandmarks() {
        float[] values = new float[faces.size() * 17];
        for (int i = 0; i < faces.size(); i++) {
            float[] f = faces.get(i);
            float cx = (f[0] + f[2]) / 2, cy = (f[1] + f[3]) / 2, w = f[2] - f[0], h = f[3] - f[1];
            float[] face = {f[0], f[1], f[2], f[1], f[0], f[3], f[2], f[3], cx, cy,
                    (cy / screenH - 0.5f) * 90, (cx / screenW - 0.5f) * 90, (h - w) / (h + w) * 45,
                    1 - f[4] / 255, 1 - f[5], f[5], f[4] / 255};
            System.arraycopy(face, 0, values, i * 17, 17);
        }
        return values;
    }

    @Implementation
    protected static float[] attritube() {
        float[] values = new float[faces.size() * 6];
        for (int i = 0; i < faces.size(); i++) {
            float[] f = faces.get(i);
            float[] face = {20 + f[4] % 40, f[2] - f[0] >= f[3] - f[1] ? 0 : 1, Math.round(f[5] * 100),
                    f[4] < 200 ? 1 : 0, Math.round(f[4] * 100 / 255), Math.round(f[5] * 100)};
            System.arraycopy(face, 0, values, i * 6, 6);
        }
        return values;
    }
}
