/*
 * Checks the analytic 3x6 acceleration partials of a propagated point, of spherical-harmonic
 * gravity and of third-body gravity against central differences of the accelerations themselves.
 * Each test builds an element, attaches its forces, then calls startPropagator before any
 * evaluation, because building the propagator links the integration point to the state parameter.
 * moveTo writes a shifted position and velocity into that parameter's evaluator, so every force
 * evaluated through the same EvaluatorGroup sees the moved point. assertMatchesCentralDifferences
 * returns the state to the nominal one, takes the analytic partials, then steps each of the six
 * coordinates both ways.
 */
package agi.foundation.celestial;

import agi.foundation.EvaluatorGroup;
import agi.foundation.LicenseExtension;
import agi.foundation.coordinates.Cartesian;
import agi.foundation.coordinates.Matrix;
import agi.foundation.geometry.ScalarFixed;
import agi.foundation.infrastructure.ParameterEvaluator;
import agi.foundation.numericalmethods.DerivativeMode;
import agi.foundation.numericalmethods.advanced.IPartialDifferentiable;
import agi.foundation.propagators.NumericalPropagatorDefinition;
import agi.foundation.propagators.PropagationNewtonianPoint;
import agi.foundation.propagators.PropagationStateArray;
import agi.foundation.propagators.advanced.PropagationEvaluationInformation;
import agi.foundation.time.GregorianDate;
import agi.foundation.time.JulianDate;
import agi.foundation.time.TimeStandard;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Partial derivatives of the accelerations with respect to the integrated position and velocity, against
 * central finite differences of the accelerations. The integration point is moved by setting the propagator's state,
 * as the propagator does while it integrates. Gravity does not depend on the velocity: its velocity columns and their
 * differences are zero.
 */
@ExtendWith(LicenseExtension.class)
public class PartialDerivativesTest {
	/**
	 * Used both as the propagator epoch and as the time of every evaluation, so the differences
	 * vary only position or velocity.
	 */
	private static final JulianDate EPOCH = new JulianDate(new GregorianDate(2021, 3, 20, 12, 0, 0.0), TimeStandard.getCoordinatedUniversalTime());
	/**
	 * Nominal position in metres, radius about 6.8e6 m; every difference is taken about this
	 * point.
	 */
	private static final Cartesian POSITION = new Cartesian(5.0e6, -3.0e6, 3.5e6);
	/**
	 * Nominal velocity in m/s, magnitude about 6.78e3 m/s.
	 */
	private static final Cartesian VELOCITY = new Cartesian(1.0e3, 6.0e3, 3.0e3);

	@Test
	public void newtonianPointAndItsForcesHavePartialsMatchingCentralDifferences() throws Exception {
		PropagationNewtonianPoint element = element();
		CentralBodiesFacet bodies = CentralBodiesFacet.getFromContext();
		// The zonal-only model file makes the first test exercise the field without tesseral
		// terms.
		SphericalHarmonicGravityModel model = SphericalHarmonicGravityModel.readFrom(SphericalHarmonicGravityTest.resource("gravity-j2.grv"));
		SphericalHarmonicGravity gravity = new SphericalHarmonicGravity(element.getIntegrationPoint(),
				new SphericalHarmonicGravityField(model, 2, 0, 2, 0, true, SphericalHarmonicsTideType.NONE));
		ThirdBodyGravity thirdBody = new ThirdBodyGravity(element.getIntegrationPoint());
		// The Sun and the Moon each perturb through their own centre-of-mass point and
		// gravitational parameter.
		thirdBody.addThirdBody("Sun", bodies.getSun().getCenterOfMassPoint(), bodies.getSun().getGravitationalParameter());
		thirdBody.addThirdBody("Moon", bodies.getMoon().getCenterOfMassPoint(), bodies.getMoon().getGravitationalParameter());
		element.getAppliedForces().add(gravity);
		element.getAppliedForces().add(thirdBody);
		EvaluatorGroup group = new EvaluatorGroup();
		// Must follow the force additions, since the propagator is built from the element as it
		// stands then.
		ParameterEvaluator<PropagationEvaluationInformation> state = startPropagator(element, group);

		// The element's own partials are checked against its summed acceleration, as read by
		// acceleration().
		assertMatchesCentralDifferences(element, element, state, group, 1.0, () -> acceleration(element, group));
		assertMatchesCentralDifferences(element, gravity, state, group, 1.0, () -> gravity.getForceEvaluator(group).evaluate(EPOCH));
		// A 1 km step here: per metre the tidal acceleration of the distant bodies changes so
		// little that a 1 m difference would be lost in the rounding of the accelerations, while
		// at 1 km the truncation error stays small.
		assertMatchesCentralDifferences(element, thirdBody, state, group, 1.0e3, () -> thirdBody.getForceEvaluator(group).evaluate(EPOCH));
	}

	@Test
	public void tesseralFieldAndTwoBodyPartialsMatchCentralDifferences() throws Exception {
		PropagationNewtonianPoint element = element();
		SphericalHarmonicGravityModel model = SphericalHarmonicGravityModel.readFrom(SphericalHarmonicGravityTest.resource("gravity-normalized.grv"));
		SphericalHarmonicGravity gravity = new SphericalHarmonicGravity(element.getIntegrationPoint(),
				new SphericalHarmonicGravityField(model, 3, 2, 3, 2, false, SphericalHarmonicsTideType.NONE));
		// Two-body gravity is added first, so the element's total holds both the central term and
		// the field.
		element.getAppliedForces().add(new TwoBodyGravity(element.getIntegrationPoint()));
		element.getAppliedForces().add(gravity);
		EvaluatorGroup group = new EvaluatorGroup();
		ParameterEvaluator<PropagationEvaluationInformation> state = startPropagator(element, group);
		assertMatchesCentralDifferences(element, gravity, state, group, 1.0, () -> gravity.getForceEvaluator(group).evaluate(EPOCH));
		// The element sums the two-body partials with the field's.
		assertMatchesCentralDifferences(element, element, state, group, 1.0, () -> acceleration(element, group));
	}

