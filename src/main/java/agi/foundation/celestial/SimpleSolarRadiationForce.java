/*
 * Models solar radiation pressure on a spacecraft as a point-mass force of
 * luminosity*Cr*area/(4*pi*c*d^2). The force points away from the illuminating body and is scaled
 * by one minus an occultation factor. The public class holds the definitional Scalars and a
 * ScalarOccultation, which also supplies the target point, the illuminating body and an optional
 * frame; buildForceEvaluator and getPartialDerivativesEvaluator turn these into evaluators inside
 * an EvaluatorGroup. SrpAndCovarianceEvaluator computes the force and, once useForPartials has
 * been called, a 3x3 matrix of its partials with respect to position. SrpEvaluator exposes only
 * the force, while PositionPartial's DsrpDposEvaluator multiplies that matrix by the target
 * point's own partials. The properties are validated when evaluators are built, not when they are
 * set.
 */
package agi.foundation.celestial;

import agi.foundation.EvaluatorGroup;
import agi.foundation.Localization;
import agi.foundation.PropertyInvalidException;
import agi.foundation.SignalDirection;
import agi.foundation.celestial.internals.CartesianAndPartialDerivativeEvaluator;
import agi.foundation.celestial.internals.CartesianAndPartials;
import agi.foundation.compatibility.ArgumentNullException;
import agi.foundation.compatibility.ObjectHelper;
import agi.foundation.compatibility.annotations.Internal;
import agi.foundation.coordinates.Cartesian;
import agi.foundation.coordinates.DenseMatrix;
import agi.foundation.coordinates.Matrix;
import agi.foundation.coordinates.UnitCartesian;
import agi.foundation.geometry.Axes;
import agi.foundation.geometry.GeometryTransformer;
import agi.foundation.geometry.Point;
import agi.foundation.geometry.ReferenceFrame;
import agi.foundation.geometry.Scalar;
import agi.foundation.geometry.ScalarEvaluator;
import agi.foundation.geometry.ScalarFixed;
import agi.foundation.geometry.ScalarSum;
import agi.foundation.geometry.Vector;
import agi.foundation.geometry.VectorApparentDisplacement;
import agi.foundation.geometry.VectorEvaluator;
import agi.foundation.geometry.VectorInAxes;
import agi.foundation.geometry.VectorInverted;
import agi.foundation.geometry.VectorMagnitude;
import agi.foundation.geometry.VectorNormalized;
import agi.foundation.geometry.VectorTrueDisplacement;
import agi.foundation.geometry.VectorVelocity;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.DefinitionalObject;
import agi.foundation.infrastructure.DependencyEnumerator;
import agi.foundation.infrastructure.EvaluatorHelper;
import agi.foundation.infrastructure.HashCode;
import agi.foundation.numericalmethods.advanced.IPartialDifferentiable;
import agi.foundation.numericalmethods.advanced.PartialDerivativesEvaluator;
import agi.foundation.numericalmethods.advanced.PartialDerivativesSum;
import agi.foundation.time.JulianDate;
import agi.foundation.time.TimeIntervalCollection;

import java.util.List;

import javax.annotation.Nonnull;

/** Computes a point-mass solar radiation perturbation force acting on the Spacecraft. */
public class SimpleSolarRadiationForce extends ForceModel implements IPartialDifferentiable
{
	/**
	 * Supplies the eclipse fraction, the target point, the illuminating body and an optional
	 * inertial frame. getTargetPoint, getDefinedInAxes and getVectorType return null or a default
	 * when it is null.
	 */
	private ScalarOccultation m_occultation;
	/**
	 * Cr as set by the user. For CoefficientOfReflectivityType.BLACK_BODY the evaluators use Cr +
	 * 1 instead; for other types it is used unchanged.
	 */
	private Scalar m_reflectivity;
	private Scalar m_area;
	/**
	 * Set to the nominal solar luminosity in watts by the no-argument constructor, which every
	 * public constructor reaches.
	 */
	private Scalar m_luminosity;

	@Override
	public final int getDimension()
	{
		// The force and its position partials are three-component quantities, matching the 3x3
		// matrix built by SrpAndCovarianceEvaluator.
		return 3;
	}

	/**
	 * Leaves the occultation, reflectivity and area null. They must be set before an evaluator is
	 * built, because createSrpAndCovarianceEvaluator rejects nulls with PropertyInvalidException.
	 */
	public SimpleSolarRadiationForce()
	{
		super(RoleOfForce.PERTURBATION, KindOfForce.NEWTONIAN_FORCE);
		m_luminosity = new ScalarFixed(3.828e26);
		// Runs after the field initializer of m_coefficientOfReflectivityType, so instances built
		// here start with RADIATION_PRESSURE rather than getDefault().
		m_coefficientOfReflectivityType = CoefficientOfReflectivityType.RADIATION_PRESSURE;
	}

	/**
	 * Builds a dual-cone occultation from the current CentralBodiesFacet. The Sun is the
	 * illuminating body, the given point is the target, and the Earth and Moon are the occulting
	 * bodies. It then delegates to the occultation-based constructor.
	 */
	public SimpleSolarRadiationForce(Point spacecraftCenterOfMassPoint, Scalar coefficientOfReflectivity,
			Scalar referenceArea)
	{
		this(new ScalarOccultationDualCone(
				CentralBodiesFacet.getFromContext().getSun(),
				spacecraftCenterOfMassPoint,
				new CentralBody[] { CentralBodiesFacet.getFromContext().getEarth(), CentralBodiesFacet.getFromContext().getMoon() }),
			coefficientOfReflectivity, referenceArea);
	}

	public SimpleSolarRadiationForce(ScalarOccultation occultationFactor, Scalar coefficientOfReflectivity,
			Scalar referenceArea)
	{
		// Chains to the no-argument constructor first, so the default luminosity and reflectivity
		// type are in place before the three given values are stored.
		this();
		m_occultation = occultationFactor;
		m_reflectivity = coefficientOfReflectivity;
		m_area = referenceArea;
	}

