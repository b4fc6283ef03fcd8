package com.evnonex.bodystyleforman.beautylib;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

import java.util.List;

/**
 * Shade lists, outline paths and the pixel work of the eye and make-up tools. Colours are ARGB
 * ints; pixel arrays are unpremultiplied ARGB as Bitmap.getPixels gives them.
 */
public class EyeMakeupUtils {

    /**
     * Lens colours.
     */
    public static int[] lensColors = {0xFF3B83BD, 0xFF2E8B57, 0xFF8E7618, 0xFF708090, 0xFF7B4FA0,
            0xFF4FA3E0, 0xFF5C3317, 0xFF00A0A0, 0xFF9AA6C8, 0xFF6B8E23};
    public static int[] lipColors = {0xFFC2185B, 0xFFD32F2F, 0xFFAD1457, 0xFF8E3B46, 0xFFE57373,
            0xFF9C27B0, 0xFFB5651D};
    public static int[] blushColors = {0xFFF06292, 0xFFFF8A80, 0xFFE91E63, 0xFFFF7043, 0xFFBA68C8};
    public static int[] foundationColors = {0xFFF3D9C4, 0xFFEBC8A8, 0xFFD9AE8A, 0xFFC68E65, 0xFFA86F4C,
            0xFF7D4E33};

    /**
     * A closed polygon through the points.
     */
    public static Path buildPath(List<FacePoint> points) {
        Path path = new Path();
        for (int i = 0; i < points.size(); i++) {
            PointF p = points.get(i).getPoint();
            if (i == 0) {
                path.moveTo(p.x, p.y);
            } else {
                path.lineTo(p.x, p.y);
            }
        }
        path.close();
        return path;
    }

    /**
     * A closed curve through the midpoints of the edges, with the points as control points.
     */
    public static Path buildSmoothPath(List<FacePoint> points) {
        int n = points.size();
        if (n < 3) {
            return buildPath(points);
        }
        Path path = new Path();
        PointF last = points.get(n - 1).getPoint();
        PointF first = points.get(0).getPoint();
        path.moveTo((last.x + first.x) / 2, (last.y + first.y) / 2);
        for (int i = 0; i < n; i++) {
            PointF p = points.get(i).getPoint();
            PointF next = points.get((i + 1) % n).getPoint();
            path.quadTo(p.x, p.y, (p.x + next.x) / 2, (p.y + next.y) / 2);
        }
        path.close();
        return path;
    }

    public static Path buildEyePath(List<FacePoint> points) {
        return buildSmoothPath(points);
    }

    public static Rect getBounds(Path path, Bitmap bitmap) {
        return getPaddedBounds(path, bitmap, 0);
    }

    /**
     * The path's bounds grown by pad on each side and kept inside the bitmap, at least 1x1.
     */
    public static Rect getPaddedBounds(Path path, Bitmap bitmap, int pad) {
        RectF bounds = new RectF();
        path.computeBounds(bounds, true);
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        Rect rect = new Rect();
        rect.left = clamp((int) Math.floor(bounds.left) - pad, 0, w - 1);
        rect.top = clamp((int) Math.floor(bounds.top) - pad, 0, h - 1);
        rect.right = clamp((int) Math.ceil(bounds.right) + pad, rect.left + 1, w);
        rect.bottom = clamp((int) Math.ceil(bounds.bottom) + pad, rect.top + 1, h);
        return rect;
    }

    public static int getAverageColor(Bitmap bitmap, Rect rect) {
        int[] pixels = new int[rect.width() * rect.height()];
        bitmap.getPixels(pixels, 0, rect.width(), rect.left, rect.top, rect.width(), rect.height());
        long r = 0, g = 0, b = 0;
        for (int c : pixels) {
            r += Color.red(c);
            g += Color.green(c);
            b += Color.blue(c);
        }
        int n = Math.max(1, pixels.length);
        return Color.rgb((int) (r / n), (int) (g / n), (int) (b / n));
    }

    /**
     * Fills layer (the size of rect) with the pixels of src that lie inside path; path is in src
     * coordinates.
     */
    public static void drawLayer(Canvas scratch, Path path, Rect rect, Bitmap src, Bitmap layer, Paint paint) {
        scratch.setBitmap(layer);
        scratch.save();
        scratch.translate(-rect.left, -rect.top);
        scratch.drawPath(path, paint);
        Paint srcIn = new Paint();
        srcIn.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        scratch.drawBitmap(src, 0, 0, srcIn);
        scratch.restore();
    }

