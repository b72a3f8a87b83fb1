/*
 * Checks spherical-harmonic gravity read from gravity files against closed-form results. The
 * acceleration tests build a field from a model at a chosen degree and order and evaluate its
 * force at a fixed-frame position at EPOCH. They compare the result with the analytic J2 term from
 * j2Acceleration or with another field. The propagation tests integrate one slightly eccentric
 * 7000 km orbit under the field alone and turn its states into Kozai-Izsak mean elements through
 * KozaiIzsakMeanElementsTest.elementsFromState. The last test checks the messages given when a
 * degree or order is out of range, both in a file and in a field's constructor.
 */
package agi.foundation.celestial;

import agi.foundation.EvaluatorGroup;
import agi.foundation.LicenseExtension;
import agi.foundation.Localization;
import agi.foundation.Motion1;
import agi.foundation.compatibility.ArgumentException;
import agi.foundation.compatibility.InvalidDataException;
import agi.foundation.coordinates.Cartesian;
import agi.foundation.coordinates.KozaiIzsakMeanElements;
import agi.foundation.coordinates.KozaiIzsakMeanElementsTest;
import agi.foundation.coordinates.ModifiedKeplerianElements;
import agi.foundation.geometry.CartesianParameter;
import agi.foundation.geometry.ParameterizedPoint;
import agi.foundation.geometry.ScalarFixed;
import agi.foundation.infrastructure.IParameterizedEvaluator1;
import agi.foundation.numericalmethods.RungeKuttaFehlberg78Integrator;
import agi.foundation.propagators.NumericalPropagator;
import agi.foundation.propagators.NumericalPropagatorDefinition;
import agi.foundation.propagators.PropagationNewtonianPoint;
import agi.foundation.time.Duration;
import agi.foundation.time.GregorianDate;
import agi.foundation.time.JulianDate;
import agi.foundation.time.TimeStandard;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import java.io.BufferedReader;
import java.io.StringReader;
import java.nio.file.Paths;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Spherical-harmonic gravity read from a gravity file.
 */
@ExtendWith(LicenseExtension.class)
public class SphericalHarmonicGravityTest {
	private static final double MU = 3.986004418e14;
	private static final double RADIUS = 6378137.0;
	/**
	 * Unnormalized J2 from the normalized degree-2 zonal magnitude: the factor sqrt(2n+1) =
	 * sqrt(5) for n = 2, so 4.8417e-4 × 2.2361 ≈ 1.0826e-3. The inline file in the tide test uses
	 * the same normalized value.
	 */
	private static final double J2 = 4.841653717360e-04 * Math.sqrt(5.0);
	/**
	 * Every acceleration evaluation and the propagator's epoch use this date.
	 */
	private static final JulianDate EPOCH = new JulianDate(new GregorianDate(2021, 3, 20, 12, 0, 0.0), TimeStandard.getCoordinatedUniversalTime());

	@Test
	public void j2FieldGivesTheAnalyticJ2Acceleration() throws Exception {
		SphericalHarmonicGravityModel model = SphericalHarmonicGravityModel.readFrom(resource("gravity-j2.grv"));
		Cartesian r = new Cartesian(4.0e6, -3.0e6, 4.5e6);
		Cartesian j2 = j2Acceleration(r, J2);
		// Central two-body term -mu r / |r|^3, needed for the total-field check below.
		Cartesian twoBody = r.multiply(-MU / Math.pow(r.getMagnitude(), 3));

		// With the fourth argument false the field gives only the non-central part, which must
		// match the analytic J2 term to 1e-12 relative. With true, the next check shows it also
		// adds the two-body term.
		Cartesian perturbation = accelerationInFixedFrame(new SphericalHarmonicGravityField(model, 2, 0, false, SphericalHarmonicsTideType.NONE), r);
		assertTrue(perturbation.subtract(j2).getMagnitude() < 1.0e-12 * j2.getMagnitude(), "J2 " + perturbation + " expected " + j2);
		Cartesian total = accelerationInFixedFrame(new SphericalHarmonicGravityField(model, 2, 0, true, SphericalHarmonicsTideType.NONE), r);
		assertTrue(total.subtract(j2.add(twoBody)).getMagnitude() < 1.0e-14 * twoBody.getMagnitude(), "total " + total);
	}