	/**
	 * Maps each definitional reference through copyContext, so a deep copy can substitute copies
	 * of the Scalars and the occultation. The enum value is copied directly.
	 */
	protected SimpleSolarRadiationForce(@Nonnull SimpleSolarRadiationForce lhs, @Nonnull CopyContext copyContext)
	{
		super(lhs, copyContext);

		m_area = copyContext.updateReference(lhs.m_area);
		m_coefficientOfReflectivityType = lhs.m_coefficientOfReflectivityType;
		m_luminosity = copyContext.updateReference(lhs.m_luminosity);
		m_occultation = copyContext.updateReference(lhs.m_occultation);
		m_reflectivity = copyContext.updateReference(lhs.m_reflectivity);
	}

	@Override
	public Object clone(CopyContext copyContext)
	{
		return new SimpleSolarRadiationForce(this, copyContext);
	}

	@Override
	protected final boolean checkForSameDefinition(ForceModel other)
	{
		// Equal only if every definitional field matches and the class-specific overload accepts
		// srpOther. That overload runs last, after the cheaper field comparisons.
		SimpleSolarRadiationForce srpOther = other instanceof SimpleSolarRadiationForce ? (SimpleSolarRadiationForce)other : null;
		return srpOther != null &&
				areSameDefinition(m_area, srpOther.m_area) &&
				areSameDefinition(m_coefficientOfReflectivityType, srpOther.m_coefficientOfReflectivityType) &&
				areSameDefinition(m_reflectivity, srpOther.m_reflectivity) &&
				areSameDefinition(m_luminosity, srpOther.m_luminosity) &&
				areSameDefinition(m_occultation, srpOther.m_occultation) &&
				checkForSameDefinition(srpOther);
	}

	protected boolean checkForSameDefinition(SimpleSolarRadiationForce srpOther)
	{
		// Rejects any runtime class other than exactly SimpleSolarRadiationForce, so a subclass
		// must override this overload to be comparable.
		return srpOther != null && srpOther.getClass() == SimpleSolarRadiationForce.class;
	}

	/** {@inheritDoc} */
	@Override
	protected int computeCurrentDefinitionHashCode()
	{
		// Combines a fixed seed, the base hash and every field that checkForSameDefinition
		// compares, so objects with the same definition hash alike.
		return HashCode.combine(
				-1566441132,
				super.computeCurrentDefinitionHashCode(),
				getDefinitionHashCode(m_area),
				getDefinitionHashCode(m_coefficientOfReflectivityType),
				getDefinitionHashCode(m_luminosity),
				getDefinitionHashCode(m_occultation),
				getDefinitionHashCode(m_reflectivity));
	}

	@Override
	public void enumerateDependencies(DependencyEnumerator dependencyEnumerator)
	{
		// Reports the Scalar and occultation dependencies after the base ones. The reflectivity
		// type is a plain enum value and is not enumerated.
		super.enumerateDependencies(dependencyEnumerator);

		dependencyEnumerator.enumerate(m_area);
		dependencyEnumerator.enumerate(m_luminosity);
		dependencyEnumerator.enumerate(m_occultation);
		dependencyEnumerator.enumerate(m_reflectivity);
	}

	/** The partial eclipsing factor. */
	public final ScalarOccultation getOccultationFactor()
	{
		return m_occultation;
	}

	/**
	 * Replacing the occultation also changes the target point, illuminating body, frame and vector
	 * type, since all of them are read through it.
	 */
	public final void setOccultationFactor(ScalarOccultation value)
	{
		throwIfFrozen();
		 m_occultation = value;
	}

	public final Point getTargetPoint()
	{
		// A null occultation means there is no target yet; getPartialDerivativesEvaluator rejects
		// that case with PropertyInvalidException.
		if (getOccultationFactor() == null)
		{
			return null;
		}
		return getOccultationFactor().getTargetPoint();
	}

	/** The coefficient of reflectivity of the spacecraft. */
	public final Scalar getCoefficientOfReflectivity()
	{
		return m_reflectivity;
	}

	public final void setCoefficientOfReflectivity(Scalar value)
	{
		throwIfFrozen();
		 m_reflectivity = value;
	}

	/// <summary>
	/// The <see cref="Axes"/> that the force is defined in.
	/// </summary>
	public final Axes getDefinedInAxes()
	{
		if (getOccultationFactor() == null)
		{
			return null;
		}

		// Reads the illuminating body's inertial axes through the occultation.
		return getOccultationFactor().getIlluminatingBody().getInertialFrame().getAxes();
	}

	/** The type of coefficient of reflectivity to use when computing solar radiation pressure forces. */
	@Nonnull public final CoefficientOfReflectivityType getCoefficientOfReflectivityType()
	{
		return m_coefficientOfReflectivityType;
	}
	/**
	 * Initialized to getDefault(), but every constructor overwrites it: the public ones with
	 * RADIATION_PRESSURE through the no-argument constructor, and the copy constructor with the
	 * source's value.
	 */
	@Nonnull private CoefficientOfReflectivityType m_coefficientOfReflectivityType = CoefficientOfReflectivityType.getDefault();

	/**
	 * Changing the type switches whether the evaluators add one to the reflectivity before using
	 * it.
	 */
	public final void setCoefficientOfReflectivityType(@Nonnull CoefficientOfReflectivityType value)
	{
		throwIfFrozen();
		m_coefficientOfReflectivityType = value;
	}

	/** The reference area of the spacecraft. */
	public final Scalar getReferenceArea()
	{
		return m_area;
	}

	public final void setReferenceArea(Scalar value)
	{
		throwIfFrozen();
		m_area = value;
	}

