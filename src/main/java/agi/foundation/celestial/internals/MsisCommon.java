/*
 * Supplies static numeric routines for the density model: switch setup from integer settings,
 * blending of two values across a transition, logistic correction factors, geopotential height,
 * weighted averaging of ap[2] to ap[7], and temperature and density profiles built from a cubic
 * spline of inverse temperature. densu and densm both turn altitudes into geopotential height with
 * zeta using parmbtype.Re, fit second derivatives with spline, then evaluate the fit with splint
 * and its integral with splini to scale a base density. glatf writes Gsurf and Re into the
 * Parmbtype that both profile routines read, so it must run first for a latitude's values to
 * apply. Arrays are indexed from 1, with tempOut[0] in densm the one exception.
 */
package agi.foundation.celestial.internals;

import agi.foundation.Localization;
import agi.foundation.compatibility.annotations.Internal;
import agi.foundation.internal.MathUtilities;

import javax.annotation.Nonnull;

@Deprecated
@Internal
public final class MsisCommon {
    private MsisCommon() {
    }

    // SETS SWITCHES FROM THE GIVEN SETTINGS (INDEX 0 UNUSED):
    // SW(I) = PARITY OF THE SETTING, NEGATED FOR NEGATIVE SETTINGS
    // SWC(I) = 1 FOR SETTINGS OF MAGNITUDE 1 OR 2, OTHERWISE 0
    @Deprecated
    @Internal
    public static void tselec(Cswtype csw, int[] switches) {
        // The settings array must have exactly ArraySizes.SETTINGS entries; on a mismatch the
        // exception is thrown before csw is touched.
        if (switches.length != ArraySizes.SETTINGS.getValue()) {
            throw new IllegalStateException(Localization.getMsisCommonArraySize());
        }

        for (int i = 1; i < ArraySizes.SETTINGS.getValue(); i++) {
            // Worked values: a setting of -1 gives sw -1 and swc 1, a setting of 2 gives sw 0 and
            // swc 1, and a setting of 3 gives sw 1 and swc 0; index 0 of both csw arrays is left
            // untouched.
            csw.getSw()[i] = Math.abs(switches[i]) % 2;
            if (switches[i] < 0) {
                csw.getSw()[i] = csw.getSw()[i] * -1;
            }
            if (Math.abs(switches[i]) != 1 && Math.abs(switches[i]) != 2) {
                csw.getSwc()[i] = 0;
            } else {
                csw.getSwc()[i] = 1;
            }
        }

        csw.Isw = 64999;
    }

    // COMBINES TWO DENSITIES ACROSS A TRANSITION; NON-POSITIVE INPUTS FALL BACK TO THE NON-ZERO ONE
    public static double dnet(double lowValue, double highValue, double scale, double x1, double x2) {
        double expo;

        // Both inputs zero yields 1.0; otherwise a zero highValue yields lowValue, and every other
        // non-positive case, including a negative highValue, yields highValue unchanged.
        if (highValue <= 0.0 || lowValue <= 0.0) {
            if (lowValue == 0.0 && highValue == 0.0) {
                return 1.0;
            }
            if (highValue == 0.0) {
                return lowValue;
            }
            return highValue;
        }

        double diff = x1 - x2;
        // Equal transition points would make scale / diff divide by zero, so highValue is returned
        // directly.
        if (diff == 0.0) {
            return highValue;
        }

        double k = scale / diff;
        // Since exp(expo) equals (highValue / lowValue)^k, the final expression equals (lowValue^k
        // + highValue^k)^(1/k); for example lowValue 1, highValue 1, scale 2, x1 3 and x2 1 give k
        // 1, expo 0 and a result of 2.
        expo = k * Math.log(highValue / lowValue);
        // Beyond plus or minus 10 one term is dropped: for expo below -10 the factor 1 + exp(expo)
        // is within about 5e-5 of 1, so lowValue is returned, and above 10 the result is taken as
        // highValue.
        if (expo < -10.0) {
            return lowValue;
        }
        if (expo > 10.0) {
            return highValue;
        }
        return lowValue * Math.pow(1.0 + Math.exp(expo), 1.0 / k);
    }

