/*
 * Tests orbit-lifetime prediction in two ways: through LifetimeOrbitPropagator with a
 * Jacchia-Roberts atmosphere, and through the LifetimeCalculation engine with a Mockito density
 * that answers from a lambda. The propagator helper and the reference estimate share the drag
 * constants and the solar-geophysical data, so both see the same atmosphere. The estimate
 * integrates seconds per metre of decay over height with the trapezoid rule. The engine tests read
 * the date, position and third argument of every density call, so they can check where the density
 * is sampled, and they set zonal terms or rotation to isolate one effect.
 */
package agi.foundation.propagators;

import agi.foundation.ITrackCalculationProgress;
import agi.foundation.LicenseExtension;
import agi.foundation.Motion1;
import agi.foundation.PropertyInvalidException;
import agi.foundation.celestial.CentralBodiesFacet;
import agi.foundation.celestial.CentralBody;
import agi.foundation.celestial.ConstantSolarGeophysicalData;
import agi.foundation.celestial.ScalarDensityJacchiaRoberts;
import agi.foundation.coordinates.Cartesian;
import agi.foundation.coordinates.KozaiIzsakMeanElements;
import agi.foundation.coordinates.LifetimeElements;
import agi.foundation.coordinates.ModifiedKeplerianElements;
import agi.foundation.geometry.PointVectorToPoint;
import agi.foundation.geometry.VectorFixed;
import agi.foundation.infrastructure.ParameterizedMotionEvaluator2;
import agi.foundation.time.Duration;
import agi.foundation.time.GregorianDate;
import agi.foundation.time.JulianDate;
import agi.foundation.time.TimeStandard;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.invocation.InvocationOnMock;

import java.util.ArrayList;
import java.util.List;
import java.util.function.ToDoubleFunction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

/**
 * Orbit lifetime: circular orbits decaying under a Jacchia-Roberts atmosphere against da/dt = -rho sqrt(mu a) Cd A / m
 * integrated here with the same model; the records, limits, refusal and progress; and, through the engine itself with
 * a density of the test's own, the third-body, rotating-atmosphere and density-sampling rules.
 */
@ExtendWith(LicenseExtension.class)
@SuppressWarnings({"deprecation", "unchecked"})
public class LifetimeOrbitPropagatorTest {
	// With AREA and MASS this gives a ballistic factor Cd A / m of 2.2 × 10 / 80 = 0.275 m²/kg,
	// used by both the propagator and the estimate.
	private static final double CD = 2.2;
	private static final double AREA = 10.0;
	private static final double MASS = 80.0;
	private static final double J2 = 1.0826267e-3;
	private static final JulianDate EPOCH = new JulianDate(new GregorianDate(2020, 3, 1, 0, 0, 0.0), TimeStandard.getCoordinatedUniversalTime());

	private final CentralBody earth = CentralBodiesFacet.getFromContext().getEarth();
	// Equatorial radius of the Earth's shape, used for heights and as the reference radius of the
	// mean elements.
	private final double radius = earth.getShape().getSemimajorAxisLength();
	private final double mu = earth.getGravitationalParameter();

	private KozaiIzsakMeanElements meanElements(double a, double e, double inclinationDegrees, double argumentOfPeriapsisDegrees, double j2) {
		// The modified Keplerian form takes periapsis radius a(1 - e) and inverse semimajor axis
		// 1/a, with both remaining angles zero; for a = 8000 km and e = 0 that is 8000 km and
		// 1.25e-7 per metre.
		return new KozaiIzsakMeanElements(new ModifiedKeplerianElements(a * (1.0 - e), 1.0 / a, Math.toRadians(inclinationDegrees),
				Math.toRadians(argumentOfPeriapsisDegrees), 0.0, 0.0, mu), false, j2, radius);
	}

	private LifetimeOrbitPropagator propagator(double height, int orbitsPerCalculation) {
		LifetimeOrbitPropagator propagator = new LifetimeOrbitPropagator();
		propagator.setInitialEpoch(EPOCH);
		propagator.setInitialConditions(meanElements(radius + height, 0.0, 30.0, 0.0, J2));
		// Same constant solar-geophysical data as secondsPerMeter, so the estimate and the
		// propagator use one atmosphere.
		propagator.setAtmosphericDensity(new ScalarDensityJacchiaRoberts(earth.getCenterOfMassPoint(), new ConstantSolarGeophysicalData(150.0, 3.0)));
		propagator.setDragCoefficient(CD);
		propagator.setDragCrossSectionalArea(AREA);
		propagator.setSatelliteMass(MASS);
		propagator.setOrbitsPerCalculation(orbitsPerCalculation);
		return propagator;
	}

