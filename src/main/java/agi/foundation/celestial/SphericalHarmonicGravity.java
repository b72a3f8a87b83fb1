/*
 * Models the gravity of a central body as a spherical harmonic series and supplies evaluators for
 * its acceleration and for the partial derivatives of that acceleration. The force model validates
 * its target point and field, then obtains evaluators from an EvaluatorGroup through callbacks.
 * The nested GravityAndCovarianceEvaluator observes the target point in the central body's
 * principal frame and converts it to clock, declination and radius. From those it fills recursion
 * buffers and sums a perturbation acceleration, alongside a separate two-body acceleration.
 * GravityEvaluator turns that result into one acceleration vector, and PartialsEvaluator
 * multiplies its 3x3 partials by the position partials. Partials are computed only after
 * useForPartials has been called, and the evaluator reuses instance buffers on every evaluate, so
 * it reports itself as not thread safe.
 */
package agi.foundation.celestial;

import agi.foundation.EvaluatorGroup;
import agi.foundation.PropertyInvalidException;
import agi.foundation.celestial.internals.CartesianPrincipalAndPerturbationAndPartialDerivativeEvaluator;
import agi.foundation.celestial.internals.CartesiansPrincipalAndPerturbationAndPartials;
import agi.foundation.compatibility.ArgumentNullException;
import agi.foundation.compatibility.annotations.Internal;
import agi.foundation.coordinates.Cartesian;
import agi.foundation.coordinates.DenseMatrix;
import agi.foundation.coordinates.Matrix;
import agi.foundation.coordinates.Spherical;
import agi.foundation.geometry.Axes;
import agi.foundation.geometry.GeometryTransformer;
import agi.foundation.geometry.Point;
import agi.foundation.geometry.PointEvaluator;
import agi.foundation.geometry.PointInReferenceFrame;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.DefinitionalObject;
import agi.foundation.infrastructure.DependencyEnumerator;
import agi.foundation.infrastructure.EvaluatorHelper;
import agi.foundation.infrastructure.HashCode;
import agi.foundation.numericalmethods.advanced.IPartialDifferentiable;
import agi.foundation.numericalmethods.advanced.PartialDerivativesEvaluator;
import agi.foundation.time.JulianDate;
import agi.foundation.time.TimeIntervalCollection;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * The spherical harmonic functions allow the efficient representation of a
 * spherically symmetric function on the surface of a sphere. In this context,
 * the spherical harmonic functions are used to model the gravitational
 * potential function of celestial bodies.
 */
public class SphericalHarmonicGravity extends ForceModel implements IPartialDifferentiable {
	/**
	 * Initialize a new instance of {@link SphericalHarmonicGravity}.
	 */
	public SphericalHarmonicGravity() {
		// Starts with a MIXED role because the evaluators chosen later can report either a
		// principal or a perturbation force.
		super(RoleOfForce.MIXED, KindOfForce.NEWTONIAN_SPECIFIC_FORCE);
	}

	/**
	 * Initialize a new instance of {@link SphericalHarmonicGravity} with a {@link Point} and
		 * a {@link agi.foundation.celestial.SphericalHarmonicGravityField}.
	 * @param targetPoint The target point.
	 * @param gravityField The gravity field.
	 */
	public SphericalHarmonicGravity(Point targetPoint, SphericalHarmonicGravityField gravityField) {
		// Chains to the default constructor first so the role and kind are set; neither argument
		// is checked here, and nulls are only rejected when an evaluator is requested.
		this();
		m_targetPoint = targetPoint;
		m_gravityField = gravityField;
	}

	/**
	 * Initializes an instance of {@link SphericalHarmonicGravity} as a copy of an existing instance.
	 * @param existingInstance The existing instance from which to create the new instance.
	 * @param context State information required to complete the copy.
	 */
	protected SphericalHarmonicGravity(@Nonnull SphericalHarmonicGravity existingInstance, @Nonnull CopyContext context) {
		super(existingInstance, context);
		// Both references go through the copy context, so a deep copy can swap in copied field and
		// point objects.
		m_gravityField = context.updateReference(existingInstance.m_gravityField);
		m_targetPoint = context.updateReference(existingInstance.m_targetPoint);
	}

	public Object clone(CopyContext context) {
		return new SphericalHarmonicGravity(this, context);
	}

	@Override
	protected final boolean checkForSameDefinition(ForceModel other) {
		// Compares the target point, then the gravity field, then calls the typed overload, so a
		// subclass can add its own checks while these two comparisons stay in place.
		SphericalHarmonicGravity same = other instanceof SphericalHarmonicGravity ? (SphericalHarmonicGravity)other : null;
		return same != null &&
				areSameDefinition(m_targetPoint, same.m_targetPoint) &&
				areSameDefinition(m_gravityField, same.m_gravityField) &&
				checkForSameDefinition(same);
	}

	protected boolean checkForSameDefinition(SphericalHarmonicGravity same) {
		// Requires the exact class, so an instance of a subclass that does not override this
		// overload never matches a plain instance.
		return same != null && same.getClass() == SphericalHarmonicGravity.class;
	}

	@Override
	protected int computeCurrentDefinitionHashCode() {
		// Folds the fixed seed, the base hash and the definition hashes of the field and the
		// target point into one value, covering the same members that checkForSameDefinition
		// compares.
		return HashCode.combine(2103110951, super.computeCurrentDefinitionHashCode(), DefinitionalObject.getDefinitionHashCode(m_gravityField), DefinitionalObject.getDefinitionHashCode(m_targetPoint));
	}

	@Override
	public void enumerateDependencies(DependencyEnumerator enumerator) {
		super.enumerateDependencies(enumerator);

		// Only the target point is passed to the enumerator after the base dependencies.
		enumerator.enumerate(m_targetPoint);
	}

	/**
	 * Gets the dimension of the acceleration vectors returned by this force model.
	 */
		public final int getDimension() {
        // Always three, one component for each Cartesian axis of the acceleration.
        return 3;
    }

	/**
	 * Gets the target point of the gravity field.
	 */
		public final Point getTargetPoint() {
        return m_targetPoint;
    }
	/**
	 * Position source for every evaluation; the evaluators observe it in the principal frame of
	 * the field's central body.
	 */
	private Point m_targetPoint;
		/**
		 * Throws if the object has been frozen, so a definition cannot change after it is locked.
		 */
		public final void setTargetPoint(Point value) {
        throwIfFrozen();
        m_targetPoint = value;
    }

	/**
	 * Gets the gravity field used to model attraction of celestial bodies.
	 */
	public final SphericalHarmonicGravityField getGravityField() {
        return m_gravityField;
    }
	/**
	 * Supplies the coefficient tables, the gravitational parameter, the reference radius, the
	 * partials limits and the two-body flag.
	 */
	private SphericalHarmonicGravityField m_gravityField;
	public final void setGravityField(SphericalHarmonicGravityField value) {
        throwIfFrozen();
        m_gravityField = value;
    }

	/**
	 * Gets the force evaluator, which calculates the acceleration.
	 */
	@Override
	public ForceEvaluator getForceEvaluator(EvaluatorGroup group)
	{
		if (group == null)
		{
			throw new ArgumentNullException("group");
		}

		// Checked here so that a missing property fails with a named PropertyInvalidException
		// before any evaluator is built.
		PropertyInvalidException.validateNonNull(getTargetPoint(), "TargetPoint");
		PropertyInvalidException.validateNonNull(getGravityField(), "GravityField");

		// The field's two-body flag decides whether the single returned evaluator adds the
		// two-body term and reports a PRINCIPAL role.
		return getForceEvaluator(group, getGravityField().getIncludeTwoBodyGravity());
	}

