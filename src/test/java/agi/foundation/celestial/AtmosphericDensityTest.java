package agi.foundation.celestial;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import agi.foundation.EvaluatorGroup;
import agi.foundation.LicenseExtension;
import agi.foundation.Localization;
import agi.foundation.celestial.internals.AtmosphericConstituent;
import agi.foundation.celestial.internals.Msis86DensityDefinition;
import agi.foundation.celestial.internals.Msis90DensityDefinition;
import agi.foundation.celestial.internals.OutputUnit;
import agi.foundation.coordinates.Cartesian;
import agi.foundation.geometry.Point;
import agi.foundation.geometry.PointVectorToPoint;
import agi.foundation.geometry.ScalarEvaluator;
import agi.foundation.geometry.VectorFixed;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.ICloneWithContext;
import agi.foundation.time.GregorianDate;
import agi.foundation.time.JulianDate;
import java.lang.reflect.Field;
import java.nio.file.Paths;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

@ExtendWith(LicenseExtension.class)
class AtmosphericDensityTest {
    private static final CentralBody EARTH = CentralBodiesFacet.getFromContext().getEarth();
    /** 2001 day 81, 00:00 UTC: at longitude 0 the local solar time is 0 h, as in the reference row. */
    private static final JulianDate DAY81 = new GregorianDate(2001, 3, 22, 0, 0, 0.0).toJulianDate();
    /** F10.7 = F10.7avg = 150 and Kp 1, i.e. Ap 4. */
    private static SolarGeophysicalData quiet() {
        return new ConstantSolarGeophysicalData(150.0, 1.0);
    }

    /** A point fixed on the Earth at a WGS84 geodetic position. */
    static Point fixedPoint(double latDeg, double lonDeg, double height) {
        double a = 6378137.0, f = 1 / 298.257223563, e2 = f * (2 - f);
        double lat = Math.toRadians(latDeg), lon = Math.toRadians(lonDeg);
        double n = a / Math.sqrt(1 - e2 * Math.sin(lat) * Math.sin(lat));
        Cartesian r = new Cartesian((n + height) * Math.cos(lat) * Math.cos(lon), (n + height) * Math.cos(lat) * Math.sin(lon),
                (n * (1 - e2) + height) * Math.sin(lat));
        return new PointVectorToPoint(new VectorFixed(EARTH.getFixedFrame().getAxes(), r), EARTH.getCenterOfMassPoint());
    }

    private static double density(ScalarAtmosphericDensity model, JulianDate date) {
        return model.getEvaluator(new EvaluatorGroup()).evaluate(date);
    }

    private static double[] ap(double value) {
        return new double[] {value, value, value, value, value, value, value, value};
    }

    /** Raw MSIS-86 call: {total density kg/m^3, T_inf, T(alt)}. */
    private static double[] gts5(Msis86DensityDefinition definition, int iyd, double sec, double altKm, double lat, double lon, double stl,
            double f107a, double f107, double[] ap) {
        double[] d = new double[10], t = new double[3];
        ScalarDensityMsis86.gts5(definition, iyd, sec, altKm, lat, lon, stl, f107a, f107, ap, AtmosphericConstituent.ALL, d, t);
        return new double[] {d[6], t[1], t[2]};
    }

    private static double[] gtd6(int iyd, double sec, double altKm, double lat, double lon, double stl, double f107a, double f107, double ap) {
        double[] d = new double[10], t = new double[3];
        ScalarDensityMsis90.gtd6(new Msis90DensityDefinition(1), iyd, sec, altKm, lat, lon, stl, f107a, f107, ap(ap), AtmosphericConstituent.ALL, d, t);
        return new double[] {d[6], t[1], t[2]};
    }

    private static void assertRelative(double expected, double actual, double tolerance) {
        assertEquals(expected, actual, Math.abs(expected) * tolerance);
    }