	/** The corrections modifying the physical direction used in computing surface properties and celestial positions.
	 * 
	 */
	@Nonnull public final RadiationVectorType getVectorType()
	{
		if (getOccultationFactor() == null)
		{
			// Without an occultation, the corrected type is reported; getToSunVector would take
			// that branch too.
			return RadiationVectorType.CORRECT_FOR_LIGHT_TIME_DELAY_AND_ABERRATION;
		}
		return getOccultationFactor().getVectorType();
	}

	/** The luminosity of the Sun. */
	public final Scalar getLuminosity()
	{
		return m_luminosity;
	}

	public final void setLuminosity(Scalar value)
	{
		throwIfFrozen();
		m_luminosity = value;
	}

	/**
	 * Simple point-mass Solar Radiation Pressure (SRP) force, without eclipsing:
	 * <i> (luminosity*reflectivity*area/4/Pi/d^2)*(1/c)*unit(direction)</i>
	 *
	 * @param toSunDirection The direction along which the force acts; its magnitude is the distance to the Sun.
	 * @param reflectivity The coefficient of reflectivity of the object on which radiation pressure acts.
	 * @param area The reference area of the object on which radiation pressure acts.
	 * @param luminosity The luminosity of the Sun.
	 */
	@Deprecated
	@Internal
	@Nonnull public static Cartesian calculateUnOccultedForce(@Nonnull Cartesian toSunDirection, double reflectivity, double area, double luminosity)
	{
		// d holds the squared distance, so the denominator is 4*pi*r^2. Example: at 1.496e11 m
		// with luminosity 3.828e26, the flux is about 1361 W/m^2 and the pressure about 4.54e-6
		// N/m^2, which gives 4.54e-6 N for Cr 1 and area 1.
		double d = toSunDirection.getMagnitudeSquared();
		// 2.99792458e8 is the speed of light in m/s.
		double solarPressure = (luminosity / (4 * Math.PI * d) / 2.99792458e8 * reflectivity * area);
		// The result points along the input vector. evaluate passes the inverted to-Sun vector, so
		// the force points away from the Sun.
		return UnitCartesian.multiply(toSunDirection.normalize(), solarPressure);
	}

	@Override
	public void buildForceEvaluator(@Nonnull ResultantForceBuilder builder, @Nonnull EvaluatorGroup group)
	{
		if (builder == null)
		{
			throw new ArgumentNullException("builder");
		}
		if (group == null)
		{
			throw new ArgumentNullException("group");
		}

		// Creation goes through the group's callback rather than direct construction. The
		// resulting SrpEvaluator wraps the SrpAndCovarianceEvaluator obtained from the same group.
		builder.addForce(group.createEvaluator(new EvaluatorGroup.Callback0<ForceEvaluator>(this, "createEvaluator", new Class<?>[] { EvaluatorGroup.class }) {
			@Override
			public ForceEvaluator invoke(EvaluatorGroup group)
			{
				return SimpleSolarRadiationForce.this.createEvaluator(group);
			}
		}));
	}

	@Nonnull
	private ForceEvaluator createEvaluator(@Nonnull EvaluatorGroup group)
	{
		// Wraps the full force-and-partials evaluator so that the force builder sees only the
		// Cartesian force.
		return new SrpEvaluator(group, getSrpAndCovarianceEvaluator(group));
	}

	/**
	 * Evaluates the partial derivative vector.
	 *
	 * @param independentVariables The IPartialDifferentiable objects that are the independent variables of the PartialDerivativesEvaluator.
	 * @param group The evaluator group that contains the PartialDerivativesEvaluator.
	 * @return The PartialDerivativesEvaluator.
	 */
	@Override
	public final PartialDerivativesEvaluator getPartialDerivativesEvaluator(List<IPartialDifferentiable> independentVariables, EvaluatorGroup group)
	{
		if (independentVariables == null)
		{
			throw new ArgumentNullException("independentVariables");
		}
		if (group == null)
		{
			throw new ArgumentNullException("group");
		}
		// These checks run before any evaluator is created, so a missing occultation or target
		// point fails here rather than inside the callback.
		PropertyInvalidException.validateNonNull(getOccultationFactor(), "OccultationFactor");
		PropertyInvalidException.validateNonNull(getTargetPoint(), "TargetPoint");

		return group.createEvaluator(new EvaluatorGroup.Callback1<PartialDerivativesEvaluator, List<IPartialDifferentiable>>(this, "createPartialEvaluator", new Class<?>[] { EvaluatorGroup.class, List.class }) {
			@Override
			public PartialDerivativesEvaluator invoke(EvaluatorGroup group, List<IPartialDifferentiable> independentVariables)
			{
				return SimpleSolarRadiationForce.this.createPartialEvaluator(group, independentVariables);
			}
		}, independentVariables);
	}

