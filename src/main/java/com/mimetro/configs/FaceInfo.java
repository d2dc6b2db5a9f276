/*
 * Carries one face's results: its box, landmark points, head angles and eye and mouth states, plus
 * attributes that are filled only while attribution is on.
 */
package com.mimetro.configs;

import android.graphics.Rect;

import com.mimetro.model.FaceLandmarkPoint;

import java.util.List;

public class FaceInfo {

    public Rect faceRect ;
    public List<FaceLandmarkPoint> landmarks;

    public float xAngle = 0;    // 点头
    public float yAngle = 0;    // 摇头
    public float zAngle = 0;    // 摆头
    public float leftEyeClose = 0;
    public float rightEyeClose = 0;
    public float mouseClose = 0; // 闭嘴

    public float mouseOpenBig = 0; // 张嘴


    public int age = 0;
    /**
     * Set from the attribute gender code, where 0 gives true; it stays true while attributes are
     * off.
     */
    public boolean isMan = true; //0:man  1:woman

    public int smile = 0;
    public boolean glasses = false; // 0:no glasses   1: glasses
    public int beatyOfManLook = 0;
    public int beautyOfWomanLook = 0;


}