	/** The engine itself, with mass, drag and the given density (null for none). */
	private LifetimeCalculation calculation(KozaiIzsakMeanElements elements, double dragCoefficient,
			ParameterizedMotionEvaluator2<Motion1<Cartesian>, Motion1<Cartesian>, Double> density) {
		LifetimeCalculation calculation = new LifetimeCalculation();
		// The engine's epoch differs from EPOCH; the periapsis time is set equal to it, so the
		// first record starts at periapsis.
		JulianDate epoch = new JulianDate(new GregorianDate(2020, 6, 21, 0, 0, 0.0), TimeStandard.getCoordinatedUniversalTime());
		calculation.setInitialEpoch(epoch);
		calculation.setInitialPeriapsisTime(epoch);
		calculation.setInitialConditions(elements);
		calculation.setSatelliteMass(100.0);
		calculation.setDragCoefficient(dragCoefficient);
		calculation.setDragCrossSectionalArea(20.0);
		calculation.setNumberOfGaussianQuadratures(6);
		calculation.setOrbitsPerCalculation(1);
		// Decay is declared at 65 km, and each step spans one orbit, averaged with six Gaussian
		// quadrature points.
		calculation.setDecayAltitude(65e3);
		calculation.setAtmosphericDensity(density);
		return calculation;
	}

	private static ParameterizedMotionEvaluator2<Motion1<Cartesian>, Motion1<Cartesian>, Double> density(
			ToDoubleFunction<InvocationOnMock> answer) {
		ParameterizedMotionEvaluator2<Motion1<Cartesian>, Motion1<Cartesian>, Double> density = mock(ParameterizedMotionEvaluator2.class);
		// Every evaluate call, whatever its arguments, is answered by the lambda, which gets the
		// whole invocation so it can read the date (argument 0), the position (argument 1) and the
		// third argument.
		when(density.evaluate(any(), any(), any())).thenAnswer(invocation -> answer.applyAsDouble(invocation));
		return density;
	}

	private static Cartesian argument(InvocationOnMock invocation, int index) {
		// Unchecked cast of a Motion1 argument; only its value (the position) is returned, and
		// derivatives are dropped.
		return ((Motion1<Cartesian>) invocation.getArgument(index)).getValue();
	}

	/** Days to decay by da/dt = -rho sqrt(mu a) Cd A / m, integrated as dt = dh / |da/dt| over height. */
	private double estimatedLifetimeDays(double height, double decayHeight) {
		// Trapezoid rule in 500 m steps from the decay height upward, with previous holding the
		// integrand at the lower node.
		double step = 500.0;
		double seconds = 0.0;
		double previous = secondsPerMeter(decayHeight);
		// The 1 m margin keeps the final node at the target height even when repeated h += step
		// adds rounding error.
		for (double h = decayHeight + step; h <= height + 1.0; h += step) {
			double next = secondsPerMeter(h);
			// One trapezoid: mean seconds-per-metre at the two nodes times the 500 m step.
			seconds += 0.5 * (previous + next) * step;
			previous = next;
		}
		return seconds / 86400.0;
	}

	/** 1 / |da/dt| at height h, the density averaged over eight points on the equator. */
	private double secondsPerMeter(double h) {
		double rho = 0.0;
		// Density averaged at eight equatorial longitudes 45 degrees apart in Earth-fixed axes,
		// all at EPOCH.
		for (int k = 0; k < 8; k++) {
			double longitude = k * Math.PI / 4.0;
			PointVectorToPoint point = new PointVectorToPoint(new VectorFixed(earth.getFixedFrame().getAxes(),
					new Cartesian((radius + h) * Math.cos(longitude), (radius + h) * Math.sin(longitude), 0.0)), earth.getCenterOfMassPoint());
			rho += new ScalarDensityJacchiaRoberts(point, new ConstantSolarGeophysicalData(150.0, 3.0)).getEvaluator().evaluate(EPOCH) / 8.0;
		}
		// Inverts |da/dt| = rho sqrt(mu a) Cd A / m, giving seconds per metre of decay at this
		// height.
		return 1.0 / (rho * Math.sqrt(mu * (radius + h)) * CD * AREA / MASS);
	}

