package agi.foundation.celestial;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import agi.foundation.EvaluatorGroup;
import agi.foundation.LicenseExtension;
import agi.foundation.Motion1;
import agi.foundation.coordinates.Cartesian;
import agi.foundation.geometry.Axes;
import agi.foundation.geometry.GeometryTransformer;
import agi.foundation.geometry.Point;
import agi.foundation.geometry.PointVectorToPoint;
import agi.foundation.geometry.VectorFixed;
import agi.foundation.time.JulianDate;
import agi.foundation.time.TimeStandard;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/**
 * The default central bodies against published values: the Sun and the Moon against Meeus's
 * worked examples (Astronomical Algorithms, 2nd ed., examples 25.a and 47.a), the Earth's
 * rotation against Vallado's GMST example 3-5, and the dual-cone occultation for points placed by hand.
 */
@ExtendWith(LicenseExtension.class)
class CentralBodiesTest {
    private static final double AU = 149597870700.0;
    private static final CentralBodiesFacet BODIES = CentralBodiesFacet.getFromContext();

    /** Angle in degrees between a position and the direction given by right ascension and declination. */
    private static double angleTo(Cartesian position, double raDeg, double decDeg) {
        double ra = Math.toRadians(raDeg);
        double dec = Math.toRadians(decDeg);
        Cartesian u = new Cartesian(Math.cos(dec) * Math.cos(ra), Math.cos(dec) * Math.sin(ra), Math.sin(dec));
        return Math.toDegrees(Math.atan2(position.cross(u).getMagnitude(), position.dot(u)));
    }

    @Test
    void sunAndMoonMatchMeeusWithinTheSeriesAccuracy() {
        // 1992 October 13.0 TD: apparent RA 198.38083 deg, Dec -7.78507 deg, R 0.99760775 AU.
        JulianDate sunDate = new JulianDate(2448908, 43200.0, TimeStandard.getTerrestrialTime());
        Cartesian sun = BODIES.getSun().getCenterOfMassPoint().getEvaluator().evaluate(sunDate);
        assertTrue(angleTo(sun, 198.38083, -7.78507) < 0.01);
        assertEquals(0.99760775, sun.getMagnitude() / AU, 2e-4);

        // 1992 April 12.0 TD: apparent RA 134.688470 deg, Dec 13.768368 deg, distance 368409.7 km.
        JulianDate moonDate = new JulianDate(2448724, 43200.0, TimeStandard.getTerrestrialTime());
        Cartesian moon = BODIES.getMoon().getCenterOfMassPoint().getEvaluator().evaluate(moonDate);
        assertTrue(angleTo(moon, 134.688470, 13.768368) < 0.3);
        assertEquals(368409.7e3, moon.getMagnitude(), 0.003 * 368409.7e3);

        // Vallado, Fundamentals of Astrodynamics, examples 5-1 and 5-3 (0:00 UTC):
        // Sun 2006 April 2 at (0.9771945, 0.1924424, 0.0834308) AU,
        // Moon 1994 April 28 at (-134240.626, -311571.590, -126693.785) km.
        Cartesian sun2 = BODIES.getSun().getCenterOfMassPoint().getEvaluator()
                .evaluate(new JulianDate(2453827, 43200.0, TimeStandard.getCoordinatedUniversalTime()));
        Cartesian sunExpected = new Cartesian(0.9771945, 0.1924424, 0.0834308).multiply(AU);
        assertTrue(Math.toDegrees(Math.atan2(sun2.cross(sunExpected).getMagnitude(), sun2.dot(sunExpected))) < 0.01);
        assertEquals(sunExpected.getMagnitude(), sun2.getMagnitude(), 2e-4 * AU);
        Cartesian moon2 = BODIES.getMoon().getCenterOfMassPoint().getEvaluator()
                .evaluate(new JulianDate(2449470, 43200.0, TimeStandard.getCoordinatedUniversalTime()));
        Cartesian moonExpected = new Cartesian(-134240.626e3, -311571.590e3, -126693.785e3);
        assertTrue(Math.toDegrees(Math.atan2(moon2.cross(moonExpected).getMagnitude(), moon2.dot(moonExpected))) < 0.3);
        assertEquals(moonExpected.getMagnitude(), moon2.getMagnitude(), 0.003 * moonExpected.getMagnitude());
    }

    @Test
    void greenwichMeridianFollowsMeanSiderealTime() {
        // 1992 August 20, 12:14 UT1 (= UTC here): GMST = 152.578787810 deg.
        JulianDate date = new JulianDate(2448855, 840.0, TimeStandard.getCoordinatedUniversalTime());
        double gmst = Math.toRadians(152.578787810);
        double r = 6378137.0;
        Point greenwich = new PointVectorToPoint(
                new VectorFixed(Axes.getRoot(), new Cartesian(r * Math.cos(gmst), r * Math.sin(gmst), 0.0)), Point.getRoot());
        CentralBody earth = BODIES.getEarth();
        Motion1<Cartesian> fixed = GeometryTransformer.observePoint(greenwich, earth.getFixedFrame(), new EvaluatorGroup()).evaluate(date, 1);
        assertEquals(r, fixed.getValue().getX(), 1e-2);
        assertEquals(0.0, fixed.getValue().getY(), 1e-2);
        assertEquals(0.0, fixed.getValue().getZ(), 1e-2);
        // A point at rest in the inertial frame moves westward in the fixed frame at omega * r.
        assertEquals(-7.292115855e-5 * r, fixed.getFirstDerivative().getY(), 1e-4);
        assertEquals(0.0, fixed.getFirstDerivative().getX(), 1e-6);
    }

    @Test
    void occultationIsZeroInSunlightOneInUmbraAndFractionalInPenumbra() {
        JulianDate date = new JulianDate(2460390, 0.0, TimeStandard.getCoordinatedUniversalTime());
        Cartesian toSun = BODIES.getSun().getCenterOfMassPoint().getEvaluator().evaluate(date);
        Cartesian s = Cartesian.divide(toSun, toSun.getMagnitude());
        Cartesian side = s.cross(new Cartesian(0.0, 0.0, 1.0));
        side = Cartesian.divide(side, side.getMagnitude());
        double a = 7000e3;
        double radius = BODIES.getEarth().getShape().getSemimajorAxisLength();

        assertEquals(0.0, occultation(Cartesian.multiply(a, s), date, EclipseType.NONE), 0.0);
        assertEquals(1.0, occultation(Cartesian.multiply(-a, s), date, EclipseType.UMBRA), 0.0);
        // On the shadow's edge line the Earth's limb crosses the Sun's center: about half hidden.
        double half = occultation(Cartesian.add(Cartesian.multiply(-a, s), Cartesian.multiply(radius, side)), date, EclipseType.PENUMBRA);
        assertTrue(half > 0.0 && half < 1.0);
        assertEquals(0.5, half, 0.1);
    }

    private static double occultation(Cartesian position, JulianDate date, EclipseType expectedType) {
        Point target = new PointVectorToPoint(new VectorFixed(Axes.getRoot(), position), Point.getRoot());
        ScalarOccultationDualCone occultation = new ScalarOccultationDualCone(BODIES.getSun(), target, BODIES.getEarth(), BODIES.getMoon());
        EvaluatorGroup group = new EvaluatorGroup();
        assertEquals(expectedType, occultation.getEclipseTypeEvaluators(group).get(0).evaluate(date));
        return occultation.getEvaluator(group).evaluate(date);
    }
}
