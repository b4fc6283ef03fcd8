/*
 * Blurs a bitmap with a two-pass stack blur. A horizontal pass over each row writes per-channel
 * weighted averages into separate red, green and blue arrays. A vertical pass over each column
 * then reads those arrays and writes the final colours back into the pixel array. Each pass keeps
 * its window of samples in a circular stack and updates running sums per pixel instead of
 * re-adding the whole window, so the cost per pixel does not grow with the radius. The work is
 * done on a mutable copy, and the input bitmap is never written.
 */
package com.evnonex.bodystyleforman.util;

import android.graphics.Bitmap;

public class FastBlur {

    /**
     * 模糊图片的具体方法
     *
     * @param bitmap 需要模糊的图片
     * @param radius 模糊的程度
     * @return 返回模糊后的图片(的拷贝), 半径小于1时返回null
     */
    public static Bitmap blur(Bitmap bitmap, int radius) {
        // 计算后新建一个图片,这也是返回值
        Bitmap bmp = bitmap.copy(bitmap.getConfig() != null ? bitmap.getConfig() : Bitmap.Config.ARGB_8888, true);
        // 如果半径小于1,返回null
        if (radius < 1) {
            return (null);
        }
        // 获取图片的宽,高
        int w = bmp.getWidth();
        int h = bmp.getHeight();
        int wh = w * h;
        int[] pix = new int[wh];
        // 把像素赋到数组中
        bmp.getPixels(pix, 0, w, 0, 0, w, h);
        int wMinus1 = w - 1;
        int hMinus1 = h - 1;
        // For radius 2 the window holds 5 samples, from offset -2 to +2.
        int windowSize = radius + radius + 1;
        int[] red = new int[wh];
        int[] green = new int[wh];
        int[] blue = new int[wh];
        int sumRed;
        int sumGreen;
        int sumBlue;
        int insumRed;
        int insumGreen;
        int insumBlue;
        int[] vmin = new int[Math.max(w, h)];
        // div is radius + 1 and divSum is its square, which equals the sum of the triangular
        // weights: radius 2 gives weights 1, 2, 3, 2, 1, summing to 9.
        int div = windowSize + 1 >> 1;
        int divSum = div * div;
        // The largest weighted sum is 255 * divSum, so a table of 256 * divSum entries covers
        // every index the passes look up.
        int[] dv = new int[256 * divSum];
        // 除法查找表: dv[i] = i / divSum
        for (int i = 0; i < 256 * divSum; i++) {
            dv[i] = i / divSum;
        }
        int x, y, i;
        int p, yp, yi;
        int routsum, goutsum, boutsum;
        // Circular buffer of the window's RGB samples, in which stackpointer marks the centre
        // sample.
        int[][] stack = new int[windowSize][3];
        int stackpointer;
        int stackstart;
        int[] sir;
        int rbs;
        int r1 = radius + 1;
        int yw = stackpointer = yi = 0;
        for (y = 0; y < h; y++) {
            // For each row, sum is the weighted total, outsum is the plain total of samples from
            // the window's left end up to and including the centre, and insum is the plain total
            // of samples right of the centre.
            insumRed = insumGreen = insumBlue = routsum = goutsum = boutsum = sumRed = sumGreen = sumBlue = 0;
            for (int j = -radius; j <= radius; j++) {
                // Offsets past either end are clamped to the row's first or last pixel, so edge
                // pixels are repeated instead of read from the neighbouring row.
                p = pix[yi + Math.min(wMinus1, Math.max(j, 0))];
                sir = stack[j + radius];
                sir[0] = (p & 0xff0000) >> 16;
                sir[1] = (p & 0x00ff00) >> 8;
                sir[2] = (p & 0x0000ff);
                // rbs is the triangular weight: radius + 1 at the centre and 1 at each end.
                rbs = r1 - Math.abs(j);
                sumRed += sir[0] * rbs;
                sumGreen += sir[1] * rbs;
                sumBlue += sir[2] * rbs;
                if (j > 0) {
                    insumRed += sir[0];
                    insumGreen += sir[1];
                    insumBlue += sir[2];
                } else {
                    routsum += sir[0];
                    goutsum += sir[1];
                    boutsum += sir[2];
                }
            }
            stackpointer = radius;
            for (x = 0; x < w; x++) {
                // 设置新的颜色值
                red[yi] = dv[sumRed];
                green[yi] = dv[sumGreen];
                blue[yi] = dv[sumBlue];
                //--------------------
                // 计算 结果颜色 - 以前的颜色
                sumRed -= routsum;
                sumGreen -= goutsum;
                sumBlue -= boutsum;
                // Adding windowSize keeps the index non-negative before the modulo. The slot
                // found is the oldest sample in the window.
                stackstart = stackpointer - radius + windowSize;
                sir = stack[stackstart % windowSize];
                // 又是计算颜色的平均值
                routsum -= sir[0];
                goutsum -= sir[1];
                boutsum -= sir[2];
                // The column index of the incoming sample (x + radius + 1, clamped to the last
                // column) is the same for every row, so it is filled on the first row and reused
                // after that.
                if (y == 0) {
                    vmin[x] = Math.min(x + radius + 1, wMinus1);
                }
                p = pix[yw + vmin[x]];
                sir[0] = (p & 0xff0000) >> 16;
                sir[1] = (p & 0x00ff00) >> 8;
                sir[2] = (p & 0x0000ff);
                // The new right-end sample overwrites the oldest one in its stack slot and joins
                // insum, and then sum += insum raises every right-half weight by one.
                insumRed += sir[0];
                insumGreen += sir[1];
                insumBlue += sir[2];
                sumRed += insumRed;
                sumGreen += insumGreen;
                sumBlue += insumBlue;
                // Advancing the centre moves the new centre sample from the right half (insum) to
                // the left half (outsum), which keeps both totals correct for the next pixel.
                stackpointer = (stackpointer + 1) % windowSize;
                sir = stack[stackpointer % windowSize];
                routsum += sir[0];
                goutsum += sir[1];
                boutsum += sir[2];
                insumRed -= sir[0];
                insumGreen -= sir[1];
                insumBlue -= sir[2];
                yi++;
            }
            yw += w;
        }
        // Vertical pass: the same sliding-window scheme runs down each column over the horizontal
        // results, so the two one-dimensional blurs combine into a two-dimensional one.
        for (x = 0; x < w; x++) {
            insumRed = insumGreen = insumBlue = routsum = goutsum = boutsum = sumRed = sumGreen = sumBlue = 0;
            // yp starts radius rows above the top, and max(0, yp) clamps those rows to row 0.
            yp = -radius * w;
            // 反正最后都是计算平均值
            for (i = -radius; i <= radius; i++) {
                yi = Math.max(0, yp) + x;
                sir = stack[i + radius];
                sir[0] = red[yi];
                sir[1] = green[yi];
                sir[2] = blue[yi];
                rbs = r1 - Math.abs(i);
                sumRed += red[yi] * rbs;
                sumGreen += green[yi] * rbs;
                sumBlue += blue[yi] * rbs;
                if (i > 0) {
                    insumRed += sir[0];
                    insumGreen += sir[1];
                    insumBlue += sir[2];
                } else {
                    routsum += sir[0];
                    goutsum += sir[1];
                    boutsum += sir[2];
                }
                if (i < hMinus1) {
                    yp += w;
                }
            }
            yi = x;
            stackpointer = radius;
            for (y = 0; y < h; y++) {
                // Preserve alpha channel: ( 0xff000000 & pix[yi] )
                pix[yi] = (0xff000000 & pix[yi]) | (dv[sumRed] << 16) | (dv[sumGreen] << 8) | dv[sumBlue];
                sumRed -= routsum;
                sumGreen -= goutsum;
                sumBlue -= boutsum;
                stackstart = stackpointer - radius + windowSize;
                sir = stack[stackstart % windowSize];
                routsum -= sir[0];
                goutsum -= sir[1];
                boutsum -= sir[2];
                if (x == 0) {
                    // vmin is reused here for row offsets of the incoming sample: y + radius + 1,
                    // clamped to the last row and multiplied by w, filled once during the first
                    // column.
                    vmin[y] = Math.min(y + r1, hMinus1) * w;
                }
                p = x + vmin[y];
                sir[0] = red[p];
                sir[1] = green[p];
                sir[2] = blue[p];
                insumRed += sir[0];
                insumGreen += sir[1];
                insumBlue += sir[2];
                sumRed += insumRed;
                sumGreen += insumGreen;
                sumBlue += insumBlue;
                stackpointer = (stackpointer + 1) % windowSize;
                sir = stack[stackpointer];
                routsum += sir[0];
                goutsum += sir[1];
                boutsum += sir[2];
                insumRed -= sir[0];
                insumGreen -= sir[1];
                insumBlue -= sir[2];
                yi += w;
            }
        }
        // Writes the blurred pixels into the copy made at the start, which is what the caller
        // receives.
        bmp.setPixels(pix, 0, w, 0, 0, w, h);
        return (bmp);
    }

}
