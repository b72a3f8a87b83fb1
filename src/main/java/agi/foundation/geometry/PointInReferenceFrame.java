/*
 * Observes another point in a chosen reference frame and exposes its partial derivatives in that
 * frame's axes. getEvaluator hands the group a callback to createEvaluator, which validates both
 * properties and then delegates to GeometryTransformer.observePoint.
 * getPartialDerivativesEvaluator takes the same group route to createPartialEvaluator. That method
 * requires the wrapped point to be IPartialDifferentiable, takes its partials, finds the axes its
 * own evaluator is defined in, and builds the rotation from those axes into the frame's axes. The
 * nested PartialsEvaluator multiplies that rotation by the point's partials at each date.
 */
package agi.foundation.geometry;

import agi.foundation.EvaluatorGroup;
import agi.foundation.Localization;
import agi.foundation.PropertyInvalidException;
import agi.foundation.coordinates.Matrix;
import agi.foundation.coordinates.Matrix3By3;
import agi.foundation.infrastructure.CopyContext;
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
 * A point observed in a given frame (see {@link GeometryTransformer#observePoint}). Its partial
 * derivatives are those of the original point (which must be {@link IPartialDifferentiable})
 * rotated from the axes the original point is defined in into the frame's axes.
 */
public final class PointInReferenceFrame extends Point implements IPartialDifferentiable
{
	/**
	 * Initializes a new instance.
	 * @param point The point.
	 * @param frame The frame in which to observe it.
	 */
	public PointInReferenceFrame(Point point, ReferenceFrame frame)
	{
		// Nothing is validated here, so null point or frame values are accepted until an evaluator
		// is created.
		m_point = point;
		m_frame = frame;
	}

	private PointInReferenceFrame(@Nonnull PointInReferenceFrame existingInstance, @Nonnull CopyContext context)
	{
		super(existingInstance, context);
		// Both references are remapped through the context, so a copy observes the copied point
		// and frame whenever the context maps them.
		m_point = context.updateReference(existingInstance.m_point);
		m_frame = context.updateReference(existingInstance.m_frame);
	}

	@Override
	public Object clone(CopyContext context)
	{
		return new PointInReferenceFrame(this, context);
	}

	@Override
	protected boolean checkForSameDefinition(Point other)
	{
		PointInReferenceFrame o = other instanceof PointInReferenceFrame ? (PointInReferenceFrame)other : null;
		// Point and frame are both compared by definition, so separately built but equivalent
		// inputs give the same definition.
		return o != null && areSameDefinition(m_point, o.m_point) && areSameDefinition(m_frame, o.m_frame);
	}

	@Override
	protected int computeCurrentDefinitionHashCode()
	{
		return HashCode.combine(-1425137917, super.computeCurrentDefinitionHashCode(), getDefinitionHashCode(m_point), getDefinitionHashCode(m_frame));
	}

	@Override
	public void enumerateDependencies(DependencyEnumerator enumerator)
	{
		super.enumerateDependencies(enumerator);
		enumerator.enumerate(m_point);
		enumerator.enumerate(m_frame);
	}

	@Override
	public PointEvaluator getEvaluator(EvaluatorGroup group)
	{
		return group.createEvaluator(new EvaluatorGroup.Callback0<PointEvaluator>(this, "createEvaluator", EvaluatorGroup.class){@Override public PointEvaluator invoke(EvaluatorGroup g){return createEvaluator(g);} });
	}

	private PointEvaluator createEvaluator(EvaluatorGroup group)
	{
		// A null point or frame throws PropertyInvalidException naming the property, and only at
		// evaluator creation.
		PropertyInvalidException.validateNonNull(m_point, "Point");
		PropertyInvalidException.validateNonNull(m_frame, "ReferenceFrame");
		return GeometryTransformer.observePoint(m_point, m_frame, group);
	}

	/**
	 * Gets the dimension of the point: 3.
	 * @return 3.
	 */
	@Override
	public int getDimension()
	{
		// The three rows match the 3x3 rotation that PartialsEvaluator applies to the point's
		// partials.
		return 3;
	}

	@Override
	public PartialDerivativesEvaluator getPartialDerivativesEvaluator(List<IPartialDifferentiable> independentVariables, EvaluatorGroup group)
	{
		// The independent variables travel through the group as the callback argument, so
		// createPartialEvaluator receives the same list.
		return group.createEvaluator(new EvaluatorGroup.Callback1<PartialDerivativesEvaluator, List<IPartialDifferentiable>>(this, "createPartialEvaluator", EvaluatorGroup.class, List.class){@Override public PartialDerivativesEvaluator invoke(EvaluatorGroup g, List<IPartialDifferentiable> independentVariables){return createPartialEvaluator(g, independentVariables);} }, independentVariables);
	}

	private PartialDerivativesEvaluator createPartialEvaluator(EvaluatorGroup group, List<IPartialDifferentiable> independentVariables)
	{
		PropertyInvalidException.validateNonNull(m_point, "Point");
		PropertyInvalidException.validateNonNull(m_frame, "ReferenceFrame");
		// Observing works for any point, but partials exist only when the wrapped point can supply
		// its own, and otherwise a PropertyInvalidException is thrown.
		if (!(m_point instanceof IPartialDifferentiable))
		{
			throw new PropertyInvalidException("Point", Localization.getPropertyDoesNotImplementIPartialDifferentiable());
		}
		PartialDerivativesEvaluator pointPartials = ((IPartialDifferentiable)m_point).getPartialDerivativesEvaluator(independentVariables, group);
		// An evaluator of the original point is built only to learn the axes of the frame it is
		// defined in, because its partials are expressed in those axes.
		Axes pointAxes = GeometryTransformer.definedIn(m_point.getEvaluator(group)).getAxes();
		// The rotation runs from the point's axes into the frame's axes, the direction the product
		// in evaluatePartialsOfChildren needs.
		return new PartialsEvaluator(group, independentVariables, this, pointPartials, GeometryTransformer.getAxesTransformation(pointAxes, m_frame.getAxes(), group));
	}

	private final Point m_point;
	private final ReferenceFrame m_frame;

	/** The rotation into the frame's axes times the partials of the original point. */
	private static final class PartialsEvaluator extends PartialDerivativesEvaluator
	{
		PartialsEvaluator(EvaluatorGroup group, List<IPartialDifferentiable> independentVariables, IPartialDifferentiable subject, PartialDerivativesEvaluator pointPartials, AxesEvaluator rotation)
		{
			// The children are the variables the point's partials are taken against, so the
			// rotated product has one column per child.
			super(group, independentVariables, subject, pointPartials.getIndependentVariables());
			m_pointPartials = pointPartials;
			m_rotation = rotation;
		}

		private PartialsEvaluator(PartialsEvaluator other, CopyContext context)
		{
			super(other, context);
			m_pointPartials = other.m_pointPartials;
			m_rotation = other.m_rotation;
			// Both evaluators are copied as-is first and then remapped through the context.
			updateEvaluatorReferences(context);
		}

		@Override
		public void updateEvaluatorReferences(CopyContext context)
		{
			m_pointPartials = context.updateReference(m_pointPartials);
			m_rotation = context.updateReference(m_rotation);
		}

		@Override
		public Object clone(CopyContext context)
		{
			return new PartialsEvaluator(this, context);
		}

		@Override
		public Matrix evaluatePartialsOfChildren(JulianDate date)
		{
			// The 3x3 rotation times the point's 3 x n partials gives a 3 x n matrix. Its column k
			// is the derivative with respect to child k rotated into the frame's axes.
			return Matrix.multiply(new Matrix3By3(m_rotation.evaluate(date)), m_pointPartials.evaluate(date));
		}

		/**
		 * A date counts as available only when both the partials and the rotation are available
		 * there.
		 */
		@Override public boolean isAvailable(JulianDate date) { return EvaluatorHelper.allEvaluatorsAreAvailable(date, m_pointPartials, m_rotation); }
		@Override public TimeIntervalCollection getAvailabilityIntervals(TimeIntervalCollection intervals) { return EvaluatorHelper.getAvailabilityIntervals(intervals, m_pointPartials, m_rotation); }
		@Override public boolean getIsTimeVarying() { return EvaluatorHelper.anyEvaluatorIsTimeVarying(m_pointPartials, m_rotation); }
		/**
		 * The result is thread-safe only if both wrapped evaluators are.
		 */
		@Override public boolean getIsThreadSafe() { return EvaluatorHelper.allEvaluatorsAreThreadSafe(m_pointPartials, m_rotation); }

		private PartialDerivativesEvaluator m_pointPartials;
		private AxesEvaluator m_rotation;
	}
}
