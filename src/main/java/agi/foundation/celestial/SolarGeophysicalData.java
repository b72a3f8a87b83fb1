package agi.foundation.celestial;

import agi.foundation.ComponentLibrary;
import agi.foundation.compatibility.ArgumentNullException;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.IThreadAware;
import agi.foundation.time.JulianDate;

import javax.annotation.Nonnull;

/** 
 Contains solar and geophysical data necessary to compute model atmospheric densities.
 */
public abstract class SolarGeophysicalData implements IThreadAware {
  //region Constructors
  protected SolarGeophysicalData() {
    ComponentLibrary.getOrbitPropagation().validateLicense();
  }
    
  protected SolarGeophysicalData(@Nonnull SolarGeophysicalData existingInstance, @Nonnull CopyContext context) {
    if (existingInstance == null) throw new ArgumentNullException("existingInstance");
    if (context == null) throw new ArgumentNullException("context");

    // Registering the mapping first lets references to the existing instance, met later during the
    // copy, resolve to this new object.
    context.addObjectMapping(existingInstance, this);
  }

  public abstract Object clone(CopyContext context);
  //endregion


  //region IThreadAware Method
    
  /** 
   If {@code true}, the Compute* methods of this instance are thread-safe.
      
   @return If {@code true}, the Compute* methods of this instance are thread-safe.
   */
  public abstract boolean getIsThreadSafe();
  //endregion


  /** 
   Computes the ap planetary magnetic index for a given date.
   
   
   @param date The date.
   @return The planetary magnetic index.
   */
  public abstract double computeApValue(@Nonnull JulianDate date);

  /**
   Computes the three-hour ap planetary magnetic index values for a corresponding period of time.

   @param time Date in the period of time
   @return The three-hour ap magnetic index values for the period.
   */
  public abstract double[] computeThreeHourApValues(@Nonnull JulianDate time);
  
  /**
   Computes the mean of the three-hour ap planetary magnetic index values for a given date,
   rounded to the nearest integer.

   @param date The given date
   @return rounded mean of the three-hour ap magnetic index values for the given date
   */
  public double computeApDailyAverage(@Nonnull JulianDate date) {
    // Uses the three-hour values for the period containing the date, not a single daily value.
    double[] apValues = computeThreeHourApValues(date);
    double sumValues = 0.0;
    for (double apValue : apValues) {
      sumValues = sumValues + apValue;
    }
    // Math.rint rounds halves to the even integer. For example, eight values summing to 36 give
    // 4.5, which becomes 4.0, while a sum of 44 gives 5.5, which becomes 6.0. An empty array gives
    // NaN.
    return Math.rint(sumValues / apValues.length);
  }

  /** 
   Computes the kp planetary magnetic index for a given date.
   
   
   @param date The date.
   @return The planetary magnetic index.
   */
  public abstract double computeKpValue(@Nonnull JulianDate date);

  /**
   Computes the three-hour kp planetary magnetic index values for a corresponding period of time.

   @param time Date in the period of time
   @return The three-hour kp magnetic index values for the period.
   */
  public abstract double[] computeThreeHourKpValues(@Nonnull JulianDate time);

  /**
   Computes the mean of the three-hour kp planetary magnetic index values for a given date

   @param date The given date
   @return mean of the three-hour kp magnetic index values for the given date
   */
  public double computeKpDailyAverage(@Nonnull JulianDate date) {
    double[] kpValues = computeThreeHourKpValues(date);
    double sumValues = 0.0;
    for (double kpValue : kpValues) {
      sumValues = sumValues + kpValue;
    }
    // Unlike the Ap average, this mean is not rounded; for example, eight values summing to 20
    // give 2.5. An empty array gives NaN.
    return sumValues / kpValues.length;
  }

  /** 
   Computes the averaged observed solar radio flux for a given date.
   
   
   @param date The date.
   @return The averaged observed solar radio flux.
   */
  public abstract double computeAverageSolarRadioFlux(@Nonnull JulianDate date);
    
  /** 
   Computes the observed solar radio flux for a given date.
   
   
   @param date The date.
   @return The observed solar radio flux.
   */
  public abstract double computeSolarRadioFlux(@Nonnull JulianDate date);

  /**
   Calculate Ap magnetic index by Kp value

   @param kpValue Kp value
   @return corresponding Ap magnetic index
   */
  public static double calculateApFromKp(double kpValue) {
    // Maps Kp to Ap through the 28-point table, using precomputed spline second derivatives rather
    // than straight-line interpolation.
    return cubicSplineInterpolation(kpValue, s_kpIndexValues, s_apIndexValues, s_ap2ndDeriv, s_numIndex);
  }

