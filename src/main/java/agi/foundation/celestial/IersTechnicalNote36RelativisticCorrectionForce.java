/*
 * Computes a relativistic perturbing acceleration on a target point moving about a central body.
 * The acceleration is a base term from the central body's gravitational parameter, plus an
 * optional Lense-Thirring term and an optional de Sitter term, each switched by a flag. The force
 * object holds eight definitional settings whose setters throw once frozen; these settings drive
 * the equality and hash checks. buildForceEvaluator validates the central body and target point,
 * then has the evaluator group create an evaluator through createEvaluator. That evaluator is
 * added to the builder's perturbation forces. createEvaluator observes every input in the central
 * body's inertial frame, so the nested evaluator can combine positions, velocities and the angular
 * momentum vector directly. The result is reported in those same inertial axes.
 */
package agi.foundation.celestial;

import agi.foundation.EvaluatorGroup;
import agi.foundation.Localization;
import agi.foundation.Motion1;
import agi.foundation.PropertyInvalidException;
import agi.foundation.compatibility.ArgumentNullException;
import agi.foundation.coordinates.Cartesian;
import agi.foundation.geometry.Axes;
import agi.foundation.geometry.GeometryTransformer;
import agi.foundation.geometry.Point;
import agi.foundation.geometry.PointEvaluator;
import agi.foundation.geometry.PointInReferenceFrame;
import agi.foundation.geometry.Vector;
import agi.foundation.geometry.VectorAngularVelocity;
import agi.foundation.geometry.VectorEvaluator;
import agi.foundation.geometry.VectorNormalized;
import agi.foundation.geometry.VectorScaled;
import agi.foundation.geometry.VectorTrueDisplacement;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.DefinitionalObject;
import agi.foundation.infrastructure.DependencyEnumerator;
import agi.foundation.infrastructure.EvaluatorHelper;
import agi.foundation.infrastructure.HashCode;
import agi.foundation.time.JulianDate;
import agi.foundation.time.TimeIntervalCollection;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class IersTechnicalNote36RelativisticCorrectionForce extends ForceModel {
	/**
	 * Takes the Sun from the current CentralBodiesFacet and enables both corrections, but leaves
	 * the target point and angular momentum vector null. Both must be set before an evaluator is
	 * built, or the non-null validations throw.
	 */
	public IersTechnicalNote36RelativisticCorrectionForce(CentralBody centralBody, double centralBodyGravitationalParameter, double solarGravitationalParameter) {
		this(null, centralBody, CentralBodiesFacet.getFromContext().getSun(), null,
			centralBodyGravitationalParameter, solarGravitationalParameter, true, true);
	}

	/**
	 * Both gravitational parameters start at zero, so every term is scaled to zero until they are
	 * set. With Lense-Thirring enabled and no angular momentum vector, evaluator creation throws.
	 */
	public IersTechnicalNote36RelativisticCorrectionForce(Point targetPoint) {
		this(
			targetPoint,
			CentralBodiesFacet.getFromContext().getEarth(),
			CentralBodiesFacet.getFromContext().getSun(),
			null,
			0,
			0,
			true,
			true);
	}

	public IersTechnicalNote36RelativisticCorrectionForce(Point targetPoint, CentralBody centralBody, CentralBody solarCentralBody, Vector centralBodyAngularMomentumPerUnitMass,
		double centralBodyGravitationalParameter, double solarGravitationalParameter, boolean useLenseThirringCorrection, boolean useDeSitterCorrection) {
		// Delegates to the no-argument constructor first, so the base ForceModel gets its
		// perturbation role and specific-force kind before any field is assigned.
		this();
		m_targetPoint = targetPoint;
		m_centralBody = centralBody;
		m_solarCentralBody = solarCentralBody;
		m_centralBodyAngularMomentumPerUnitMass = centralBodyAngularMomentumPerUnitMass;
		m_centralBodyGravitationalParameter = centralBodyGravitationalParameter;
		m_solarGravitationalParameter = solarGravitationalParameter;
		m_useLenseThirringCorrection = useLenseThirringCorrection;
		m_useDeSitterCorrection = useDeSitterCorrection;
	}

	public IersTechnicalNote36RelativisticCorrectionForce() {
		super(RoleOfForce.PERTURBATION, KindOfForce.NEWTONIAN_SPECIFIC_FORCE);
	}

	/**
	 * Reference-typed settings pass through context.updateReference so a copy context can redirect
	 * them. The two parameters and two flags are copied by value.
	 */
	protected IersTechnicalNote36RelativisticCorrectionForce(@Nonnull IersTechnicalNote36RelativisticCorrectionForce force, @Nonnull CopyContext context) {
		super(force, context);
		m_targetPoint = context.updateReference(force.m_targetPoint);
		m_centralBody = context.updateReference(force.m_centralBody);
		m_solarCentralBody = context.updateReference(force.m_solarCentralBody);
		m_centralBodyAngularMomentumPerUnitMass = context.updateReference(force.m_centralBodyAngularMomentumPerUnitMass);
		m_centralBodyGravitationalParameter = force.m_centralBodyGravitationalParameter;
		m_solarGravitationalParameter = force.m_solarGravitationalParameter;
		m_useLenseThirringCorrection = force.m_useLenseThirringCorrection;
		m_useDeSitterCorrection = force.m_useDeSitterCorrection;
	}

	@Override
	public Object clone(CopyContext context) {
		return new IersTechnicalNote36RelativisticCorrectionForce(this, context);
	}

	@Override
	protected final boolean checkForSameDefinition(ForceModel other) {
		// A non-matching type casts to null and fails at once. Otherwise all eight settings are
		// compared before the overload below gets the final say.
		IersTechnicalNote36RelativisticCorrectionForce force = other instanceof IersTechnicalNote36RelativisticCorrectionForce ? (IersTechnicalNote36RelativisticCorrectionForce)other : null;
		return force != null &&

		areSameDefinition(m_targetPoint, force.m_targetPoint) && areSameDefinition(m_centralBody, force.m_centralBody) &&
			areSameDefinition(m_solarCentralBody, force.m_solarCentralBody) &&
			areSameDefinition(m_centralBodyAngularMomentumPerUnitMass, force.m_centralBodyAngularMomentumPerUnitMass) &&
			areSameDefinition(m_centralBodyGravitationalParameter, force.m_centralBodyGravitationalParameter) &&
			areSameDefinition(m_solarGravitationalParameter, force.m_solarGravitationalParameter) && areSameDefinition(m_useLenseThirringCorrection, force.m_useLenseThirringCorrection) &&
			areSameDefinition(m_useDeSitterCorrection, force.m_useDeSitterCorrection) && checkForSameDefinition(force);
	}

	/**
	 * Returns true only when the other object's runtime class is exactly this class. As written, a
	 * subclass instance never matches unless the subclass overrides this method.
	 */
	protected boolean checkForSameDefinition(@Nullable IersTechnicalNote36RelativisticCorrectionForce force) {
		return force != null && force.getClass() == IersTechnicalNote36RelativisticCorrectionForce.class;
	}

	@Override
	protected int computeCurrentDefinitionHashCode() {
		// Starts from a fixed type seed and the base hash, then folds in every setting that
		// checkForSameDefinition compares, so equal definitions produce equal hashes.
		return HashCode.combine(new int[] {
			520113322, super.computeCurrentDefinitionHashCode(),
			DefinitionalObject.getDefinitionHashCode(m_centralBody),
			DefinitionalObject.getDefinitionHashCode(m_solarCentralBody),
			DefinitionalObject.getDefinitionHashCode(m_targetPoint),
			DefinitionalObject.getDefinitionHashCode(m_centralBodyAngularMomentumPerUnitMass),
			getDefinitionHashCode(m_centralBodyGravitationalParameter),
			getDefinitionHashCode(m_solarGravitationalParameter),
			getDefinitionHashCode(m_useLenseThirringCorrection),
			getDefinitionHashCode(m_useDeSitterCorrection)});
	}

	/**
	 * Only the four reference-typed settings are enumerated, because the doubles and flags have no
	 * dependencies of their own.
	 */
	public void enumerateDependencies(DependencyEnumerator enumerator) {
		super.enumerateDependencies(enumerator);

		enumerator.enumerate(m_centralBodyAngularMomentumPerUnitMass);
		enumerator.enumerate(m_centralBody);
		enumerator.enumerate(m_solarCentralBody);
		enumerator.enumerate(m_targetPoint);
	}

	public final Point getTargetPoint() {
		return m_targetPoint;
	}

	/**
	 * throwIfFrozen runs before the assignment, so a frozen force keeps its definition. Every
	 * setter below follows the same pattern.
	 */
	public final void setTargetPoint(Point value) {
		throwIfFrozen();
		m_targetPoint = value;
	}

	private Point m_targetPoint;

	public final double getCentralBodyGravitationalParameter() {
		return m_centralBodyGravitationalParameter;
	}

	public final void setCentralBodyGravitationalParameter(double value) {
		throwIfFrozen();
		m_centralBodyGravitationalParameter = value;
	}

	private double m_centralBodyGravitationalParameter;

	public final double getSolarGravitationalParameter() {
		return m_solarGravitationalParameter;
	}

	public final void setSolarGravitationalParameter(double value) {
		throwIfFrozen();
		m_solarGravitationalParameter = value;
	}

	private double m_solarGravitationalParameter;

	public final CentralBody getCentralBody() {
		return m_centralBody;
	}

	public final void setCentralBody(CentralBody value) {
		throwIfFrozen();
		m_centralBody = value;
	}

	private CentralBody m_centralBody;

	public final CentralBody getSolarCentralBody() {
		return m_solarCentralBody;
	}

	public final void setSolarCentralBody(CentralBody value) {
		throwIfFrozen();
		m_solarCentralBody = value;
	}

	private CentralBody m_solarCentralBody;

	public final Vector getCentralBodyAngularMomentumPerUnitMass() {
		return m_centralBodyAngularMomentumPerUnitMass;
	}

	public final void setCentralBodyAngularMomentumPerUnitMass(Vector value) {
		throwIfFrozen();
		m_centralBodyAngularMomentumPerUnitMass = value;
	}

	private Vector m_centralBodyAngularMomentumPerUnitMass;

	@Nonnull
	public static Vector routhsRuleAngularMomentumPerUnitMass(@Nonnull CentralBody centralBody) {

		// Takes the angular velocity of the body's fixed axes relative to its inertial axes. It is
		// scaled by 0.4 times the square of the shape's semimajor axis. For example, with a =
		// 6378137 m, 0.4·a² ≈ 1.6272e13 m², and a rotation rate of 7.292e-5 rad/s gives a
		// magnitude of about 1.187e9 m²/s.
		VectorAngularVelocity angularVelocity = new VectorAngularVelocity(centralBody.getFixedFrame().getAxes(), centralBody.getInertialFrame().getAxes());

		return new VectorScaled(angularVelocity, 0.4 * centralBody.getShape().getSemimajorAxisLength() * centralBody.getShape().getSemimajorAxisLength());
	}

	@Nonnull
	public static Vector scaledAngularVelocityAngularMomentumPerUnitMass(@Nonnull CentralBody centralBody, double scale) {

		// The angular velocity is normalized before scaling, so the result points along the
		// rotation axis with magnitude exactly equal to scale, whatever the rotation rate.
		VectorAngularVelocity angularVelocity = new VectorAngularVelocity(centralBody.getFixedFrame().getAxes(), centralBody.getInertialFrame().getAxes());

		VectorNormalized norm = new VectorNormalized(angularVelocity);

		return new VectorScaled(norm, scale);
	}

	public final boolean getUseLenseThirringCorrection() {
		return m_useLenseThirringCorrection;
	}

	public final void setUseLenseThirringCorrection(boolean value) {
		throwIfFrozen();
		m_useLenseThirringCorrection = value;
	}

	private boolean m_useLenseThirringCorrection;

	public final boolean getUseDeSitterCorrection() {
		return m_useDeSitterCorrection;
	}

	public final void setUseDeSitterCorrection(boolean value) {
		throwIfFrozen();
		m_useDeSitterCorrection = value;
	}

	private boolean m_useDeSitterCorrection;

	/**
	 * Only the central body and target point are checked here. The solar body and angular momentum
	 * vector are checked later in createEvaluator, and only when their flag is on. The evaluator
	 * is built through a group callback rather than directly.
	 */
	public void buildForceEvaluator(ResultantForceBuilder builder, EvaluatorGroup group) {
		if(builder == null) {
			throw new ArgumentNullException("builder");
		}
		if(group == null) {
			throw new ArgumentNullException("group");
		}

		PropertyInvalidException.validateNonNull(getCentralBody(), "CentralBody");
		PropertyInvalidException.validateNonNull(getTargetPoint(), "TargetPoint");

		ForceEvaluator forceEvaluator = group.createEvaluator(new EvaluatorGroup.Callback0<ForceEvaluator>(this, "createEvaluator", EvaluatorGroup.class) {
			public ForceEvaluator invoke(EvaluatorGroup group) {
				return IersTechnicalNote36RelativisticCorrectionForce.this.createEvaluator(group);
			}
		});

		builder.getPerturbationForces().add(forceEvaluator);
	}

	@Nonnull
	private ForceEvaluator createEvaluator(@Nonnull EvaluatorGroup group) {
		VectorEvaluator cbMinusSunEvaluator = null;

		VectorEvaluator angularMomentumPerUnitMassEvaluator = null;

		// A null evaluator later means the de Sitter term is skipped. Identical solar and central
		// bodies would make their displacement zero, and that displacement's cube is a divisor in
		// the term.
		if(getUseDeSitterCorrection()) {
			PropertyInvalidException.validateNonNull(getSolarCentralBody(), "SolarCentralBody");

			if(m_solarCentralBody.isSameDefinition(m_centralBody)) {
				throw new IllegalStateException(Localization.getSunCannotBeCentralBodyWithDeSitter());
			}

			// Both centers of mass are observed in the central body's inertial frame. The
			// displacement and its rate therefore share the axes of the target's position and
			// velocity.
			PointInReferenceFrame sunFrame = new PointInReferenceFrame(m_solarCentralBody.getCenterOfMassPoint(), getCentralBody().getInertialFrame());

			PointInReferenceFrame cbFrame = new PointInReferenceFrame(getCentralBody().getCenterOfMassPoint(), getCentralBody().getInertialFrame());

			// The displacement runs between the Sun's center of mass and the central body's. Its
			// value and first derivative feed the de Sitter term.
			cbMinusSunEvaluator = new VectorTrueDisplacement(sunFrame, cbFrame).getEvaluator(group);
		}
		if(getUseLenseThirringCorrection()) {
			PropertyInvalidException.validateNonNull(getCentralBodyAngularMomentumPerUnitMass(), "CentralBodyAngularMomentumPerUnitMass");

			// Observing the vector in the inertial axes keeps its components consistent with pos
			// and vel in the cross and dot products of evaluate.
			angularMomentumPerUnitMassEvaluator = GeometryTransformer.observeVector(
				m_centralBodyAngularMomentumPerUnitMass,
				getCentralBody().getInertialFrame().getAxes(),
				group);
		}

		// The target is observed in the central body's inertial frame, so pos and vel in evaluate
		// are taken in that frame.
		PointEvaluator targetPointEvaluator = GeometryTransformer.observePoint(
			getTargetPoint(),
			getCentralBody().getInertialFrame(),
			group);

		// Null evaluators are passed through deliberately; the nested evaluator treats null as
		// "term disabled".
		return new RelativisticForceEvaluator(
			group,
			targetPointEvaluator,
			getCentralBody().getInertialFrame().getAxes(),
			cbMinusSunEvaluator,
			angularMomentumPerUnitMassEvaluator,
			m_centralBodyGravitationalParameter,
			m_solarGravitationalParameter);
	}

	/**
	 * Evaluates the combined relativistic acceleration at a time from the prepared evaluators and
	 * the two gravitational parameters. The optional evaluators decide which correction terms are
	 * added.
	 */
	private static final class RelativisticForceEvaluator extends ForceEvaluator {
		public RelativisticForceEvaluator(@Nonnull EvaluatorGroup group, @Nonnull PointEvaluator targetPointEvaluator, @Nonnull Axes definedInAxes,
			@Nullable VectorEvaluator cbMinusSunEvaluator, @Nullable VectorEvaluator angularMomentumPerUnitMassEvaluator, double gravitationalParameter, double solarGravitationalParameter) {
			super(group, RoleOfForce.PERTURBATION, KindOfForce.NEWTONIAN_SPECIFIC_FORCE);

			// Only these two inputs are required. The two optional evaluators may be null, and
			// evaluate checks them before use.
			if(targetPointEvaluator == null) {
				throw new ArgumentNullException("targetPointEvaluator");
			}
			if(definedInAxes == null) {
				throw new ArgumentNullException("definedInAxes");
			}

			m_targetPointEvaluator = targetPointEvaluator;
			m_cbMinusSunEvaluator = cbMinusSunEvaluator;
			m_angularMomentumPerUnitMassEvaluator = angularMomentumPerUnitMassEvaluator;
			m_definedIn = definedInAxes;
			m_gravitationalParameter = gravitationalParameter;
			m_solarGravitationalParameter = solarGravitationalParameter;
		}

		/**
		 * Copies the references first, then has updateEvaluatorReferences remap all four through
		 * the context.
		 */
		private RelativisticForceEvaluator(@Nonnull RelativisticForceEvaluator evaluator, @Nonnull CopyContext context) {
			super(evaluator, context);
			m_targetPointEvaluator = evaluator.m_targetPointEvaluator;
			m_cbMinusSunEvaluator = evaluator.m_cbMinusSunEvaluator;
			m_angularMomentumPerUnitMassEvaluator = evaluator.m_angularMomentumPerUnitMassEvaluator;
			m_definedIn = evaluator.m_definedIn;
			m_gravitationalParameter = evaluator.m_gravitationalParameter;
			m_solarGravitationalParameter = evaluator.m_solarGravitationalParameter;

			updateEvaluatorReferences(context);
		}

		@Override
		public void updateEvaluatorReferences(CopyContext context) {
			// context.updateReference is applied to the nullable evaluators as well as the
			// required ones, so all four references are remapped the same way.
			m_targetPointEvaluator = context.updateReference(m_targetPointEvaluator);
			m_cbMinusSunEvaluator = context.updateReference(m_cbMinusSunEvaluator);
			m_angularMomentumPerUnitMassEvaluator = context.updateReference(m_angularMomentumPerUnitMassEvaluator);
			m_definedIn = context.updateReference(m_definedIn);
		}

		@Override
		public Object clone(CopyContext context) {
			return new RelativisticForceEvaluator(this, context);
		}

		@Override
		protected void dispose(boolean disposing) {
			// The flag ensures the child evaluators are closed at most once. The optional ones are
			// null-checked, because disabled terms never created them.
			if(!m_isDisposed && disposing) {
				m_isDisposed = true;
				m_targetPointEvaluator.close();

				if(m_cbMinusSunEvaluator != null) {
					m_cbMinusSunEvaluator.close();
				}

				if(m_angularMomentumPerUnitMassEvaluator != null) {
					m_angularMomentumPerUnitMassEvaluator.close();
				}
			}
		}

		@Override
		public TimeIntervalCollection getAvailabilityIntervals(TimeIntervalCollection scenarioIntervals) {

			return EvaluatorHelper.getAvailabilityIntervals(scenarioIntervals, m_targetPointEvaluator, m_angularMomentumPerUnitMassEvaluator, m_cbMinusSunEvaluator);
		}

		@Override
		public boolean isAvailable(@Nonnull JulianDate time) {
			return EvaluatorHelper.allEvaluatorsAreAvailable(time, m_targetPointEvaluator, m_cbMinusSunEvaluator, m_angularMomentumPerUnitMassEvaluator);
		}

		@Override
		public boolean getIsTimeVarying() {

			return EvaluatorHelper.anyEvaluatorIsTimeVarying(m_targetPointEvaluator, m_angularMomentumPerUnitMassEvaluator, m_cbMinusSunEvaluator);
		}

		@Override
		public boolean getIsThreadSafe() {

			return EvaluatorHelper.allEvaluatorsAreThreadSafe(m_targetPointEvaluator, m_angularMomentumPerUnitMassEvaluator, m_cbMinusSunEvaluator);
		}

		@Nonnull
		public Cartesian evaluate(@Nonnull JulianDate time) {
			// target evaluator returns pos in inertial frame
			Motion1 targetMotion = m_targetPointEvaluator.evaluate(time, 1); // meters, m/s

			Cartesian pos = (Cartesian)targetMotion.getValue(); // meters
			double posmag2 = pos.getMagnitudeSquared(); // meters ^ 2
			// Builds r³ from the squared magnitude with one square root. For r² = 4e14 m², r = 2e7
			// m and r3 = 8e21 m³.
			double r3 = Math.sqrt(posmag2) * posmag2; // meters ^ 3

			Cartesian vel = (Cartesian)targetMotion.getFirstDerivative(); // m/s

			// Common factor GM/(c²r³). With GM = 3.986004418e14 m³/s² and r = 2e7 m, c²r³ ≈
			// 7.190e38, so gmrc2 ≈ 5.544e-25 m⁻².
			double gmrc2 = m_gravitationalParameter / (s_speedOfLightSquared * r3); // m^-2

			// For a circular orbit v² = GM/r ≈ 1.993e7 m²/s². Here 4GM/r ≈ 7.972e7 m²/s², so
			// coefVel ≈ 5.979e7 m²/s².
			double coefVel = 4 * m_gravitationalParameter / Math.sqrt(posmag2) - vel.getMagnitudeSquared(); // m^2 s^-2

			// Zero for a circular orbit, where position and velocity are perpendicular. In that
			// case only the radial part remains.
			double coefPos = 4 * pos.dot(vel); // m^2 s^-1

			// Base term gmrc2·(coefVel·r + coefPos·v). In the circular example this is
			// 5.544e-25·5.979e7·2e7 ≈ 6.63e-10 m/s² along +r.
			Cartesian accel = Cartesian.multiply(gmrc2, Cartesian.add(
				Cartesian.multiply(coefVel, pos), // m^3 s^-2
				(Cartesian.multiply(coefPos, vel)))); // m^3 s^-2

			// Lense-Thirring term: 2·gmrc2·[(3/r²)(r·J)(r×v) + v×J], where J is the angular
			// momentum per unit mass in inertial axes.
			if(m_angularMomentumPerUnitMassEvaluator != null) {
				Cartesian angularMomentumPerUnitMass = m_angularMomentumPerUnitMassEvaluator.evaluate(time); // m^2 s^-1
				Cartesian term1 =
					Cartesian.multiply(3 / posmag2 * pos.dot(angularMomentumPerUnitMass), // m^-2 * m^2 s^-1
						pos.cross(vel)); // * m m s^-1

				// Cross-product order matters: v×J has the opposite sign to J×v.
				Cartesian term2 = vel.cross(angularMomentumPerUnitMass);

				accel = Cartesian.add(accel, Cartesian.multiply(2 * gmrc2, Cartesian.add(term1, term2)));
			}

			// de Sitter term: 3·GMsun/(c²R³)·((R×Ṙ)×v). R is the displacement between the Sun and
			// the central body, and Ṙ is its first derivative.
			if(m_cbMinusSunEvaluator != null) {
				Motion1 posmotionv2 = m_cbMinusSunEvaluator.evaluate(time, 1);
				Cartesian posv2dot = (Cartesian)posmotionv2.getFirstDerivative();

				Cartesian posvec = (Cartesian)posmotionv2.getValue();

				// R³ is formed as the squared magnitude times the magnitude, mirroring r3 above.
				double coefPv2 = 3 * (m_solarGravitationalParameter / (s_speedOfLightSquared * posvec.getMagnitudeSquared() * posvec.getMagnitude()));

				// The cross products are evaluated left to right: (R×Ṙ) first, then crossed with
				// the target velocity.
				Cartesian posvel = posvec.cross(posv2dot).cross(vel);
				Cartesian finalDeSitterTerm = Cartesian.multiply(coefPv2, posvel);
				accel = Cartesian.add(accel, finalDeSitterTerm);

			}
			return accel;
		}

		@Override
		public Axes getDefinedIn() {
			// Returned acceleration components are expressed in these axes, which are the central
			// body's inertial axes passed in by createEvaluator.
			return m_definedIn;
		}

		/**
		 * Set on the first disposing call so later calls leave the child evaluators alone.
		 */
		private boolean m_isDisposed;

		@Nonnull
		private PointEvaluator m_targetPointEvaluator;

		@Nonnull
		private Axes m_definedIn;

		/**
		 * Null when Lense-Thirring is disabled; evaluate then skips that term.
		 */
		@Nullable
		private VectorEvaluator m_angularMomentumPerUnitMassEvaluator;

		/**
		 * Null when de Sitter is disabled; evaluate then skips that term.
		 */
		@Nullable
		private VectorEvaluator m_cbMinusSunEvaluator;

		/**
		 * Central body parameter used in gmrc2 and coefVel. Evaluate's unit comments take it in
		 * m³/s², with positions in meters.
		 */
		private double m_gravitationalParameter;

		/**
		 * Used only by the de Sitter term. A zero value removes that term's contribution even when
		 * its evaluator exists.
		 */
		private double m_solarGravitationalParameter;

		// speed of light squared, (m/s)^2
		private static double s_speedOfLightSquared = 8.987551787368176E16;
	}
}
