/*
 * Holds one detected face box in integer pixel coordinates, along with its width and height.
 */
package com.mimetro.configs;

public class FaceDetectInfo {
    public int top;
    public int bottom;
    public int left;
    public int right;
    public int width;
    public int height;
}