	@Test
	public void permanentTideAddsItsTermToJ2AlsoWhenSetAfterConstruction() throws Exception {
		SphericalHarmonicGravityModel model = SphericalHarmonicGravityModel.readFrom(resource("gravity-j2.grv"));
		Cartesian r = new Cartesian(4.0e6, -3.0e6, 4.5e6);
		Cartesian tideFree = accelerationInFixedFrame(new SphericalHarmonicGravityField(model, 2, 0, false, SphericalHarmonicsTideType.NONE), r);
		Cartesian withTide = accelerationInFixedFrame(new SphericalHarmonicGravityField(model, 2, 0, false, SphericalHarmonicsTideType.PERMANENT_TIDE_ONLY), r);
		// The file holds no permanent tide, so the zero-tide field has a normalized J2 larger by 4.20067548472e-9.
		Cartesian tide = j2Acceleration(r, 4.20067548472e-9 * Math.sqrt(5.0));
		// The change from NONE to PERMANENT_TIDE_ONLY must equal the J2 acceleration of that
		// increment alone, to 1e-6 of its size.
		assertTrue(withTide.subtract(tideFree).subtract(tide).getMagnitude() < 1.0e-6 * tide.getMagnitude(), withTide.subtract(tideFree) + " expected " + tide);

		SphericalHarmonicGravityField field = new SphericalHarmonicGravityField(model, 2, 0, false, SphericalHarmonicsTideType.NONE);
		// Switching the tide type on an existing field must give the same acceleration as passing
		// it to the constructor.
		field.setTideType(SphericalHarmonicsTideType.PERMANENT_TIDE_ONLY);
		assertEquals(0.0, accelerationInFixedFrame(field, r).subtract(withTide).getMagnitude(), 1.0e-3 * tide.getMagnitude());

		// A file whose header says, with the usual plural label, that it holds the permanent tide: a tide-free field removes it.
		SphericalHarmonicGravityModel withPermanentTide = read("Model TideJ2\nCentralBody Earth\nDegree 2\nOrder 0\nGM 3.986004418e14\nRefDistance 6378137.0\n"
				+ "Normalized Yes\nIncludesPermTides Yes\nBEGIN Coefficients\n 2 0 -4.841653717360e-04 0.0\nEND Coefficients\n");
		// Here the tide is already in the file, so asking for no tide takes it out. The result is
		// the tide-free acceleration minus the same increment.
		Cartesian removed = accelerationInFixedFrame(new SphericalHarmonicGravityField(withPermanentTide, 2, 0, false, SphericalHarmonicsTideType.NONE), r);
		assertTrue(removed.subtract(tideFree.subtract(tide)).getMagnitude() < 1.0e-6 * tide.getMagnitude(), tideFree.subtract(removed) + " expected " + tide);
	}