    // EXPONENTIAL OF A LOGISTIC CORRECTION TERM CENTERED AT 'center'; 0 WHEN WIDTH IS 0
    public static double ccor(final double x, final double amp, final double width, final double center) {
        if (width == 0.0) {
            return 0;
        }

        // At x equal to center, arg is 0 and the result is exp(amp / 2); far above center the
        // result tends to 1 and far below it to exp(amp).
        double arg = (x - center) / width;
        double value;

        // Outside plus or minus 70 the logistic term is replaced by its limit, so Math.exp(arg) is
        // evaluated only for moderate arguments.
        if (arg > 70.0) {
            value = 0.0;
        } else if (arg < -70.0) {
            value = amp;
        } else {
            value = amp / (1.0 + Math.exp(arg));
        }

        return Math.exp(value);
    }

    // AS CCOR, BUT WITH TWO WIDTHS AVERAGED; 0 WHEN EITHER WIDTH IS 0
    public static double ccor2(double x, double amp, double width1, double center, double width2) {
        if (width1 == 0.0 || width2 == 0.0) {
            return 0.0;
        }

        double arg1 = (x - center) / width1;
        double arg2 = (x - center) / width2;
        double value;

        // A large argument for either width is enough to zero the exponent, while reaching amp
        // needs both arguments below -70; at x equal to center each exponential is 1 and the
        // result is exp(amp / 2).
        if (arg1 > 70.0 || arg2 > 70.0) {
            value = 0.0;
        } else if (arg1 < -70.0 && arg2 < -70.0) {
            value = amp;
        } else {
            value = amp / (1.0 + 0.5 * (Math.exp(arg1) + Math.exp(arg2)));
        }

        return Math.exp(value);
    }

    // GEOPOTENTIAL HEIGHT DIFFERENCE BETWEEN TWO ALTITUDES
    @Deprecated
    @Internal
    public static double zeta(double altitude, double baseAltitude, double earthRadius) {
        // Only altitude is checked; baseAltitude is used as given.
        if (altitude < 0) {
            throw new IllegalStateException(Localization.getAltitudeMustBeNonNegative());
        }

        // The altitude difference is scaled by the ratio of radii; with earthRadius 6356.77,
        // baseAltitude 0 and altitude 100 the result is about 98.45.
        return (altitude - baseAltitude) * (earthRadius + baseAltitude) / (earthRadius + altitude);
    }

    // AP TERM WEIGHTED BY COEFFICIENTS 25 AND 26
    public static double g0(double value, double[] coeffs) {
        // coeffs must hold at least 27 entries; at value 4 every term vanishes, so g0 returns 0,
        // and coeffs[25] enters only through its absolute value as rate and divisor.
        return value - 4.0 + (coeffs[26] - 1.0) * (value - 4.0 + (Math.exp(-Math.abs(coeffs[25]) * (value - 4.0)) - 1.0) / Math.abs(coeffs[25]));
    }

    // NORMALIZATION SUM FOR THE AP HISTORY WEIGHTS
    public static double sumex(double x) {
        // (1 - x^19) / (1 - x) is the sum of x^0 through x^18, so x of 0 gives 1 and x of 0.25
        // gives about 1.667; x of 1 divides by zero and a negative x makes Math.sqrt return NaN.
        return 1.0 + (1.0 - Math.pow(x, 19.0)) / (1.0 - x) * Math.sqrt(x);
    }

    /// Assumes 'ap' argument starts from index 1 instead of 0: ap[2] to ap[7] are used.
    public static double sg0(double x, double[] coeffs, double[] ap) {
        // 'sumex' is inlined
        double sumex = 1.0 + (1.0 - Math.pow(x, 19.0)) / (1 - x) * Math.sqrt(x);

        double oneMinusX = 1.0 - x;
        // The powers come from repeated squaring; x8 * x4 below is x^12.
        double x2 = x * x, x4 = x2 * x2, x8 = x4 * x4;

        // Weights on g0 of each entry: ap[2] gets 1, ap[3] to ap[5] get x, x^2 and x^3, and
        // because (1 - x^8) / (1 - x) is the sum of x^0 to x^7, ap[6] gets x^4 through x^11 and
        // ap[7] gets x^12 through x^19.
        return (g0(ap[2], coeffs) + (g0(ap[3], coeffs) * x + g0(ap[4], coeffs) * x2 + g0(ap[5], coeffs) * x2 * x + (g0(ap[6], coeffs) * x4 + g0(ap[7], coeffs) * (x8 * x4)) * (1.0 - x8) / oneMinusX)) / sumex;
    }

