package agi.foundation.celestial;

import agi.foundation.ComponentLibrary;
import agi.foundation.EvaluatorGroup;
import agi.foundation.Localization;
import agi.foundation.compatibility.ArgumentNullException;
import agi.foundation.coordinates.Cartesian;
import agi.foundation.coordinates.UnitQuaternion;
import agi.foundation.geometry.Axes;
import agi.foundation.geometry.AxesEvaluator;
import agi.foundation.geometry.GeometryTransformer;
import agi.foundation.geometry.Vector;
import agi.foundation.geometry.VectorFromForce;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.DefinitionalObject;
import agi.foundation.infrastructure.DependencyEnumerator;
import agi.foundation.infrastructure.EvaluatorHelper;
import agi.foundation.infrastructure.HashCode;
import agi.foundation.time.JulianDate;
import agi.foundation.time.TimeIntervalCollection;

import java.util.ArrayList;

import javax.annotation.Nonnull;

/** Represents an arbitrary force applied to a spacecraft.
 *
 * A force is an entity that applies a force to a SpacecraftBody. Forces are either principal or perturbation forces with respect to the
 * analytical Kepler's solution. However, the distinction between the two roles can be ambiguous at times since the numerical
 * integration takes all principal and perturbation forces to calculate the evolution of the state and its associated covariance.
 * Perturbation force is one whose effect on the state over the propagation duration is small, compared to that from a principal force.
**/
public abstract class ForceModel extends DefinitionalObject {

	/**
	 * Initializes a new instance of this class with the specified RoleOfForce mode and
	 * KindOfForce mode.
	 *
	 * @param role The role of the force.
	 * @param kind The kind of the force.
	 */
	protected ForceModel(@Nonnull RoleOfForce role, @Nonnull KindOfForce kind) {
		// The license is checked only here. The copy constructor does not check it.
		ComponentLibrary.getOrbitPropagation().validateLicense();

		// By default the force vector wraps this model itself. Subclasses can return a different
		// vector by overriding getForceVector, as ForceFromVector does.
		m_vector = new VectorFromForce(this);
		m_role = role;
		m_kind = kind;
	}

	/**
	 * Initializes a new instance of this class from another instance. The clone is created in
	 * the context provided.
	 *
	 * @param toBeCloned The instance being cloned.
	 * @param context The context in which the instance is being cloned.
	 */
	protected ForceModel(@Nonnull ForceModel toBeCloned, @Nonnull CopyContext context) {
		super(toBeCloned, context);

		m_kind = toBeCloned.m_kind;
		m_role = toBeCloned.m_role;
		// The default vector wraps the model itself, so the clone gets one of its own.
		m_vector = new VectorFromForce(this);
	}

	/**
	 * When overridden in a derived class, returns true if the provided other object is the same as this object.
	 *
	 * @param other The other object which is known to be of the same type as this one.
	 *
	 * @return True when the other object is considered to be the same as this one. Returns false otherwise.
	 */
	@Override
	protected final boolean checkForSameDefinition(DefinitionalObject other) {
		ForceModel casted = (other instanceof ForceModel ? (ForceModel)other : null);
		if (casted != null) {
			// Role and kind are compared here for every subclass. The default vector wraps the
			// model itself, so comparing it would recurse without end. The subclass check runs
			// only when these match and the other object is a ForceModel.
			if (!areSameDefinition(m_role, casted.m_role) ||
				!areSameDefinition(m_kind, casted.m_kind)) {
				return false;
			}
		}
		else {
			return false;
		}
		// Because casted is typed as ForceModel, this call resolves to the abstract overload and
		// not back to this method.
		return checkForSameDefinition(casted);
	}

	/**
	 * Checks whether another part of the definition that is specific and additional
	 * to this type of object, which is known to be equal, also represents the same definition or state.
	 *
	 * @param other The other object which is known to be of the same type as this one.
	 *
	 * @return true if the definitions are the same; false otherwise.
	 */
	protected abstract boolean checkForSameDefinition(ForceModel other);

	/**
	 * Computes the hash code for the current definition or state of this object.
	 * Derived classes should overwrite and combine their definition hash code with the
	 * result of the base class, which includes information about the base class.
	 *
	 * @return A hash code for the current definition or state of this object.
	 */
	@Override
	protected int computeCurrentDefinitionHashCode() {
		// Role and kind must stay the same fields compared in checkForSameDefinition, so that
		// equal definitions hash equally.
		return HashCode.combine(-34546192, super.computeCurrentDefinitionHashCode(),
				getDefinitionHashCode(m_role),
				getDefinitionHashCode(m_kind));
	}