  /**
   Calculate Kp magnetic index by Ap value

   @param apValue Ap value
   @return corresponding Kp magnetic index
   */
  public static double calculateKpFromAp(double apValue) {
    // The inverse mapping uses the same points with x and y swapped, and its own second
    // derivatives.
    return cubicSplineInterpolation(apValue, s_apIndexValues, s_kpIndexValues, s_kp2ndDeriv, s_numIndex);
  }

  /**
   * Requires x strictly ascending and at least two entries; equal neighbours would make diff zero.
   */
  private static double cubicSplineInterpolation(double value, double[] x, double[] y, double[] y2, int lengthOfTable) {
    int plo = 0;
    int phi = lengthOfTable - 1;

    // Binary search narrows plo and phi to the neighbouring pair that brackets the value. A value
    // outside the table ends on the first or last pair and is extrapolated from that cubic.
    while (phi - plo > 1) {
      int m = (phi + plo) / 2;
      if (x[m] > value) {
        phi = m;
      } else if (x[m] < value) {
        plo = m;
      } else {
        // An exact hit on a probed midpoint returns the table value directly. Hits on the end
        // points fall through, but there a or b is 1, so the result is still exact.
        return y[m];
      }
    }

    double diff = x[phi] - x[plo];
    double a = (x[phi] - value) / diff;
    double b = (value - x[plo]) / diff;

    // Worked example for Kp 1.5, which lies between 1.3333 and 1.6667: a = b = 0.5, so the linear
    // part is 0.5*5 + 0.5*6 = 5.5. The correction is -0.375*(1.1448 - 3.1591)*(0.3333^2)/6 ≈
    // 0.014, giving Ap ≈ 5.514.
    return a * y[plo] + b * y[phi] + ((a*a*a - a) * y2[plo] + (b*b*b - b) * y2[phi]) * diff * diff * 1.0 / 6.0;
  }

  /**
   * Must equal the length of all four tables.
   */
  private static int s_numIndex = 28;
  /**
   * Kp points are spaced one third apart; both index tables must stay strictly ascending for the
   * search.
   */
  private static double[] s_kpIndexValues = new double[] { 0, 0.33333333, 0.66666667, 1, 1.33333333, 1.66666667, 2, 2.33333333, 2.66666667, 3, 3.33333333, 3.66666667, 4, 4.33333333, 4.66666667, 5, 5.33333333, 5.66666667, 6, 6.33333333, 6.66666667, 7, 7.33333333, 7.66666667, 8, 8.33333333, 8.666666667, 9 };
  private static double[] s_apIndexValues = new double[] {0, 2, 3, 4, 5, 6, 7, 9, 12, 15, 18, 22, 27, 32, 39, 48, 56, 67, 80, 94, 111, 132, 154, 179, 207, 236, 300, 400};

  /**
   * Each second-derivative table belongs to one direction of the table pair. Editing either index
   * table requires recomputing both.
   */
  private static double[] s_ap2ndDeriv = new double[] { 8.362317737749297, -16.72463547549859, 4.536227382895768, -1.420268543949503, 1.144837440164536, -3.159062215720838, 11.49139026070253, 11.19353914452248, -2.265651352975618, -2.130822626394535, 10.78894185855376, 12.97490173207207, -8.688394819991675, 21.77848128050961, 29.57501205061711, -32.07905744396759, 44.7412692236295, 15.11482540579461, 2.798583679333867, 27.69078837849367, 48.43957003836737, -5.450409536374763, 27.36201660875543, 58.00428105578519, -97.38102142435545, 385.5222662087879, 445.2821938459677, -222.6410969229838 };
  private static double[] s_kp2ndDeriv = new double[] { -0.1057509647587813, 0.2115019295175626, -0.05750961778549067, 0.01853636281046574, -0.01663547582850364, 0.04800482524781153, -0.1753831099070051, 0.002146678678530585, -0.001344447998203662, 0.003230954368564671, -0.01157936947605502, -0.003561989935822974, 0.002086592592604578, -0.004784323214136349, -0.001413626188957748, 0.001692735055080881, -0.002131570643609476, -0.00006584606999317715, -0.0001049148290583218, -0.0003191154678513631, -0.0002327233962696968, 0.00003348262355128743, -0.000105514577135524, -0.00006909832077031432, 0.00004967743615554172, -0.0002135044399239514, 0.000008684192363315776, -0.000004342096181657888 };
}