    @Test
    void msisModelsMatchThePublishedFortranOutputs() throws Exception {
        // Reference rows (../shared/data/msis-reference-values.txt, public GTS5 / GTD6 Fortran):
        // day 81, 0 s, 400 km, lat 0, lon 0, STL 0 h, F10.7avg = F10.7 = 150, Ap 4.
        // The models step at 400 km (the oxygen term stops above it), and the evaluator's altitude comes
        // back through the Earth's rotation within ~1e-12 km of 400 on either side; so the points lie
        // 0.1 mm below, where the last bit cannot cross the step and the density changes by ~2e-9.
        assertRelative(3.031952247E-12, density(new ScalarDensityMsis86(fixedPoint(0, 0, 400e3 - 1e-4), quiet()), DAY81), 1e-8);
        assertRelative(3.084955894E-12, density(new ScalarDensityMsis90(fixedPoint(0, 0, 400e3 - 1e-4), quiet()), DAY81), 1e-8);

        // The standard case: day 172, 29000 s, 400 km, lat 60, lon -70, STL 16 h (which no Earth-fixed
        // point reaches at 29000 s UT, so the models are called directly); and MSIS-90 at 50 km (DENSM).
        double[] msis86 = gts5(new Msis86DensityDefinition(1), 172, 29000, 400, 60, -70, 16, 150, 150, ap(4));
        assertRelative(3.976165361E-12, msis86[0], 1e-8);
        assertEquals(1277.31317, msis86[1], 1e-4);
        assertEquals(1270.08030, msis86[2], 1e-4);
        double[] msis90 = gtd6(172, 29000, 400, 60, -70, 16, 150, 150, 4);
        assertRelative(3.943952004E-12, msis90[0], 1e-8);
        assertEquals(1270.08260, msis90[2], 1e-4);
        assertRelative(1.287020285E-03, gtd6(172, 29000, 50, 60, -70, 16, 150, 150, 4)[0], 1e-8);

        // On the CSSI file: at 2000-01-03 20:00 UTC the evaluator reads F10.7 one day earlier
        // (day 2 OBS 160), the centred 81-day OBS mean 142 and the daily Ap 27 of day 3.
        CssiSolarGeophysicalData cssi = CssiSolarGeophysicalData.readFromFile(
                Paths.get(AtmosphericDensityTest.class.getResource("/cssi-space-weather.txt").toURI()).toString());
        JulianDate jan3 = new GregorianDate(2000, 1, 3, 20, 0, 0.0).toJulianDate();
        assertRelative(gtd6(2000003, 72000, 400, 0, 0, 20, 142, 160, 27)[0],
                density(new ScalarDensityMsis90(fixedPoint(0, 0, 400e3 - 1e-4), cssi), jan3), 1e-8);
        // Every query moves the CSSI table's cursors, so an evaluator on it is not thread-safe.
        assertFalse(new ScalarDensityJacchia1970(fixedPoint(0, 0, 400e3), cssi).getEvaluator(new EvaluatorGroup()).getIsThreadSafe());
        assertFalse(new ScalarDensityJacchiaRoberts(fixedPoint(0, 0, 400e3), cssi).getEvaluator(new EvaluatorGroup()).getIsThreadSafe());
    }

    @Test
    void msisEvaluatorCopiedWithItsInnerEvaluatorKeepsTheGramUnit() throws Exception {
        // A copy for another thread clones the inner density evaluator too and maps the outer copy onto it.
        ScalarAtmosphericDensity[] models = {new ScalarDensityMsis86(fixedPoint(0, 0, 300e3), quiet()),
                new ScalarDensityMsis90(fixedPoint(0, 0, 300e3), quiet())};
        ((ScalarDensityMsis86) models[0]).setUnitType(OutputUnit.GRAM_OVER_CUBIC_CENTIMETER);
        ((ScalarDensityMsis90) models[1]).setUnitType(OutputUnit.GRAM_OVER_CUBIC_CENTIMETER);
        for (ScalarAtmosphericDensity model : models) {
            ScalarEvaluator evaluator = model.getEvaluator(new EvaluatorGroup());
            Field inner = evaluator.getClass().getDeclaredField("m_densityAndCovarianceEvaluator");
            inner.setAccessible(true);
            Object innerEvaluator = inner.get(evaluator);
            CopyContext context = new CopyContext();
            context.addObjectMapping(innerEvaluator, ((ICloneWithContext) innerEvaluator).clone(context));
            ScalarEvaluator copy = (ScalarEvaluator) evaluator.clone(context);
            assertRelative(evaluator.evaluate(DAY81), copy.evaluate(DAY81), 1e-12);
        }
    }

    @Test
    void msis86ApHistoryDecayDependsOnLatitudeInTheExponent() {
        // With switch 9 = -1 the 3-hour Ap history decays with exp(-10800 |p52| / (1 + p139 (45 - |lat|)))
        // (Hedin 1987, as in MSISE-90's globe6). Folding the latitude factor into p52 (and p139 = 0) must
        // leave the exospheric temperature (from the PT table alone) unchanged.
        double lat = 60;
        double[] history = {20, 30, 50, 10, 5, 7, 9, 15};
        Msis86DensityDefinition folded = new Msis86DensityDefinition(-1);
        double[] pt = folded.getParm().getPt();
        pt[52] /= 1 + pt[139] * (45 - lat);
        pt[139] = 0;
        double expected = gts5(folded, 172, 29000, 400, lat, -70, 16, 150, 150, history)[1];
        assertEquals(expected, gts5(new Msis86DensityDefinition(-1), 172, 29000, 400, lat, -70, 16, 150, 150, history)[1], 1e-9);
    }