	/**
	 * When overridden in a derived class, enumerates immediate the dependencies of this object.
	 * Derived classes should overwrite this and enumerate all their immediate dependencies and
	 * then defer to the base class so it may enumerate its relevant dependencies.
	 *
	 * @param enumerator The DependencyEnumerator to receive enumerated dependencies.
	 */
	@Override
	public void enumerateDependencies(DependencyEnumerator enumerator) {
		super.enumerateDependencies(enumerator);
		enumerator.enumerate(m_vector);
	}

	/**
	 * Freezes any child object referenced by another object, thereby making them unable to ever be unfrozen.
	 * Derived classes should override this method, freeze any other child objects they
	 * contains an then defer to the base class so it may freeze its aggregated objects.
	 */
	@Override
	protected void freezeAggregatedObjects() {
		super.freezeAggregatedObjects();

		// The vector is frozen too, so it cannot change after the model is frozen.
		m_vector.freeze();
	}

	/**
	 * Gets the vector of the force.
	 */
	@Nonnull
	public Vector getForceVector() {
		return m_vector;
	}

	/**
	 * Gets the kind of the force.
	 */
	@Nonnull
	public final KindOfForce getKind() {
		return m_kind;
	}

	/**
	 * Gets the role of the force.
	 */
	@Nonnull
	public final RoleOfForce getRole() {
		return m_role;
	}

	/**
	 * Returns an object that can be used to evaluate the force in an optimal way.
	 * Creating an evaluator is similar to creating a handler and indicates intent
	 * to perform numerous observations. Preparation work is done once and
	 * re-used for all observations resulting in an optimized implementation.
	 *
	 * @return An ForceEvaluator that can be used to evaluate this force optimally.
	 */
	@Nonnull
	public final ForceEvaluator getForceEvaluator() {
		return EvaluatorGroup.getOptimized(new EvaluatorGroup.Callback0<ForceEvaluator>() {
			@Override
			public ForceEvaluator invoke(EvaluatorGroup group) { return ForceModel.this.getForceEvaluator(group); }
		});
	}

	/**
	 * Returns an object that can be used to evaluate the force in an optimal way.
	 * Creating an evaluator is similar to creating a handler and indicates intent
	 * to perform numerous observations. Preparation work is done once and
	 * re-used for all observations resulting in an optimized implementation.
	 *
	 * @param group An element of the observation graph providing facilities needed by the evaluator to function.
	 *
	 * @return An ForceEvaluator that can be used to evaluate this observation optimally.
	 */
	@Nonnull
	public ForceEvaluator getForceEvaluator(@Nonnull EvaluatorGroup group) {
		if (group == null) {
			throw new ArgumentNullException("group");
		}

		// The string and parameter types given here match the name and signature of
		// createResultantForce, which the callback invokes.
		return group.createEvaluator(new EvaluatorGroup.Callback0<ForceEvaluator>(this, "createResultantForce", new Class[]{EvaluatorGroup.class}) {
			@Override
			public ForceEvaluator invoke(EvaluatorGroup group) { return ForceModel.this.createResultantForce(group); }
		});
	}

	/**
	 * When overridden in a derived class, builds the force evaluation tree.
	 *
	 * @param resultantForce The force being built.
	 * @param group An element of the observation graph providing facilities needed by the evaluator to function and allowing it to participate in optimization.
	 */
	public abstract void buildForceEvaluator(@Nonnull ResultantForceBuilder resultantForce, @Nonnull EvaluatorGroup group);

	@Nonnull
	private final ForceEvaluator createResultantForce(@Nonnull EvaluatorGroup group) {
		ResultantForceBuilder forceBuilder = new ResultantForceBuilder();
		buildForceEvaluator(forceBuilder, group);

		// If we only need to create 1 force here, skip the code below to create a resultant evaluator.
		if (forceBuilder.getPerturbationForces().size() == 1 && forceBuilder.getPrincipalForces().size() == 0) {
			return forceBuilder.getPerturbationForces().get(0);
		}
		if (forceBuilder.getPrincipalForces().size() == 1 && forceBuilder.getPerturbationForces().size() == 0) {
			return forceBuilder.getPrincipalForces().get(0);
		}

		// Principal forces are placed before perturbation forces. transformers.get(i) always pairs
		// with evaluators.get(i). If no force was added, get(0) below throws
		// IndexOutOfBoundsException.
		ArrayList<ForceEvaluator> evaluators = new ArrayList<ForceEvaluator>();
		evaluators.addAll(forceBuilder.getPrincipalForces());
		evaluators.addAll(forceBuilder.getPerturbationForces());

		// The result takes the kind and axes of the first evaluator, which is a principal force
		// whenever one exists.
		KindOfForce kind = evaluators.get(0).getKind();
		Axes definedIn = evaluators.get(0).getDefinedIn();

		ArrayList<AxesEvaluator> transformers = new ArrayList<AxesEvaluator>();
		// This entry transforms the first axes to themselves. It keeps the transformer indices
		// aligned with the evaluator indices.
		transformers.add(GeometryTransformer.getAxesTransformation(evaluators.get(0).getDefinedIn(), definedIn, group));
		for (int i = 1; i < evaluators.size(); i++) {
			// Every force must have the same kind as the first one. A mismatch throws
			// IllegalStateException partway through building the transformers.
			if (evaluators.get(i).getKind() != kind) {
				throw new IllegalStateException(Localization.getForceNotOfSameKind());
			}
			transformers.add(GeometryTransformer.getAxesTransformation(evaluators.get(i).getDefinedIn(), definedIn, group));
		}

		// The role is PRINCIPAL if any principal force is present and PERTURBATION otherwise. The
		// result is therefore never MIXED, which the ForceEvaluator constructor would reject.
		RoleOfForce role = (forceBuilder.getPrincipalForces().size() > 0 ? RoleOfForce.PRINCIPAL : RoleOfForce.PERTURBATION);

		return new ResultantForce(group, definedIn, transformers, evaluators, role, kind);
	}