	@Nonnull
	private PartialDerivativesEvaluator createPartialEvaluator(@Nonnull EvaluatorGroup group, @Nonnull List<IPartialDifferentiable> independentVariables)
	{
		Point targetPoint = getTargetPoint();
		// The chain rule in PositionPartial needs the target point's own partials, so a point
		// without them is rejected.
		IPartialDifferentiable targetPointAsPartialDifferentiable = targetPoint instanceof IPartialDifferentiable ? (IPartialDifferentiable)targetPoint : null;
		if (targetPointAsPartialDifferentiable == null)
		{
			throw new PropertyInvalidException("TargetPoint", Localization.getPropertyDoesNotImplementIPartialDifferentiable());
		}

		// Get the occultation factor
		IPartialDifferentiable occultationFactorPartial = m_occultation instanceof IPartialDifferentiable ? (IPartialDifferentiable)m_occultation : null;
		// The occultation must provide partials because the illumination factor 1 - occultation
		// depends on it.
		if (occultationFactorPartial == null)
		{
			throw new PropertyInvalidException("OccultationFactor", Localization.getPropertyDoesNotImplementIPartialDifferentiable());
		}

		// Builds 1 - occultation, the share of the force that is not blocked, matching the 1.0 -
		// occultationFactor scaling in SrpAndCovarianceEvaluator.evaluate. Example: an occultation
		// of 0.25 leaves 0.75 of the force.
		ScalarSum conicalIlluminationFactor = new ScalarSum(
			Scalar.toScalar(1.0),
			Scalar.multiply(Scalar.toScalar(-1.0), m_occultation));

		// Reflectivity, luminosity and area must each provide partials as well, since each is a
		// factor of the force and contributes its own term below.
		IPartialDifferentiable coefficientOfReflectivityPartials = m_reflectivity instanceof IPartialDifferentiable ? (IPartialDifferentiable)m_reflectivity : null;
		if (coefficientOfReflectivityPartials == null)
		{
			throw new PropertyInvalidException("CoefficientOfReflectivity", Localization.getPropertyDoesNotImplementIPartialDifferentiable());
		}

		IPartialDifferentiable luminosityPartials = m_luminosity instanceof IPartialDifferentiable ? (IPartialDifferentiable)m_luminosity : null;
		if (luminosityPartials == null)
		{
			throw new PropertyInvalidException("Luminosity", Localization.getPropertyDoesNotImplementIPartialDifferentiable());
		}

		IPartialDifferentiable areaPartials = m_area instanceof IPartialDifferentiable ? (IPartialDifferentiable)m_area : null;
		if (areaPartials == null)
		{
			throw new PropertyInvalidException("ReferenceArea", Localization.getPropertyDoesNotImplementIPartialDifferentiable());
		}

		// Collects one term per factor of the force plus a position term. The subject is set to
		// this force, so the sum stands for its partials.
		PartialDerivativesSum sum = new PartialDerivativesSum();
		sum.setSubject(this);
		// Uses the occultation's frame if it is set, otherwise the illuminating body's inertial
		// frame. createSrpAndCovarianceEvaluator makes the same choice, so the force and its
		// partials share one to-Sun vector.
		ReferenceFrame inertialFrame = getOccultationFactor().getInertialFrame() == null ? m_occultation.getIlluminatingBody().getInertialFrame() : m_occultation.getInertialFrame();
		Vector toSunFromSpacecraft = getToSunVector(getTargetPoint(), m_occultation.getIlluminatingBody().getCenterOfMassPoint(), inertialFrame);
		// The scaled vector built below is -unit(toSun)/(4*pi*c*d^2); multiplying it by
		// illumination, Cr, luminosity and area yields the force itself. Example: at d = 1.496e11
		// m the scale is about 1.19e-32 per m^2, and times 3.828e26 it gives about 4.54e-6.
		VectorMagnitude distanceToSun = new VectorMagnitude(toSunFromSpacecraft);
		// 3.7673031346177063e9 is 4 * pi times the speed of light in m/s.
		Vector unscaledVectorPartialsOfSeparationVector = Vector.multiply(
			new VectorNormalized(new VectorInverted(toSunFromSpacecraft)),
			Scalar.divide(
				Scalar.toScalar(1.0),
				Scalar.multiply(Scalar.multiply(
						Scalar.toScalar(3.7673031346177063e9),
					distanceToSun),
					distanceToSun)));

		// Indexes 0 to 3 follow the order of the trailing factor arguments: illumination,
		// reflectivity, luminosity and area. The reflectivity factor is Cr + 1 for the black-body
		// type, as in the force; d(Cr + 1)/dCr = 1 keeps the reflectivity partials as they are.
		Scalar cr = m_coefficientOfReflectivityType == CoefficientOfReflectivityType.BLACK_BODY ? Scalar.add(m_reflectivity, Scalar.toScalar(1.0)) : m_reflectivity;
		// Each term pairs one factor's partials with that factor's index among the four trailing
		// factors, so together they form the product-rule derivative of the scaled vector.
		sum.getPartialsToSum().add(new PartialOfScalarMultipleOfVector(unscaledVectorPartialsOfSeparationVector, conicalIlluminationFactor, 0, conicalIlluminationFactor, cr, m_luminosity, m_area));
		sum.getPartialsToSum().add(new PartialOfScalarMultipleOfVector(unscaledVectorPartialsOfSeparationVector, coefficientOfReflectivityPartials, 1, conicalIlluminationFactor, cr, m_luminosity, m_area));
		sum.getPartialsToSum().add(new PartialOfScalarMultipleOfVector(unscaledVectorPartialsOfSeparationVector, luminosityPartials, 2, conicalIlluminationFactor, cr, m_luminosity, m_area));
		sum.getPartialsToSum().add(new PartialOfScalarMultipleOfVector(unscaledVectorPartialsOfSeparationVector, areaPartials, 3, conicalIlluminationFactor, cr, m_luminosity, m_area));
		// Covers how the force changes as the target point moves, using the 3x3 matrix that
		// SrpAndCovarianceEvaluator fills.
		sum.getPartialsToSum().add(new PositionPartial(this, targetPointAsPartialDifferentiable));

		// Builds a single evaluator over the given independent variables within the same group.
		return sum.getPartialDerivativesEvaluator(independentVariables, group);
	}

	@Nonnull
	private SrpAndCovarianceEvaluator getSrpAndCovarianceEvaluator(@Nonnull EvaluatorGroup group)
	{
		if (group == null)
		{
			throw new ArgumentNullException("group");
		}
		// SrpEvaluator and PositionPartial both obtain this evaluator through the group with the
		// same callback name, instead of constructing it directly.
		return group.createEvaluator(new EvaluatorGroup.Callback0<SrpAndCovarianceEvaluator>(this, "createSrpAndCovarianceEvaluator", new Class<?>[] { EvaluatorGroup.class }) {
			@Override
			public SrpAndCovarianceEvaluator invoke(EvaluatorGroup group)
			{
				return SimpleSolarRadiationForce.this.createSrpAndCovarianceEvaluator(group);
			}
		});
	}

