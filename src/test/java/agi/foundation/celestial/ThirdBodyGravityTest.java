/*
 * Tests third-body gravity from the Sun, the Moon and a made-up body at a fixed inertial position
 * and date. The force evaluator's output is compared with the direct-minus-indirect formula
 * computed in acceleration. A repeated body name is refused only when the force evaluator is
 * requested. Cloning through a CopyContext must make the copy use the mapped body point. evaluate
 * binds the position parameter and evaluates at DATE with POSITION and zero velocity.
 */
package agi.foundation.celestial;

import agi.foundation.EvaluatorGroup;
import agi.foundation.LicenseExtension;
import agi.foundation.Localization;
import agi.foundation.Motion1;
import agi.foundation.PropertyInvalidException;
import agi.foundation.coordinates.Cartesian;
import agi.foundation.geometry.CartesianParameter;
import agi.foundation.geometry.GeometryTransformer;
import agi.foundation.geometry.ParameterizedPoint;
import agi.foundation.geometry.Point;
import agi.foundation.geometry.PointVectorToPoint;
import agi.foundation.geometry.ReferenceFrame;
import agi.foundation.geometry.VectorFixed;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.time.GregorianDate;
import agi.foundation.time.JulianDate;
import agi.foundation.time.TimeStandard;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Third-body gravity of the Sun and the Moon.
 */
@ExtendWith(LicenseExtension.class)
public class ThirdBodyGravityTest {
	private static final JulianDate DATE = new JulianDate(new GregorianDate(2021, 6, 1, 3, 0, 0.0), TimeStandard.getCoordinatedUniversalTime());
	/**
	 * About 41,500 km from the Earth's centre, in Earth inertial axes.
	 */
	private static final Cartesian POSITION = new Cartesian(-2.0e7, 3.5e7, 1.0e7);

	@Test
	public void sunAndMoonGiveTheThirdBodyAcceleration() {
		CentralBodiesFacet bodies = CentralBodiesFacet.getFromContext();
		ReferenceFrame inertial = bodies.getEarth().getInertialFrame();
		CartesianParameter position = new CartesianParameter();
		ThirdBodyGravity gravity = new ThirdBodyGravity(new ParameterizedPoint(position, inertial));
		gravity.addThirdBody("Sun", bodies.getSun().getCenterOfMassPoint(), bodies.getSun().getGravitationalParameter());
		gravity.addThirdBody("Moon", bodies.getMoon().getCenterOfMassPoint(), bodies.getMoon().getGravitationalParameter());

		// The expected value sums one term per body, each from the body's observed position at
		// DATE.
		Cartesian expected = thirdBody(bodies.getSun(), inertial).add(thirdBody(bodies.getMoon(), inertial));
		Cartesian actual = evaluate(gravity, position);
		// Agreement to 1e-12 of the expected magnitude.
		assertTrue(actual.subtract(expected).getMagnitude() < 1.0e-12 * expected.getMagnitude(), actual + " expected " + expected);
		// Guards the relative check: if the expected value were near zero, the tolerance above
		// would be too.
		assertTrue(expected.getMagnitude() > 1.0e-6, "the chosen position feels the bodies: " + expected);
	}

	@Test
	public void duplicateThirdBodyIsRefused() {
		CentralBody moon = CentralBodiesFacet.getFromContext().getMoon();
		ThirdBodyGravity gravity = new ThirdBodyGravity(new ParameterizedPoint(new CartesianParameter(), CentralBodiesFacet.getFromContext().getEarth().getInertialFrame()));
		gravity.addThirdBody("Moon", moon.getCenterOfMassPoint(), moon.getGravitationalParameter());
		// Adding the same name a second time does not itself throw. The refusal below comes when
		// the force evaluator is built.
		gravity.addThirdBody("Moon", moon.getCenterOfMassPoint(), moon.getGravitationalParameter());
		PropertyInvalidException refused = assertThrows(PropertyInvalidException.class, () -> gravity.getForceEvaluator(new EvaluatorGroup()));
		// The message ends with the localized duplicate-body text.
		assertTrue(refused.getMessage().endsWith(Localization.getGravitationalThirdBodiesCannotBeDuplicates()), refused.getMessage());
	}

	@Test
	public void copyTakesTheThirdBodyPointsThroughTheCopyContext() {
		ReferenceFrame inertial = CentralBodiesFacet.getFromContext().getEarth().getInertialFrame();
		// Two bodies 4e8 m from the Earth's centre, one on the x axis and one on the y axis.
		Point original = body(new Cartesian(4.0e8, 0.0, 0.0));
		Point replacement = body(new Cartesian(0.0, 4.0e8, 0.0));
		CartesianParameter position = new CartesianParameter();
		ThirdBodyGravity gravity = new ThirdBodyGravity(new ParameterizedPoint(position, inertial));
		gravity.addThirdBody("Body", original, 4.9e12);

		CopyContext context = new CopyContext();
		// The mapping makes the clone use replacement wherever the original refers to original.
		context.addObjectMapping(original, replacement);
		ThirdBodyGravity copy = (ThirdBodyGravity)gravity.clone(context);

		// Expected position of the replacement body, not the original. A copy that kept the
		// original point would give a different acceleration.
		Cartesian s = new Cartesian(0.0, 4.0e8, 0.0);
		Cartesian expected = acceleration(4.9e12, s, POSITION);
		Cartesian actual = evaluate(copy, position);
		// The copy must match to 1e-12 relative.
		assertEquals(0.0, actual.subtract(expected).getMagnitude(), 1.0e-12 * expected.getMagnitude(), "copy " + actual + " expected " + expected);
	}

	private static Point body(Cartesian position) {
		// A point at a fixed vector from the Earth's centre of mass in inertial axes, so it does
		// not move in that frame.
		return new PointVectorToPoint(new VectorFixed(CentralBodiesFacet.getFromContext().getEarth().getInertialFrame().getAxes(), position),
				CentralBodiesFacet.getFromContext().getEarth().getCenterOfMassPoint());
	}

	private static Cartesian evaluate(ThirdBodyGravity gravity, CartesianParameter position) {
		EvaluatorGroup group = new EvaluatorGroup();
		// Parameterizing on the position lets evaluate take POSITION, with zero velocity, at DATE.
		return group.parameterize(gravity.getForceEvaluator(group), position).evaluate(DATE, new Motion1<Cartesian>(POSITION, Cartesian.getZero()));
	}

	/** mu [(s - r)/|s - r|^3 - s/|s|^3] with the body's centre s seen from the Earth's centre in inertial axes. */
	private static Cartesian thirdBody(CentralBody body, ReferenceFrame inertial) {
		// The body's centre as seen in the Earth's inertial frame at DATE, with a fresh evaluator
		// group for this one evaluation.
		Cartesian s = GeometryTransformer.observePoint(body.getCenterOfMassPoint(), inertial, new EvaluatorGroup()).evaluate(DATE);
		return acceleration(body.getGravitationalParameter(), s, POSITION);
	}

	private static Cartesian acceleration(double mu, Cartesian s, Cartesian r) {
		// d runs from the satellite to the body. The indirect term in s then removes the body's
		// pull on the Earth's centre.
		Cartesian d = s.subtract(r);
		return d.multiply(mu / Math.pow(d.getMagnitude(), 3)).subtract(s.multiply(mu / Math.pow(s.getMagnitude(), 3)));
	}
}