	@Nonnull
	private ForceEvaluator getForceEvaluator(@Nonnull EvaluatorGroup group, boolean includeTwoBodyGravity)
	{
		// The callback carries this instance, the method name and its parameter types, and the
		// group builds the evaluator by calling back into createEvaluator with the flag.
		return group.createEvaluator(new EvaluatorGroup.Callback1<ForceEvaluator, Boolean>(this, "createEvaluator", new Class[]{EvaluatorGroup.class, boolean.class})
			{
				public ForceEvaluator invoke(EvaluatorGroup g, Boolean includeTwoBodyGravity)
				{
					return SphericalHarmonicGravity.this.createEvaluator(g, includeTwoBodyGravity);
				}
			}

			, includeTwoBodyGravity);
	}

	@Override
	public void buildForceEvaluator(ResultantForceBuilder resultantForceBuilder, EvaluatorGroup group)
	{
		// The message names the argument builder even though the parameter is
		// resultantForceBuilder.
		if (resultantForceBuilder == null)
		{
			throw new ArgumentNullException("builder");
		}

		if (group == null)
		{
			throw new ArgumentNullException("group");
		}

		PropertyInvalidException.validateNonNull(getTargetPoint(), "TargetPoint");
		PropertyInvalidException.validateNonNull(getGravityField(), "GravityField");

		// When the field includes two-body gravity, that term goes in as a separate principal
		// force built by TwoBodyGravity from the same point, central body and gravitational
		// parameter.
		if (getGravityField().getIncludeTwoBodyGravity())
		{
			TwoBodyGravity principalGravity = new TwoBodyGravity(getTargetPoint(), getGravityField().getCentralBody(), getGravityField().getGravitationalParameter());

			resultantForceBuilder.getPrincipalForces().add(principalGravity.getForceEvaluator(group));
		}

		// Always added with the flag false, so this evaluator returns only the harmonic
		// perturbation and the two-body term is not counted twice alongside the principal force
		// above.
		resultantForceBuilder.getPerturbationForces().add(getForceEvaluator(group, false));
	}

	@Nonnull
	private ForceEvaluator createEvaluator(@Nonnull EvaluatorGroup group, boolean includeTwoBodyGravity)
	{
		// Both the force evaluator and the partials evaluator are built on the evaluator returned
		// by getGravityAndCovarianceEvaluator for the same group.
		return new GravityEvaluator(group, getGravityAndCovarianceEvaluator(group), includeTwoBodyGravity);
	}

	@Override
	public final PartialDerivativesEvaluator getPartialDerivativesEvaluator(List<IPartialDifferentiable> independentVariables, EvaluatorGroup group)
	{
		// Both arguments are checked before the properties, so a null argument throws
		// ArgumentNullException even when properties are also missing.
		if (independentVariables == null)
		{
			throw new ArgumentNullException("independentVariables");
		}

		if (group == null)
		{
			throw new ArgumentNullException("group");
		}

		PropertyInvalidException.validateNonNull(getTargetPoint(), "TargetPoint");
		PropertyInvalidException.validateNonNull(getGravityField(), "GravityField");

		// Goes through the group with a callback in the same way as getForceEvaluator, passing the
		// list of independent variables as the argument.
		return group.createEvaluator(new EvaluatorGroup.Callback1<PartialDerivativesEvaluator, List<IPartialDifferentiable>>(this, "createPartialEvaluator", new Class[]{EvaluatorGroup.class, List.class})
			{
				public PartialDerivativesEvaluator invoke(EvaluatorGroup g, List<IPartialDifferentiable> independentVariables)
				{
					return SphericalHarmonicGravity.this.createPartialEvaluator(g, independentVariables);
				}
			}

			, independentVariables);
	}

	@Nonnull
	private PartialDerivativesEvaluator createPartialEvaluator(@Nonnull EvaluatorGroup group, @Nonnull List<IPartialDifferentiable> independentVariables)
	{
		// Obtains the partials of the target position, expressed in the central body's principal
		// frame, with respect to the independent variables; PartialsEvaluator later chains these
		// with the acceleration partials.
		PartialDerivativesEvaluator posPartials = new PointInReferenceFrame(getTargetPoint(), m_gravityField.getCentralBody().getPrincipalFrame()).getPartialDerivativesEvaluator(independentVariables, group);

		// The PartialsEvaluator constructor switches the gravity evaluator into partials mode.
		return new PartialsEvaluator(group, this, getGravityAndCovarianceEvaluator(group), posPartials, independentVariables);
	}

	/**
	 * This method is used internally to the Foundation (it is not externally available)
	 */
	@Deprecated
	@Internal
	@Nonnull
	public final GravityAndCovarianceEvaluator getGravityAndCovarianceEvaluator(@Nonnull EvaluatorGroup group)
	{
		// Checked explicitly although annotated Nonnull, because the annotation alone does not
		// stop a null at run time.
		if (group == null)
		{
			throw new ArgumentNullException("group");
		}

		// Goes through the group with a no-argument callback keyed by this instance and the
		// createGravityAndCovarianceEvaluator name.
		return group.createEvaluator(new EvaluatorGroup.Callback0<GravityAndCovarianceEvaluator>(this, "createGravityAndCovarianceEvaluator", new Class[]{EvaluatorGroup.class})
			{
				@Override
				public GravityAndCovarianceEvaluator invoke(EvaluatorGroup g)
				{
					return SphericalHarmonicGravity.this.createGravityAndCovarianceEvaluator(g);
				}
			});
	}

	@Nonnull
	private GravityAndCovarianceEvaluator createGravityAndCovarianceEvaluator(@Nonnull EvaluatorGroup group)
	{
		// Our evaluator is in the coordinate system of the field.
		PointEvaluator cartesianPositions = GeometryTransformer.observePoint(getTargetPoint(), getGravityField().getCentralBody().getPrincipalFrame(), group);
		// The evaluator reads all coefficient tables from the field once, in its constructor.
		return new GravityAndCovarianceEvaluator(group, cartesianPositions, getGravityField());
	}

	/**
	 * Computes, for one position, the two-body acceleration, the harmonic perturbation and, when
	 * enabled, the 3x3 gradient of the acceleration, all in the central body's principal axes.
	 */
	@Deprecated
	@Internal
	public static final class GravityAndCovarianceEvaluator extends CartesianPrincipalAndPerturbationAndPartialDerivativeEvaluator
	{
		/**
		 * Axes of the central body's principal frame, which are the axes of every vector this
		 * evaluator returns.
		 */
		private Axes m_definedIn;

		@Nonnull
		private SphericalHarmonicGravityField m_gravityField;
		/**
		 * f, g and h drive the U and V recursion, and k, l and m weight the recursion terms in the
		 * acceleration sums; f, g, k, l and m are read as [degree][order], h by order alone.
		 */
		private double[][] m_fCoefs;
		private double[][] m_gCoefs;
		private double[] m_hCoefs;
		private double[][] m_kCoefs;
		private double[][] m_lCoefs;
		private double[][] m_mCoefs;

		//[ TideType ][ Degree ][ Order ]
		private double[][] m_zonalCoefficients;
		private double[][][] m_cosineCoefficients;
		private double[][][] m_sineCoefficients;

		@Nonnull
		private PointEvaluator m_pointEvaluator;