	@Nonnull
	private SrpAndCovarianceEvaluator createSrpAndCovarianceEvaluator(@Nonnull EvaluatorGroup group)
	{
		// A null property fails here with an exception naming it, before any child evaluator is
		// created.
		PropertyInvalidException.validateNonNull(this.getOccultationFactor(), "OccultationFactor");
		PropertyInvalidException.validateNonNull(this.getReferenceArea(), "ReferenceArea");
		PropertyInvalidException.validateNonNull(this.getLuminosity(), "Luminosity");
		PropertyInvalidException.validateNonNull(this.getCoefficientOfReflectivity(), "CoefficientOfReflectivity");

		ScalarEvaluator occultationFactor = getOccultationFactor().getEvaluator(group);

		// Adjust CR as necessary to calculate coefficient of reflectivity.
		Scalar reflectivity = m_reflectivity;
		// Black-body reflectivity is shifted by one, so a value of 0 becomes a factor of 1 and 0.3
		// becomes 1.3.
		if (getCoefficientOfReflectivityType() == CoefficientOfReflectivityType.BLACK_BODY)
		{
			reflectivity = Scalar.add(reflectivity, Scalar.toScalar(1.0));
		}

		ScalarEvaluator coefficientOfReflectivity = reflectivity.getEvaluator(group);
		ScalarEvaluator referenceArea = getReferenceArea().getEvaluator(group);
		// The vector runs from the target point to the illuminating body's center of mass.
		Point primaryPoint = getOccultationFactor().getTargetPoint();
		Point secondaryPoint = getOccultationFactor().getIlluminatingBody().getCenterOfMassPoint();
		ReferenceFrame inertialFrame = getOccultationFactor().getInertialFrame();
		// Falls back to the illuminating body's inertial frame when the occultation sets none. The
		// chosen axes are also reported as the evaluator's defined-in axes.
		ReferenceFrame illuminatingBodyFrame = inertialFrame != null ? inertialFrame : getOccultationFactor().getIlluminatingBody().getInertialFrame();

		// Observing the vector in the frame's axes makes evaluate's components agree with
		// getDefinedIn.
		VectorEvaluator toSunFromSpacecraftInSunInertialFrame = GeometryTransformer.observeVector(getToSunVector(primaryPoint, secondaryPoint, illuminatingBodyFrame), illuminatingBodyFrame.getAxes(), group);

		// Luminosity of the illuminating body.
		ScalarEvaluator luminosity = getLuminosity().getEvaluator(group);

		return new SrpAndCovarianceEvaluator(group, toSunFromSpacecraftInSunInertialFrame, luminosity, occultationFactor, coefficientOfReflectivity, referenceArea, illuminatingBodyFrame.getAxes());
	}

	@Nonnull
	private Vector getToSunVector(Point primaryPoint, Point secondaryPoint, ReferenceFrame frame)
	{
		Vector direction;
		// Picks the corrected or the geometric direction by getVectorType, then expresses it in
		// the frame's axes so that evaluated values have a known basis.
		switch (getVectorType())
		{
			case CORRECT_FOR_LIGHT_TIME_DELAY_AND_ABERRATION:
				// Models the light the target receives, corrected for light time and for
				// aberration from the target's velocity in the same frame.
				VectorApparentDisplacement apparentDirection = new VectorApparentDisplacement(primaryPoint, secondaryPoint, frame, SignalDirection.RECEIVE, 5e-05, new VectorVelocity(primaryPoint, frame));
				// Asks the displacement to keep its distance under the aberration correction,
				// since the force's 1/d^2 depends on that magnitude.
				apparentDirection.setConserveDistanceForAberration(true);
				direction = apparentDirection;
				break;

			default:
				// Any other vector type uses the uncorrected geometric displacement from the
				// target to the body.
				direction = new VectorTrueDisplacement(primaryPoint, secondaryPoint);
				break;
		}

		return new VectorInAxes(direction, frame.getAxes());
	}

	/**
	 * Force-only view of SrpAndCovarianceEvaluator: every query is forwarded, and evaluate drops
	 * the partial matrix.
	 */
	private static final class SrpEvaluator extends ForceEvaluator
	{
		@Nonnull
		private CartesianAndPartialDerivativeEvaluator m_srpAndCovarianceEvaluator;
		private boolean m_isDisposed;

		public SrpEvaluator(@Nonnull EvaluatorGroup group, @Nonnull CartesianAndPartialDerivativeEvaluator srpAndCovarianceEvaluator)
		{
			super(group, RoleOfForce.PERTURBATION, KindOfForce.NEWTONIAN_FORCE);

			if (srpAndCovarianceEvaluator == null)
			{
				throw new ArgumentNullException("srpAndCovarianceEvaluator");
			}

			m_srpAndCovarianceEvaluator = srpAndCovarianceEvaluator;
		}

		@Override
		protected void dispose(boolean disposing)
		{
			// The flag is set before closing, so a second dispose does not close the wrapped
			// evaluator again.
			if (!m_isDisposed)
			{
				if (disposing)
				{
					m_isDisposed = true;

					m_srpAndCovarianceEvaluator.close();
				}
			}
		}

		/**
		 * Copies the source's evaluator reference and then maps it through copyContext, so the
		 * copy may point at a copied child evaluator.
		 */
		private SrpEvaluator(@Nonnull SrpEvaluator lhs, @Nonnull CopyContext copyContext)
		{
			super(lhs, copyContext);

			m_srpAndCovarianceEvaluator = lhs.m_srpAndCovarianceEvaluator;

			updateEvaluatorReferences(copyContext);
		}

		public void updateEvaluatorReferences(CopyContext copyContext)
		{
			m_srpAndCovarianceEvaluator = copyContext.updateReference(m_srpAndCovarianceEvaluator);
		}

		@Override
		public Object clone(CopyContext copyContext)
		{
			return new SrpEvaluator(this, copyContext);
		}

		@Override
		public TimeIntervalCollection getAvailabilityIntervals(TimeIntervalCollection intersectIntervals)
		{
			return m_srpAndCovarianceEvaluator.getAvailabilityIntervals(intersectIntervals);
		}

