package agi.foundation.geometry;

import agi.foundation.EvaluatorGroup;
import agi.foundation.Motion1;
import agi.foundation.celestial.ForceEvaluator;
import agi.foundation.celestial.ForceModel;
import agi.foundation.compatibility.ArgumentNullException;
import agi.foundation.compatibility.annotations.Internal;
import agi.foundation.coordinates.Cartesian;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.DefinitionalObject;
import agi.foundation.infrastructure.DependencyEnumerator;
import agi.foundation.infrastructure.HashCode;
import agi.foundation.time.JulianDate;
import agi.foundation.time.TimeIntervalCollection;
import agi.foundation.time.TimeIntervalCollection1;

import javax.annotation.Nonnull;

/**
 * <p>
 * Vector that evaluates a force model vector.
 * </p>
 * 
 */
@Deprecated
@Internal
public final class VectorFromForce extends Vector
{
	/**
	 * Creates a new instance.
	 * 
	 * @param forceModel Source of the force.
	 */
	public VectorFromForce(ForceModel forceModel)
	{
		// No null check here; a null force model fails only when createEvaluator calls it.
		m_forceModel = forceModel;
	}

	/**
	 * Copying constructor for cloning.
	 * 
	 * @param existingInstance VectorFromForce to copy from.
	 * @param context The copy context to ensure consistent copying.
	 */
	private VectorFromForce(@Nonnull VectorFromForce existingInstance, @Nonnull CopyContext context)
	{
		super(existingInstance, context);
		// updateReference maps the force model to its copy in this context when one exists.
		m_forceModel = context.updateReference(existingInstance.m_forceModel);
	}

	/**
	 * <p>
	 * Returns a copy of this object.
	 * </p>
	 */
	@SuppressWarnings("ConstantConditions")
	public Object clone(CopyContext context)
	{
		return new VectorFromForce(this, context);
	}

	/**
	 * Checks for equivalent vector definitions.
	 * 
	 * @param vector The vector to compare against.
	 */
	@Override
	protected boolean checkForSameDefinition(Vector vector)
	{
		VectorFromForce other = (vector instanceof VectorFromForce ? (VectorFromForce)vector : null);
		// Equal only when the other is also a VectorFromForce with the same force model
		// definition.
		return ((other != null) && areSameDefinition(m_forceModel, other.m_forceModel));
	}

	@Override
	protected int computeCurrentDefinitionHashCode()
	{
		// The constant seeds this type's hash. It is combined with the base and force model hashes
		// so that equal definitions hash equally.
		return HashCode.combine(1858743475, super.computeCurrentDefinitionHashCode(), DefinitionalObject.getDefinitionHashCode(m_forceModel));
	}

	/** 
	 Enumerate dependencies.
	 
	 @param enumerator The dependency enumerator.
	*/
	@Override
	public void enumerateDependencies(DependencyEnumerator enumerator)
	{
		super.enumerateDependencies(enumerator);

		// The force model is enumerated as a dependency in addition to the base dependencies.
		enumerator.enumerate(m_forceModel);
	}

	/**
	 * Returns an AGI.Foundation.Geometry.Evaluator&lt;AGI.Foundation.Coordinates.Cartesian&gt; to compute the vector.
	 * 
	 * @param group The group to which the new evaluator is added if it does require independent evaluation.
	 * @return The new evaluator.
	 */
	@Override
	public VectorEvaluator getEvaluator(final EvaluatorGroup group)
	{
		// Construction goes through the group, which invokes the callback with the group instead
		// of this class calling createEvaluator directly.
		return group.createEvaluator(new EvaluatorGroup.Callback0<VectorEvaluator>(this, "createEvaluator", new Class<?>[]
		{
			EvaluatorGroup.class
		})
		{
			@Override
			public VectorEvaluator invoke(EvaluatorGroup group)
			{
				return VectorFromForce.this.createEvaluator(group);

			}
		});
	}

	/** 
	 Creates the evaluator for this object.
	 
	 @param group The evaluator group.
	 @return The evaluator.
	*/
	@Nonnull
	private VectorEvaluator createEvaluator(@Nonnull EvaluatorGroup group)
	{
		// The force evaluator comes from the same group as the new evaluator.
		ForceEvaluator evaluator = m_forceModel.getForceEvaluator(group);
		return new Evaluator(group, evaluator);
	}

	/**
	 * Source of the acceleration caused by a force model.
	 */
	private ForceModel m_forceModel;

