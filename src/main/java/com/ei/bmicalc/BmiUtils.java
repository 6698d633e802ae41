package com.ei.bmicalc;

/**
 * Unit conversions and the BMI formula. Lengths are inches or centimeters, and weights are pounds
 * or kilograms.
 */
public class BmiUtils {

    private static final double CM_IN_IN = 2.54;
    public static final double INCHES_IN_FEET = 12;
    private static final double LBS_IN_KG = 2.2046;

    /**
     * Computes the BMI for the given values. Note that the function automatically converts
     * imperial measurements to metric equivalents, so the user has to provide the units
     * to ensure proper calculation.
     * @param weight The weight of the person
     * @param isMetricW Whether {@code weight} is in kilograms
     * @param height The height of the person
     * @param isMetricH Whether {@code height} is in centimeters
     * @return The BMI value for the given test subject
     */
    public static double getBmi(final double weight, final boolean isMetricW, final double height, final boolean isMetricH){
        // Example: 69 in and 154 lb become 175.26 cm and about 69.85 kg, giving a BMI of about
        // 22.74.
        double w = weight;
        double cmHeight = height;

        // Converting to metrics if needed by the BMI formula
        if(!isMetricH){
           // It was in inches, converting to the cm equivalent
           cmHeight = inchesToMeters(height) * 100;
        }

        if(!isMetricW){
            // it was in lbs, converting to kg
            w = lbToKg(w);
        }
        return(getBmi(w, cmHeight));
    }

    /**
     * Convert inches into meters
     * @param inches A length in inches (US or UK)
     * @return The length in meters
     */
    public static double inchesToMeters(double inches){
        return((inToCm(inches) / 100));
    }

    /**
     * Convert cms into inches
     * @param cm A length in cms
     * @return The length in inches
     */
    public static double cmToIn(double cm){
        return(cm/CM_IN_IN);
    }

    /**
     * Convert feet into inches
     * @param feet A length in feet
     * @return A converted number in inches
     */
    public static double feetToInches(double feet){
        return(feet * INCHES_IN_FEET);
    }

    /**
     * Computes the BMI for the given values in metric (kg/cm) units.
     * @param weight Weight in kilograms
     * @param height Height in centimeters
     * @return The BMI value. A value of -1 indicates that height is zero.
     */
    public static double getBmi(final double weight, final double height){
        // Only an exact zero returns -1. Negative heights still yield a positive value.
        if(height==0){
            return(-1);
        } else {
            // The factor 10000 turns cm² into m². For example, 70 kg at 175 cm gives 700000 /
            // 30625 ≈ 22.86.
            return( (weight * 10000) / (height*height) );
        }
    }

    /**
     * Convert inches into cms
     * @param inches A length in inches (US or UK)
     * @return A converted number in cms
     */
    public static double inToCm(double inches){
        return(inches * CM_IN_IN);
    }

    /**
     * Convert inches into feet
     * @param inch A length in inches (US or UK)
     * @return A converted number in feet
     */
    public static double inchToFeet(double inch){
        return(inch/INCHES_IN_FEET);
    }

    /**
     * Convert kilograms into pounds
     * @param kg A weight in kilograms
     * @return  The weight in pounds
     */
    public static double kgToLb(double kg){
        return(kg * LBS_IN_KG);
    }

    /**
     * Convert pounds into kilograms
     * @param lb A weight in pounds
     * @return The weight in kilograms
     */
    public static double lbToKg(double lb){
        return(lb / LBS_IN_KG);
    }
}