		@Override
		public boolean isAvailable(@Nonnull JulianDate time)
		{
			return m_srpAndCovarianceEvaluator.isAvailable(time);
		}

		@Override
		public boolean getIsTimeVarying()
		{
			return m_srpAndCovarianceEvaluator.getIsTimeVarying();
		}

		@Override
		public boolean getIsThreadSafe()
		{
			return m_srpAndCovarianceEvaluator.getIsThreadSafe();
		}

		@Override
		@Nonnull public Cartesian evaluate(@Nonnull JulianDate time)
		{
			// Only the Cartesian force is returned; the partials, if computed, are discarded.
			return m_srpAndCovarianceEvaluator.evaluate(time).getValue();
		}

		@Override
		public Axes getDefinedIn()
		{
			return m_srpAndCovarianceEvaluator.getDefinedIn();
		}
	}

	/**
	 * Evaluates the force in the chosen frame's axes and, after useForPartials, also refreshes the
	 * position-partial matrix on each evaluate.
	 */
	private static final class SrpAndCovarianceEvaluator extends CartesianAndPartialDerivativeEvaluator
	{
		@Nonnull
		private VectorEvaluator m_toSunInertialEvaluator;
		@Nonnull
		private ScalarEvaluator m_luminosityEvaluator;
		@Nonnull
		private ScalarEvaluator m_occultationFactorEvaluator;
		@Nonnull
		private ScalarEvaluator m_reflectivityEvaluator;
		@Nonnull
		private ScalarEvaluator m_areaEvaluator;
		private Axes m_definedIn;
		private boolean m_isDisposed;
		/**
		 * Null until useForPartials runs. Each evaluate overwrites it in place and passes it to
		 * the returned CartesianAndPartials.
		 */
		private DenseMatrix m_partials;
		private boolean m_calcPartials;

		@Override
		public void useForPartials()
		{
			// Turns on partial computation and allocates a new 3x3 matrix; both DsrpDposEvaluator
			// constructors call this.
			m_calcPartials = true;
			m_partials = new DenseMatrix(3, 3);
		}

		public SrpAndCovarianceEvaluator(
				@Nonnull EvaluatorGroup group,
				@Nonnull VectorEvaluator toSunInertialEvaluator,
				@Nonnull ScalarEvaluator luminosityEvaluator,
				@Nonnull ScalarEvaluator occultationFactorEvaluator,
				@Nonnull ScalarEvaluator reflectivityEvaluator,
				@Nonnull ScalarEvaluator areaEvaluator,
				Axes definedIn)
		{
			super(group);
			if (toSunInertialEvaluator == null)
			{
				throw new ArgumentNullException("toSunInertialEvaluator");
			}
			if (luminosityEvaluator == null)
			{
				throw new ArgumentNullException("luminosityEvaluator");
			}
			if (occultationFactorEvaluator == null)
			{
				throw new ArgumentNullException("occultationFactorEvaluator");
			}
			if (reflectivityEvaluator == null)
			{
				throw new ArgumentNullException("reflectivityEvaluator");
			}
			if (areaEvaluator == null)
			{
				throw new ArgumentNullException("areaEvaluator");
			}

			m_toSunInertialEvaluator = toSunInertialEvaluator;
			m_luminosityEvaluator = luminosityEvaluator;
			m_occultationFactorEvaluator = occultationFactorEvaluator;
			m_reflectivityEvaluator = reflectivityEvaluator;
			m_areaEvaluator = areaEvaluator;
			m_definedIn = definedIn;

			// Partials stay off until useForPartials is called, so a force-only user does no
			// matrix work.
			m_calcPartials = false;
		}

		@Override
		protected void dispose(boolean disposing)
		{
			// The flag is set before closing, so the five child evaluators are closed at most
			// once.
			if (!m_isDisposed)
			{
				if (disposing)
				{
					m_isDisposed = true;

					m_toSunInertialEvaluator.close();
					m_occultationFactorEvaluator.close();
					m_luminosityEvaluator.close();
					m_areaEvaluator.close();
					m_reflectivityEvaluator.close();
				}
			}
		}

		/**
		 * m_calcPartials and m_partials are not copied, so a copy starts with partials off;
		 * DsrpDposEvaluator's copy constructor enables them again.
		 */
		private SrpAndCovarianceEvaluator(@Nonnull SrpAndCovarianceEvaluator lhs, @Nonnull CopyContext copyContext)
		{
			super(lhs, copyContext);

			m_toSunInertialEvaluator = lhs.m_toSunInertialEvaluator;
			m_luminosityEvaluator = lhs.m_luminosityEvaluator;
			m_reflectivityEvaluator = lhs.m_reflectivityEvaluator;
			m_occultationFactorEvaluator = lhs.m_occultationFactorEvaluator;
			m_areaEvaluator = lhs.m_areaEvaluator;
			m_definedIn = copyContext.updateReference(lhs.m_definedIn);

			updateEvaluatorReferences(copyContext);
		}

		public void updateEvaluatorReferences(CopyContext copyContext)
		{
			// Maps each child evaluator through copyContext; the copy constructor calls this after
			// copying the raw references.
			m_areaEvaluator = copyContext.updateReference(m_areaEvaluator);
			m_reflectivityEvaluator = copyContext.updateReference(m_reflectivityEvaluator);
			m_toSunInertialEvaluator = copyContext.updateReference(m_toSunInertialEvaluator);
			m_luminosityEvaluator = copyContext.updateReference(m_luminosityEvaluator);
			m_occultationFactorEvaluator = copyContext.updateReference(m_occultationFactorEvaluator);
		}

		@Override
		public Object clone(CopyContext copyContext)
		{
			return new SrpAndCovarianceEvaluator(this, copyContext);
		}