	@Test
	public void lowAndHighCircularOrbitsDecayWithinAFactorOfTwoOfTheDragDecayRate() {
		double[] heights = {300e3, 500e3};
		double[] lifetimes = new double[2];
		for (int i = 0; i < 2; i++) {
			// The 300 km orbit advances one orbit per step and the 500 km orbit ten.
			LifetimeOrbitPropagator propagator = propagator(heights[i], i == 0 ? 1 : 10);
			OrbitLifetimeResults results = propagator.computeLifetime();
			assertEquals(LifetimeCalculationStatus.CALCULATION_COMPLETE, results.getStatus());
			lifetimes[i] = EPOCH.secondsDifference(results.getDateOfDecay()) / 86400.0;
			double estimate = estimatedLifetimeDays(heights[i], propagator.getDecayAltitude());
			// Passes only if the lifetime lies strictly between half and twice the estimate.
			assertTrue(lifetimes[i] > 0.5 * estimate && lifetimes[i] < 2.0 * estimate, lifetimes[i] + " days, estimate " + estimate);
		}
		// The lower orbit must decay first.
		assertTrue(lifetimes[0] < lifetimes[1]);
	}

	@Test
	public void recordRatesAndOrbitCountsMatchTheChangeBetweenRecords() {
		// Ten orbits per step: near decay the step is retried with fewer orbits.
		List<LifetimeElements> records = propagator(300e3, 10).computeLifetime().getElements();
		// At least four records, so at least three consecutive pairs are compared.
		assertTrue(records.size() > 3);
		for (int k = 1; k < records.size(); k++) {
			LifetimeElements before = records.get(k - 1);
			LifetimeElements after = records.get(k);
			double seconds = before.getTimeOfPeriapsis().secondsDifference(after.getTimeOfPeriapsis());
			// Each row pairs the change between two records with the rate stored on the later one;
			// the node difference is wrapped into [-π, π] so a crossing of 2π does not look like a
			// full turn.
			double[][] changeAndRate = {
					{after.getSemimajorAxis() - before.getSemimajorAxis(), after.getSemimajorAxisRate()},
					{after.getEccentricity() - before.getEccentricity(), after.getEccentricityRate()},
					{after.getInclination() - before.getInclination(), after.getInclinationRate()},
					{Math.IEEEremainder(after.getRightAscensionOfAscendingNode() - before.getRightAscensionOfAscendingNode(), 2.0 * Math.PI),
							after.getRightAscensionOfAscendingNodeRate()},
					{seconds, (after.getOrbitCount() - before.getOrbitCount()) * after.getSiderealPeriod() / seconds}};
			for (double[] pair : changeAndRate) {
				// The 2% relative tolerance gets a 1e-15 floor, so a zero rate such as an
				// unchanged inclination still passes.
				assertEquals(pair[1], pair[0] / seconds, 0.02 * Math.abs(pair[1]) + 1e-15, "record " + k);
			}
		}
	}

