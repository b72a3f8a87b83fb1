package agi.foundation.celestial;

import agi.foundation.ComponentLibrary;
import agi.foundation.Evaluator;
import agi.foundation.EvaluatorGroup;
import agi.foundation.Motion1;
import agi.foundation.PropertyInvalidException;
import agi.foundation.compatibility.ArgumentNullException;
import agi.foundation.geometry.Point;
import agi.foundation.geometry.ScalarEvaluator;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.HashCode;
import agi.foundation.numericalmethods.advanced.IPartialDifferentiable;
import agi.foundation.numericalmethods.advanced.PartialDerivativesEvaluator;
import agi.foundation.numericalmethods.advanced.PartialDerivativesFixed;
import agi.foundation.time.JulianDate;
import agi.foundation.time.TimeIntervalCollection;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/// <summary>
/// Calculates the occultation of one or more bodies as seen by a target point, ignoring
/// any shadow effects that may be caused by the presence of an atmosphere.
/// </summary>
/// <remarks>
/// This object does not take into account shadow effects, scattering and refractions;
/// its evaluator always reports no occultation.
/// </remarks>
/// <seealso cref="ScalarOccultation"/>
public class ScalarOccultationNoShadow
    extends ScalarOccultation
    implements IPartialDifferentiable
{
    /// <summary>
    /// Initializes a new instance of the <see cref="ScalarOccultationNoShadow"/> class.
    /// </summary>
    public ScalarOccultationNoShadow() {
        ComponentLibrary.getOrbitPropagation().validateLicense();
    }

    /// <summary>
    /// Initializes a new instance of the <see cref="ScalarOccultationNoShadow"/> class.
    /// </summary>
    /// <param name="illuminatingBody">The central body that serves as the illuminating source.</param>
    /// <param name="targetPoint">The target at which the occultation is measured.</param>
    public ScalarOccultationNoShadow(CentralBody illuminatingBody, Point targetPoint) {
        // No occluding bodies are passed, so getEclipseTypeEvaluators returns an empty list for an
        // object built this way.
        super(illuminatingBody, targetPoint, new CentralBody[] {});
        ComponentLibrary.getOrbitPropagation().validateLicense();
    }

    protected ScalarOccultationNoShadow(@Nonnull ScalarOccultationNoShadow value, @Nonnull CopyContext context) {
        super(value, context);
    }

    @Override
    public Object clone(CopyContext context) {
        return new ScalarOccultationNoShadow(this, context);
    }

    protected final boolean checkForSameDefinition(ScalarOccultation scalar) {
        ScalarOccultationNoShadow scalarOccultationNoShadow = scalar instanceof ScalarOccultationNoShadow ? (ScalarOccultationNoShadow)scalar : null;
        // Forwards to the typed overload so subclasses can extend the comparison.
        return scalarOccultationNoShadow != null && checkForSameDefinition(scalarOccultationNoShadow);
    }

    protected boolean checkForSameDefinition(ScalarOccultationNoShadow scalar) {
        // Requires the exact class, so a subclass instance never matches unless that subclass
        // overrides this check.
        return scalar != null && scalar.getClass() == ScalarOccultationNoShadow.class;
    }

    @Override
    protected int computeCurrentDefinitionHashCode() {
        // Combines a class-specific seed with the base hash; this class adds no fields of its own.
        return HashCode.combine(2141549593, super.computeCurrentDefinitionHashCode());
    }

    /// <summary>
    /// Gets the dimension of this scalar, the number of values in the coordinate system.
    /// </summary>
    public final int getDimension() {
        return 1;
    }

    /// <summary>
    /// Creates an evaluator object for this scalar.
    /// </summary>
    /// <param name="group">The evaluator group to which the evaluator will belong.</param>
    /// <returns>The evaluator for this scalar.</returns>
    @Override
    public ScalarEvaluator getEvaluator(EvaluatorGroup group) {
        if (group == null) {
            throw new ArgumentNullException("group");
        }

        // Both properties are required even though the evaluator never reads them, so this class
        // accepts the same configurations as other occultation scalars.
        PropertyInvalidException.validateNonNull(getIlluminatingBody(), "IlluminatingBody");
        PropertyInvalidException.validateNonNull(getTargetPoint(), "TargetPoint");

        // The callback names a static factory and captures nothing from this instance, so the
        // group can reuse one evaluator for all equivalent requests.
        return group.createEvaluator(new EvaluatorGroup.Callback0<ScalarEvaluator>(ScalarOccultationNoShadow.class, "createIntensityEvaluator", new Class[] { EvaluatorGroup.class }) {
            @Override
            public ScalarEvaluator invoke(EvaluatorGroup group) {
                return createIntensityEvaluator(group);
            }
        });
    }

    @Nonnull
    private static ScalarEvaluator createIntensityEvaluator(@Nonnull EvaluatorGroup group) {
        return new OccultationEvaluator(group);
    }

    public List<Evaluator<EclipseType>> getEclipseTypeEvaluators(EvaluatorGroup group) {
        if (group == null) {
            throw new ArgumentNullException("group");
        }

        List<Evaluator<EclipseType>> eclTypes = new ArrayList<Evaluator<EclipseType>>();
        // Builds one evaluator per occluding body, in list order. Each reports EclipseType.NONE;
        // an empty body list gives an empty result.
        for (int i = 0; i < getOccludingBodies().size(); i++) {
            eclTypes.add(group.createEvaluator(new EvaluatorGroup.Callback0<Evaluator<EclipseType>>(ScalarOccultationNoShadow.class, "createEclipseTypeEvaluator", new Class[] { EvaluatorGroup.class }) {
                @Override
                public Evaluator<EclipseType> invoke(EvaluatorGroup group) {
                    return createEclipseTypeEvaluator(group);
                }
            }));
        }
        return eclTypes;
    }

    @Nonnull
    private static EclipseTypeEvaluator createEclipseTypeEvaluator(@Nonnull EvaluatorGroup group) {
        return new EclipseTypeEvaluator(group);
    }

    /// <summary>
    /// Gets the partial derivatives evaluator object derived from this object.
    /// </summary>
    /// <param name="independentVariables">The quantities, to differentiate with respect to.</param>
    /// <param name="group">A <see cref="EvaluatorGroup"/> instance.</param>
    /// <returns>A <see cref="PartialDerivativesEvaluator"/> instance.</returns>
    /// <remarks>
    /// The partial derivatives evaluator returned by this method is only valid for 
    /// the size and content of <paramref name="independentVariables"/> specified. For different values,
    /// you must call this method again to get a new evaluator.
    /// </remarks>
    @Override
    public final PartialDerivativesEvaluator getPartialDerivativesEvaluator(@Nonnull final List<IPartialDifferentiable> independentVariables, @Nonnull EvaluatorGroup group) {
        if (independentVariables == null) {
            throw new ArgumentNullException("independentVariables");
        }
        if (group == null) {
            throw new ArgumentNullException("group");
        }

        // Passing the variable list as a callback argument lets the group tell apart evaluators
        // for different lists. Such an evaluator is valid only for the list it was created with.
        return group.createEvaluator(new EvaluatorGroup.Callback1<PartialDerivativesEvaluator, List<IPartialDifferentiable>>(this, "createPartialEvaluator", new Class[] { EvaluatorGroup.class, List.class }) {
            @Override
            public PartialDerivativesEvaluator invoke(EvaluatorGroup group, List<IPartialDifferentiable> variables) {
                return createPartialEvaluator(group, variables);
            }
        }, independentVariables);
    }

    @Nonnull
    private final PartialDerivativesEvaluator createPartialEvaluator(@Nonnull EvaluatorGroup group, @Nonnull List<IPartialDifferentiable> independentVariables) {
        // The scalar is treated as depending on none of the independent variables.
        return PartialDerivativesFixed.createPartialDerivativesWithRespectToNothing(this).getPartialDerivativesEvaluator(independentVariables, group);
    }

    private static final class EclipseTypeEvaluator
        extends Evaluator<EclipseType>
    {
        public EclipseTypeEvaluator(@Nonnull EvaluatorGroup group) {
            super(group);
        }

        private EclipseTypeEvaluator(@Nonnull EclipseTypeEvaluator evaluator, @Nonnull CopyContext context) {
            super(evaluator, context);
            // There are no nested evaluators, so there are no references to update.
            updateEvaluatorReferences(context);
        }

        public void updateEvaluatorReferences(CopyContext context) {

        }

        public Object clone(CopyContext context) {
            return new EclipseTypeEvaluator(this, context);
        }

        protected void dispose(boolean disposing) {

        }

        @Override
        public TimeIntervalCollection getAvailabilityIntervals(TimeIntervalCollection range) {
            // Available over the whole requested range, returned unchanged.
            return range;
        }

        @Override
        public boolean isAvailable(@Nonnull JulianDate epoch) {
            return true;
        }

        @Override
        public boolean getIsTimeVarying() {
            // The result never changes with time, so callers may cache it.
            return false;
        }

        @Override
        public boolean getIsThreadSafe() {
            // Holds no mutable state, so one instance can serve several threads.
            return true;
        }

        @Nonnull
        @Override
        public EclipseType evaluate(@Nonnull JulianDate epoch) {
            // Every epoch reports no eclipse.
            return EclipseType.NONE;
        }
    }

    private static final class OccultationEvaluator
        extends ScalarEvaluator
    {
        public OccultationEvaluator(@Nonnull EvaluatorGroup group) {
            super(group);
        }

        private OccultationEvaluator(@Nonnull OccultationEvaluator evaluator, @Nonnull CopyContext context) {
            super(evaluator, context);
            updateEvaluatorReferences(context);
        }

        public void updateEvaluatorReferences(CopyContext context) {

        }

        public Object clone(CopyContext context) {
            return new OccultationEvaluator(this, context);
        }

        protected void dispose(boolean disposing) {

        }

        public TimeIntervalCollection getAvailabilityIntervals(TimeIntervalCollection range) {
            return range;
        }

        public boolean isAvailable(@Nonnull JulianDate epoch) {
            return true;
        }

        public boolean getIsTimeVarying() {
            return false;
        }

        public boolean getIsThreadSafe() {
            return true;
        }

        @Override
        public Double evaluate(@Nonnull JulianDate epoch) {
            // Returns 0.0 for every epoch, matching the class remark that no occultation is ever
            // reported.
            return 0.0;
        }

        @Nonnull
        @Override
        public Motion1<Double> evaluate(@Nonnull JulianDate epoch, int maximumOrderOfDerivatives) {
            // Only the value is filled in; no derivatives are included, whatever
            // maximumOrderOfDerivatives asks for.
            return new Motion1<Double>(new Double[] { evaluate(epoch) });
        }
    }
}