		@Override
		public TimeIntervalCollection getAvailabilityIntervals(TimeIntervalCollection intersectIntervals)
		{
			// Narrows the given intervals by all five child evaluators, since evaluate can read
			// each of them.
			return EvaluatorHelper.getAvailabilityIntervals(
					intersectIntervals,
					m_toSunInertialEvaluator,
					m_luminosityEvaluator,
					m_occultationFactorEvaluator,
					m_reflectivityEvaluator,
					m_areaEvaluator);
		}

		@Override
		public boolean isAvailable(@Nonnull JulianDate time)
		{
			return EvaluatorHelper.allEvaluatorsAreAvailable(time, m_toSunInertialEvaluator, m_luminosityEvaluator, m_occultationFactorEvaluator, m_reflectivityEvaluator, m_areaEvaluator);
		}

		@Override
		public boolean getIsTimeVarying()
		{
			return EvaluatorHelper.anyEvaluatorIsTimeVarying(m_toSunInertialEvaluator, m_luminosityEvaluator, m_occultationFactorEvaluator, m_reflectivityEvaluator, m_areaEvaluator);
		}

		@Override
		public boolean getIsThreadSafe()
		{
			return EvaluatorHelper.allEvaluatorsAreThreadSafe(m_toSunInertialEvaluator, m_luminosityEvaluator, m_occultationFactorEvaluator, m_reflectivityEvaluator, m_areaEvaluator);
		}

		@Override
		public Axes getDefinedIn()
		{
			return m_definedIn;
		}

		@Override
		public CartesianAndPartials evaluate(@Nonnull JulianDate time)
		{
			// The occultation is read first because a full shadow makes the other inputs
			// unnecessary.
			double occultationFactor = m_occultationFactorEvaluator.evaluate(time);

			// At 1 or more the body is fully shadowed and the force is zero. When partials are on,
			// the matrix is cleared so no values remain from the last lit evaluation; when they
			// are off, m_partials is null and is returned as it is.
			if (occultationFactor >= 1.0)
			{
				if (m_calcPartials)
				{
					m_partials.clear();
				}

				return new CartesianAndPartials(Cartesian.getZero(), m_partials);
			}
			else
			{
				Cartesian toSunInertial = m_toSunInertialEvaluator.evaluate(time);
				double reflectivity = m_reflectivityEvaluator.evaluate(time);
				double area = m_areaEvaluator.evaluate(time);
				double luminosity = m_luminosityEvaluator.evaluate(time);
				// Inverting the to-Sun vector makes the force point away from the Sun.
				Cartesian forceWithoutOccultation = calculateUnOccultedForce(toSunInertial.invert(), reflectivity, area, luminosity);
				// Example: an occultation of 0.4 keeps 0.6 of the unoccluded force.
				Cartesian force = Cartesian.multiply(forceWithoutOccultation, 1.0 - occultationFactor);

				if (m_calcPartials)
				{
					// The one-element array acts as an out parameter that normalize fills with the
					// distance.
					double[] d = {0.0};
					UnitCartesian unitR = toSunInertial.normalize(d);
					double distance = d[0];
					// The magnitude passed in already includes the (1 - occultation) scaling, so
					// the matrix shrinks with partial shadow too.
					calculatePositionPartials(force.getMagnitude(), Cartesian.toCartesian(unitR), distance);
				}

				return new CartesianAndPartials(force, m_partials);
			}
		}

		/**
		 * Fills m_partials with a*(I - 3*r*r^T), where a = forceMagnitude/rcub and r is the unit
		 * to-Sun vector: the force pushes away from the Sun, so, unlike attracting gravity, a is
		 * positive. rcub receives the plain distance, not its cube. Each entry uses r in pairs, so
		 * flipping r's sign changes nothing. Example: with r along x, entry (0,0) is -2a
		 * and entries (1,1) and (2,2) are a.
		 */
		private final void calculatePositionPartials(double forceMagnitude, @Nonnull Cartesian r, double rcub)
		{
			// forceMagnitude already carries 1/d^2, so dividing by d once gives the force
			// coefficient over d^3. Example: 4.54e-6 N at 1.496e11 m gives a of about 3.03e-17
			// N/m.
			double a = forceMagnitude / rcub;

			// Fill in calculated matrix values
			m_partials.set(0, 0, a * (1 - 3 * r.getX() * r.getX()));
			m_partials.set(0, 1, -a * 3 * r.getX() * r.getY());
			m_partials.set(0, 2, -a * 3 * r.getX() * r.getZ());

			// The matrix is symmetric, so the lower entries copy the upper ones already set.
			m_partials.set(1, 0, m_partials.get(0, 1));
			m_partials.set(1, 1, a * (1 - 3 * r.getY() * r.getY()));
			m_partials.set(1, 2, -a * 3 * r.getY() * r.getZ());

			m_partials.set(2, 0, m_partials.get(0, 2));
			m_partials.set(2, 1, m_partials.get(1, 2));
			m_partials.set(2, 2, a * (1 - 3 * r.getZ() * r.getZ()));
		}
	}

	/**
	 * The position term of the force's partials. It pairs the force with the target point's
	 * partials and builds a DsrpDposEvaluator that applies the chain rule.
	 */
	private static final class PositionPartial implements IPartialDifferentiable
	{
		private SimpleSolarRadiationForce m_radForce;
		private IPartialDifferentiable m_posPartials;
		/**
		 * Cached definition hash, where 0 means not yet computed.
		 */
		private int hashCode;

		public PositionPartial(SimpleSolarRadiationForce radForce, IPartialDifferentiable posPartials)
		{
			this.m_radForce = radForce;
			this.m_posPartials = posPartials;
		}

		public final boolean isSameDefinition(Object other)
		{
			if (ObjectHelper.referenceEquals(this, other))
			{
				return true;
			}

			PositionPartial otherPartial = other instanceof PositionPartial ? (PositionPartial)other : null;
			return otherPartial != null &&
					DefinitionalObject.areSameDefinition(m_radForce, otherPartial.m_radForce) &&
					DefinitionalObject.areSameDefinition(m_posPartials, otherPartial.m_posPartials);
		}