		/**
		 * Real and imaginary parts of the recursion: U[n+1] and V[n+1] hold the values combined
		 * with the degree n coefficients, and columns run one order beyond the summed terms.
		 */
		private double[][] m_UCoefs;
		private double[][] m_VCoefs;
		/**
		 * Per-term gradient pieces saved by the gradient pass; calculatePartials reads them at row
		 * n+1 and columns m-1 and m+1 for degree n and order m.
		 */
		private double[][] m_gradUx;
		private double[][] m_gradUy;
		private double[][] m_gradUz;
		private double[][] m_gradVx;
		private double[][] m_gradVy;
		private double[][] m_gradVz;
		/**
		 * Stays false until useForPartials, and selects between the gradient and plain summation
		 * paths.
		 */
		private boolean m_calcPartials;
		/**
		 * Stays null until useForPartials, so results built before that carry a null partials
		 * reference; afterwards the same matrix is cleared and refilled on every evaluation.
		 */
		private DenseMatrix m_partials;
		private DenseMatrix m_tempPartials;
		/**
		 * Allocated only when the field excludes two-body gravity, the only case in which
		 * calculatePartials uses it.
		 */
		private DenseMatrix m_twoBodyPartials;

		public GravityAndCovarianceEvaluator(@Nonnull EvaluatorGroup group, @Nonnull PointEvaluator cartesianPositions, @Nonnull SphericalHarmonicGravityField gravityField)
		{
			super(group);
			// Only the point evaluator is checked; the field is dereferenced on the next lines.
			if (cartesianPositions == null)
			{
				throw new ArgumentNullException("pointEvaluator");
			}

			m_gravityField = gravityField;
			m_pointEvaluator = cartesianPositions;

			// Slot 0 holds the field's own coefficients and slot 1 its tide coefficients; both
			// slots are summed into the acceleration.
			m_zonalCoefficients = new double[2][];
			m_cosineCoefficients = new double[2][][];
			m_sineCoefficients = new double[2][][];

			m_fCoefs = gravityField.getFCoefficients();
			m_gCoefs = gravityField.getGCoefficients();
			m_hCoefs = gravityField.getHCoefficients();

			m_kCoefs = gravityField.getKCoefficients();
			m_lCoefs = gravityField.getLCoefficients();
			m_mCoefs = gravityField.getMCoefficients();

			m_zonalCoefficients[0] = gravityField.getZonalCoefficients();
			m_cosineCoefficients[0] = gravityField.getCosineCoefficients();
			m_sineCoefficients[0] = gravityField.getSineCoefficients();

			m_zonalCoefficients[1] = gravityField.getTideZonalCoefficients();
			m_cosineCoefficients[1] = gravityField.getTideCosineCoefficients();
			m_sineCoefficients[1] = gravityField.getTideSineCoefficients();

			// Taken from the central body's principal frame, matching the frame in which
			// createGravityAndCovarianceEvaluator observes the point.
			m_definedIn = gravityField.getCentralBody().getPrincipalFrame().getAxes();

			m_calcPartials = false;

			// Must run after both coefficient slots are filled, because it sizes the buffers from
			// the larger of the two sets.
			initializeCoefficients();
		}

		private GravityAndCovarianceEvaluator(@Nonnull GravityAndCovarianceEvaluator existingInstance, @Nonnull CopyContext context)
		{
			super(existingInstance, context);
			// The point evaluator is first taken from the source and then remapped by
			// updateEvaluatorReferences below.
			m_pointEvaluator = existingInstance.m_pointEvaluator;
			m_gravityField = context.updateReference(existingInstance.m_gravityField);

			m_definedIn = context.updateReference(existingInstance.m_definedIn);

			// Coefficient tables are shared by reference with the source instance, while
			// initializeCoefficients below allocates fresh scratch buffers for the copy.
			m_fCoefs = existingInstance.m_fCoefs;
			m_gCoefs = existingInstance.m_gCoefs;
			m_hCoefs = existingInstance.m_hCoefs;

			m_kCoefs = existingInstance.m_kCoefs;
			m_lCoefs = existingInstance.m_lCoefs;
			m_mCoefs = existingInstance.m_mCoefs;

			m_zonalCoefficients = existingInstance.m_zonalCoefficients;
			m_cosineCoefficients = existingInstance.m_cosineCoefficients;
			m_sineCoefficients = existingInstance.m_sineCoefficients;

			updateEvaluatorReferences(context);
			// The copy starts with m_calcPartials false and null partials matrices, so a copy
			// needs useForPartials again, which the PartialsEvaluator copy constructor does.
			initializeCoefficients();
		}

		public void updateEvaluatorReferences(CopyContext context)
		{
			// Replaces the point evaluator with its counterpart in the copy context.
			m_pointEvaluator = context.updateReference(m_pointEvaluator);
		}

		public Object clone(CopyContext context)
		{
			return new GravityAndCovarianceEvaluator(this, context);
		}

		protected void dispose(boolean disposing)
		{
			if (disposing)
			{
				// Closes the point evaluator only on an explicit dispose, not on the finalizer
				// path.
				m_pointEvaluator.close();
			}
		}

		@Override
		public TimeIntervalCollection getAvailabilityIntervals(TimeIntervalCollection knownAvailability)
		{
			// Availability depends only on the position source; the gravity calculation itself has
			// no time limits.
			return m_pointEvaluator.getAvailabilityIntervals(knownAvailability);
		}

		@Override
		public boolean isAvailable(@Nonnull JulianDate time)
		{
			return m_pointEvaluator.isAvailable(time);
		}

		@Override
		public boolean getIsTimeVarying()
		{
			return m_pointEvaluator.getIsTimeVarying();
		}

		@Override
		public boolean getIsThreadSafe()
		{
			// The coefficient and partials buffers are shared instance state.
			return false;
		}

		/**
		 * Sizes every buffer from the largest degree (row count) and order (last row length) over
		 * both coefficient sets; for example, five rows with a last row of length 3 give sizes 8
		 * and 6.
		 */
		private void initializeCoefficients()
		{
			int maxDegree = 0;
			int maxOrder = 0;
			for (int i = 0; i < m_cosineCoefficients.length; ++i)
			{
				double[][] cosineCoefficients = m_cosineCoefficients[i];
				int degree = cosineCoefficients.length;
				int order = degree == 0 ? 0 : cosineCoefficients[degree - 1].length;

				if (degree > maxDegree)
				{
					maxDegree = degree;
				}

				if (order > maxOrder)
				{
					maxOrder = order;
				}
			}

			// Three extra rows and columns leave room for U[n+1], for columns up to order plus two
			// written by the diagonal step, and for the gradient terms one degree and one order
			// beyond.
			int degreeArraySize = maxDegree + 3;
			int orderArraySize = maxOrder + 3;
			m_UCoefs = new double[degreeArraySize][];
			m_VCoefs = new double[degreeArraySize][];
			// Gradient buffers get one more row than U and V, at index degreeArraySize, allocated
			// after the loops.
			m_gradUx = new double[degreeArraySize + 1][];
			m_gradUy = new double[degreeArraySize + 1][];
			m_gradUz = new double[degreeArraySize + 1][];
			m_gradVx = new double[degreeArraySize + 1][];
			m_gradVy = new double[degreeArraySize + 1][];
			m_gradVz = new double[degreeArraySize + 1][];

			int j = 0;
			// Rows below the order size are triangular, row j having j + 1 entries, since an order
			// never exceeds its degree; with size 6 this gives rows of length 1 to 6.
			while (j < orderArraySize)
			{
				m_UCoefs[j] = new double[j + 1];
				m_VCoefs[j] = new double[j + 1];
				m_gradUx[j] = new double[j + 1];
				m_gradUy[j] = new double[j + 1];
				m_gradUz[j] = new double[j + 1];
				m_gradVx[j] = new double[j + 1];
				m_gradVy[j] = new double[j + 1];
				m_gradVz[j] = new double[j + 1];
				j++;
			}

			// Remaining rows get the full order width, and the V gradients get one extra column.
			while (j < degreeArraySize)
			{
				m_UCoefs[j] = new double[orderArraySize];
				m_VCoefs[j] = new double[orderArraySize];
				m_gradUx[j] = new double[orderArraySize];
				m_gradUy[j] = new double[orderArraySize];
				m_gradUz[j] = new double[orderArraySize];
				m_gradVx[j] = new double[orderArraySize + 1];
				m_gradVy[j] = new double[orderArraySize + 1];
				m_gradVz[j] = new double[orderArraySize + 1];
				j++;
			}

			// Fills the extra gradient row that the two loops above do not reach.
			m_gradUx[degreeArraySize] = new double[orderArraySize];
			m_gradUy[degreeArraySize] = new double[orderArraySize];
			m_gradUz[degreeArraySize] = new double[orderArraySize];
			m_gradVx[degreeArraySize] = new double[orderArraySize + 1];
			m_gradVy[degreeArraySize] = new double[orderArraySize + 1];
			m_gradVz[degreeArraySize] = new double[orderArraySize + 1];
		}

