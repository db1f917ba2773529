// Stands in for the maker's gov.priretec.pmel.Math.SpecialMathFunction (not served by any registry):
// only the function OceanGIS calls.
package gov.priretec.pmel.Math;

public class SpecialMathFunction {

    /** Inverse hyperbolic tangent, for |x| < 1. */
    public static double atanh(double x) {
        return 0.5 * Math.log((1.0 + x) / (1.0 - x));
    }
}