		public final int getDefinitionHashCode()
		{
			// Computed lazily because both fields are set only in the constructor, so the hash
			// cannot change afterwards.
			if (hashCode == 0)
			{
				hashCode = HashCode.combine(
						1298374818,
						DefinitionalObject.getDefinitionHashCode(m_radForce),
						DefinitionalObject.getDefinitionHashCode(m_posPartials));
			}
		return hashCode;
		}

		public final int getDimension()
		{
			return 3;
		}

		@Override
		public final PartialDerivativesEvaluator getPartialDerivativesEvaluator(List<IPartialDifferentiable> independentVariables, EvaluatorGroup group)
		{
			if (independentVariables == null)
			{
				throw new ArgumentNullException("independentVariables");
			}
			if (group == null)
			{
				throw new ArgumentNullException("group");
			}

			return group.createEvaluator(new EvaluatorGroup.Callback1<PartialDerivativesEvaluator, List<IPartialDifferentiable>>(this, "createPartialEvaluator", new Class<?>[] { EvaluatorGroup.class, List.class }) {
				@Override
				public PartialDerivativesEvaluator invoke(EvaluatorGroup group, List<IPartialDifferentiable> independentVariables)
				{
					return PositionPartial.this.createPartialEvaluator(group, independentVariables);
				}
			}, independentVariables);
		}

		@Nonnull
		private PartialDerivativesEvaluator createPartialEvaluator(@Nonnull EvaluatorGroup group, @Nonnull List<IPartialDifferentiable> independentVariables)
		{
			// Gets the force evaluator through the group, so the position matrix comes from the
			// same force computation.
			SrpAndCovarianceEvaluator srpEvaluator = m_radForce.getSrpAndCovarianceEvaluator(group);
			// The target point's partials are built over the same independent variables, giving
			// the right-hand factor of the chain rule.
			return new DsrpDposEvaluator(group, this, srpEvaluator, m_posPartials.getPartialDerivativesEvaluator(independentVariables, group), independentVariables);
		}

		private static final class DsrpDposEvaluator extends PartialDerivativesEvaluator
		{
			private PartialDerivativesEvaluator m_posPartials;
			@Nonnull
			private CartesianAndPartialDerivativeEvaluator m_srpAndCovarianceEvaluator;
			private boolean m_isDisposed;

			public DsrpDposEvaluator(@Nonnull EvaluatorGroup group, @Nonnull IPartialDifferentiable subject, @Nonnull CartesianAndPartialDerivativeEvaluator srpAndCovarianceEvaluator, @Nonnull PartialDerivativesEvaluator posPartials, @Nonnull List<IPartialDifferentiable> independentVariables)
			{
				// The base is given the point partials' independent variables, because the product
				// in evaluatePartialsOfChildren has their columns.
				super(group, independentVariables, subject, posPartials.getIndependentVariables());

				if (srpAndCovarianceEvaluator == null)
				{
					throw new ArgumentNullException("srpAndCovarianceEvaluator");
				}

				m_srpAndCovarianceEvaluator = srpAndCovarianceEvaluator;
				m_posPartials = posPartials;

				// Enables the 3x3 position matrix; without it evaluate would return a null matrix
				// for the product.
				m_srpAndCovarianceEvaluator.useForPartials();
			}

			@Override
			protected void dispose(boolean disposing)
			{
				if (!m_isDisposed)
				{
					if (disposing)
					{
						m_isDisposed = true;

						// The flag is set before closing, so both children are closed at most
						// once.
						m_srpAndCovarianceEvaluator.close();
						m_posPartials.close();
					}
				}
			}

			private DsrpDposEvaluator(@Nonnull DsrpDposEvaluator lhs, @Nonnull CopyContext copyContext)
			{
				super(lhs, copyContext);

				m_srpAndCovarianceEvaluator = lhs.m_srpAndCovarianceEvaluator;
				m_posPartials = lhs.m_posPartials;

				updateEvaluatorReferences(copyContext);

				// The copied force evaluator starts with partials off, so they are enabled again
				// here.
				m_srpAndCovarianceEvaluator.useForPartials();
			}

			public void updateEvaluatorReferences(CopyContext copyContext)
			{
				m_srpAndCovarianceEvaluator = copyContext.updateReference(m_srpAndCovarianceEvaluator);
				m_posPartials = copyContext.updateReference(m_posPartials);
			}

			@Override
			public Object clone(CopyContext copyContext)
			{
				return new DsrpDposEvaluator(this, copyContext);
			}

			public Matrix evaluatePartialsOfChildren(@Nonnull JulianDate time)
			{
				// Chain rule: dF/dpos from the force evaluator times the target point's partials
				// gives the force's partials with respect to the independent variables. The force
				// is evaluated first, so its matrix is current for this time.
				return Matrix.multiply(m_srpAndCovarianceEvaluator.evaluate(time).getPartials(), m_posPartials.evaluate(time));
			}

			@Override
			public TimeIntervalCollection getAvailabilityIntervals(TimeIntervalCollection intersectIntervals)
			{
				// Both the point partials and the force evaluator must be available for the
				// product to be evaluated.
				return EvaluatorHelper.getAvailabilityIntervals(intersectIntervals, m_posPartials, m_srpAndCovarianceEvaluator);
			}

			@Override
			public boolean isAvailable(@Nonnull JulianDate time)
			{
				return EvaluatorHelper.allEvaluatorsAreAvailable(time, m_posPartials, m_srpAndCovarianceEvaluator);
			}

			@Override
			public boolean getIsTimeVarying()
			{
				return EvaluatorHelper.anyEvaluatorIsTimeVarying(m_posPartials, m_srpAndCovarianceEvaluator);
			}

			@Override
			public boolean getIsThreadSafe()
			{
				return EvaluatorHelper.allEvaluatorsAreThreadSafe(m_posPartials, m_srpAndCovarianceEvaluator);
			}
		}
	}
}