	/**
	 * Evaluates a vector from a force model.
	 */
	private static final class Evaluator extends VectorEvaluator
	{
		/**
		 * Creates a new instance.
		 * 
		 * @param group The evaluator group.
		 * @param evaluator A model evaluator.
		 */
		public Evaluator(@Nonnull EvaluatorGroup group, @Nonnull ForceEvaluator evaluator)
		{
			super(group);

			// The null check follows super(group) because Java requires the super call first.
			if (evaluator == null)
			{
				throw new ArgumentNullException("evaluator");
			}

			m_evaluator = evaluator;
		}

		/**
		 * Copying constructor for cloning.
		 * 
		 * @param existingInstance Evaluator to copy from.
		 * @param context The copy context to ensure consistent copying.
		 */
		@SuppressWarnings("ConstantConditions")
		private Evaluator(@Nonnull Evaluator existingInstance, @Nonnull CopyContext context)
		{
			super(existingInstance, context);
			m_evaluator = existingInstance.m_evaluator;
			// References are remapped by the same method used for later reference updates, so
			// cloning and updating map identically.
			updateEvaluatorReferences(context);
		}

		/**
		 * Updates references for the evaluator.
		 * 
		 * @param context The copy context to ensure consistent copying.
		 */
		@Override
		public void updateEvaluatorReferences(CopyContext context)
		{
			m_evaluator = context.updateReference(m_evaluator);
		}

		/**
		 * <p>
		 * Returns a copy of this object.
		 * </p>
		 */
		@SuppressWarnings("ConstantConditions")
		@Override
		public Object clone(CopyContext context)
		{
			return new Evaluator(this, context);
		}

		/**
		 * Whether this object has encountered its first dispose.
		 */
		private boolean m_isDisposed;

		/**
		 * Releases the unmanaged resources and optionally releases the managed resources.
		 * 
		 * @param disposing Whether to dispose of managed resources.
		 */
		@Override
		protected void dispose(boolean disposing)
		{
			// Only the first call with disposing true closes the force evaluator. Calls with false
			// neither close it nor mark it disposed.
			if (!m_isDisposed && disposing)
			{
				m_isDisposed = true;
				m_evaluator.close();
			}
		}

		/**
		 * Gets the intervals over which the underlying force evaluator is available.
		 * 
		 * @param requestedInterval The intervals over which the caller wishes to evaluate the vector.
		 * @return The intervals in which the vector can be evaluated.
		 */
		@Override
		public TimeIntervalCollection getAvailabilityIntervals(TimeIntervalCollection requestedInterval)
		{
			return m_evaluator.getAvailabilityIntervals(requestedInterval);
		}

		/**
		 * Returns whether the evaluator has data at the provided time.
		 * 
		 * @param time When to check for data.
		 * @return Whether data is available.
		 */
		@Override
		public boolean isAvailable(@Nonnull JulianDate time)
		{
			return m_evaluator.isAvailable(time);
		}

		/**
		 * Whether the results from this evaluator change at different times.
		 */
		@Override
		public boolean getIsTimeVarying()
		{
			return m_evaluator.getIsTimeVarying();
		}

		/** 
		 Indicates whether the main methods on this interface can be called simultaneously across multiple threads.  This is for a single instance of this evaluator.
		*/
		@Override
		public boolean getIsThreadSafe()
		{
			// Thread safety is whatever the wrapped force evaluator reports.
			return m_evaluator.getIsThreadSafe();
		}

		@Override
		public TimeIntervalCollection1<Axes> getDefinedInIntervals()
		{
			// The force evaluator's axes are treated as constant over all time.
			return createConstantDefinedIn(m_evaluator.getDefinedIn());
		}

		/** 
		 Evaluates the vector.
		 
		 @param time When to sample the vector.
		 @return The value in this vector at time.
		*/
		@Nonnull
		@Override
		public Cartesian evaluate(@Nonnull JulianDate time)
		{
			return m_evaluator.evaluate(time);
		}

		/** 
		 Evaluates the vector; only the value itself is returned, whatever the requested order.
		 
		 @param time When to sample the vector.
		 @param order Desired derivative of the vector to return.
		 @return The value in this vector at time.
		*/
		@Nonnull
		@Override
		public Motion1<Cartesian> evaluate(@Nonnull JulianDate time, int order)
		{
			// The order is ignored: the motion holds only the value, so asking for derivatives
			// yields none.
			return new Motion1<Cartesian>(new Cartesian[]
			{
				evaluate(time)
			});
		}

		/**
		 * Evaluator used to produce values.
		 */
		@Nonnull
		private ForceEvaluator m_evaluator;
	}
}