		/**
		 * After this call every evaluate takes the gradient path and fills m_partials;
		 * PartialsEvaluator calls it from both of its constructors.
		 */
		@Override
		public void useForPartials()
		{
			m_calcPartials = true;
			m_partials = new DenseMatrix(3, 3);
			m_tempPartials = new DenseMatrix(3, 3);
			// The two-body partials are subtracted only when the field excludes two-body gravity,
			// so the matrix is needed only then.
			if (!m_gravityField.getIncludeTwoBodyGravity())
			{
				m_twoBodyPartials = new DenseMatrix(3, 3);
			}
		}

		@Override
		public Axes getDefinedIn()
		{
			return m_definedIn;
		}

		@Override
		public CartesiansPrincipalAndPerturbationAndPartials evaluate(@Nonnull JulianDate date)
		{
			// The position is already in the central body's principal frame, because the point
			// evaluator was created for that frame.
			Cartesian position = m_pointEvaluator.evaluate(date);
			return calculateGravity(position);
		}

		/*
		 * Calculate the two-body acceleration, i.e. the direct acceleration
		 * towards the central body.
		 * position                         The position at which the acceleration
		 *                                  is calculated
		 */
		@Nonnull
		private Cartesian calculateTwoBodyAcceleration(@Nonnull Cartesian position)
		{
			// Gives a = -mu r / |r|^3; for example, mu = 1 and r = (2, 0, 0) give coefficient -1/8
			// and a = (-0.25, 0, 0), while a zero position gives non-finite components.
			double magnitude = position.getMagnitude();
			double coefficient = -m_gravityField.getGravitationalParameter() / (magnitude * magnitude * magnitude);

			double ax = coefficient * position.getX();
			double ay = coefficient * position.getY();
			double az = coefficient * position.getZ();

			return new Cartesian(ax, ay, az);
		}

		/*
		 * Calculate the two-body partials, i.e. the direct partials of acceleration
		 * towards the central body.
		 * position                         The position at which the partials is calculated
		 */
		private void calculateTwoBodyPartials(@Nonnull Cartesian position)
		{
			// Builds (mu / r^3)(3 r r^T / r^2 - I); for mu = 1 and r = (2, 0, 0) the diagonal is
			// 0.25, -0.125 and -0.125, and the trace is zero.
			double magnitude = position.getMagnitude();
			double magnitudeSquared = magnitude * magnitude;
			double coefficient = m_gravityField.getGravitationalParameter() / (magnitudeSquared * magnitude);

			m_twoBodyPartials.set(0, 0, coefficient * (3.0d * position.getX() * position.getX() / magnitudeSquared - 1.0d));
			m_twoBodyPartials.set(0, 1, coefficient * 3.0d * position.getX() * position.getY() / magnitudeSquared);
			m_twoBodyPartials.set(0, 2, coefficient * 3.0d * position.getX() * position.getZ() / magnitudeSquared);

			// Only the upper triangle is computed; the lower entries are copied because the matrix
			// is symmetric.
			m_twoBodyPartials.set(1, 0, m_twoBodyPartials.get(0, 1));
			m_twoBodyPartials.set(1, 1, coefficient * (3.0d * position.getY() * position.getY() / magnitudeSquared - 1.0d));
			m_twoBodyPartials.set(1, 2, coefficient * 3.0d * position.getY() * position.getZ() / magnitudeSquared);

			m_twoBodyPartials.set(2, 0, m_twoBodyPartials.get(0, 2));
			m_twoBodyPartials.set(2, 1, m_twoBodyPartials.get(1, 2));
			m_twoBodyPartials.set(2, 2, coefficient * (3.0d * position.getZ() * position.getZ() / magnitudeSquared - 1.0d));
		}

		/*
		 * Calculate the perturbation acceleration at the specified position.
		 */
		@Nonnull
		public final Cartesian calculateAccelerationPerturbation(@Nonnull Cartesian position)
		{
			// The cone angle is measured from the +z axis, so pi/2 minus cone gives declination; a
			// point on +z has cone 0 and declination pi/2.
			Spherical cSpherical = new Spherical(position);
			return calculateAccelerationPerturbation(cSpherical.getClock(), Math.PI / 2.0 - cSpherical.getCone(), cSpherical.getMagnitude());
		}

		/*
		 * Calculate the total acceleration (perturbation plus two-body) at the specified position.
		 */
		@Nonnull
		public final Cartesian calculateAcceleration(@Nonnull Cartesian position)
		{
			// Adds the two-body term whatever the field's two-body flag says.
			return Cartesian.add(calculateAccelerationPerturbation(position), calculateTwoBodyAcceleration(position));
		}

		private CartesiansPrincipalAndPerturbationAndPartials calculateGravity(@Nonnull Cartesian cartesian)
		{
			Spherical spherical = new Spherical(cartesian);
			return calculateGravity(cartesian, spherical.getClock(), Math.PI / 2.0 - spherical.getCone(), spherical.getMagnitude());
		}

		private CartesiansPrincipalAndPerturbationAndPartials calculateGravity(@Nonnull Cartesian cartesian, double clock, double declination, double radius)
		{
			// The perturbation must be computed first, because it refills the U, V and gradient
			// buffers that calculatePartials reads next.
			Cartesian perturbation = calculateAccelerationPerturbation(clock, declination, radius);
			Cartesian principal = calculateTwoBodyAcceleration(cartesian);

			if (m_calcPartials)
			{
				// Receives the radius for the scale factor Part, which otherwise does not depend
				// on the position.
				calculatePartials(cartesian, radius);
			}
			return new CartesiansPrincipalAndPerturbationAndPartials(principal, perturbation, m_partials);
		}

		@Nonnull
		private Cartesian calculateAccelerationPerturbation(double clock, double declination, double radius)
		{
			// Refills U and V for this position; the summation paths below only read them.
			calculateUAndVCoefficients(clock, declination, radius);

			// Common scale mu / (2 R r) for the sums; for example, mu = 4, reference radius 1 and
			// radius 2 give 1.
			double difactor = m_gravityField.getGravitationalParameter() / (2.0d * m_gravityField.getReferenceRadius() * radius);

			if (m_calcPartials)
			{
				// Both paths produce the same sums, and the gradient path additionally stores
				// per-term pieces for calculatePartials.
				return calculateAccelerationPerturbationWithGradients(difactor);
			}

			return calculateAccelerationPerturbationWithoutGradients(difactor);
		}