    @Deprecated
    @Internal
    public static double densu(Parmbtype parmbtype, double altitude, double baseDensity, double tempExo, double tempBase, double molecularMass, double thermalExponent, double[] temp, double baseAlt, double scaleFactor, int index, double[] altGrid, double[] tempNodes, double[] tempSlopes) {
        // altGrid[1] separates two regimes: at or above it temperature follows the exponential
        // profile directly, below it a spline over altGrid[1] to altGrid[index] takes over.
        double refAlt = altGrid[1];

        // Clamping to refAlt means that for lower altitudes z and tempAtAlt describe the profile
        // at refAlt, which becomes the first node of the spline.
        double alt = Math.max(altitude, refAlt);
        double z = zeta(alt, baseAlt, parmbtype.Re);

        // Temperature moves from tempBase at baseAlt toward tempExo as z grows; with z 0 it equals
        // tempBase.
        double tempAtAlt = tempExo - (tempExo - tempBase) * Math.exp(-scaleFactor * z);
        // temp[2] carries the temperature out to the caller, so temp needs at least three entries.
        temp[2] = tempAtAlt;
        double result = temp[2];

        double baseTemp = 0.0, zTarget = 0.0, zSpan = 0.0, baseAltGrid = 0.0;
        int gridTop = 0;
        // These scratch arrays are indexed from 1 and sized by MAX_SPLINE, so index must stay
        // below that size.
        double[] zNodes = new double[ArraySizes.MAX_SPLINE.getValue()];
        double[] invTemps = new double[ArraySizes.MAX_SPLINE.getValue()];
        double[] splineCoeffs = new double[ArraySizes.MAX_SPLINE.getValue()];

        if (altitude < refAlt) {
            double radiusRatio = (parmbtype.Re + baseAlt) / (parmbtype.Re + refAlt);
            // The squared radius ratio is dz/dalt at refAlt, so tempSlopes[1] becomes the
            // profile's temperature slope per unit altitude there; this and tempNodes[1] are
            // written into the caller's arrays so the spline joins the exponential profile at
            // refAlt.
            tempSlopes[1] = radiusRatio * radiusRatio * ((tempExo - tempAtAlt) * scaleFactor);
            tempNodes[1] = temp[2];

            // The target altitude is clamped to altGrid[index], so the spline is never evaluated
            // past its last node.
            double maxAlt = Math.max(altitude, altGrid[index]);
            gridTop = index;
            baseAltGrid = altGrid[1];
            double altTop = altGrid[gridTop];
            baseTemp = tempNodes[1];
            double tempTop = tempNodes[gridTop];
            double zAlt = zeta(maxAlt, baseAltGrid, parmbtype.Re);
            zSpan = zeta(altTop, baseAltGrid, parmbtype.Re);

            for (int k = 1; k <= gridTop; k++) {
                // Dividing by zSpan maps node 1 to 0 and node index to 1; spline requires the
                // normalized values to increase strictly, and the fit is made to inverse
                // temperature.
                zNodes[k] = zeta(altGrid[k], baseAltGrid, parmbtype.Re) / zSpan;
                invTemps[k] = 1.0 / tempNodes[k];
            }

            // End slopes become slopes of 1/T per normalized unit via -T'/T^2 times zSpan; at
            // altGrid[1] dz/dalt is 1, while at altTop the squared radius ratio converts
            // tempSlopes[2] from altitude to geopotential height.
            double slopeLow = -tempSlopes[1] / (baseTemp * baseTemp) * zSpan;
            double altRatio = (parmbtype.Re + altTop) / (parmbtype.Re + baseAltGrid);
            double slopeHigh = altRatio * altRatio * (-tempSlopes[2] / (tempTop * tempTop) * zSpan);

            splineCoeffs = spline(zNodes, invTemps, gridTop, slopeLow, slopeHigh);

            zTarget = zAlt / zSpan;
            // splint returns inverse temperature, so it is inverted back; result now holds the
            // spline temperature.
            temp[2] = 1.0 / splint(zNodes, invTemps, splineCoeffs, gridTop, zTarget);
            result = temp[2];
        }

        // With molecularMass 0, result still holds the temperature, so the method returns a
        // temperature instead of a density.
        if (molecularMass != 0.0) {
            double radiusFactor = 1.0 / (1.0 + baseAlt / parmbtype.Re);
            // hScale combines molecularMass with gravity at baseAlt, which is Gsurf reduced by the
            // squared radius factor.
            double hScale = molecularMass * (radiusFactor * radiusFactor * parmbtype.Gsurf) / (scaleFactor * 831.4 * tempExo);

            double expFactor = Math.exp(-scaleFactor * hScale * z);
            // expFactor is capped at 50, and the cap is also used whenever tempAtAlt is not
            // positive.
            if (expFactor > 50.0 || tempAtAlt <= 0) {
                expFactor = 50.0;
            }

            // Density follows the temperature ratio raised to 1 + thermalExponent + hScale; at z 0
            // with tempAtAlt equal to tempBase this leaves baseDensity unchanged.
            result = baseDensity * Math.pow(tempBase / tempAtAlt, 1.0 + thermalExponent + hScale) * expFactor;

            if (altitude < refAlt) {
                double radiusFactorTop = 1.0 / (1.0 + baseAltGrid / parmbtype.Re);
                // splini integrates 1/T over normalized z from node 1 to the target, and
                // multiplying by zSpan rescales it to geopotential height; the cap of 50 keeps
                // exp(-correction) at or above exp(-50).
                double correction = molecularMass * (radiusFactorTop * radiusFactorTop * parmbtype.Gsurf) * zSpan / 831.4 * splini(zNodes, invTemps, splineCoeffs, gridTop, zTarget);
                if (correction > 50.0 || temp[2] <= 0.0) {
                    correction = 50.0;
                }
                // The correction applies on top of the density already taken to refAlt, since z
                // was clamped there, using the temperature ratio between refAlt and the target.
                result = result * Math.pow(baseTemp / temp[2], 1.0 + thermalExponent) * Math.exp(-correction);
            }
        }

        return result;
    }

