/*
 * Creates GPUImage filters in three ways: createFilter returns one tone filter per FilterType at
 * its start value, getImageFilter builds a preset by list position and hands it to a
 * FilterListener through the main looper, and the face-tool methods build a whitening tone curve
 * and a colour-blend filter whose bitmap comes from a static field of a colour fragment.
 * FilterAdjuster then drives a filter from a 0..100 slider value by changing it in place. No state
 * is kept between calls; each call makes a new filter.
 */
package com.evnonex.bodystyleforman.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.evnonex.bodystyleforman.fragments.HairColorFragment;
import com.evnonex.bodystyleforman.fragments.SkinColorFragment;

import java.util.Arrays;

import jp.co.cyberagent.android.gpuimage.GPUImageBrightnessFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageBulgeDistortionFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageColorBalanceFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageColorBlendFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageColorMatrixFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageContrastFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageExposureFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilterGroup;
import jp.co.cyberagent.android.gpuimage.GPUImageGammaFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageGrayscaleFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageHazeFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageHighlightShadowFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageHueFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageLevelsFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageMonochromeFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageRGBFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSaturationFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSepiaFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSharpenFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageToneCurveFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageVignetteFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageWhiteBalanceFilter;

/**
 * Builds the served GPUImage filters the editor tools use: the tone filters of Adjust and Muscle,
 * the 16 presets of LiveFilters (in the order of their icons) and the whitening and colour-blend
 * filters of the face tools.
 */
public class FilterProvider {

    /**
     * One member per tone filter of createFilter; FilterAdjuster has a mapping for each of them.
     */
    public enum FilterType {
        BRIGHTNESS, CONTRAST, SATURATION, HUE, SHARPEN, HIGHLIGHT_SHADOW, WHITE_BALANCE, VIGNETTE,
        BULGE_DISTORTION
    }

    /** Receives a preset filter on the main thread. */
    public interface FilterListener {
        void onFilterReady(GPUImageFilter filter);
    }

    /**
     * Returns a new filter at its start value; for brightness, contrast, saturation, sharpen and
     * white balance that is the value FilterAdjuster sets at 50, so a slider placed in the middle
     * matches the new filter.
     */
    public static GPUImageFilter createFilter(Context context, FilterType type) {
        switch (type) {
            case BRIGHTNESS:
                return new GPUImageBrightnessFilter(0.0f);
            case CONTRAST:
                return new GPUImageContrastFilter(1.0f);
            case SATURATION:
                return new GPUImageSaturationFilter(1.0f);
            case HUE:
                return new GPUImageHueFilter(0.0f);
            case SHARPEN:
                return new GPUImageSharpenFilter(0.0f);
            case HIGHLIGHT_SHADOW:
                // Shadows 0 and highlights 1 are what FilterAdjuster sets at 0.
                return new GPUImageHighlightShadowFilter(0.0f, 1.0f);
            case WHITE_BALANCE:
                // 5000 lies halfway along the adjuster's 2000..8000 range, its value at 50.
                return new GPUImageWhiteBalanceFilter(5000.0f, 0.0f);
            case VIGNETTE:
                // Centred black vignette with start 0.3 and end 0.75; the adjuster moves only the
                // start, reaching 0.3 at 60.
                return new GPUImageVignetteFilter(new PointF(0.5f, 0.5f), new float[]{0.0f, 0.0f, 0.0f}, 0.3f, 0.75f);
            case BULGE_DISTORTION:
                return new GPUImageBulgeDistortionFilter();
            default:
                // Not reached for the listed members; a plain GPUImageFilter passes the picture
                // through.
                return new GPUImageFilter();
        }
    }