    /**
     * The square worked on by enlargeEyes: centred on the eye, its half side 0.75 of the eye's
     * width (with the mask points, if any), kept inside the bitmap. Empty when there is no eye.
     */
    public static Rect getEyeBounds(List<FacePoint> eye, List<FacePoint> mask, Bitmap bitmap) {
        if (eye == null || eye.isEmpty()) {
            return new Rect();
        }
        PointF first = eye.get(0).getPoint();
        RectF box = new RectF(first.x, first.y, first.x, first.y);
        for (FacePoint p : eye) {
            box.union(p.getPoint().x, p.getPoint().y);
        }
        if (mask != null) {
            for (FacePoint p : mask) {
                box.union(p.getPoint().x, p.getPoint().y);
            }
        }
        float half = Math.max(box.width(), box.height()) * 0.75f;
        Rect rect = new Rect((int) (box.centerX() - half), (int) (box.centerY() - half),
                (int) Math.ceil(box.centerX() + half), (int) Math.ceil(box.centerY() + half));
        if (!rect.intersect(0, 0, bitmap.getWidth(), bitmap.getHeight())) {
            return new Rect();
        }
        return rect;
    }

    /**
     * Gives every pixel the colour's red, green and blue, keeping the pixel's own alpha.
     */
    public static void applyColor(int[] pixels, int color) {
        int rgb = color & 0x00FFFFFF;
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = (pixels[i] & 0xFF000000) | rgb;
        }
    }

    /**
     * Magnifies the picture around the eye's centre inside bounds: a point at distance d from the
     * centre shows the point at d * (1 - k + k * d^2 / r^2), r being the largest circle inside
     * bounds and k = strength / 35 * 0.4. The edge of the circle stays in place.
     */
    public static void enlargeEyes(Canvas dst, Bitmap src, List<FacePoint> eye, Rect bounds, int strength, Paint paint) {
        float cx = 0, cy = 0;
        for (FacePoint p : eye) {
            cx += p.getPoint().x;
            cy += p.getPoint().y;
        }
        cx = cx / eye.size() - bounds.left;
        cy = cy / eye.size() - bounds.top;
        int w = bounds.width();
        int h = bounds.height();
        float r = Math.min(Math.min(cx, w - cx), Math.min(cy, h - cy));
        float k = Math.max(0, Math.min(35, strength)) / 35f * 0.4f;
        if (r < 1 || k == 0) {
            return;
        }
        int[] in = new int[w * h];
        src.getPixels(in, 0, w, bounds.left, bounds.top, w, h);
        int[] out = in.clone();
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                float dx = x - cx;
                float dy = y - cy;
                float d2 = (dx * dx + dy * dy) / (r * r);
                if (d2 >= 1) {
                    continue;
                }
                float s = 1 - k + k * d2;
                int sx = clamp(Math.round(cx + dx * s), 0, w - 1);
                int sy = clamp(Math.round(cy + dy * s), 0, h - 1);
                out[y * w + x] = in[sy * w + sx];
            }
        }
        Bitmap region = Bitmap.createBitmap(out, w, h, Bitmap.Config.ARGB_8888);
        dst.drawBitmap(region, bounds.left, bounds.top, paint);
        region.recycle();
    }

    /**
     * Lightens the pixels of src inside the eye path (local to rect) by strength / 140 of their
     * distance to white and draws them onto dst at rect.
     */
    public static void brightenEye(Canvas dst, Canvas scratch, Bitmap src, Path eyePath, Rect rect, Paint colorPaint,
                                   Paint xferPaint, Paint bitmapPaint, int strength) {
        Bitmap layer = Bitmap.createBitmap(rect.width(), rect.height(), Bitmap.Config.ARGB_8888);
        scratch.setBitmap(layer);
        scratch.drawPath(eyePath, colorPaint);
        scratch.drawBitmap(src, rect, new Rect(0, 0, rect.width(), rect.height()), xferPaint);
        int[] pixels = new int[rect.width() * rect.height()];
        layer.getPixels(pixels, 0, rect.width(), 0, 0, rect.width(), rect.height());
        float k = Math.max(0, Math.min(70, strength)) / 140f;
        for (int i = 0; i < pixels.length; i++) {
            int c = pixels[i];
            if (Color.alpha(c) == 0) {
                continue;
            }
            pixels[i] = Color.argb(Color.alpha(c), lighten(Color.red(c), k), lighten(Color.green(c), k),
                    lighten(Color.blue(c), k));
        }
        layer.setPixels(pixels, 0, rect.width(), 0, 0, rect.width(), rect.height());
        dst.drawBitmap(layer, rect.left, rect.top, bitmapPaint);
        layer.recycle();
    }

    /**
     * Dark-circle removal on a shadow layer (the pixels around one eye, path local to it): in its
     * lower half, pixels darker than colorPaint's colour (the area's average) are moved towards
     * it, more so further down, by up to strength / 35 * 0.8. Returns a new bitmap of the
     * layer's size.
     */
    public static Bitmap removeDarkCircle(Canvas scratch, Bitmap layer, Path path, Paint colorPaint, Paint xferPaint, int strength) {
        int w = layer.getWidth();
        int h = layer.getHeight();
        Bitmap result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        scratch.setBitmap(result);
        scratch.drawPath(path, colorPaint);
        scratch.drawBitmap(layer, 0, 0, xferPaint);
        int[] pixels = new int[w * h];
        result.getPixels(pixels, 0, w, 0, 0, w, h);
        int avg = colorPaint.getColor();
        float avgLum = luminance(avg);
        float k = Math.max(0, Math.min(35, strength)) / 35f * 0.8f;
        for (int y = h / 2; y < h; y++) {
            float f = k * Math.min(1f, 2f * (y - h / 2 + 1) / h);
            for (int x = 0; x < w; x++) {
                int c = pixels[y * w + x];
                if (Color.alpha(c) == 0 || luminance(c) >= avgLum) {
                    continue;
                }
                pixels[y * w + x] = Color.argb(Color.alpha(c), mix(Color.red(c), Color.red(avg), f),
                        mix(Color.green(c), Color.green(avg), f), mix(Color.blue(c), Color.blue(avg), f));
            }
        }
        result.setPixels(pixels, 0, w, 0, 0, w, h);
        return result;
    }

    /**
     * maskPx holds the foundation oval in its shade, with the areas to leave out (eyes, mouth,
     * corners) painted white over it. The shade is the most saturated pixel; a pixel's share of
     * white (how much of that saturation it lost) makes it transparent. The rest gets the face
     * pixel recoloured: mode 1 takes the shade's colour at the face's lightness, mode 2 mixes the
     * shade half and half with the face. The result is written back into maskPx.
     */
    public static void applyFoundation(int[] facePx, int[] maskPx, int w, int h, int mode) {
        int n = w * h;
        int shade = 0;
        float shadeWeight = 0;
        for (int i = 0; i < n; i++) {
            float weight = Color.alpha(maskPx[i]) * saturation(maskPx[i]);
            if (weight > shadeWeight) {
                shadeWeight = weight;
                shade = maskPx[i];
            }
        }
        float shadeSat = saturation(shade);
        for (int i = 0; i < n; i++) {
            int m = maskPx[i];
            if (shadeSat == 0 || Color.alpha(m) == 0) {
                maskPx[i] = 0;
                continue;
            }
            float keep = Math.min(1f, saturation(m) / shadeSat);
            int alpha = Math.round(Color.alpha(m) * keep * keep);
            int c = mode == 2 ? Color.rgb(mix(Color.red(facePx[i]), Color.red(shade), 0.5f),
                    mix(Color.green(facePx[i]), Color.green(shade), 0.5f),
                    mix(Color.blue(facePx[i]), Color.blue(shade), 0.5f)) : recolor(facePx[i], shade);
            maskPx[i] = (alpha << 24) | (c & 0x00FFFFFF);
        }
    }

    /**
     * Each painted pixel of the lip layer takes its shade at the lightness of the lip under it.
     */
    public static void applyLipColor(int[] skinPx, int[] layerPx) {
        recolorLayer(skinPx, layerPx);
    }

    public static void applyBlush(int[] skinPx, int[] layerPx) {
        recolorLayer(skinPx, layerPx);
    }

    private static void recolorLayer(int[] skinPx, int[] layerPx) {
        int n = Math.min(skinPx.length, layerPx.length);
        for (int i = 0; i < n; i++) {
            int c = layerPx[i];
            if (Color.alpha(c) != 0) {
                layerPx[i] = (c & 0xFF000000) | (recolor(skinPx[i], c) & 0x00FFFFFF);
            }
        }
    }

    /**
     * The shade moved to the skin pixel's lightness, so the skin's texture shows through.
     */
    private static int recolor(int skin, int shade) {
        int shift = Math.round(luminance(skin) - luminance(shade));
        return Color.rgb(clamp(Color.red(shade) + shift, 0, 255), clamp(Color.green(shade) + shift, 0, 255),
                clamp(Color.blue(shade) + shift, 0, 255));
    }

    private static float luminance(int c) {
        return 0.299f * Color.red(c) + 0.587f * Color.green(c) + 0.114f * Color.blue(c);
    }

    private static float saturation(int c) {
        return Math.max(Color.red(c), Math.max(Color.green(c), Color.blue(c)))
                - Math.min(Color.red(c), Math.min(Color.green(c), Color.blue(c)));
    }

    private static int lighten(int v, float k) {
        return Math.round(v + (255 - v) * k);
    }

    private static int mix(int from, int to, float f) {
        return Math.round(from + (to - from) * f);
    }

    private static int clamp(int v, int min, int max) {
        return Math.max(min, Math.min(max, v));
    }
}