		@Nonnull
		private Cartesian calculateAccelerationPerturbationWithGradients(double difactor)
		{
			double[][] U = m_UCoefs;
			double[][] V = m_VCoefs;
			double[][] k = m_kCoefs;
			double[][] m = m_mCoefs;
			double[][] l = m_lCoefs;

			double sumX = 0.0d;
			double sumY = 0.0d;
			double sumZ = 0.0d;

			// Sums slot 0 and slot 1 (the field and tide coefficients) into one acceleration.
			for (int g = 0; g < m_zonalCoefficients.length; g++)
			{
				double[] zonalCoefficients = m_zonalCoefficients[g];
				double[][] cosineCoefficients = m_cosineCoefficients[g];
				double[][] sineCoefficients = m_sineCoefficients[g];

				// Degree and order here are counts, the row count and the last row's length, so
				// the loops use them minus one as index limits.
				int degree = cosineCoefficients.length;
				int order = degree == 0 ? 0 : cosineCoefficients[degree - 1].length;

				int degreeIndex = degree - 1;
				int orderIndex = order - 1;

				// One more than the partials degree and order, clamped to the data; partials
				// degree 2 with five rows gives 3, so degree 3 gradient pieces are stored for
				// calculatePartials to read at row n+1.
				int prtlDegree = Math.min(m_gravityField.getPartialsDegree() + 1, degree);
				int prtlOrder = Math.min(m_gravityField.getPartialsOrder() + 1, order);

				double thisSumX = 0.0d;
				double thisSumY = 0.0d;
				double thisSumZ = 0.0d;

				// Starts at degree 1, so any degree 0 coefficients never enter the acceleration
				// sum.
				int n = 1;
				while (n <= degreeIndex)
				{
					double[] kDegree = k[n];
					double[] lDegree = l[n];
					double[] mDegree = m[n];
					double[] cDegree = cosineCoefficients[n];
					double[] sDegree = sineCoefficients[n];
					// U and V are offset by one row, so degree n uses row n + 1, as laid out by
					// the recursion.
					double[] UDegree = U[n + 1];
					double[] VDegree = V[n + 1];

					double[] gradUxDegree = m_gradUx[n];
					double[] gradUyDegree = m_gradUy[n];
					double[] gradUzDegree = m_gradUz[n];
					double[] gradVxDegree = m_gradVx[n];
					double[] gradVyDegree = m_gradVy[n];
					double[] gradVzDegree = m_gradVz[n];

					double uPlus;
					double vPlus;
					double uMinus;
					double vMinus;

					// The zonal (order 0) term uses column 1 for x and y and column 0 for z.
					double zonalX = kDegree[0] * UDegree[1];
					double zonalY = kDegree[0] * VDegree[1];
					double zonalZ = mDegree[0] * UDegree[0];

					thisSumX += zonalCoefficients[n] * zonalX;
					thisSumY += zonalCoefficients[n] * zonalY;
					thisSumZ += zonalCoefficients[n] * zonalZ;

					if (n <= prtlDegree)
					{
						// Stored negated, and only for degrees that calculatePartials will read.
						gradUxDegree[0] = -zonalX;
						gradUyDegree[0] = -zonalY;
						gradUzDegree[0] = -zonalZ;
					}

					// The order is capped both by the degree and by the highest order present in
					// this coefficient set.
					int t = Math.min(orderIndex, n);

					int m1 = 1;
					while (m1 <= t)
					{
						uPlus = UDegree[m1 + 1];
						vPlus = VDegree[m1 + 1];
						uMinus = UDegree[m1 - 1];
						vMinus = VDegree[m1 - 1];

						double kMDegree = kDegree[m1];
						double lMDegree = lDegree[m1];
						double kUMinus = kMDegree * uMinus;
						double kVMinus = kMDegree * vMinus;
						double lUPlus = lMDegree * uPlus;
						double lVPlus = lMDegree * vPlus;

						// x and y combine the k-weighted m-1 values with the l-weighted m+1
						// values, while z uses only column m weighted by m.
						double ux = kUMinus - lUPlus;
						double uy = -kVMinus - lVPlus;
						double vx = kVMinus - lVPlus;
						double vy = kUMinus + lUPlus;

						double uz = -mDegree[m1] * UDegree[m1];
						double vz = -mDegree[m1] * VDegree[m1];

						thisSumX += (cDegree[m1] * ux) + (sDegree[m1] * vx);
						thisSumY += (cDegree[m1] * uy) + (sDegree[m1] * vy);
						thisSumZ += (cDegree[m1] * uz) + (sDegree[m1] * vz);

						// Only terms within the partials degree and order are kept; the sums
						// themselves include every term.
						if (n <= prtlDegree && m1 <= prtlOrder)
						{
							gradUxDegree[m1] = ux;
							gradUyDegree[m1] = uy;
							gradUzDegree[m1] = uz;

							gradVxDegree[m1] = vx;
							gradVyDegree[m1] = vy;
							gradVzDegree[m1] = vz;
						}
						m1++;
					}
					// Gradient terms one order beyond the summed terms, needed by the partials.
					if (n <= prtlDegree && m1 <= n && m1 == prtlOrder)
					{
						// Runs when the loop stopped just short of prtlOrder; with orderIndex 2,
						// degree 3 and prtlOrder 3, m1 is 3 and the order 3 piece is stored
						// without being summed.
						uPlus = UDegree[m1 + 1];
						vPlus = VDegree[m1 + 1];
						uMinus = UDegree[m1 - 1];
						vMinus = VDegree[m1 - 1];

						double kMDegree = kDegree[m1];
						double lMDegree = lDegree[m1];
						double kUMinus = kMDegree * uMinus;
						double kVMinus = kMDegree * vMinus;
						double lUPlus = lMDegree * uPlus;
						double lVPlus = lMDegree * vPlus;

						double ux = kUMinus - lUPlus;
						double uy = -kVMinus - lVPlus;
						double vx = kVMinus - lVPlus;
						double vy = kUMinus + lUPlus;

						double uz = -mDegree[m1] * UDegree[m1];
						double vz = -mDegree[m1] * VDegree[m1];

						if (n <= prtlDegree && m1 <= prtlOrder)
						{
							gradUxDegree[m1] = ux;
							gradUyDegree[m1] = uy;
							gradUzDegree[m1] = uz;

							gradVxDegree[m1] = vx;
							gradVyDegree[m1] = vy;
							gradVzDegree[m1] = vz;
						}
					}

					// After the last pass, n equals the row count whenever the set has at least
					// one row, which the check below relies on.
					n++;
				}
				// Each slot's subtotal goes into the combined sum before the scale factor is
				// applied.
				sumX += thisSumX;
				sumY += thisSumY;
				sumZ += thisSumZ;

				// Gradient terms one degree beyond the summed terms, needed by the partials.
				if (n == prtlDegree)
				{
					// Runs when prtlDegree reaches the row count; with three rows and partials
					// degree 2, row 3 is filled from U[4], so k, l and m need a row at that index.
					double[] gradUxDegree = m_gradUx[degree];
					double[] gradUyDegree = m_gradUy[degree];
					double[] gradUzDegree = m_gradUz[degree];
					double[] gradVxDegree = m_gradVx[degree];
					double[] gradVyDegree = m_gradVy[degree];
					double[] gradVzDegree = m_gradVz[degree];

					double[] kDegree = k[degree];
					double[] lDegree = l[degree];
					double[] mDegree = m[degree];
					double[] UDegree = U[degree + 1];
					double[] VDegree = V[degree + 1];

					// Zonal pieces for the extra degree, negated as in the main loop.
					gradUxDegree[0] = -k[degree][0] * U[degree + 1][1];
					gradUyDegree[0] = -k[degree][0] * V[degree + 1][1];
					gradUzDegree[0] = -m[degree][0] * U[degree + 1][0];

					// Goes up to prtlOrder, the order pieces that calculatePartials reads at m +
					// 1.
					for (int m1 = 1; m1 <= prtlOrder; m1++)
					{
						double uPlus = UDegree[m1 + 1];
						double vPlus = VDegree[m1 + 1];
						double uMinus = UDegree[m1 - 1];
						double vMinus = VDegree[m1 - 1];

						double kMDegree = kDegree[m1];
						double lMDegree = lDegree[m1];
						double kUMinus = kMDegree * uMinus;
						double kVMinus = kMDegree * vMinus;
						double lUPlus = lMDegree * uPlus;
						double lVPlus = lMDegree * vPlus;

						double ux = kUMinus - lUPlus;
						double uy = -kVMinus - lVPlus;
						double vx = kVMinus - lVPlus;
						double vy = kUMinus + lUPlus;

						double uz = -mDegree[m1] * UDegree[m1];
						double vz = -mDegree[m1] * VDegree[m1];

						gradUxDegree[m1] = ux;
						gradUyDegree[m1] = uy;
						gradUzDegree[m1] = uz;

						gradVxDegree[m1] = vx;
						gradVyDegree[m1] = vy;
						gradVzDegree[m1] = vz;
					}
				}
			}

			// A single scale by difactor turns the dimensionless sums into acceleration.
			return new Cartesian(sumX * difactor, sumY * difactor, sumZ * difactor);
		}