	@Test
	public void normalizedFileAndItsUnnormalizedTwinGiveTheSameAcceleration() throws Exception {
		SphericalHarmonicGravityModel normalized = SphericalHarmonicGravityModel.readFrom(resource("gravity-normalized.grv"));
		SphericalHarmonicGravityModel unnormalized = SphericalHarmonicGravityModel.readFrom(resource("gravity-unnormalized.grv"));
		Cartesian r = new Cartesian(-5.1e6, 2.2e6, -4.0e6);
		// Both fields use degree 3 and order 2, so the zonal, tesseral and sectoral terms of both
		// files are compared to 1e-12 relative.
		Cartesian a = accelerationInFixedFrame(new SphericalHarmonicGravityField(normalized, 3, 2, false, SphericalHarmonicsTideType.NONE), r);
		Cartesian b = accelerationInFixedFrame(new SphericalHarmonicGravityField(unnormalized, 3, 2, false, SphericalHarmonicsTideType.NONE), r);
		// A degree-2, order-0 field from the same file, used to show that the higher terms change
		// the result by more than 0.1 percent.
		Cartesian j2Only = accelerationInFixedFrame(new SphericalHarmonicGravityField(normalized, 2, 0, false, SphericalHarmonicsTideType.NONE), r);
		assertTrue(a.subtract(b).getMagnitude() < 1.0e-12 * a.getMagnitude(), a + " versus " + b);
		// The tesseral and degree-3 terms of the file really take part.
		assertTrue(a.subtract(j2Only).getMagnitude() > 1.0e-3 * a.getMagnitude());
	}

	@Test
	public void propagatedSatelliteShowsTheJ2NodeRate() throws Exception {
		SphericalHarmonicGravityModel model = SphericalHarmonicGravityModel.readFrom(resource("gravity-j2.grv"));
		NumericalPropagator propagator = propagator(new SphericalHarmonicGravityField(model, 2, 0, true, SphericalHarmonicsTideType.NONE));
		// The initial state and the state after one day are converted to Cartesian motion of the
		// element named "sat", then to mean elements.
		KozaiIzsakMeanElements start = meanElements(propagator.getConverter().convertState("sat", propagator.getInitialState()));
		KozaiIzsakMeanElements end = meanElements(propagator.getConverter().convertState("sat", propagator.propagate(Duration.fromDays(1.0))));

		double a = start.computeSemimajorAxis();
		double p = a * (1.0 - start.computeEccentricity() * start.computeEccentricity());
		// Secular J2 node rate: -3/2 n J2 (R/p)^2 cos i, with mean motion n = sqrt(mu/a^3) and
		// semilatus rectum p = a(1 - e^2), all from the starting mean elements.
		double expected = -1.5 * Math.sqrt(MU / (a * a * a)) * J2 * (RADIUS / p) * (RADIUS / p) * Math.cos(start.getInclination());
		// IEEEremainder folds the node change into [-pi, pi], so a wrap through 0 or 2 pi does not
		// add a full turn. Dividing by 86400 s gives a rate per second to match the expected
		// value.
		double measured = Math.IEEEremainder(end.getRightAscensionOfAscendingNode() - start.getRightAscensionOfAscendingNode(), 2.0 * Math.PI) / 86400.0;
		// Agreement to 0.2 percent of the predicted rate.
		assertEquals(expected, measured, 2.0e-3 * Math.abs(expected));
	}

	@Test
	public void meanElementsKeepAFarSteadierSemimajorAxisThanTheOsculatingOnes() throws Exception {
		SphericalHarmonicGravityModel model = SphericalHarmonicGravityModel.readFrom(resource("gravity-j2.grv"));
		NumericalPropagator propagator = propagator(new SphericalHarmonicGravityField(model, 2, 0, true, SphericalHarmonicsTideType.NONE));
		// Period of a 7000 km circular orbit, 2 pi sqrt(a^3/mu) ≈ 5828 s. Each of the 24 propagate
		// calls asks for about 243 s.
		double period = 2.0 * Math.PI * Math.sqrt(Math.pow(7.0e6, 3) / MU);
		// Each array holds {min, max} and is seeded with the extremes, so the first tracked value
		// sets both ends.
		double[] osculating = {Double.MAX_VALUE, -Double.MAX_VALUE};
		double[] mean = {Double.MAX_VALUE, -Double.MAX_VALUE};
		for (int i = 0; i < 24; i++) {
			Motion1<Cartesian> state = propagator.getConverter().convertState("sat", propagator.propagate(Duration.fromSeconds(period / 24.0)));
			ModifiedKeplerianElements elements = osculatingElements(state);
			// The osculating semimajor axis comes from the stored inverse. The mean one is
			// computed with the same J2 and radius.
			track(osculating, 1.0 / elements.getInverseSemimajorAxis());
			track(mean, new KozaiIzsakMeanElements(elements, true, J2, RADIUS).computeSemimajorAxis());
		}
		double osculatingSpread = osculating[1] - osculating[0];
		double meanSpread = mean[1] - mean[0];
		// The osculating semimajor axis must swing by more than 5 km, while the mean one varies by
		// less than 1 percent of that swing.
		assertTrue(osculatingSpread > 5.0e3, "osculating spread " + osculatingSpread);
		assertTrue(meanSpread < 0.01 * osculatingSpread, "mean spread " + meanSpread + ", osculating spread " + osculatingSpread);
	}