	@Test
	public void limitsAndCancellationStopTheRunWithTheMatchingStatus() {
		LifetimeOrbitPropagator propagator = propagator(500e3, 1);
		propagator.setOrbitCountLimit(30);
		OrbitLifetimeResults results = propagator.computeLifetime();
		// A Keplerian period at 500 km is about 94.6 minutes, so 30 orbits take about 1.97 days;
		// the orbit limit is what stops this run.
		assertEquals(LifetimeCalculationStatus.NO_DECAY_ORBIT, results.getStatus());
		assertEquals(30, results.getRevolutionCount());
		assertEquals(30, results.getElements().size());

		propagator.setOrbitLimitType(LifetimeCalculationLimitType.LIMIT_DURATION);
		propagator.setDurationLimit(Duration.fromDays(2.0));
		results = propagator.computeLifetime();
		assertEquals(LifetimeCalculationStatus.NO_DECAY_DURATION, results.getStatus());
		LifetimeElements last = results.getElements().get(results.getElements().size() - 1);
		double days = EPOCH.secondsDifference(last.getTimeOfPeriapsis()) / 86400.0;
		// The last record's periapsis is at or past two days, but no more than one sidereal period
		// beyond.
		assertTrue(days >= 2.0 && days < 2.0 + last.getSiderealPeriod() / 86400.0, "last record after " + days + " days");

		propagator.setOrbitLimitType(LifetimeCalculationLimitType.LIMIT_ALL);
		// With both limits active, 30 orbits (about 1.97 days) come before 2 days, so the orbit
		// status wins.
		assertEquals(LifetimeCalculationStatus.NO_DECAY_ORBIT, propagator.computeLifetime().getStatus());
		propagator.setOrbitCountLimit(100000);
		// Raising the orbit limit lets the two-day duration stop the run first.
		assertEquals(LifetimeCalculationStatus.NO_DECAY_DURATION, propagator.computeLifetime().getStatus());

		// The monitor hears the progress, growing, and cancels after five reports.
		List<Integer> percentages = new ArrayList<>();
		propagator.setOrbitLimitType(LifetimeCalculationLimitType.LIMIT_DURATION);
		results = propagator.computeLifetime(new ITrackCalculationProgress() {
			public boolean getCancellationPending() {
				// Returns true once five progress reports have arrived.
				return percentages.size() >= 5;
			}

			public void reportProgress(int percentComplete, String message) {
				percentages.add(percentComplete);
			}
		});
		assertEquals(LifetimeCalculationStatus.CANCELLED, results.getStatus());
		// Cancellation after five reports must stop the run within ten revolutions.
		assertTrue(results.getRevolutionCount() < 10, "revolutions " + results.getRevolutionCount());
		assertTrue(percentages.get(4) > percentages.get(0), percentages.toString());
	}

	@Test
	public void negativeDragCoefficientIsRefused() {
		LifetimeOrbitPropagator propagator = propagator(300e3, 1);
		propagator.setDragCoefficient(-0.1);
		PropertyInvalidException exception = assertThrows(PropertyInvalidException.class, propagator::computeLifetime);
		// The expected message is built from the same property name and template that the
		// propagator uses.
		assertEquals(new PropertyInvalidException("DragCoefficient", PropertyInvalidException.PropertyCannotBeNegative).getMessage(), exception.getMessage());
	}

	@Test
	public void thirdBodyDriftOfANearCircularOrbitDoesNotDependOnItsArgumentOfPeriapsis() {
		// Without zonal harmonics and drag only the Moon and the Sun move the node and the inclination; at small
		// eccentricity the direction of periapsis cannot matter.
		double[][] changes = new double[2][];
		for (int k = 0; k < 2; k++) {
			// Semimajor axis 20000 km, e = 1e-3, argument of periapsis 0 or 90 degrees; zero drag
			// coefficient and no density.
			LifetimeCalculation calculation = calculation(meanElements(20000e3, 1e-3, 30.0, 90.0 * k, 0.0), 0.0, null);
			calculation.setJ2(0.0);
			calculation.setJ3(0.0);
			calculation.setJ4(0.0);
			calculation.setJ5(0.0);
			calculation.setOrbitLimitType(LifetimeCalculationLimitType.LIMIT_DURATION);
			calculation.setDurationLimit(Duration.fromDays(30.0));
			List<LifetimeElements> records = calculation.computeLifetime(null).getElements();
			LifetimeElements first = records.get(0);
			LifetimeElements last = records.get(records.size() - 1);
			changes[k] = new double[] {Math.IEEEremainder(last.getRightAscensionOfAscendingNode() - first.getRightAscensionOfAscendingNode(), 2.0 * Math.PI),
					last.getInclination() - first.getInclination()};
		}
		// Requires a node drift above 1e-4 rad, so the 1% comparison below is not between two
		// near-zero values.
		assertTrue(Math.abs(changes[0][0]) > 1e-4, "node change " + changes[0][0]);
		assertEquals(changes[0][0], changes[1][0], 0.01 * Math.abs(changes[0][0]));
		assertEquals(changes[0][1], changes[1][1], 0.01 * Math.abs(changes[0][1]));
	}