		@Nonnull
		private Cartesian calculateAccelerationPerturbationWithoutGradients(double difactor)
		{
			double[][] U = m_UCoefs;
			double[][] V = m_VCoefs;
			// The f, g and h tables are not used here; they only feed calculateUAndVCoefficients.
			double[][] k = m_kCoefs;
			double[][] m = m_mCoefs;
			double[][] l = m_lCoefs;

			double sumX = 0.0d;
			double sumY = 0.0d;
			double sumZ = 0.0d;

			for (int g = 0; g < m_zonalCoefficients.length; g++)
			{
				double[] zonalCoefficients = m_zonalCoefficients[g];
				double[][] cosineCoefficients = m_cosineCoefficients[g];
				double[][] sineCoefficients = m_sineCoefficients[g];

				int degree = cosineCoefficients.length;
				int order = degree == 0 ? 0 : cosineCoefficients[degree - 1].length;

				int degreeIndex = degree - 1;
				int orderIndex = order - 1;

				double thisSumX = 0.0d;
				double thisSumY = 0.0d;
				double thisSumZ = 0.0d;

				int n = 1;
				while (n <= degreeIndex)
				{
					double[] kDegree = k[n];
					double[] lDegree = l[n];
					double[] mDegree = m[n];
					double[] cDegree = cosineCoefficients[n];
					double[] sDegree = sineCoefficients[n];
					double[] UDegree = U[n + 1];
					double[] VDegree = V[n + 1];

					double uPlus;
					double vPlus;
					double uMinus;
					double vMinus;
					double uz;
					double vz;

					double zonalX = kDegree[0] * UDegree[1];
					double zonalY = kDegree[0] * VDegree[1];
					double zonalZ = mDegree[0] * UDegree[0];

					thisSumX += zonalCoefficients[n] * zonalX;
					thisSumY += zonalCoefficients[n] * zonalY;
					thisSumZ += zonalCoefficients[n] * zonalZ;

					int t = Math.min(orderIndex, n);

					int m1 = 1;
					while (m1 <= t)
					{
						uPlus = UDegree[m1 + 1];
						vPlus = VDegree[m1 + 1];
						uMinus = UDegree[m1 - 1];
						vMinus = VDegree[m1 - 1];

						double kMDegree = kDegree[m1];
						double lMDegree = lDegree[m1];
						double kUMinus = kMDegree * uMinus;
						double kVMinus = kMDegree * vMinus;
						double lUPlus = lMDegree * uPlus;
						double lVPlus = lMDegree * vPlus;

						double ux = kUMinus - lUPlus;
						double uy = -kVMinus - lVPlus;
						double vx = kVMinus - lVPlus;
						double vy = kUMinus + lUPlus;

						uz = -mDegree[m1] * UDegree[m1];
						vz = -mDegree[m1] * VDegree[m1];

						thisSumX += (cDegree[m1] * ux) + (sDegree[m1] * vx);
						thisSumY += (cDegree[m1] * uy) + (sDegree[m1] * vy);
						thisSumZ += (cDegree[m1] * uz) + (sDegree[m1] * vz);
						m1++;
					}
					n++;
				}
				sumX += thisSumX;
				sumY += thisSumY;
				sumZ += thisSumZ;
			}

			return new Cartesian(sumX * difactor, sumY * difactor, sumZ * difactor);
		}

		private void calculateUAndVCoefficients(double clock, double latitude, double radius)
		{
			// Q = reference radius / radius, so each step up in degree adds a factor of Q; at the
			// reference radius Q is 1.
			double Q = m_gravityField.getReferenceRadius() / radius;

			double R = Math.sin(clock);
			double S = Math.cos(clock);
			double T = Math.sin(latitude);
			double W = Math.cos(latitude);

			// Seeds the recursion: U[0][0] is 1, and U[1][0] is sqrt(3) Q sin(latitude), which
			// equals sqrt(3) at the reference radius on the +z axis.
			m_UCoefs[0][0] = 1.0d;
			m_UCoefs[1][0] = Math.sqrt(3.0d) * Q * T;

			m_VCoefs[0][0] = 0.0d;

			int k;
			int l;
			double b;
			double b_;
			double d;
			double a;
			double a_;
			double c0;
			double c1;
			double c;

			// Recomputes the same largest degree and order as initializeCoefficients on every
			// call; both slots exist, so the minimum start values are always replaced.
			int maxDegree = Integer.MIN_VALUE;
			int maxOrder = Integer.MIN_VALUE;
			for (int i = 0; i < m_cosineCoefficients.length; ++i)
			{
				double[][] cosineCoefficients = m_cosineCoefficients[i];
				int degree = cosineCoefficients.length;
				int order = degree == 0 ? 0 : cosineCoefficients[degree - 1].length;

				if (degree > maxDegree)
				{
					maxDegree = degree;
				}

				if (order > maxOrder)
				{
					maxOrder = order;
				}
			}

			// Fills column 0 with a three-term recursion: each row uses the two rows below it
			// weighted by f and g; column 0 of V is never written, so it keeps its initial zeros
			// apart from the seed.
			for (l = 1; l <= maxDegree; l++)
			{
				m_UCoefs[l + 1][0] = Q * ((m_fCoefs[l][0] * T * m_UCoefs[l][0]) - (Q * m_gCoefs[l][0] * m_UCoefs[l - 1][0]));
			}

			// maxOrder is a count, so the columns run to maxOrder + 1: the gradient terms one order
			// beyond the summed ones read U[n + 1][maxOrder + 1].
			k = 0;
			while (k <= maxOrder + 1)
			{
				// c0 is the common factor h[k] Q cos(latitude) of the diagonal step.
				c0 = m_hCoefs[k] * Q * W;

				c1 = m_UCoefs[k][k];
				c = m_VCoefs[k][k];
				// Diagonal step: (U + iV)[k+1][k+1] = h[k] * Q * W * (U + iV)[k][k] * (cos clock +
				// i sin clock), written out in real parts. m_hCoefs needs an entry for every k up
				// to maxOrder + 1.
				m_UCoefs[k + 1][k + 1] = c0 * (c1 * S - (c * R));
				m_VCoefs[k + 1][k + 1] = c0 * (c1 * R + (c * S));
				// k now names the column whose diagonal entry was just written.
				k++;

				// Stops after the last diagonal step so that no column past maxOrder + 1 is
				// started.
				if (k <= maxOrder + 1)
				{
					// The first entry below the diagonal needs only one earlier value, so it is a
					// two-term step.
					d = Q * T * m_fCoefs[k][k];

					m_UCoefs[k + 1][k] = d * m_UCoefs[k][k];
					m_VCoefs[k + 1][k] = d * m_VCoefs[k][k];

					a = m_UCoefs[k + 1][k];
					a_ = m_VCoefs[k + 1][k];
					c1 = m_UCoefs[k][k];
					c = m_VCoefs[k][k];

					// Walks down column k with the three-term recursion; a and a_ carry row l,
					// while c1 and c carry row l - 1.
					for (l = k + 1; l <= maxDegree; l++)
					{
						d = Q * T * m_fCoefs[l][k];
						c0 = Q * Q * m_gCoefs[l][k];

						b = (d * a) - (c0 * c1);
						b_ = (d * a_) - (c0 * c);

						m_UCoefs[l + 1][k] = b;
						m_VCoefs[l + 1][k] = b_;

						// Shifts the pair down one row so the next pass sees the two most recent
						// values.
						c1 = a;
						a = b;
						c = a_;
						a_ = b_;
					}
				}
			}
		}

