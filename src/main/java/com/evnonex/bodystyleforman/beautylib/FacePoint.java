package com.evnonex.bodystyleforman.beautylib;

import android.graphics.PointF;

import java.util.ArrayList;
import java.util.List;

/**
 * One face landmark: its position in bitmap pixels and its number (0..67) in the 68-point model.
 */
public class FacePoint {

    private PointF point;
    private int index;

    public FacePoint(PointF point, int index) {
        this.point = point;
        this.index = index;
    }

    public PointF getPoint() {
        return point;
    }

    public int getIndex() {
        return index;
    }

    public static List<FacePoint> smooth(List<FacePoint> points, int passes, int growPercent) {
        return smooth(points, passes, growPercent, true);
    }

    /**
     * Rounds an outline by corner cutting: each pass replaces every edge by the points at its
     * quarter and three-quarter marks, so the point count doubles. An open outline keeps its two
     * end points. The result is then scaled about the centroid of the input by growPercent, so
     * 20 gives an outline 1.2 times as large that also holds the skin around the eye.
     */
    public static List<FacePoint> smooth(List<FacePoint> points, int passes, int growPercent, boolean closed) {
        List<PointF> current = new ArrayList<>();
        float cx = 0, cy = 0;
        for (FacePoint p : points) {
            current.add(new PointF(p.point.x, p.point.y));
            cx += p.point.x;
            cy += p.point.y;
        }
        if (current.size() < 3) {
            return new ArrayList<>(points);
        }
        cx /= current.size();
        cy /= current.size();
        for (int pass = 0; pass < passes; pass++) {
            List<PointF> next = new ArrayList<>();
            int n = current.size();
            int edges = closed ? n : n - 1;
            if (!closed) {
                next.add(current.get(0));
            }
            for (int i = 0; i < edges; i++) {
                PointF a = current.get(i);
                PointF b = current.get((i + 1) % n);
                next.add(new PointF(0.75f * a.x + 0.25f * b.x, 0.75f * a.y + 0.25f * b.y));
                next.add(new PointF(0.25f * a.x + 0.75f * b.x, 0.25f * a.y + 0.75f * b.y));
            }
            if (!closed) {
                next.add(current.get(n - 1));
            }
            current = next;
        }
        float scale = 1f + growPercent / 100f;
        List<FacePoint> result = new ArrayList<>();
        for (int i = 0; i < current.size(); i++) {
            PointF p = current.get(i);
            PointF grown = new PointF(cx + (p.x - cx) * scale, cy + (p.y - cy) * scale);
            result.add(new FacePoint(grown, points.get(i * points.size() / current.size()).index));
        }
        return result;
    }
}