	@Test
	public void rotatingAtmosphereTiltsTheOrbitAsGaussEquationsGive() {
		// di/da = w sin i / (4 (v - w a cos i)) for a circular orbit; the run without rotation removes the Moon and Sun.
		double a0 = radius + 1000e3;
		double inclination = Math.toRadians(60.0);
		double[] changes = new double[2];
		List<LifetimeElements> records = null;
		for (int rotating = 0; rotating < 2; rotating++) {
			LifetimeCalculation calculation = calculation(meanElements(a0, 0.0, 60.0, 0.0, J2), CD,
					density(invocation -> 3e-12 * Math.exp((a0 - argument(invocation, 1).getMagnitude()) / 200e3)));
			calculation.setUseRotatingAtmosphere(rotating == 1);
			calculation.setOrbitCountLimit(100);
			// After the loop, records holds the rotating run, which supplies the semimajor axes
			// for the expected tilt.
			records = calculation.computeLifetime(null).getElements();
			changes[rotating] = records.get(records.size() - 1).getInclination() - records.get(0).getInclination();
		}
		// Rotation rate w of the formula, in radians per second.
		double rate = 7.2722e-5;
		double expected = 0.0;
		for (int k = 1; k < records.size(); k++) {
			double a = 0.5 * (records.get(k).getSemimajorAxis() + records.get(k - 1).getSemimajorAxis());
			// Sums di = (di/da) Δa over record pairs, with a at the pair's midpoint; Δa is
			// negative under drag, which sets the sign.
			expected += rate * Math.sin(inclination) / (4.0 * (Math.sqrt(mu / a) - rate * a * Math.cos(inclination)))
					* (records.get(k).getSemimajorAxis() - records.get(k - 1).getSemimajorAxis());
		}
		// Subtracting the non-rotating run removes the drift that both runs share, leaving only
		// the rotating-atmosphere tilt.
		assertEquals(expected, changes[1] - changes[0], 0.02 * Math.abs(expected));
	}

	@Test
	public void densityIsTakenAtTheOsculatingPointAndAtItsLocalSolarTime() {
		// Circular mean orbit at 60 degrees: the first-order J2 radius (Brouwer) is a + J2 R^2 / a (3/16 + 3/16 cos 2u).
		double a = 8000e3;
		List<Double> radii = new ArrayList<>();
		List<Double> hourDifferences = new ArrayList<>();
		LifetimeCalculation calculation = calculation(meanElements(a, 0.0, 60.0, 0.0, J2), CD, density(invocation -> {
			JulianDate date = invocation.getArgument(0);
			Cartesian position = argument(invocation, 1);
			Cartesian sun = argument(invocation, 2);
			radii.add(position.getMagnitude());
			// Local solar time from the date and the longitude, and from the Sun's direction.
			double universalHours = 24.0 * (date.toTimeStandard(TimeStandard.getCoordinatedUniversalTime()).getTotalDays() + 0.5) % 24.0;
			double longitude = Math.atan2(position.getY(), position.getX());
			double fromDate = universalHours + Math.toDegrees(longitude) / 15.0;
			// Local noon is where the position's azimuth matches the Sun's; each 15 degrees of
			// separation is one hour.
			double fromSun = 12.0 + Math.toDegrees(longitude - Math.atan2(sun.getY(), sun.getX())) / 15.0;
			// IEEEremainder wraps the difference into [-12, 12] hours before taking its size.
			hourDifferences.add(Math.abs(Math.IEEEremainder(fromDate - fromSun, 24.0)));
			// The returned density of 1e-15 leaves the single-orbit geometry almost undisturbed by
			// drag.
			return 1e-15;
		}));
		calculation.setOrbitCountLimit(1);
		calculation.computeLifetime(null);
		double span = radii.stream().mapToDouble(Double::doubleValue).max().getAsDouble() - radii.stream().mapToDouble(Double::doubleValue).min().getAsDouble();
		// cos 2u spans [-1, 1], so the radius span is 2 × 3/16 = 0.375 J2 R² / a, about 2.06 km
		// for a = 8000 km, checked to 50 m.
		assertEquals(0.375 * J2 * radius * radius / a, span, 50.0);
		// The Sun formula of the engine keeps within the equation of time (a quarter hour).
		assertTrue(hourDifferences.stream().allMatch(hours -> hours < 0.25), hourDifferences.toString());
	}
}