    /**
     * Builds the preset at a list position (old, amaro, brannan, earlybird, hefe, hudson, inkwell,
     * lomo, lord_kelvin, nashville, rise, sierra, sutro, toaster, valencia, xpro) and hands it on
     * on the main thread. Each preset is of its own filter class.
     */
    public void getImageFilter(int position, Context context, FilterListener listener) {
        GPUImageFilter filter;
        // Positions 0 to 14 have their own case; any other position, negative ones included, falls
        // to the tone-curve default.
        switch (position) {
            case 0:
                filter = new GPUImageSepiaFilter(0.9f);
                break;
            case 1:
                GPUImageLevelsFilter levels = new GPUImageLevelsFilter();
                levels.setMin(0.08f, 1.2f, 1.0f);
                filter = levels;
                break;
            case 2:
                filter = new GPUImageColorMatrixFilter(1.0f, new float[]{
                        0.9f, 0.1f, 0.0f, 0.0f,
                        0.05f, 0.85f, 0.1f, 0.0f,
                        0.0f, 0.15f, 0.7f, 0.0f,
                        0.0f, 0.0f, 0.0f, 1.0f});
                break;
            case 3:
                GPUImageColorBalanceFilter balance = new GPUImageColorBalanceFilter();
                balance.setShowdows(new float[]{0.1f, 0.0f, -0.1f});
                balance.setMidtones(new float[]{0.15f, 0.05f, -0.1f});
                filter = balance;
                break;
            case 4:
                // A filter group runs its filters in list order: contrast, then per-channel gains,
                // then vignette.
                filter = new GPUImageFilterGroup(Arrays.asList(
                        new GPUImageContrastFilter(1.3f),
                        new GPUImageRGBFilter(1.1f, 1.0f, 0.85f),
                        new GPUImageVignetteFilter(new PointF(0.5f, 0.5f), new float[]{0.0f, 0.0f, 0.0f}, 0.4f, 0.9f)));
                break;
            case 5:
                filter = new GPUImageWhiteBalanceFilter(4000.0f, 0.0f);
                break;
            case 6:
                filter = new GPUImageGrayscaleFilter();
                break;
            case 7:
                filter = new GPUImageVignetteFilter(new PointF(0.5f, 0.5f), new float[]{0.0f, 0.0f, 0.0f}, 0.25f, 0.7f);
                break;
            case 8:
                filter = new GPUImageRGBFilter(1.2f, 1.0f, 0.75f);
                break;
            case 9:
                filter = new GPUImageMonochromeFilter(0.35f, new float[]{1.0f, 0.75f, 0.8f, 1.0f});
                break;
            case 10:
                filter = new GPUImageExposureFilter(0.25f);
                break;
            case 11:
                filter = new GPUImageHazeFilter(0.15f, 0.0f);
                break;
            case 12:
                filter = new GPUImageGammaFilter(1.4f);
                break;
            case 13:
                filter = new GPUImageContrastFilter(1.35f);
                break;
            case 14:
                filter = new GPUImageHighlightShadowFilter(0.3f, 0.85f);
                break;
            default:
                GPUImageToneCurveFilter curves = new GPUImageToneCurveFilter();
                curves.setRedControlPoints(new PointF[]{new PointF(0.0f, 0.0f), new PointF(0.3f, 0.2f), new PointF(0.7f, 0.85f), new PointF(1.0f, 1.0f)});
                curves.setGreenControlPoints(new PointF[]{new PointF(0.0f, 0.0f), new PointF(0.3f, 0.25f), new PointF(0.7f, 0.8f), new PointF(1.0f, 1.0f)});
                // Blue has three points instead of four; starting at 0.15 and ending at 0.85, it
                // lifts the blacks and dims the whites of that channel.
                curves.setBlueControlPoints(new PointF[]{new PointF(0.0f, 0.15f), new PointF(0.5f, 0.5f), new PointF(1.0f, 0.85f)});
                filter = curves;
                break;
        }
        final GPUImageFilter result = filter;
        // The filter is built on the calling thread; only the callback is posted to the main
        // looper, so it runs after this method returns even when called on the main thread.
        new Handler(Looper.getMainLooper()).post(() -> listener.onFilterReady(result));
    }

    /** Skin whitening: a tone curve that lifts the mid and dark tones. */
    public GPUImageFilter createWhiteningFilter(Context context) {
        GPUImageToneCurveFilter curves = new GPUImageToneCurveFilter();
        // Input 0.3 comes out at 0.42 and 0.65 at 0.8, while black and white stay fixed.
        curves.setRgbCompositeControlPoints(new PointF[]{new PointF(0.0f, 0.0f), new PointF(0.3f, 0.42f), new PointF(0.65f, 0.8f), new PointF(1.0f, 1.0f)});
        return curves;
    }