	@Test
	public void fileOrFieldWithABadDegreeOrOrderIsRefused() throws Exception {
		// Shared header with no Degree or Order lines. Each case appends its own, then a
		// coefficient block.
		String header = "Model Bad\nCentralBody Earth\nGM 3.986004418e14\nRefDistance 6378137.0\nNormalized Yes\n";
		InvalidDataException orderAboveDegree = assertThrows(InvalidDataException.class,
				() -> read(header + "Degree 2\nOrder 3\nBEGIN Coefficients\nEND Coefficients\n"));
		assertEquals(Localization.gravityDegreeLessThanOrder(2, 3), orderAboveDegree.getMessage());
		InvalidDataException degreeAboveFile = assertThrows(InvalidDataException.class,
				() -> read(header + "Degree 2\nOrder 1\nBEGIN Coefficients\n 3 0 1.0e-6 0.0\nEND Coefficients\n"));
		assertEquals(Localization.gravityDegreeGreaterThanFile(3, 2), degreeAboveFile.getMessage());
		InvalidDataException orderAboveFile = assertThrows(InvalidDataException.class,
				() -> read(header + "Degree 2\nOrder 1\nBEGIN Coefficients\n 2 2 1.0e-6 1.0e-6\nEND Coefficients\n"));
		assertEquals(Localization.gravityOrderGreaterThanFile(2, 1), orderAboveFile.getMessage());

		SphericalHarmonicGravityModel model = SphericalHarmonicGravityModel.readFrom(resource("gravity-j2.grv"));
		// The model holds degree 2 only, so a field asking for degree 3 is refused. Its message
		// starts with the same text as the file error.
		ArgumentException degree = assertThrows(ArgumentException.class,
				() -> new SphericalHarmonicGravityField(model, 3, 0, true, SphericalHarmonicsTideType.NONE));
		assertTrue(degree.getMessage().startsWith(Localization.gravityDegreeGreaterThanFile(3, 2)), degree.getMessage());
		ArgumentException order = assertThrows(ArgumentException.class,
				() -> new SphericalHarmonicGravityField(model, 2, 1, true, SphericalHarmonicsTideType.NONE));
		assertTrue(order.getMessage().startsWith(Localization.gravityOrderGreaterThanFile(1, 0)), order.getMessage());
	}

	/** The analytic J2 acceleration, for an unnormalized J2. */
	private static Cartesian j2Acceleration(Cartesian r, double j2) {
		double r2 = r.getMagnitudeSquared();
		// -3/2 J2 mu R^2 / r^5. The denominator r2 * r2 * sqrt(r2) builds r^5 without a pow call.
		double factor = -1.5 * j2 * MU * RADIUS * RADIUS / (r2 * r2 * Math.sqrt(r2));
		// zz = 5 z^2 / r^2. For the test position (4e6, -3e6, 4.5e6), r^2 = 45.25e12 and zz =
		// 101.25 / 45.25 ≈ 2.238.
		double zz = 5.0 * r.getZ() * r.getZ() / r2;
		// The x and y components carry (1 - zz), while z carries (3 - zz) because of the extra
		// term along the pole.
		return new Cartesian(factor * r.getX() * (1.0 - zz), factor * r.getY() * (1.0 - zz), factor * r.getZ() * (3.0 - zz));
	}

