/*
 * Turns a geometric vector into a force model whose acceleration is just the vector's value.
 * buildForceEvaluator asks the evaluator group to create a nested evaluator, which observes the
 * vector in the given axes. It then adds that evaluator to the builder's principal or perturbation
 * list according to its role. Definition equality and hashing cover the axes and the vector, on
 * top of the role and kind that the base class handles. Cloning and dependency enumeration pass
 * both references through the copy context or the enumerator.
 */
package agi.foundation.celestial;

import agi.foundation.EvaluatorGroup;
import agi.foundation.compatibility.ArgumentNullException;
import agi.foundation.compatibility.annotations.Internal;
import agi.foundation.coordinates.Cartesian;
import agi.foundation.geometry.Axes;
import agi.foundation.geometry.GeometryTransformer;
import agi.foundation.geometry.Vector;
import agi.foundation.geometry.VectorEvaluator;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.DefinitionalObject;
import agi.foundation.infrastructure.DependencyEnumerator;
import agi.foundation.infrastructure.HashCode;
import agi.foundation.time.JulianDate;
import agi.foundation.time.TimeIntervalCollection;

import javax.annotation.Nonnull;

@Deprecated
@Internal
public final class ForceFromVector extends ForceModel {

	private ForceFromVector(@Nonnull ForceFromVector toBeCloned, @Nonnull CopyContext context) {
		super(toBeCloned, context);

		m_definedIn = context.updateReference(toBeCloned.m_definedIn);
		m_vector = context.updateReference(toBeCloned.m_vector);
	}

	@Override
	public Object clone(CopyContext context) {
		return new ForceFromVector(this, context);
	}

	@Override
	protected boolean checkForSameDefinition(ForceModel other) {
		ForceFromVector casted = (other instanceof ForceFromVector ? (ForceFromVector)other : null);
		// Returns false when other is not a ForceFromVector; otherwise both the axes and the
		// vector must match by definition.
		return casted != null && areSameDefinition(casted.m_definedIn, m_definedIn) && areSameDefinition(casted.m_vector, m_vector);
	}

	@Override
	protected int computeCurrentDefinitionHashCode() {
		// The base hash already folds in role and kind, so this adds only the two fields compared
		// in checkForSameDefinition and keeps equal definitions hashing equally.
		return HashCode.combine(1822747208, super.computeCurrentDefinitionHashCode(), DefinitionalObject.getDefinitionHashCode(m_definedIn), DefinitionalObject.getDefinitionHashCode(m_vector));
	}

	@Override
	public void enumerateDependencies(DependencyEnumerator enumerator) {
		super.enumerateDependencies(enumerator);
		enumerator.enumerate(m_definedIn);
		enumerator.enumerate(m_vector);
	}

	public ForceFromVector(Vector forceVector, Axes definedIn, @Nonnull KindOfForce kind, @Nonnull RoleOfForce role) {
		super(role, kind);
		m_vector = forceVector;
		m_definedIn = definedIn;
	}

	/**
	 * This override returns the supplied vector instead of the default vector the base constructor
	 * builds around the model itself.
	 */
	@Override
	public Vector getForceVector() {
		return m_vector;
	}

	@Override
	public void buildForceEvaluator(ResultantForceBuilder builder, EvaluatorGroup group) {
		// The group invokes this callback to build the evaluator through createEvaluator.
		ForceEvaluator thisEvaluator = group.createEvaluator(new EvaluatorGroup.Callback0<ForceEvaluator>(this, "createEvaluator", new Class[]{EvaluatorGroup.class}) {
			@Override public ForceEvaluator invoke(EvaluatorGroup group) { return ForceFromVector.this.createEvaluator(group); }
		});

		// Add the force to the list matching its role.
		switch (thisEvaluator.getRole()) {
			case PERTURBATION:
				builder.getPerturbationForces().add(thisEvaluator);
				break;
			default:
				builder.getPrincipalForces().add(thisEvaluator);
				break;
		}
	}

	@Nonnull
	private final ForceEvaluator createEvaluator(@Nonnull EvaluatorGroup group) {
		// The observed evaluator yields the vector expressed in m_definedIn, which getDefinedIn
		// reports so a resultant force can rotate it into common axes.
		VectorEvaluator forceEvaluator = GeometryTransformer.observeVector(m_vector, m_definedIn, group);
		return new Evaluator(group, forceEvaluator, m_definedIn, getRole(), getKind());
	}

	private Vector m_vector;
	private Axes m_definedIn;

	private static final class Evaluator extends ForceEvaluator {
		public Evaluator(@Nonnull EvaluatorGroup group, @Nonnull VectorEvaluator forceEvaluator, Axes definedIn, @Nonnull RoleOfForce role, @Nonnull KindOfForce kind) {
			super(group, role, kind);

			if (forceEvaluator == null) {
				throw new ArgumentNullException("vectorEvaluator");
			}

			m_vectorEvaluator = forceEvaluator;
			m_definedIn = definedIn;
		}

		@Override
		public void updateEvaluatorReferences(CopyContext context) {
			m_vectorEvaluator = context.updateReference(m_vectorEvaluator);
		}

		private Evaluator(@Nonnull Evaluator toBeCloned, @Nonnull CopyContext context) {
			super(toBeCloned, context);

			// The evaluator reference is copied as is and then remapped by
			// updateEvaluatorReferences, so the clone points at the context's copy of the vector
			// evaluator.
			m_vectorEvaluator = toBeCloned.m_vectorEvaluator;
			m_definedIn = context.updateReference(toBeCloned.m_definedIn);

			updateEvaluatorReferences(context);
		}

		@Override
		public Object clone(CopyContext context) {
			return new Evaluator(this, context);
		}

		@Override
		protected void dispose(boolean disposing) {
			// The flag means repeated calls close the vector evaluator only once, and a call with
			// disposing false does nothing.
			if (!m_isDisposed) {
				if (disposing) {
					m_isDisposed = true;

					m_vectorEvaluator.close();
				}
			}
		}

		@Override
		public Axes getDefinedIn() {
			return m_definedIn;
		}

		@Override
		public TimeIntervalCollection getAvailabilityIntervals(TimeIntervalCollection results) {
			return m_vectorEvaluator.getAvailabilityIntervals(results);
		}

		@Override
		public boolean isAvailable(@Nonnull JulianDate onDate) {
			return m_vectorEvaluator.isAvailable(onDate);
		}

		@Override
		public boolean getIsTimeVarying() {
			return m_vectorEvaluator.getIsTimeVarying();
		}

		@Override
		public boolean getIsThreadSafe() {
			return m_vectorEvaluator.getIsThreadSafe();
		}

		@Override
		@Nonnull
		public Cartesian evaluate(@Nonnull JulianDate date) {
			// The acceleration is the vector's value at the date in m_definedIn axes, with no
			// scaling or rotation.
			return m_vectorEvaluator.evaluate(date);
		}

		private Axes m_definedIn;
		@Nonnull
		private VectorEvaluator m_vectorEvaluator;
		private boolean m_isDisposed;
	}

}