    /**
     * Colour blend of the colour bitmap the calling screen published: HairColorFragment's
     * blendColorBitmap while the hair colour screen is shown, else SkinColorFragment's blendColorBitmap.
     */
    public GPUImageFilter createColorBlendFilter(Context context) {
        // Skin colour is the fallback, also used when the context is not a FragmentActivity; the
        // loop switches to hair colour if any attached fragment is a HairColorFragment.
        Bitmap colour = SkinColorFragment.blendColorBitmap;
        if (context instanceof FragmentActivity) {
            for (Fragment fragment : ((FragmentActivity) context).getSupportFragmentManager().getFragments()) {
                if (fragment instanceof HairColorFragment) {
                    colour = HairColorFragment.blendColorBitmap;
                }
            }
        }
        GPUImageColorBlendFilter blend = new GPUImageColorBlendFilter();
        blend.setBitmap(colour);
        return blend;
    }

    /**
     * Maps a value of 0..100 onto the parameter of the filter it was made for; 50 is the neutral
     * value of the two-sided ones. Other filters are left alone.
     */
    public static class FilterAdjuster {
        /**
         * Fixed at construction; the adjuster changes this filter in place rather than making a
         * new one.
         */
        private final GPUImageFilter filter;

        public FilterAdjuster(GPUImageFilter filter) {
            this.filter = filter;
        }

        public void adjust(int percentage) {
            setIntensity(percentage);
        }

        public void setIntensity(int percentage) {
            // The first matching class wins, and a GPUImageFilterGroup matches none, so group
            // presets ignore the slider. Traced values: brightness at 25 gives -0.5, hue at 50
            // gives 180, sharpen at 75 gives 2.0, highlight-shadow at 30 sets shadows 0.3 and
            // highlights 0.7, and vignette at 40 sets the start to 0.45.
            if (filter instanceof GPUImageBrightnessFilter) {
                ((GPUImageBrightnessFilter) filter).setBrightness(range(percentage, -1.0f, 1.0f));
            } else if (filter instanceof GPUImageContrastFilter) {
                ((GPUImageContrastFilter) filter).setContrast(range(percentage, 0.0f, 2.0f));
            } else if (filter instanceof GPUImageSaturationFilter) {
                ((GPUImageSaturationFilter) filter).setSaturation(range(percentage, 0.0f, 2.0f));
            } else if (filter instanceof GPUImageHueFilter) {
                ((GPUImageHueFilter) filter).setHue(range(percentage, 0.0f, 360.0f));
            } else if (filter instanceof GPUImageSharpenFilter) {
                ((GPUImageSharpenFilter) filter).setSharpness(range(percentage, -4.0f, 4.0f));
            } else if (filter instanceof GPUImageHighlightShadowFilter) {
                ((GPUImageHighlightShadowFilter) filter).setShadows(range(percentage, 0.0f, 1.0f));
                ((GPUImageHighlightShadowFilter) filter).setHighlights(range(percentage, 1.0f, 0.0f));
            } else if (filter instanceof GPUImageWhiteBalanceFilter) {
                ((GPUImageWhiteBalanceFilter) filter).setTemperature(range(percentage, 2000.0f, 8000.0f));
            } else if (filter instanceof GPUImageVignetteFilter) {
                ((GPUImageVignetteFilter) filter).setVignetteStart(range(percentage, 0.75f, 0.0f));
            } else if (filter instanceof GPUImageBulgeDistortionFilter) {
                ((GPUImageBulgeDistortionFilter) filter).setScale(range(percentage, -1.0f, 1.0f));
            }
        }

        /**
         * Linear interpolation from start at 0 to end at 100, with start above end for the falling
         * ranges; values outside 0..100 are not clamped, so 150 on brightness gives 2.0.
         */
        private static float range(int percentage, float start, float end) {
            return (end - start) * percentage / 100.0f + start;
        }
    }
}