    /// Returns the density at the altitude; the temperature there is written to tempOut[0].
    @Deprecated
    @Internal
    public static double densm(Parmbtype parmbtype, double altitude, double baseDensity, double molecularMass, @Nonnull double[] tempOut, int nLow, double[] altGridLow, double[] tempGridLow, double[] slopeGridLow, int nHigh, double[] altGrid, double[] tempGrid, double[] slopeGrid) {
        // Above altGrid[1] the result is baseDensity unchanged and tempOut[0] stays 0.
        double[] zNodes = new double[ArraySizes.MAX_SPLINE.getValue()];
        double[] invTemps = new double[ArraySizes.MAX_SPLINE.getValue()];

        double result = baseDensity;
        tempOut[0] = 0.0;

        if (altitude <= altGrid[1]) {
            // The first segment runs from altGrid[1] to the target, clamped to altGrid[nHigh] so
            // it stays within its nodes.
            double maxAlt = Math.max(altitude, altGrid[nHigh]);

            int top = nHigh;
            double baseAlt = altGrid[1];
            double topAlt = altGrid[top];
            double baseTemp = tempGrid[1];
            double topTemp = tempGrid[top];

            double zAlt = zeta(maxAlt, baseAlt, parmbtype.Re);
            double zTop = zeta(topAlt, baseAlt, parmbtype.Re);

            for (int k = 1; k <= top; k++) {
                // Nodes are normalized to run from 0 at altGrid[1] to 1 at altGrid[top], and the
                // spline is fitted to inverse temperature.
                zNodes[k] = zeta(altGrid[k], baseAlt, parmbtype.Re) / zTop;
                invTemps[k] = 1.0 / tempGrid[k];
            }

            // DERIVATIVES AT BOTTOM AND TOP
            double slopeBase = -slopeGrid[1] / (baseTemp * baseTemp) * zTop;
            double radiusRatio = (parmbtype.Re + topAlt) / (parmbtype.Re + baseAlt);
            // dz/dalt is 1 at the base, while at the top the squared radius ratio converts
            // slopeGrid[2] from altitude to geopotential height.
            double slopeTop = radiusRatio * radiusRatio * (-slopeGrid[2] / (topTemp * topTemp) * zTop);

            double[] coeffsHigh = spline(zNodes, invTemps, top, slopeBase, slopeTop);

            double zNorm = zAlt / zTop;
            tempOut[0] = 1.0 / splint(zNodes, invTemps, coeffsHigh, top, zNorm);

            // Gsurf over (1 + baseAlt/Re) squared equals the radiusFactor-squared form the lower
            // segment uses; the exponent is capped at 50.
            double corr = molecularMass * (parmbtype.Gsurf / MathUtilities.square(1.0 + baseAlt / parmbtype.Re)) * zTop / 831.4 * splini(zNodes, invTemps, coeffsHigh, top, zNorm);
            if (corr > 50.0)
                corr = 50.0;

            // The temperature ratio enters to the first power here, with no thermal exponent as
            // densu has.
            result = result * (baseTemp / tempOut[0]) * Math.exp(-corr);

            // The second segment continues from the already scaled result and runs only when
            // altitude is also at or below altGridLow[1].
            if (altitude <= altGridLow[1]) {
                // Here altitude is not clamped to the bottom of the low grid, so splint and splini
                // may work with a point past its last node.
                double altLow = altitude;
                top = nLow;
                baseAlt = altGridLow[1];
                topAlt = altGridLow[top];
                baseTemp = tempGridLow[1];
                topTemp = tempGridLow[top];

                double zLow = zeta(altLow, baseAlt, parmbtype.Re);
                double zTopLow = zeta(topAlt, baseAlt, parmbtype.Re);

                for (int k = 1; k <= top; k++) {
                    zNodes[k] = zeta(altGridLow[k], baseAlt, parmbtype.Re) / zTopLow;
                    invTemps[k] = 1.0 / tempGridLow[k];
                }

                slopeBase = -slopeGridLow[1] / (baseTemp * baseTemp) * zTopLow;
                radiusRatio = (parmbtype.Re + topAlt) / (parmbtype.Re + baseAlt);
                slopeTop = radiusRatio * radiusRatio * (-slopeGridLow[2] / (topTemp * topTemp) * zTopLow);

                double[] coeffsLow = spline(zNodes, invTemps, top, slopeBase, slopeTop);
                zNorm = zLow / zTopLow;
                tempOut[0] = 1.0 / splint(zNodes, invTemps, coeffsLow, top, zNorm);

                double radiusFactor = 1.0 / (1.0 + baseAlt / parmbtype.Re);
                corr = molecularMass * (radiusFactor * radiusFactor * parmbtype.Gsurf) * zTopLow / 831.4 * splini(zNodes, invTemps, coeffsLow, top, zNorm);

                if (corr > 50.0) {
                    corr = 50.0;
                }

                // Both segment factors multiply, so the final density is baseDensity times the
                // ratio and exponential factor of each segment.
                result = result * (baseTemp / tempOut[0]) * Math.exp(-corr);

            }
        }

        // With molecularMass 0 the temperature is returned, which is 0 when altitude is above
        // altGrid[1].
        if (molecularMass == 0.0) {
            result = tempOut[0];
        }

        return result;
    }

