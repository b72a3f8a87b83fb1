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
import java.util.function.Function;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Job J10: partial derivatives of the accelerations with respect to the integrated position, against central finite
 * differences of the accelerations. The integration point is moved by setting the propagator's state, as the
 * propagator does while it integrates. (The gravity forces do not depend on the velocity; the integration point, the
 * independent variable these files offer, has the three position components.)
 */
@ExtendWith(LicenseExtension.class)
public class PartialDerivativesTest {
	private static final JulianDate EPOCH = new JulianDate(new GregorianDate(2021, 3, 20, 12, 0, 0.0), TimeStandard.getCoordinatedUniversalTime());
	private static final Cartesian POSITION = new Cartesian(5.0e6, -3.0e6, 3.5e6);
	private static final Cartesian VELOCITY = new Cartesian(1.0e3, 6.0e3, 3.0e3);

	@Test
	public void newtonianPointAndItsForcesHavePartialsMatchingCentralDifferences() throws Exception {
		PropagationNewtonianPoint element = element();
		CentralBodiesFacet bodies = CentralBodiesFacet.getFromContext();
		SphericalHarmonicGravityModel model = SphericalHarmonicGravityModel.readFrom(SphericalHarmonicGravityTest.resource("gravity-j2.grv"));
		SphericalHarmonicGravity gravity = new SphericalHarmonicGravity(element.getIntegrationPoint(),
				new SphericalHarmonicGravityField(model, 2, 0, 2, 0, true, SphericalHarmonicsTideType.NONE));
		SphericalHarmonicGravity j2 = new SphericalHarmonicGravity(element.getIntegrationPoint(),
				new SphericalHarmonicGravityField(model, 2, 0, 2, 0, false, SphericalHarmonicsTideType.NONE));
		ThirdBodyGravity thirdBody = new ThirdBodyGravity(element.getIntegrationPoint());
		thirdBody.addThirdBody("Sun", bodies.getSun().getCenterOfMassPoint(), bodies.getSun().getGravitationalParameter());
		thirdBody.addThirdBody("Moon", bodies.getMoon().getCenterOfMassPoint(), bodies.getMoon().getGravitationalParameter());
		element.getAppliedForces().add(gravity);
		element.getAppliedForces().add(thirdBody);
		EvaluatorGroup group = new EvaluatorGroup();
		ParameterEvaluator<PropagationEvaluationInformation> state = startPropagator(element, group);

		assertMatchesCentralDifferences(element, element, state, group, 1.0, r -> {
			double[] derivatives = new double[3];
			element.getDerivatives(group).addDerivatives(EPOCH, DerivativeMode.FULL_EVALUATION, new PropagationStateArray(derivatives, new int[] {0, 1, 2}));
			return new Cartesian(derivatives[0], derivatives[1], derivatives[2]);
		});
		assertMatchesCentralDifferences(element, gravity, state, group, 1.0, r -> gravity.getForceEvaluator(group).evaluate(EPOCH));
		assertMatchesCentralDifferences(element, j2, state, group, 1.0, r -> j2.getForceEvaluator(group).evaluate(EPOCH));
		assertMatchesCentralDifferences(element, thirdBody, state, group, 1.0e3, r -> thirdBody.getForceEvaluator(group).evaluate(EPOCH));
	}

	@Test
	public void tesseralFieldPartialsMatchCentralDifferences() throws Exception {
		PropagationNewtonianPoint element = element();
		SphericalHarmonicGravityModel model = SphericalHarmonicGravityModel.readFrom(SphericalHarmonicGravityTest.resource("gravity-normalized.grv"));
		SphericalHarmonicGravity gravity = new SphericalHarmonicGravity(element.getIntegrationPoint(),
				new SphericalHarmonicGravityField(model, 3, 2, 3, 2, false, SphericalHarmonicsTideType.NONE));
		element.getAppliedForces().add(new TwoBodyGravity(element.getIntegrationPoint()));
		element.getAppliedForces().add(gravity);
		EvaluatorGroup group = new EvaluatorGroup();
		ParameterEvaluator<PropagationEvaluationInformation> state = startPropagator(element, group);
		assertMatchesCentralDifferences(element, gravity, state, group, 1.0, r -> gravity.getForceEvaluator(group).evaluate(EPOCH));
	}

	private static PropagationNewtonianPoint element() {
		PropagationNewtonianPoint element = new PropagationNewtonianPoint("sat", CentralBodiesFacet.getFromContext().getEarth().getInertialFrame(), POSITION, VELOCITY);
		element.setMass(new ScalarFixed(500.0));
		return element;
	}

	/** Builds the propagator, which ties the integration point to the state, and returns the evaluator holding the state. */
	private static ParameterEvaluator<PropagationEvaluationInformation> startPropagator(PropagationNewtonianPoint element, EvaluatorGroup group) {
		NumericalPropagatorDefinition definition = new NumericalPropagatorDefinition();
		definition.getIntegrationElements().add(element);
		definition.setEpoch(EPOCH);
		definition.createPropagatorWithoutComputingAuxiliaryState(group);
		return definition.getStateParameter().getEvaluator(group);
	}

	private static void moveTo(ParameterEvaluator<PropagationEvaluationInformation> state, Cartesian r) {
		double[] values = {r.getX(), r.getY(), r.getZ(), VELOCITY.getX(), VELOCITY.getY(), VELOCITY.getZ()};
		state.setValue(new PropagationEvaluationInformation(DerivativeMode.FULL_EVALUATION, EPOCH, 0.0, values, new double[6]));
	}

	/** Compares the 3x3 partials of {@code subject} with respect to the integration point with central differences of step h. */
	private static void assertMatchesCentralDifferences(PropagationNewtonianPoint element, IPartialDifferentiable subject, ParameterEvaluator<PropagationEvaluationInformation> state,
			EvaluatorGroup group, double h, Function<Cartesian, Cartesian> acceleration) {
		List<IPartialDifferentiable> variables = List.of((IPartialDifferentiable)element.getIntegrationPoint());
		moveTo(state, POSITION);
		Matrix partials = subject.getPartialDerivativesEvaluator(variables, group).evaluate(EPOCH);
		double[][] expected = new double[3][3];
		double[][] actual = new double[3][3];
		double norm = 0.0;
		double error = 0.0;
		for (int j = 0; j < 3; j++) {
			Cartesian step = new Cartesian(j == 0 ? h : 0.0, j == 1 ? h : 0.0, j == 2 ? h : 0.0);
			moveTo(state, POSITION.add(step));
			Cartesian plus = acceleration.apply(POSITION.add(step));
			moveTo(state, POSITION.subtract(step));
			Cartesian minus = acceleration.apply(POSITION.subtract(step));
			Cartesian difference = plus.subtract(minus).divide(2.0 * h);
			double[] column = {difference.getX(), difference.getY(), difference.getZ()};
			for (int i = 0; i < 3; i++) {
				expected[i][j] = column[i];
				actual[i][j] = partials.get(i, j);
				norm = Math.max(norm, Math.abs(column[i]));
			}
		}
		for (int i = 0; i < 3; i++) {
			for (int j = 0; j < 3; j++) {
				error = Math.max(error, Math.abs(actual[i][j] - expected[i][j]));
			}
		}
		assertTrue(partials.getRowCount() == 3 && partials.getColumnCount() == 3 && error < 1.0e-6 * norm,
				subject.getClass().getSimpleName() + ": partials " + Arrays.deepToString(actual) + " differences " + Arrays.deepToString(expected));
	}
}