	private static final class ResultantForce extends ForceEvaluator {
		public ResultantForce(@Nonnull EvaluatorGroup group, Axes definedIn, @Nonnull ArrayList<AxesEvaluator> transformers, @Nonnull ArrayList<ForceEvaluator> evaluators, @Nonnull RoleOfForce role, @Nonnull KindOfForce kind) {
			super(group, role, kind);
			m_definedIn = definedIn;
			m_forces = evaluators;
			m_transforms = transformers;
		}

		@Override
		public void updateEvaluatorReferences(CopyContext context) {
			// Both lists are remapped so each clone's forces and transforms stay paired index by
			// index.
			EvaluatorHelper.updateCollectionReferences(m_forces, context);
			EvaluatorHelper.updateCollectionReferences(m_transforms, context);
		}

		private ResultantForce(@Nonnull ResultantForce toBeCloned, @Nonnull CopyContext context) {
			super(toBeCloned, context);

			m_definedIn = context.updateReference(toBeCloned.m_definedIn);
			m_forces = toBeCloned.m_forces;
			m_transforms = toBeCloned.m_transforms;

			updateEvaluatorReferences(context);
		}

		@Override
		public Object clone(CopyContext context) {
			return new ResultantForce(this, context);
		}

		@Override
		protected void dispose(boolean disposing) {
			if (!m_isDisposed) {
				if (disposing) {
					m_isDisposed = true;

					EvaluatorHelper.dispose(m_forces);
					EvaluatorHelper.dispose(m_transforms);
				}
			}
		}

		@Override
		public Axes getDefinedIn() {
			return m_definedIn;
		}

		@Override
		public TimeIntervalCollection getAvailabilityIntervals(TimeIntervalCollection results) {
			return EvaluatorHelper.getAvailabilityIntervals(results, m_forces);
		}

		@Override
		public boolean isAvailable(@Nonnull JulianDate onDate) {
			// The result is available only when every component force is available, and thread
			// safe only when every component is thread safe.
			return EvaluatorHelper.allEvaluatorsAreAvailable(onDate, m_forces);
		}

		@Override
		public boolean getIsTimeVarying() {
			return EvaluatorHelper.anyEvaluatorIsTimeVarying(m_forces);
		}

		@Override
		public boolean getIsThreadSafe() {
			return EvaluatorHelper.allEvaluatorsAreThreadSafe(m_forces);
		}

		@Override
		@Nonnull
		public Cartesian evaluate(@Nonnull JulianDate date) {
			// Each force is rotated into m_definedIn by its paired transform and then added. For
			// example, (1,0,0) and (0,2,0), both already in m_definedIn, sum to (1,2,0).
			Cartesian force = Cartesian.getZero();

			for (int i = 0; i < m_forces.size(); i++) {
				Cartesian otherForce = m_forces.get(i).evaluate(date);
				UnitQuaternion transformation = m_transforms.get(i).evaluate(date);
				otherForce = otherForce.rotate(transformation);
				force = Cartesian.add(force, otherForce);
			}

			return force;
		}

		private Axes m_definedIn;
		@Nonnull
		private ArrayList<ForceEvaluator> m_forces;
		@Nonnull
		private ArrayList<AxesEvaluator> m_transforms;
		private boolean m_isDisposed;
	}

	@Nonnull
	private Vector m_vector;
	@Nonnull
	private RoleOfForce m_role = RoleOfForce.getDefault();
	@Nonnull
	private KindOfForce m_kind = KindOfForce.getDefault();

}