    // COMPUTES SECOND DERIVATIVES OF A CUBIC SPLINE
    private static double[] spline(double[] x, double[] y, int n, double yp1, double ypn) {
        // X MUST STRICTLY INCREASE FROM INDEX 1 TO N
        // YP1, YPN = DERIVATIVES AT LOWEST AND HIGHEST END
        //   Y ARRAY CONTAINS THE FUNCTION VALUES
        //   X ARRAY CONTAINS THE ARGUMENT VALUES
        double[] h = new double[ArraySizes.MAX_SPLINE.getValue()];
        h[1] = x[2] - x[1];

        double[] y2 = new double[ArraySizes.MAX_SPLINE.getValue()];

        // Spacing is checked as it is used: h[1] here and h[k] and span[k] in the loop must each
        // be positive.
        if (h[1] <= 0.) {
            throw new IllegalStateException(Localization.getMsisCommonSplineNotInOrder());
        }

        // u keeps a fixed 102 entries while the other work arrays use MAX_SPLINE.
        double[] u = new double[102];

        // A slope above 0.99e30 selects a zero second derivative at that end instead of a fixed
        // first derivative.
        if (yp1 > 0.99e30) {
            y2[1] = 0.;
            u[1] = y2[1];
        } else {
            y2[1] = -0.5;
            u[1] = 3. / h[1] * ((y[2] - y[1]) / h[1] - yp1);
        }

        // last caps the sweep at the work arrays' size; for n within range it equals n - 1.
        int last = Math.min(n - 1, ArraySizes.MAX_SPLINE.getValue() - 1);

        double[] span = new double[ArraySizes.MAX_SPLINE.getValue()];
        // Forward sweep of the tridiagonal system: y2[k] temporarily holds the elimination factor
        // and u[k] the reduced right-hand side.
        for (int k = 2; k <= last; k++) {
            h[k] = x[k + 1] - x[k];
            span[k] = x[k + 1] - x[k - 1];
            if (span[k] <= 0. || h[k] <= 0.) {
                throw new IllegalStateException(Localization.getMsisCommonSplineNotInOrder());
            }

            double sigma = h[k - 1] / span[k];
            double denom = sigma * y2[k - 1] + 2;
            y2[k] = (sigma - 1) / denom;

            u[k] = 6 * ((y[k + 1] - y[k]) / h[k] - (y[k] - y[k - 1]) / h[k - 1]) / span[k] - sigma * u[k - 1];
            u[k] = u[k] / denom;
        }

        double qn, un;

        // The top end mirrors the bottom: a huge ypn gives qn and un of 0, and so y2[n] of 0.
        if (ypn > 0.99e30) {
            qn = 0.;
            un = 0.;
        } else {
            qn = 0.5;
            un = 3. / h[last] * (ypn - (y[n] - y[last]) / h[last]);
        }

        double denomEnd = qn * y2[last] + 1.;
        y2[n] = (un - qn * u[n - 1]) / denomEnd;

        // Back substitution turns each stored factor into a second derivative, using the value
        // just solved for k + 1.
        for (int k = last; k >= 1; k--) {
            y2[k] = y2[k] * y2[k + 1] + u[k];
        }

        // Entries 1 through n are filled; callers pass the result to splint and splini together
        // with the same x and y.
        return y2;
    }