	/** The element's acceleration, as the propagator asks for it. */
	private static Cartesian acceleration(PropagationNewtonianPoint element, EvaluatorGroup group) {
		// Buffer that starts at zero; the index array places the element's outputs in slots 0 to
		// 2, which are read back as the acceleration.
		double[] derivatives = new double[3];
		element.getDerivatives(group).addDerivatives(EPOCH, DerivativeMode.FULL_EVALUATION, new PropagationStateArray(derivatives, new int[] {0, 1, 2}));
		return new Cartesian(derivatives[0], derivatives[1], derivatives[2]);
	}

	private static PropagationNewtonianPoint element() {
		// Same integration frame as the velocity vector that assertMatchesCentralDifferences
		// differentiates against.
		PropagationNewtonianPoint element = new PropagationNewtonianPoint("sat", CentralBodiesFacet.getFromContext().getEarth().getInertialFrame(), POSITION, VELOCITY);
		element.setMass(new ScalarFixed(500.0));
		return element;
	}

	/** Builds the propagator, which ties the integration point to the state, and returns the evaluator holding the state. */
	private static ParameterEvaluator<PropagationEvaluationInformation> startPropagator(PropagationNewtonianPoint element, EvaluatorGroup group) {
		NumericalPropagatorDefinition definition = new NumericalPropagatorDefinition();
		definition.getIntegrationElements().add(element);
		definition.setEpoch(EPOCH);
		// The auxiliary state is not computed; only the binding of the state parameter is needed.
		definition.createPropagatorWithoutComputingAuxiliaryState(group);
		// Taken from the same group as the forces, so values set on it reach their evaluators.
		return definition.getStateParameter().getEvaluator(group);
	}

	private static void moveTo(ParameterEvaluator<PropagationEvaluationInformation> state, Cartesian r, Cartesian v) {
		// Position first, then velocity, in the order of the element's six integrated values.
		double[] values = {r.getX(), r.getY(), r.getZ(), v.getX(), v.getY(), v.getZ()};
		// Zero time offset and a zero-filled derivative array; only the values matter to the
		// forces.
		state.setValue(new PropagationEvaluationInformation(DerivativeMode.FULL_EVALUATION, EPOCH, 0.0, values, new double[6]));
	}

	/**
	 * Compares the 3x6 partials of {@code subject} with respect to the integration point and its velocity with central
	 * differences of step h in position and 1 m/s in velocity.
	 */
	private static void assertMatchesCentralDifferences(PropagationNewtonianPoint element, IPartialDifferentiable subject, ParameterEvaluator<PropagationEvaluationInformation> state,
			EvaluatorGroup group, double h, Supplier<Cartesian> acceleration) {
		// Position first, then velocity, so columns 0 to 2 are position partials and 3 to 5
		// velocity partials.
		List<IPartialDifferentiable> variables = List.of((IPartialDifferentiable)element.getIntegrationPoint(),
				(IPartialDifferentiable)element.getIntegrationPoint().createVectorVelocity(element.getIntegrationFrame()));
		// A previous check leaves the state at its last negative step, so it is reset before the
		// analytic partials are taken.
		moveTo(state, POSITION, VELOCITY);
		Matrix partials = subject.getPartialDerivativesEvaluator(variables, group).evaluate(EPOCH);
		double[][] expected = new double[3][6];
		double[][] actual = new double[3][6];
		double norm = 0.0;
		double error = 0.0;
		for (int j = 0; j < 6; j++) {
			// Steps are h metres for the position columns and 1 m/s for the velocity columns.
			double size = j < 3 ? h : 1.0;
			// Picks the axis from j mod 3; for example, j = 4 gives (0, 1, 0), applied to the
			// velocity.
			Cartesian step = new Cartesian(j % 3 == 0 ? size : 0.0, j % 3 == 1 ? size : 0.0, j % 3 == 2 ? size : 0.0);
			moveTo(state, j < 3 ? POSITION.add(step) : POSITION, j < 3 ? VELOCITY : VELOCITY.add(step));
			Cartesian plus = acceleration.get();
			moveTo(state, j < 3 ? POSITION.subtract(step) : POSITION, j < 3 ? VELOCITY : VELOCITY.subtract(step));
			// (a(x+s) - a(x-s)) / (2 size), whose truncation error shrinks with the square of the
			// step.
			Cartesian difference = plus.subtract(acceleration.get()).divide(2.0 * size);
			double[] column = {difference.getX(), difference.getY(), difference.getZ()};
			for (int i = 0; i < 3; i++) {
				expected[i][j] = column[i];
				actual[i][j] = partials.get(i, j);
				// The tolerance is relative to the largest difference entry; zero velocity columns
				// add nothing to it.
				norm = Math.max(norm, Math.abs(column[i]));
				error = Math.max(error, Math.abs(actual[i][j] - column[i]));
			}
		}
		// With a 1e-6 relative bound, this passes only when at least one difference is nonzero,
		// since a zero norm leaves no error below it.
		assertTrue(partials.getRowCount() == 3 && partials.getColumnCount() == 6 && error < 1.0e-6 * norm,
				subject.getClass().getSimpleName() + ": partials " + Arrays.deepToString(actual) + " differences " + Arrays.deepToString(expected));
	}
}