    @Test
    void jacchiaModelsGivePublishedMagnitudesAndFallWithHeight() {
        // U.S. Standard Atmosphere 1976 (exospheric temperature 1000 K, about F10.7 = 150, Ap = 15):
        // 2.541e-10 kg/m^3 at 200 km, 2.803e-12 at 400 km, 1.137e-14 at 800 km. Bands: a factor of 3.
        double[] heights = {200e3, 400e3, 800e3};
        double[] published = {2.541e-10, 2.803e-12, 1.137e-14};
        SolarGeophysicalData data = new ConstantSolarGeophysicalData();
        for (int model = 0; model < 2; model++) {
            double previous = Double.MAX_VALUE;
            for (int i = 0; i < heights.length; i++) {
                Point point = fixedPoint(30, 45, heights[i]);
                double rho = density(model == 0 ? new ScalarDensityJacchia1970(point, data) : new ScalarDensityJacchiaRoberts(point, data), DAY81);
                assertTrue(rho > published[i] / 3 && rho < published[i] * 3, "model " + model + " at " + heights[i] + " m: " + rho);
                assertTrue(rho < previous);
                previous = rho;
            }
        }
        // Jacchia-Roberts with the Sun exactly in the equator plane: the limit of the Sun just off it.
        Point point = fixedPoint(30, 45, 400e3);
        double onEquator = density(new ScalarDensityJacchiaRoberts(point, data, EARTH,
                new VectorFixed(EARTH.getFixedFrame().getAxes(), new Cartesian(1.5e11, 0, 0)), true), DAY81);
        double offEquator = density(new ScalarDensityJacchiaRoberts(point, data, EARTH,
                new VectorFixed(EARTH.getFixedFrame().getAxes(), new Cartesian(1.5e11, 0, 1.0)), true), DAY81);
        assertRelative(offEquator, onEquator, 1e-9);
    }

    @Test
    void heightsBelowTheLowerBoundGiveEachModelsOwnBehaviour() {
        // Jacchia 1970: the 90 km value, 3.46e-9 g/cm^3 (Jacchia 1970's boundary density).
        Point low = fixedPoint(0, 0, 50e3);
        assertRelative(3.46e-6, density(new ScalarDensityJacchia1970(low, quiet()), DAY81), 1e-5);
        assertEquals(density(new ScalarDensityJacchia1970(fixedPoint(0, 0, 90e3), quiet()), DAY81),
                density(new ScalarDensityJacchia1970(low, quiet()), DAY81), 1e-15);

        // Jacchia-Roberts: the same base density times Jacchia 1971's corrections (SAO Special Report
        // 332) at the height. At latitude 0 with Kp 0 they are the semiannual term f(z) g(t) and the
        // geomagnetic term 0.012 Kp + 1.2e-5 exp(Kp) = 1.2e-5, in log10.
        double z = 50, phi = (DAY81.getTotalDays() - 2436204.5) / 365.2422;
        double tau = phi + 0.09544 * (Math.pow(0.5 + 0.5 * Math.sin(2 * Math.PI * phi + 6.035), 1.65) - 0.5);
        double g = 0.02835 + (0.3817 + 0.17829 * Math.sin(2 * Math.PI * tau + 4.137)) * Math.sin(4 * Math.PI * tau + 4.259);
        double f = (5.876e-7 * Math.pow(z, 2.331) + 0.06328) * Math.exp(-0.002868 * z);
        assertRelative(3.46e-6 * Math.pow(10, f * g + 1.2e-5),
                density(new ScalarDensityJacchiaRoberts(low, new ConstantSolarGeophysicalData(150.0, 0.0)), DAY81), 1e-4);

        // MSIS-86: its 85 km bound is advisory; the model itself runs below it.
        assertRelative(gts5(new Msis86DensityDefinition(1), 2001081, 0, 80, 0, 0, 0, 150, 150, ap(4))[0],
                density(new ScalarDensityMsis86(fixedPoint(0, 0, 80e3), quiet()), DAY81), 1e-8);

        // MSIS-90: its bound is the surface; below it the model refuses the altitude.
        IllegalStateException error = assertThrows(IllegalStateException.class,
                () -> density(new ScalarDensityMsis90(fixedPoint(0, 0, -100.0), quiet()), DAY81));
        assertEquals(Localization.getAltitudeMustBeNonNegative(), error.getMessage());
    }
}