		/**
		 * Assembles the 3x3 acceleration gradient from the pieces stored by the gradient pass,
		 * which must have run for the same position just before.
		 */
		private void calculatePartials(@Nonnull Cartesian cartesian, double radius)
		{
			m_partials.clear();

			// Only slot 0, the field's own coefficients, feeds the partials; the tide set affects
			// the acceleration only.
			int g = 0;
			double[][] cosineCoefs = m_cosineCoefficients[g];
			double[][] sineCoefs = m_sineCoefficients[g];

			// gx and gy are index limits: partials degree 2 with five rows gives gx 2, and a row 2
			// of length 3 with partials order 4 gives gy 2; no rows give -1, and both loops are
			// skipped.
			int gx = Math.min(m_gravityField.getPartialsDegree(), m_cosineCoefficients[g].length - 1);
			int gy = gx == -1 ? -1 : Math.min(m_gravityField.getPartialsOrder(), m_cosineCoefficients[g][gx].length - 1);

			// Zonal (m == 0) terms
			m_tempPartials.clear();
			for (int n = 0; n <= gx; n++)
			{
				// The zonal coefficient is negated for every degree except 0, where the second
				// flip restores its sign.
				double k = -m_zonalCoefficients[g][n];

				if (n == 0)
				{
					k *= -1;
				}

				// Only the upper-triangle entries (0,0), (0,1), (0,2), (1,1) and (1,2) are
				// accumulated; the rest are filled in from them after scaling.
				m_tempPartials.set(0, 0, m_tempPartials.get(0, 0) + (k * m_lCoefs[n][0] * (-2 * m_gradUx[n + 1][1])));
				m_tempPartials.set(0, 1, m_tempPartials.get(0, 1) + (k * m_lCoefs[n][0] * (-2 * m_gradUy[n + 1][1])));
				m_tempPartials.set(0, 2, m_tempPartials.get(0, 2) + (k * m_lCoefs[n][0] * (-2 * m_gradUz[n + 1][1])));

				m_tempPartials.set(1, 1, m_tempPartials.get(1, 1) + (k * m_lCoefs[n][0] * (-2 * m_gradVy[n + 1][1])));
				m_tempPartials.set(1, 2, m_tempPartials.get(1, 2) + (k * m_lCoefs[n][0] * (-2 * m_gradVz[n + 1][1])));
			}

			// Order starts at 1 because the zonal terms were handled above, and it is capped by
			// both gy and the degree.
			for (int n = 1; n <= gx; n++)
			{
				for (int m = 1, upperLimitM = Math.min(gy, n); m <= upperLimitM; m++)
				{
					// Reading columns m - 1 and m + 1 of the gradient rows is why the gradient
					// pass keeps pieces one order and one degree beyond the partials limits.
					double k = m_kCoefs[n][m];
					double l = m_lCoefs[n][m];

					double cPlusSMinus = cosineCoefs[n][m];
					double sPlusSMinus = sineCoefs[n][m];

					// x direction - m=m-1 first
					m_tempPartials.set(0, 0,
						m_tempPartials.get(0, 0) + (cPlusSMinus * ((k * m_gradUx[n + 1][m - 1]) - (l * m_gradUx[n + 1][m + 1]))) +
						(sPlusSMinus * ((k * m_gradVx[n + 1][m - 1]) - (l * m_gradVx[n + 1][m + 1]))));

					m_tempPartials.set(0, 1,
						m_tempPartials.get(0, 1) + (cPlusSMinus * ((k * m_gradUy[n + 1][m - 1]) - (l * m_gradUy[n + 1][m + 1]))) +
						(sPlusSMinus * ((k * m_gradVy[n + 1][m - 1]) - (l * m_gradVy[n + 1][m + 1]))));

					// x direction - m=m-1, z
					m_tempPartials.set(0, 2,
						m_tempPartials.get(0, 2) + (cPlusSMinus * ((k * m_gradUz[n + 1][m - 1]) - (l * m_gradUz[n + 1][m + 1]))) +
						(sPlusSMinus * ((k * m_gradVz[n + 1][m - 1]) - (l * m_gradVz[n + 1][m + 1]))));

					// Calculate the m=m-1 for y now
					m_tempPartials.set(1, 1,
						m_tempPartials.get(1, 1) + (cPlusSMinus * ((-k * m_gradVy[n + 1][m - 1]) - (l * m_gradVy[n + 1][m + 1]))) +
						(sPlusSMinus * ((k * m_gradUy[n + 1][m - 1]) + (l * m_gradUy[n + 1][m + 1]))));

					// Y direction - m=m-1 for z
					m_tempPartials.set(1, 2,
						m_tempPartials.get(1, 2) + (cPlusSMinus * ((-k * m_gradVz[n + 1][m - 1]) - (l * m_gradVz[n + 1][m + 1]))) +
						(sPlusSMinus * ((k * m_gradUz[n + 1][m - 1]) + (l * m_gradUz[n + 1][m + 1]))));
				}
			}

			// Scale mu / (4 R^2 r); mu = 4, reference radius 1 and radius 1 give 1.
			double Part = m_gravityField.getGravitationalParameter() / (4.0d * m_gravityField.getReferenceRadius() * m_gravityField.getReferenceRadius() * radius);

			// Scale the x row and the y row
			m_tempPartials.set(0, 0, m_tempPartials.get(0, 0) * Part);
			// (0,1) must be scaled before it is copied into (1,0) below.
			m_tempPartials.set(0, 1, m_tempPartials.get(0, 1) * Part);
			m_tempPartials.set(0, 2, m_tempPartials.get(0, 2) * Part);

			m_tempPartials.set(1, 0, m_tempPartials.get(0, 1));
			m_tempPartials.set(1, 1, m_tempPartials.get(1, 1) * Part);
			m_tempPartials.set(1, 2, m_tempPartials.get(1, 2) * Part);

			// The z row follows from symmetry and the Laplacian condition
			// d^2U/dx^2 + d^2U/dy^2 + d^2U/dz^2 = 0, which gives d^2U/dz^2
			m_tempPartials.set(2, 0, m_tempPartials.get(0, 2));
			// (2,0) and (2,1) are copied from already scaled entries, so they need no further
			// scaling.
			m_tempPartials.set(2, 1, m_tempPartials.get(1, 2));
			m_tempPartials.set(2, 2, -(m_tempPartials.get(0, 0) + m_tempPartials.get(1, 1)));

			// Now add the temp results to the final results
			Matrix.addAssign(m_partials, m_tempPartials, m_partials);

			// When the field excludes two-body gravity, the two-body gradient at the same position
			// is subtracted from the result.
			if (!m_gravityField.getIncludeTwoBodyGravity())
			{
				calculateTwoBodyPartials(cartesian);
				Matrix.subtractAssign(m_partials, m_twoBodyPartials, m_partials);
			}
		}
	}

