package com.evnonex.bodystyleforman.beautylib;

import android.graphics.PointF;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks the regions of one face out of its 68 landmarks (jaw 0-16, brows 17-26, nose 27-35, eyes
 * 36-41 and 42-47, outer lips 48-59, inner lips 60-67). When the list holds several faces, each
 * numbered from 0, the last one is used; the face tools pass only the largest face. An empty list
 * gives empty regions.
 */
public class FaceRegions {

    private static final int LANDMARK_COUNT = 68;

    private PointF[] face;
    private int[] faceBox;

    public FaceRegions(List<FacePoint> landmarks, int[] faceBox) {
        this.faceBox = faceBox;
        int start = -1;
        for (int i = 0; i < landmarks.size(); i++) {
            if (landmarks.get(i).getIndex() == 0 && landmarks.size() - i >= LANDMARK_COUNT) {
                start = i;
            }
        }
        if (start >= 0) {
            face = new PointF[LANDMARK_COUNT];
            for (int i = 0; i < LANDMARK_COUNT; i++) {
                FacePoint p = landmarks.get(start + i);
                face[p.getIndex()] = p.getPoint();
            }
        }
    }

    private List<FacePoint> range(int from, int to) {
        List<FacePoint> points = new ArrayList<>();
        if (face != null) {
            for (int i = from; i <= to; i++) {
                points.add(new FacePoint(new PointF(face[i].x, face[i].y), i));
            }
        }
        return points;
    }

    private FacePoint middle(int a, int b) {
        return new FacePoint(new PointF((face[a].x + face[b].x) / 2, (face[a].y + face[b].y) / 2), a);
    }

    /**
     * Outline of the eye on the picture's left side.
     */
    public List<FacePoint> getLeftPoints() {
        return range(36, 41);
    }

    public List<FacePoint> getRightPoints() {
        return range(42, 47);
    }

    public List<FacePoint> getLeftEyePoints() {
        return getLeftPoints();
    }

    public List<FacePoint> getRightEyePoints() {
        return getRightPoints();
    }

    public List<FacePoint> getLipContourPoints() {
        return range(48, 59);
    }

    public List<FacePoint> getLipEdgePoints() {
        return range(60, 67);
    }

    /**
     * The blush area of the left cheek, five points: the jaw beside the eye, then the triangle of
     * the cheek (below the outer eye corner, beside the mouth, beside the nose) and the nose
     * bridge. The blush path drops the first and last and shrinks the triangle towards its top.
     */
    public List<FacePoint> getLeftCheekPoints() {
        List<FacePoint> points = new ArrayList<>();
        if (face != null) {
            points.add(range(1, 1).get(0));
            points.add(middle(2, 41));
            points.add(middle(4, 48));
            points.add(middle(31, 40));
            points.add(range(29, 29).get(0));
        }
        return points;
    }

    public List<FacePoint> getRightCheekPoints() {
        List<FacePoint> points = new ArrayList<>();
        if (face != null) {
            points.add(range(15, 15).get(0));
            points.add(middle(14, 46));
            points.add(middle(12, 54));
            points.add(middle(35, 47));
            points.add(range(29, 29).get(0));
        }
        return points;
    }

    /**
     * The area of the landmarks, from the brows down to the chin; a new Rect on each call.
     */
    public Rect getBounds() {
        Rect bounds = new Rect();
        if (face == null) {
            return bounds;
        }
        float left = face[0].x, top = face[0].y, right = face[0].x, bottom = face[0].y;
        for (PointF p : face) {
            left = Math.min(left, p.x);
            top = Math.min(top, p.y);
            right = Math.max(right, p.x);
            bottom = Math.max(bottom, p.y);
        }
        bounds.set((int) left, (int) top, (int) Math.ceil(right), (int) Math.ceil(bottom));
        return bounds;
    }

    /**
     * The detected face box.
     */
    public Rect getFaceBounds() {
        return new Rect(faceBox[0], faceBox[1], faceBox[2], faceBox[3]);
    }
}
