package com.eraser.android;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * Magic eraser fill: clears, in place, the 4-connected region around a point whose colour is
 * within the threshold of the target colour. Transparent pixels bound the region.
 */
public class FloodFiller {

    private final Bitmap image;
    private final int targetColor;
    private int threshold;

    public FloodFiller(Bitmap image, int targetColor, int threshold) {
        this.image = image;
        this.targetColor = targetColor;
        this.threshold = threshold;
    }

    public void setThreshold(int threshold) {
        this.threshold = threshold;
    }

    public void floodFill(int x, int y) {
        int width = image.getWidth();
        int height = image.getHeight();
        if (x < 0 || y < 0 || x >= width || y >= height) {
            return;
        }
        int[] pixels = new int[width * height];
        image.getPixels(pixels, 0, width, 0, 0, width, height);
        // A pixel is cleared when it is pushed; transparent pixels are never pushed, so each pixel
        // enters the stack at most once.
        int[] stack = new int[width * height];
        int top = 0;
        top = push(pixels, stack, top, y * width + x);
        while (top > 0) {
            int index = stack[--top];
            int px = index % width;
            if (px > 0) top = push(pixels, stack, top, index - 1);
            if (px < width - 1) top = push(pixels, stack, top, index + 1);
            if (index >= width) top = push(pixels, stack, top, index - width);
            if (index < width * (height - 1)) top = push(pixels, stack, top, index + width);
        }
        image.setPixels(pixels, 0, width, 0, 0, width, height);
    }

    private int push(int[] pixels, int[] stack, int top, int index) {
        if (!matches(pixels[index])) {
            return top;
        }
        pixels[index] = Color.TRANSPARENT;
        stack[top] = index;
        return top + 1;
    }

    private boolean matches(int color) {
        return Color.alpha(color) != 0
                && Math.abs(Color.red(color) - Color.red(targetColor)) <= threshold
                && Math.abs(Color.green(color) - Color.green(targetColor)) <= threshold
                && Math.abs(Color.blue(color) - Color.blue(targetColor)) <= threshold;
    }
}
