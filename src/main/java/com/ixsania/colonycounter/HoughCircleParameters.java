/*
 * Groups fixed public constants with no behaviour: six ints for sizes, a step value and radius
 * bounds, three doubles named for red, green and blue, and a marker radius.
 */
package com.ixsania.colonycounter;

public class HoughCircleParameters {

    // Set parameters for Hough transform
    public static final int kGaussianSize = 3;
    public static final int kErosionSize = 1;
    public static final int kDilationSize = 3;
    public static final int kDP = 2;
    public static final int kMinimumRadius = 2;
    public static final int kMaximumRadius = 13;

    public static final double kRedMaskValue = 237;
    public static final double kGreenMaskValue = 164;
    public static final double kBlueMaskValue = 186;

    public static final int kManualMarkerRadius = 6;
}