	/**
	 * Turns the shared gravity result into a single acceleration: principal plus perturbation when
	 * two-body gravity is included, otherwise only the perturbation.
	 */
	@Deprecated
	@Internal
	public static final class GravityEvaluator extends ForceEvaluator
	{
		private boolean m_includeTwoBody;
		private boolean m_isDisposed;
		@Nonnull
		private CartesianPrincipalAndPerturbationAndPartialDerivativeEvaluator m_gravityAndCovarianceEvaluator;

		public GravityEvaluator(@Nonnull EvaluatorGroup group, @Nonnull GravityAndCovarianceEvaluator evaluator, boolean includeTwoBody)
		{
			// The role follows the flag: PRINCIPAL when this evaluator includes the two-body term,
			// otherwise PERTURBATION.
			super(group, includeTwoBody ? RoleOfForce.PRINCIPAL : RoleOfForce.PERTURBATION, KindOfForce.NEWTONIAN_SPECIFIC_FORCE);

			if (evaluator == null)
			{
				throw new ArgumentNullException("gravityAndCovarianceEvaluator");
			}

			m_gravityAndCovarianceEvaluator = evaluator;
			m_includeTwoBody = includeTwoBody;
		}

		private GravityEvaluator(@Nonnull GravityEvaluator existingInstance, @Nonnull CopyContext context)
		{
			super(existingInstance, context);
			// The reference is taken from the source and then remapped through the context below.
			m_gravityAndCovarianceEvaluator = existingInstance.m_gravityAndCovarianceEvaluator;
			m_includeTwoBody = existingInstance.m_includeTwoBody;
			updateEvaluatorReferences(context);
		}

		public void updateEvaluatorReferences(CopyContext context)
		{
			m_gravityAndCovarianceEvaluator = context.updateReference(m_gravityAndCovarianceEvaluator);
		}

		public Object clone(CopyContext context)
		{
			return new GravityEvaluator(this, context);
		}

		protected void dispose(boolean disposing)
		{
			// The flag makes a second dispose a no-op, so the wrapped evaluator is closed at most
			// once.
			if (m_isDisposed || !disposing)
			{
				return;
			}

			m_isDisposed = true;
			m_gravityAndCovarianceEvaluator.close();
		}

		@Override
		public TimeIntervalCollection getAvailabilityIntervals(TimeIntervalCollection knownAvailability)
		{
			return m_gravityAndCovarianceEvaluator.getAvailabilityIntervals(knownAvailability);
		}

		@Override
		public boolean isAvailable(@Nonnull JulianDate time)
		{
			return m_gravityAndCovarianceEvaluator.isAvailable(time);
		}

		@Override
		public boolean getIsTimeVarying()
		{
			// Always reported as time varying.
			return true;
		}

		@Override
		public boolean getIsThreadSafe()
		{
			// Follows the wrapped evaluator, whose own answer is always false.
			return m_gravityAndCovarianceEvaluator.getIsThreadSafe();
		}

		@Override
		@Nonnull
		public Cartesian evaluate(@Nonnull JulianDate date)
		{
			CartesiansPrincipalAndPerturbationAndPartials accelerations = m_gravityAndCovarianceEvaluator.evaluate(date);
			// The partials in the result are ignored here; only the two acceleration vectors are
			// used.
			if (m_includeTwoBody)
			{
				return Cartesian.add(accelerations.getPrincipal(), accelerations.getPerturbation());
			}
			else
			{
				return accelerations.getPerturbation();
			}
		}

		@Override
		public Axes getDefinedIn()
		{
			// Results are in the central body's principal axes, the same axes as the wrapped
			// evaluator.
			return m_gravityAndCovarianceEvaluator.getDefinedIn();
		}
	}

	/**
	 * Applies the chain rule: the 3x3 partials of acceleration with respect to position, times the
	 * partials of position with respect to the independent variables.
	 */
	private static final class PartialsEvaluator extends PartialDerivativesEvaluator
	{
		private boolean m_isDisposed;

		private PartialDerivativesEvaluator m_posPartials;
		@Nonnull
		private CartesianPrincipalAndPerturbationAndPartialDerivativeEvaluator m_gravityAndCovarianceEvaluator;

		public PartialsEvaluator(@Nonnull EvaluatorGroup group, @Nonnull IPartialDifferentiable definingObject, @Nonnull GravityAndCovarianceEvaluator gravityAndCovarianceEvaluator, @Nonnull PartialDerivativesEvaluator posPartials, @Nonnull List<IPartialDifferentiable> independentVariables)
		{
			// The position partials evaluator's independent variables become this evaluator's own.
			super(group, independentVariables, definingObject, posPartials.getIndependentVariables());
			if (gravityAndCovarianceEvaluator == null)
			{
				throw new ArgumentNullException("gravityAndCovarianceEvaluator");
			}

			m_gravityAndCovarianceEvaluator = gravityAndCovarianceEvaluator;
			m_posPartials = posPartials;

			// After this, every evaluation of this gravity evaluator also computes partials,
			// including evaluations made through a GravityEvaluator that holds the same instance.
			m_gravityAndCovarianceEvaluator.useForPartials();
		}

		public PartialsEvaluator(@Nonnull PartialsEvaluator existingInstance, @Nonnull CopyContext context)
		{
			super(existingInstance, context);
			m_gravityAndCovarianceEvaluator = existingInstance.m_gravityAndCovarianceEvaluator;
			m_posPartials = existingInstance.m_posPartials;
			updateEvaluatorReferences(context);

			// Needed again because a copied gravity evaluator starts with partials turned off.
			m_gravityAndCovarianceEvaluator.useForPartials();
		}

		public void updateEvaluatorReferences(CopyContext context)
		{
			m_gravityAndCovarianceEvaluator = context.updateReference(m_gravityAndCovarianceEvaluator);
			m_posPartials = context.updateReference(m_posPartials);
		}

		public Object clone(CopyContext context)
		{
			return new PartialsEvaluator(this, context);
		}

		protected void dispose(boolean disposing)
		{
			// Guards against closing the two child evaluators twice.
			if (m_isDisposed || !disposing)
			{
				return;
			}

			m_isDisposed = true;

			m_gravityAndCovarianceEvaluator.close();
			m_posPartials.close();
		}

		@Override
		public TimeIntervalCollection getAvailabilityIntervals(TimeIntervalCollection knownAvailability)
		{
			// Combines the availability of both children, since both are evaluated at each time.
			return EvaluatorHelper.getAvailabilityIntervals(knownAvailability, m_posPartials, m_gravityAndCovarianceEvaluator);
		}

		@Override
		public boolean isAvailable(@Nonnull JulianDate time)
		{
			return EvaluatorHelper.allEvaluatorsAreAvailable(time, m_posPartials, m_gravityAndCovarianceEvaluator);
		}

		@Override
		public boolean getIsTimeVarying()
		{
			return EvaluatorHelper.anyEvaluatorIsTimeVarying(m_posPartials, m_gravityAndCovarianceEvaluator);
		}

		@Override
		public boolean getIsThreadSafe()
		{
			// The gravity evaluator always reports false, so this returns false whenever that
			// evaluator is included.
			return EvaluatorHelper.allEvaluatorsAreThreadSafe(m_posPartials, m_gravityAndCovarianceEvaluator);
		}

		public Matrix evaluatePartialsOfChildren(@Nonnull JulianDate date)
		{
			// Evaluating the gravity evaluator also refreshes its partials matrix, which is read
			// in the next step.
			CartesiansPrincipalAndPerturbationAndPartials results = m_gravityAndCovarianceEvaluator.evaluate(date);
			// The 3x3 partials come first in the product, so the position partials must have three
			// rows, one for each position component.
			return Matrix.multiply(results.getPartials(), m_posPartials.evaluate(date));
		}
	}
}
