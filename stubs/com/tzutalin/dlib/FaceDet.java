// Stand-in for dlib-android's com.tzutalin.dlib.FaceDet (native face landmark detector, not
// served). It finds no real faces: it reports one frontal face centred in the picture, its box
// 0.7 of the picture's shorter side, with the 68 landmarks of dlib's standard order (jaw 0-16,
// brows 17-26, nose 27-35, eyes 36-47, lips 48-67) placed by fixed proportions of that box.
// A picture under 64 px on a side holds no face: the list is empty. The model file is not read.
package com.tzutalin.dlib;

import android.graphics.Bitmap;
import android.graphics.Point;

import java.util.ArrayList;
import java.util.List;

public class FaceDet {

    private static final int MIN_SIDE = 64;

    /**
     * Landmarks 17..67 as x, y fractions of the face box (the jaw, 0..16, is a half ellipse).
     */
    private static final float[] SHAPE = {
            // brows 17-21, 22-26
            0.10f, 0.20f, 0.18f, 0.16f, 0.26f, 0.145f, 0.34f, 0.15f, 0.42f, 0.17f,
            0.58f, 0.17f, 0.66f, 0.15f, 0.74f, 0.145f, 0.82f, 0.16f, 0.90f, 0.20f,
            // nose bridge 27-30, nostrils 31-35
            0.50f, 0.30f, 0.50f, 0.38f, 0.50f, 0.46f, 0.50f, 0.54f,
            0.40f, 0.61f, 0.45f, 0.63f, 0.50f, 0.64f, 0.55f, 0.63f, 0.60f, 0.61f,
            // left eye 36-41 (outer corner, upper lid, inner corner, lower lid)
            0.21f, 0.35f, 0.27f, 0.31f, 0.33f, 0.31f, 0.39f, 0.35f, 0.33f, 0.39f, 0.27f, 0.39f,
            // right eye 42-47 (inner corner, upper lid, outer corner, lower lid)
            0.61f, 0.35f, 0.67f, 0.31f, 0.73f, 0.31f, 0.79f, 0.35f, 0.73f, 0.39f, 0.67f, 0.39f,
            // outer lips 48-59 (left corner, upper lip, right corner, lower lip)
            0.35f, 0.78f, 0.40f, 0.75f, 0.45f, 0.73f, 0.50f, 0.74f, 0.55f, 0.73f, 0.60f, 0.75f,
            0.65f, 0.78f, 0.60f, 0.83f, 0.55f, 0.85f, 0.50f, 0.86f, 0.45f, 0.85f, 0.40f, 0.83f,
            // inner lips 60-67
            0.37f, 0.78f, 0.44f, 0.77f, 0.50f, 0.775f, 0.56f, 0.77f,
            0.63f, 0.78f, 0.56f, 0.80f, 0.50f, 0.805f, 0.44f, 0.80f,
    };

    public FaceDet(String modelPath) {
    }

    public List<VisionDetRet> detect(Bitmap bitmap) {
        List<VisionDetRet> faces = new ArrayList<>();
        if (bitmap == null || bitmap.getWidth() < MIN_SIDE || bitmap.getHeight() < MIN_SIDE) {
            return faces;
        }
        int size = (int) (Math.min(bitmap.getWidth(), bitmap.getHeight()) * 0.7f);
        int left = (bitmap.getWidth() - size) / 2;
        int top = (bitmap.getHeight() - size) / 2;
        ArrayList<Point> points = new ArrayList<>();
        for (int i = 0; i <= 16; i++) {
            double t = Math.PI * i / 16;
            points.add(point(left, top, size, (float) (0.5 - 0.5 * Math.cos(t)), (float) (0.2 + 0.8 * Math.sin(t))));
        }
        for (int i = 0; i < SHAPE.length; i += 2) {
            points.add(point(left, top, size, SHAPE[i], SHAPE[i + 1]));
        }
        faces.add(new VisionDetRet(left, top, left + size, top + size, points));
        return faces;
    }

    private static Point point(int left, int top, int size, float fx, float fy) {
        return new Point(Math.round(left + fx * size), Math.round(top + fy * size));
    }
}
