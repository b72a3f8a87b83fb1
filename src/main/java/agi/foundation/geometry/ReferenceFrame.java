package agi.foundation.geometry;

import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.DefinitionalObject;
import agi.foundation.infrastructure.DependencyEnumerator;
import agi.foundation.infrastructure.HashCode;

import javax.annotation.Nonnull;

/**
 * A reference frame: an origin point and a set of axes. The root frame ({@link #getRoot()}) is the
 * Earth's inertial frame: the Earth's centre and the ICRF axes.
 */
public class ReferenceFrame extends DefinitionalObject
{
	/**
	 * Initializes a new instance.
	 * @param origin The origin of the frame.
	 * @param axes The axes of the frame.
	 */
	public ReferenceFrame(Point origin, Axes axes)
	{
		m_origin = origin;
		m_axes = axes;
	}

	/**
	 * Initializes a new instance as a copy of another.
	 * @param existingInstance The instance to copy.
	 * @param context The context of the copy.
	 */
	protected ReferenceFrame(@Nonnull ReferenceFrame existingInstance, @Nonnull CopyContext context)
	{
		super(existingInstance, context);
		m_origin = context.updateReference(existingInstance.m_origin);
		m_axes = context.updateReference(existingInstance.m_axes);
	}

	@Override
	public Object clone(CopyContext context)
	{
		return new ReferenceFrame(this, context);
	}

	/** Frames are the same when their origins and axes are. */
	@Override
	protected boolean checkForSameDefinition(DefinitionalObject other)
	{
		ReferenceFrame o = (ReferenceFrame)other;
		return areSameDefinition(m_origin, o.m_origin) && areSameDefinition(m_axes, o.m_axes);
	}

	@Override
	protected int computeCurrentDefinitionHashCode()
	{
		return HashCode.combine(1165784543, super.computeCurrentDefinitionHashCode(), getDefinitionHashCode(m_origin), getDefinitionHashCode(m_axes));
	}

	@Override
	public void enumerateDependencies(DependencyEnumerator enumerator)
	{
		super.enumerateDependencies(enumerator);
		enumerator.enumerate(m_origin);
		enumerator.enumerate(m_axes);
	}

	/**
	 * Gets the origin of the frame.
	 * @return The origin.
	 */
	public final Point getOrigin()
	{
		return m_origin;
	}

	/**
	 * Gets the axes of the frame.
	 * @return The axes.
	 */
	public final Axes getAxes()
	{
		return m_axes;
	}

	/**
	 * Gets the root frame: the root point and the root axes.
	 * @return The root frame.
	 */
	@Nonnull
	public static ReferenceFrame getRoot()
	{
		return s_root;
	}

	private static final ReferenceFrame s_root = new ReferenceFrame(Point.getRoot(), Axes.getRoot());

	private final Point m_origin;
	private final Axes m_axes;
}
