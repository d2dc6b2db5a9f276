/*
 * Holds a mutable two-dimensional point as two public float coordinates.
 */
package com.mimetro.model;

public class FaceLandmarkPoint {
    public float X;
    public float Y;

    public FaceLandmarkPoint(float x, float y) {
        this.X = x;
        this.Y = y;
    }
}
