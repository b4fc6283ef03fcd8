package com.evnonex.bodystyleforman.util;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * A square kernel with a divisor and offset. applyConvolution and setKernel only use the top-left
 * 3x3.
 */
public class ConvolutionFilter {
    /*
        Custom filter class creation
     */
    public double[][] kernel;
    public double divisor = 1;
    /**
     * With offset 1, every channel gains 1 before clamping unless the caller resets it.
     */
    public double offset = 1;

    /** Constructor. */
    public ConvolutionFilter(int size){
        // A size below 3 makes setKernel and applyConvolution throw
        // ArrayIndexOutOfBoundsException.
        kernel = new double[size][size];
    }

    /**
     * Convolutes the filter over the bitmap.
     * @param bitmap Bitmap to be filtered. NOTE: This only supports 3x3 filters as of now.
     * @param filter Filter to be applied to the image.
     * @return Filtered image.
     */
    public static Bitmap applyConvolution(Bitmap bitmap, ConvolutionFilter filter){

        // Temporary bitmap that is instantiated as a mutable bitmap
        Bitmap temp = Bitmap.createBitmap(
                bitmap.getWidth(),bitmap.getHeight(),bitmap.getConfig());

        // Size and staring indexes of the filter
        int size = 3;

        // Matrix of pixel values of the filter size
        int[][] matrix = new int[size][size];

        // Apply the filter over the bitmap
        for(int i = 0; i < bitmap.getHeight()-(size-1); i++){
            // Only interior pixels are written. The one-pixel border of the result keeps the new
            // bitmap's initial value, and an image under 3 px in either direction gets no writes.
            for(int j = 0; j < bitmap.getWidth()-(size-1); j++){

                // Copy the values to the matrix
                for(int idx = 0; idx < size; idx++){
                    for(int idy = 0; idy < size; idy++){
                        // The first index is x and the second is y, so kernel[a][b] weights column
                        // a and row b. An asymmetric kernel acts transposed compared with reading
                        // it row by row.
                        matrix[idx][idy] = bitmap.getPixel(j+idx, i+idy);
                    }
                }

                // The center pixel's alpha is copied as is and never filtered.
                int alpha = Color.alpha(matrix[(size-1)/2][(size-1)/2]);
                int redSum = 0;
                int greenSum = 0;
                int blueSum = 0;

                // Apply the matrix of pixels with the filter
                for(int idx = 0; idx < size; idx++){
                    for(int idy = 0; idy < size; idy++){
                        // The compound assignment truncates the running int sum after each product
                        // is added.
                        redSum += Color.red(matrix[idx][idy])*filter.kernel[idx][idy];
                        greenSum += Color.green(matrix[idx][idy])*filter.kernel[idx][idy];
                        blueSum += Color.blue(matrix[idx][idy])*filter.kernel[idx][idy];
                    }
                }

                // Correct the RGB values
                int redValue = (int)(redSum/filter.divisor+filter.offset);
                // Example: a sum of 510 with divisor 2 and offset 1 gives 256, which is clamped to
                // 255.
                if (redValue < 0) redValue = 0; else if (redValue > 255) redValue = 255;
                int greenValue = (int)(greenSum/filter.divisor+filter.offset);
                if (greenValue < 0) greenValue = 0; else if (greenValue > 255) greenValue = 255;
                int blueValue = (int)(blueSum/filter.divisor+filter.offset);
                if (blueValue < 0) blueValue = 0; else if (blueValue > 255) blueValue = 255;

                // Set the new value to the temporary bitmap
                temp.setPixel(j+(size-1)/2,i+(size-1)/2,Color.argb(alpha,redValue,greenValue,blueValue));
            }
        }

        // Return the temporary bitmap to be used as the new image
        return temp;
    }

    /**
     * The caller's array must be at least 3x3. Values are copied, so later edits to it do not
     * change this filter.
     */
    public void setKernel(double[][] kernel){
        for( int i = 0; i<3;i++)

            for ( int j = 0; j<3;j++){
                this.kernel[i][j] = kernel[i][j];
            }
    }
}