    /// Returns the cubic spline interpolation value at x.
    /// xa[], ya[]: tabulated arguments and function values, with i=1..n
    /// y2a[] = output from spline
    private static double splint(final double[] xa, final double[] ya, final double[] y2a, final int n, final double x) {
        // Requires n of at least 2 and xa strictly increasing from index 1 to n.
        int lo = 1, hi = n;

        // bisection over the increasing xa array
        while (hi - lo > 1) {
            int mid = (hi + lo) / 2;

            // After the loop xa[lo] <= x < xa[hi] for x inside the table; an x outside it leaves
            // the first or last interval selected, so the cubic is extrapolated.
            if (xa[mid] > x) {
                hi = mid;
            } else {
                lo = mid;
            }
        }

        double h = xa[hi] - xa[lo];

        if (h <= 0) {
            throw new IllegalStateException(Localization.getMsisCommonSplineNotInOrder());
        }

        double a = (xa[hi] - x) / h;
        double b = (x - xa[lo]) / h;

        // a and b are linear weights summing to 1; at x equal to xa[lo], a is 1 and b is 0, so
        // both cubic terms vanish and ya[lo] is returned exactly.
        return a * ya[lo] + b * ya[hi] + ((a * a * a - a) * y2a[lo] + (b * b * b - b) * y2a[hi]) * h * h / 6;
    }

    /// Returns the integral of the spline from xa[1] to x.
    private static double splini(final double[] xa, final double[] ya, final double[] y2a, final int n, final double x) {
        double sum = 0.0;
        // Returns 0 when x is at or below xa[1]; otherwise each pass adds one full interval until
        // the interval holding x, whose upper limit is x itself.
        for (int lo = 1, hi = 2; x > xa[lo] && hi <= n; lo++, hi++) {
            double xu = x;
            // On the last interval xu is not clamped, so an x beyond xa[n] extends the final cubic
            // piece.
            if (hi < n) {
                xu = Math.min(x, xa[hi]);
            }

            double h = xa[hi] - xa[lo];

            if (h <= 0) {
                throw new IllegalStateException(Localization.getMsisCommonSplineNotInOrder());
            }

            double a = (xa[hi] - xu) / h;
            double b = (xu - xa[lo]) / h;

            double a2 = a * a;
            double b2 = b * b;
            // Closed form of the splint cubic integrated from xa[lo] to xu; for ya constant at c
            // with zero second derivatives over a full interval it gives c times h.
            sum += ((1 - a2) * ya[lo] * 0.5 + b2 * ya[hi] * 0.5 + ((-(1 + a2 * a2) * 0.25 + a2 * 0.5) * y2a[lo] + (b2 * b2 / 4 - b2 * 0.5) * y2a[hi]) * h * h / 6) * h;
        }

        return sum;
    }

    // SURFACE GRAVITY AND EFFECTIVE EARTH RADIUS FOR A LATITUDE (-999 MEANS NONE)
    @Deprecated
    @Internal
    public static void glatf(double latitude, Parmbtype parmbtype) {
        double cosLat = 0;
        // Passing -999 leaves cosLat at 0, which gives Gsurf 980.616 and Re about 6356.37.
        if (latitude != -999.0) {
            cosLat = Math.cos(0.0349066 * latitude);
        }

        // Both fields of the given parmbtype are overwritten; densu and densm read them afterward
        // through zeta and their gravity terms.
        parmbtype.Gsurf = 980.616 * (1.0 - 0.0026373 * cosLat);
        parmbtype.Re = 2.0 * parmbtype.Gsurf / (3.085462e-6 + 2.27e-9 * cosLat) * 1.0e-5;
    }
}
