/*
 * Tests the force framework. A local model adds two others to one builder, and the tests check
 * constant and scaled forces. They check that the sum is reported in the Earth-fixed axes and
 * principal role, with the inertial perturbation rotated into those axes. They also check the
 * refusal to sum forces of different kinds, and ConstantForce's definition equality, hash and
 * clones.
 */
package agi.foundation.celestial;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import agi.foundation.EvaluatorGroup;
import agi.foundation.LicenseExtension;
import agi.foundation.Localization;
import agi.foundation.coordinates.Cartesian;
import agi.foundation.geometry.Axes;
import agi.foundation.geometry.Scalar;
import agi.foundation.geometry.VectorFixed;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.time.JulianDate;
import agi.foundation.time.TimeStandard;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/**
 * The force framework: constant and scaled forces, several forces combined into the axes of the
 * principal one, and the definition comparison and copies of force models.
 */
@ExtendWith(LicenseExtension.class)
class ForceModelTest {
    private static final JulianDate DATE = new JulianDate(2460390, 0.0, TimeStandard.getCoordinatedUniversalTime());
    private static final CentralBody EARTH = CentralBodiesFacet.getFromContext().getEarth();

    /** A user's force made of two others, in the order given. */
    private static final class TwoForces extends ForceModel {
        private final ForceModel m_first;
        private final ForceModel m_second;

        /**
         * The combined model is a principal Newtonian force.
         */
        TwoForces(ForceModel first, ForceModel second) {
            super(RoleOfForce.PRINCIPAL, KindOfForce.NEWTONIAN_FORCE);
            m_first = first;
            m_second = second;
        }

        @Override
        public void buildForceEvaluator(ResultantForceBuilder builder, EvaluatorGroup group) {
            m_first.buildForceEvaluator(builder, group);
            m_second.buildForceEvaluator(builder, group);
        }

        @Override
        protected boolean checkForSameDefinition(ForceModel other) {
            // Equal only to this same instance.
            return other == this;
        }

        @Override
        public Object clone(CopyContext context) {
            // Returns this instance instead of a copy.
            return this;
        }
    }

    /**
     * The tolerance bounds the distance between the vectors; the message is built only on failure.
     */
    private static void assertCartesian(Cartesian expected, Cartesian actual, double tolerance) {
        assertEquals(0.0, actual.subtract(expected).getMagnitude(), tolerance, () -> expected + " != " + actual);
    }

    @Test
    void forcesScaleAndAddAfterRotationIntoThePrincipalForcesAxes() {
        Axes inertial = EARTH.getInertialFrame().getAxes();
        Axes fixed = EARTH.getFixedFrame().getAxes();
        ConstantForce constant = new ConstantForce(inertial, new Cartesian(1.0, 2.0, 3.0));
        assertCartesian(new Cartesian(1.0, 2.0, 3.0), constant.getForceEvaluator().evaluate(DATE), 0.0);
        // Scaling (1, 2, 3) by 3 gives (3, 6, 9).
        ForceScaled scaled = new ForceScaled(constant, Scalar.toScalar(3.0), KindOfForce.NEWTONIAN_FORCE);
        assertCartesian(new Cartesian(3.0, 6.0, 9.0), scaled.getForceEvaluator().evaluate(DATE), 0.0);

        // The perturbation in inertial axes comes first, but the sum is given in the principal
        // force's Earth-fixed axes: (4,5,6) + Rz(GMST) (1,2,3), GMST by IAU 1982 with UT1 = UTC.
        ForceFromVector perturbation = new ForceFromVector(new VectorFixed(inertial, new Cartesian(1.0, 2.0, 3.0)), inertial,
                KindOfForce.NEWTONIAN_FORCE, RoleOfForce.PERTURBATION);
        TwoForces both = new TwoForces(perturbation, new ConstantForce(fixed, new Cartesian(4.0, 5.0, 6.0)));
        ForceEvaluator evaluator = both.getForceEvaluator();
        assertSame(fixed, evaluator.getDefinedIn());
        assertEquals(RoleOfForce.PRINCIPAL, evaluator.getRole());
        // Julian centuries since J2000 (JD 2451545.0).
        double tu = (DATE.getTotalDays() - 2451545.0) / 36525.0;
        // IAU 1982 GMST in seconds of time, without the cubic term, turned into radians by pi /
        // 43200, since 86400 s is 2 pi.
        double theta = (67310.54841 + (876600.0 * 3600.0 + 8640184.812866) * tu + 0.093104 * tu * tu) * Math.PI / 43200.0;
        // Rotating (1, 2, 3) about z by theta gives (cos + 2 sin, -sin + 2 cos, 3); adding (4, 5,
        // 6) makes z equal to 9.
        Cartesian expected = new Cartesian(4.0 + Math.cos(theta) + 2.0 * Math.sin(theta), 5.0 - Math.sin(theta) + 2.0 * Math.cos(theta), 9.0);
        assertCartesian(expected, evaluator.evaluate(DATE), 1e-9);
        // The force vector gives the same sum as the evaluator.
        assertCartesian(expected, both.getForceVector().getEvaluator().evaluate(DATE), 1e-9);

        // Forces of different kinds cannot be summed.
        ForceFromVector specific = new ForceFromVector(new VectorFixed(inertial, new Cartesian(1.0, 0.0, 0.0)), inertial,
                KindOfForce.NEWTONIAN_SPECIFIC_FORCE, RoleOfForce.PERTURBATION);
        // A Newtonian force and a specific force cannot be summed; the error comes when the
        // evaluator is built, not when TwoForces is constructed.
        IllegalStateException refused = assertThrows(IllegalStateException.class,
                () -> new TwoForces(constant, specific).getForceEvaluator());
        assertEquals(Localization.getForceNotOfSameKind(), refused.getMessage());
    }

    @Test
    void forceModelsCompareByDefinitionAndCopiesEvaluateThemselves() {
        Axes inertial = EARTH.getInertialFrame().getAxes();
        ConstantForce force = new ConstantForce(inertial, new Cartesian(1.0, 2.0, 3.0));
        ConstantForce same = new ConstantForce(inertial, new Cartesian(1.0, 2.0, 3.0));
        // The same axes and force give the same definition and the same definition hash.
        assertTrue(force.isSameDefinition(same));
        assertEquals(force.getDefinitionHashCode(), same.getDefinitionHashCode());
        // A single differing component makes the definitions differ.
        assertFalse(force.isSameDefinition(new ConstantForce(inertial, new Cartesian(1.0, 2.0, 4.0))));

        // A copy's force vector follows the copy, not the original.
        ConstantForce copy = (ConstantForce) force.clone(new CopyContext());
        // Only the copy is changed; its force vector then reports the new value.
        copy.setForce(new Cartesian(4.0, 5.0, 6.0));
        assertCartesian(new Cartesian(4.0, 5.0, 6.0), copy.getForceVector().getEvaluator().evaluate(DATE), 0.0);
    }
}
