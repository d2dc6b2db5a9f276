/*
 * Drives the FaceManager singleton under Robolectric, where ShadowFaceSchedule answers the native
 * calls and records each event. Each test checks what the manager hands across and how it splits
 * the flat engine arrays into per-face results. Frames are built from bright blocks, so every
 * expected box, landmark and angle can be traced from pixel coordinates. The manager and the
 * shadow's fields are shared statics, so every test begins with start, and setUp and tearDown
 * reset what one test would leave for the next.
 */
package com.mimetro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Rect;

import com.mimetro.configs.FaceInfo;
import com.mimetro.jni.FaceSchedule;
import com.mimetro.jni.ShadowFaceSchedule;
import com.mimetro.utils.DeviceUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FaceManagerTest {

    private static final int W = 100, H = 50;

    private final FaceManager manager = FaceManager.getInstance();
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String[]> events = ShadowFaceSchedule.events;

    @Before
    public void setUp() {
        events.clear();
        // The singleton keeps this switch across tests, so it is turned off before each one.
        manager.changeFuncState(FaceManager.ExtraFunc.Attribution, false);
    }

    @After
    public void tearDown() {
        manager.release();
    }

    @Test
    public void initStartsEngineOnceAndReportsDeviceId() throws Exception {
        // The manager hands the screen size on as ints, cut off rather than rounded: 200.9 becomes
        // 200.
        String[] event = start(FaceManager.ImageFormat.GRAY, 200.9f, 100.4f);
        assertEquals(W, ShadowFaceSchedule.previewW);
        assertEquals(200, ShadowFaceSchedule.screenW);
        assertEquals(100, ShadowFaceSchedule.screenH);
        assertEquals("GRAY", ShadowFaceSchedule.format);
        assertEquals(context.getPackageName(), event[0]);
        assertFalse(event[1].isEmpty());
        assertEquals(event[1], context.getSharedPreferences("uuid", Context.MODE_PRIVATE).getString("uuid", ""));

        // A second init while running changes nothing: the format stays GRAY and no event is sent.
        manager.init(context, 10, 10, 1, 1, FaceManager.ImageFormat.RGB);
        assertEquals("GRAY", ShadowFaceSchedule.format);
        assertEquals(1, events.size());

        manager.release();
        // After release a new start sends the same id, read back rather than newly made.
        assertEquals(event[1], start(FaceManager.ImageFormat.RGB, 200, 100)[1]);
        assertEquals("RGB", ShadowFaceSchedule.format);
    }

    @Test
    public void deviceIdComesFromDeviceUtilThenPreference() throws Exception {
        context.getSharedPreferences("uuid", Context.MODE_PRIVATE).edit().putString("uuid", "from-preference").commit();
        // With no device_id file, the preference value is used and then written to the file.
        assertEquals("from-preference", start(FaceManager.ImageFormat.GRAY, 200, 100)[1]);
        assertEquals("from-preference", DeviceUtil.readDeviceID(context));

        manager.release();
        DeviceUtil.saveDeviceID("from-file", context);
        // Once the file exists it wins over the preference, which is then overwritten with it.
        assertEquals("from-file", start(FaceManager.ImageFormat.GRAY, 200, 100)[1]);
        assertEquals("from-file", context.getSharedPreferences("uuid", Context.MODE_PRIVATE).getString("uuid", ""));
    }

    @Test
    public void getFaceInfoGivesEachFaceItsBoxAndLandmarks() throws Exception {
        start(FaceManager.ImageFormat.GRAY, 200, 100);
        FaceInfo[] faces = manager.getFaceInfo(twoFaces());

        assertEquals(2, faces.length);
        // Screen and preview differ by 2 each way (200/100, 100/50), so the block at columns 10 to
        // 30 and rows 10 to 30 becomes 20, 20, 60, 60.
        assertEquals(new Rect(20, 20, 60, 60), faces[0].faceRect);
        assertEquals(new Rect(120, 40, 180, 80), faces[1].faceRect);
        assertEquals(5, faces[0].landmarks.size());
        assertEquals(20, faces[0].landmarks.get(0).X, 0);
        // Landmark 4 is the box centre here: (20 + 60) / 2 = 40 for the first face, and (120 +
        // 180) / 2 = 150 for the second.
        assertEquals(40, faces[0].landmarks.get(4).Y, 0);
        assertEquals(150, faces[1].landmarks.get(4).X, 0);
        assertEquals(60, faces[1].landmarks.get(4).Y, 0);
        // xAngle follows the centre's height, (cy / 100 - 0.5) * 90, so cy 40 gives -9 and cy 60
        // gives 9; yAngle uses cx over the width 200, so cx 40 gives -27 and cx 150 gives 22.5.
        assertEquals(-9, faces[0].xAngle, 0.001);
        assertEquals(-27, faces[0].yAngle, 0.001);
        assertEquals(9, faces[1].xAngle, 0.001);
        assertEquals(22.5, faces[1].yAngle, 0.001);
        assertEquals(0, faces[0].age);

        // A dark frame has no faces and gives null here, unlike getDetectFaceInfo, which gives an
        // empty array.
        assertNull(manager.getFaceInfo(new byte[W * H]));
    }

    @Test
    public void getDetectFaceInfoGivesBoxesOfTheFormat() throws Exception {
        start(FaceManager.ImageFormat.RGB, 100, 50);
        byte[] frame = new byte[W * H * 3];
        // Screen equals preview, so the RGB block maps one to one: columns 40 to 50, rows 5 to 45.
        fill(frame, 3, 40, 50, 5, 45, 200);

        assertArrayEquals(new Rect[]{new Rect(40, 5, 50, 45)}, manager.getDetectFaceInfo(frame));
        assertEquals(0, manager.getDetectFaceInfo(new byte[W * H * 3]).length);
    }

    @Test
    public void attributesOnlyWhileAttributionIsOn() throws Exception {
        start(FaceManager.ImageFormat.GRAY, 200, 100);
        manager.changeFuncState(FaceManager.ExtraFunc.Attribution, true);
        FaceInfo[] faces = manager.getFaceInfo(twoFaces());

        // Called again after getFaceInfo, the shadow returns the values for the faces kept by that
        // last detect.
        float[] engine = FaceSchedule.attritube();
        // The two faces must differ, or giving one face the other's six values would go unnoticed.
        assertTrue(engine[0] != engine[6]);
        for (int i = 0; i < faces.length; i++) {
            // Each face gets the 6 values the engine reported for it.
            assertEquals((int) engine[i * 6], faces[i].age);
            assertEquals(engine[i * 6 + 1] == 0, faces[i].isMan);
            assertEquals((int) engine[i * 6 + 2], faces[i].smile);
            assertEquals(engine[i * 6 + 3] > 0, faces[i].glasses);
            assertEquals((int) engine[i * 6 + 4], faces[i].beatyOfManLook);
            assertEquals((int) engine[i * 6 + 5], faces[i].beautyOfWomanLook);
        }

        manager.changeFuncState(FaceManager.ExtraFunc.Attribution, false);
        FaceInfo face = manager.getFaceInfo(twoFaces())[0];
        assertEquals(0, face.age);
        // With attribution off, gender keeps its default of man.
        assertTrue(face.isMan);
    }

    @Test
    public void setRotationHandsOrientationAndScreenSize() throws Exception {
        start(FaceManager.ImageFormat.GRAY, 200, 100);
        manager.setRotation(90, true, 100.7f, 200.2f);

        assertEquals(90, ShadowFaceSchedule.ori);
        // Screen 100.7 by 200.2 reaches the engine as 100 by 200, so the scale is 1 across and 4
        // down: rows 10 to 30 become 40 to 120.
        assertEquals(new Rect(10, 40, 30, 120), manager.getDetectFaceInfo(twoFaces())[0]);
    }

    @Test
    public void switchCameraHandsOneForBackAndZeroForFront() {
        manager.switchCamera(true);
        assertEquals(1, ShadowFaceSchedule.camera);
        manager.switchCamera(false);
        assertEquals(0, ShadowFaceSchedule.camera);
    }

    @Test
    public void releaseFreesEngineAndReportsOnce() throws Exception {
        String[] init = start(FaceManager.ImageFormat.GRAY, 200, 100);
        manager.release();
        manager.release();

        assertEquals(2, events.size());
        assertArrayEquals(new String[]{init[0], init[1], "002"}, events.get(1));
        // After release the shadow's detect gives null, and so does the manager.
        assertNull(manager.getDetectFaceInfo(twoFaces()));
    }

    /** Inits the manager and waits for its thread to send "001" and keep the ids it sent. */
    private String[] start(FaceManager.ImageFormat format, float screenW, float screenH) throws Exception {
        manager.init(context, W, H, screenW, screenH, format);
        Field uuid = FaceManager.class.getDeclaredField("mUUID");
        Field packageName = FaceManager.class.getDeclaredField("mPACKAGENAME");
        uuid.setAccessible(true);
        packageName.setAccessible(true);
        // init sends "001" from another thread, so this polls up to 500 times at 10 ms; matching
        // the manager's current ids against the last event makes it wait past an earlier "002".
        for (int i = 0; i < 500; i++) {
            // Locks the same list that the shadow's eventSend locks while adding.
            synchronized (events) {
                String[] last = events.isEmpty() ? null : events.get(events.size() - 1);
                if (last != null && last[2].equals("001") && last[1].equals(uuid.get(manager))
                        && last[0].equals(packageName.get(manager))) {
                    return last;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no \"001\" event");
    }

    /** A GRAY frame with two bright blocks of different size and brightness. */
    private static byte[] twoFaces() {
        byte[] frame = new byte[W * H];
        fill(frame, 1, 10, 30, 10, 30, 150);
        // Dark columns 30 to 59 lie between the blocks, so the shadow sees two faces, and
        // brightness 150 against 255 gives them different attributes.
        fill(frame, 1, 60, 90, 20, 40, 255);
        return frame;
    }

    private static void fill(byte[] frame, int bytesPerPixel, int left, int right, int top, int bottom, int value) {
        for (int y = top; y < bottom; y++) {
            for (int x = left; x < right; x++) {
                for (int c = 0; c < bytesPerPixel; c++) {
                    frame[(y * W + x) * bytesPerPixel + c] = (byte) value;
                }
            }
        }
    }
}