	private static SphericalHarmonicGravityModel read(String text) {
		return SphericalHarmonicGravityModel.readFrom(new BufferedReader(new StringReader(text)));
	}

	static String resource(String name) throws Exception {
		// Turns a classpath resource into a filesystem path string, the form readFrom takes here.
		return Paths.get(SphericalHarmonicGravityTest.class.getResource("/" + name).toURI()).toString();
	}

	/** The field's acceleration at a position given in the Earth's fixed frame, in which the field is defined. */
	private static Cartesian accelerationInFixedFrame(SphericalHarmonicGravityField field, Cartesian r) {
		// The position is a parameter, so one evaluator serves any position passed to evaluate.
		CartesianParameter position = new CartesianParameter();
		// The point is given in the Earth's fixed frame, so r is read as fixed-frame coordinates.
		SphericalHarmonicGravity gravity = new SphericalHarmonicGravity(new ParameterizedPoint(position, CentralBodiesFacet.getFromContext().getEarth().getFixedFrame()), field);
		EvaluatorGroup group = new EvaluatorGroup();
		// Parameterizing the force evaluator on the position makes evaluate take the motion as an
		// extra argument.
		IParameterizedEvaluator1<Motion1<Cartesian>, Cartesian> evaluator = group.parameterize(gravity.getForceEvaluator(group), position);
		// Only the position is supplied. Velocity is passed as zero.
		return evaluator.evaluate(EPOCH, new Motion1<Cartesian>(r, Cartesian.getZero()));
	}

	/** A 7000 km orbit inclined 51.6 degrees, slightly eccentric, under the field alone. */
	private static NumericalPropagator propagator(SphericalHarmonicGravityField field) {
		// Circular speed at 7000 km is sqrt(mu/r) ≈ 7546 m/s. Adding 1 percent, about 7621 m/s,
		// makes the start a perigee of a slightly eccentric orbit.
		double speed = Math.sqrt(MU / 7.0e6) * 1.01;
		PropagationNewtonianPoint element = new PropagationNewtonianPoint("sat", CentralBodiesFacet.getFromContext().getEarth().getInertialFrame(),
				new Cartesian(7.0e6, 0.0, 0.0), new Cartesian(0.0, speed * Math.cos(Math.toRadians(51.6)), speed * Math.sin(Math.toRadians(51.6))));
		// The gravity acts at the element's integration point, so it follows the propagated
		// position.
		element.getAppliedForces().add(new SphericalHarmonicGravity(element.getIntegrationPoint(), field));
		// A 500 kg mass is set on the element.
		element.setMass(new ScalarFixed(500.0));
		NumericalPropagatorDefinition definition = new NumericalPropagatorDefinition();
		definition.getIntegrationElements().add(element);
		definition.setIntegrator(new RungeKuttaFehlberg78Integrator());
		definition.setEpoch(EPOCH);
		return definition.createPropagatorWithoutComputingAuxiliaryState(new EvaluatorGroup());
	}

	private static KozaiIzsakMeanElements meanElements(Motion1<Cartesian> state) {
		// Uses the same J2 and radius as the rate and spread checks, so both sides of each
		// comparison share one model.
		return new KozaiIzsakMeanElements(osculatingElements(state), true, J2, RADIUS);
	}

	private static void track(double[] range, double value) {
		// Widens the {min, max} range to include the value.
		range[0] = Math.min(range[0], value);
		range[1] = Math.max(range[1], value);
	}

	private static ModifiedKeplerianElements osculatingElements(Motion1<Cartesian> state) {
		// Osculating elements come from the shared textbook conversion in
		// KozaiIzsakMeanElementsTest.
		return KozaiIzsakMeanElementsTest.elementsFromState(state.getValue(), state.getFirstDerivative());
	}
}
