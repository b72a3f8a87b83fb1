package agi.foundation.celestial;

import agi.foundation.ComponentLibrary;
import agi.foundation.EvaluatorGroup;
import agi.foundation.Localization;
import agi.foundation.Motion1;
import agi.foundation.PropertyInvalidException;
import agi.foundation.compatibility.ArgumentNullException;
import agi.foundation.compatibility.ObjectHelper;
import agi.foundation.compatibility.annotations.Internal;
import agi.foundation.coordinates.Cartesian;
import agi.foundation.geometry.Point;
import agi.foundation.geometry.ScalarEvaluator;
import agi.foundation.geometry.VectorEvaluator;
import agi.foundation.geometry.shapes.Ellipsoid;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.DefinitionalObject;
import agi.foundation.infrastructure.EvaluatorHelper;
import agi.foundation.infrastructure.HashCode;
import agi.foundation.infrastructure.ParameterEvaluator;
import agi.foundation.propagators.PropagationStage;
import agi.foundation.propagators.advanced.PropagationStageParameter;
import agi.foundation.time.JulianDate;
import agi.foundation.time.TimeIntervalCollection;

import java.util.ArrayList;

import javax.annotation.Nonnull;

/** 
 Calculates occultation (the fraction of light from an illuminating object that reaches a target point when partly blocked by other objects)
 using the dual-cone model, 
 but uses a PropagationStage parameter so that occultation is not recalculated during propagation steps.
 
 <span class="property"> The following table shows the initial values of key properties for new instances of the ScalarOccultationRegulatedDualCone type:</span>
 <table>
 <tr>
 <td>Property</td>
 <td>Initial Value</td>
 </tr>
 <tr>
 <td>{@link #getPhaseParameter}</td>
 <td>{@link agi.foundation.propagators.advanced.PropagationStageParameter#getDefaultInstance()}</td>
 </tr>
 </table>
 */
public class ScalarOccultationRegulatedDualCone
    extends ScalarOccultationDualCone {
  
  //region Constructors
  /** Initializes a new instance of ScalarOccultationRegulatedDualCone. */
  public ScalarOccultationRegulatedDualCone() {
    ComponentLibrary.getOrbitPropagation().validateLicense();
  }

  /** 
   Initializes a new instance of ScalarOccultationRegulatedDualCone given an illuminating body,
   a target point which is receiving radiation, and the occluding bodies.
   
   @param illuminatingBody The illuminating body.
   @param targetPoint The target point.
   @param occludingBodies The occluding bodies.
   */
  public ScalarOccultationRegulatedDualCone(CentralBody illuminatingBody, Point targetPoint, CentralBody... occludingBodies) {
    super(illuminatingBody, targetPoint, occludingBodies);
    ComponentLibrary.getOrbitPropagation().validateLicense();
  }

  /** 
   Initializes a ScalarOccultationRegulatedDualCone from an existing
   ScalarOccultationDualCone.
   
   @param existingInstance The existing instance.
   */
  public ScalarOccultationRegulatedDualCone(@Nonnull ScalarOccultationDualCone existingInstance) {
    // The first occluding body has to go through the base constructor, so the existing instance
    // needs at least one occluding body.
    super(existingInstance.getIlluminatingBody(), existingInstance.getTargetPoint(), existingInstance.getOccludingBodies().get(0));
    ComponentLibrary.getOrbitPropagation().validateLicense();

    // Starts at 1 because body 0 was already passed to the base constructor.
    for (int i = 1; i < existingInstance.getOccludingBodies().size(); i++) {
      getOccludingBodies().add(existingInstance.getOccludingBodies().get(i));
    }
    // Only the vector type is carried over; the phase parameter keeps its default because the
    // source has none.
    setVectorType(existingInstance.getVectorType());
  } 
  //endregion


  //region DefinitionalObject Overrides
    
  /** 
   Returns a value indicating whether the current object holds the definition of a specified object.
      
   @param other The other object.
   @return {@code true} if this instance has the same definition as {@code other}; {@code false} otherwise.
   */
  protected final boolean checkForSameDefinition(ScalarOccultationDualCone other) {
    // Only another regulated instance can match, so a plain dual-cone model with the same bodies
    // never compares equal to this one.
    ScalarOccultationRegulatedDualCone otherRegulatedOccultation = (other instanceof ScalarOccultationRegulatedDualCone)
        ? (ScalarOccultationRegulatedDualCone)other
        : null;

    // The phase parameter is compared by reference, not by definition, before the type-specific
    // overload is consulted.
    return otherRegulatedOccultation != null
        && ObjectHelper.referenceEquals(this.m_phaseParameter, otherRegulatedOccultation.m_phaseParameter)
        && checkForSameDefinition(otherRegulatedOccultation);
  }
    
  /** 
   Returns a value indicating whether the current ScalarOccultationRegulatedDualCone holds the 
   definition of a specified ScalarOccultationRegulatedDualCone.
      
   @param other The other object.
   @return {@code true} if this instance has the same definition as {@code other}; {@code false} otherwise.
   */
  protected boolean checkForSameDefinition(ScalarOccultationRegulatedDualCone other) {
    // Exact class comparison means a subclass must override this overload, or it never matches
    // another instance.
    return other != null && other.getClass() == ScalarOccultationRegulatedDualCone.class;
  }
    
  /** 
   Computes the definitional hash code, given the coefficients from which a ScalarOccultationRegulatedDualCone instance is defined.
      
   @return The hash code.
   */
  @Override
  protected int computeCurrentDefinitionHashCode() {
    // The phase parameter is part of the hash, so instances that differ only in it hash
    // differently, as the equality check requires.
    return HashCode.combine(1313978204,
        super.computeCurrentDefinitionHashCode(),
        DefinitionalObject.getDefinitionHashCode(this.m_phaseParameter));
  }     
  //endregion
    
    
  //region PhaseParameter
    
  /** 
   Gets a {@link agi.foundation.propagators.advanced.PropagationStageParameter}, which is used to regulate whether 
   occultation is calculated during propagator updates.
     
   Occultation is calculated unless the stage is a propagation step or a correction after a step;
   during those stages, the value calculated at the last update prior to the step is returned.
      
   @return The phase parameter.
   */
  public final PropagationStageParameter getPhaseParameter() {
    return this.m_phaseParameter;
  }
  /** 
   Sets a {@link agi.foundation.propagators.advanced.PropagationStageParameter}, which is used to regulate whether 
   occultation is calculated during propagator updates.
     
   Occultation is calculated unless the stage is a propagation step or a correction after a step;
   during those stages, the value calculated at the last update prior to the step is returned.
      
   @param value The phase parameter.
   */
  public final void setPhaseParameter(PropagationStageParameter value) {
    // Changing the parameter after the object is frozen throws rather than altering a shared
    // definition.
    this.throwIfFrozen();
    this.m_phaseParameter = value;
  }

  private PropagationStageParameter m_phaseParameter = PropagationStageParameter.getDefaultInstance();
  //endregion
    
    
  //region ScalarOccultation Overrides
    
  /** 
   Creates a {@link ScalarEvaluator} that produces values of occultation dependent upon the global evaluation time 
   at which the evaluator is evaluated.
   
   
   @param group The {@link EvaluatorGroup} to which this evaluator belongs so that the evaluator and its dependencies can be updated in an organized way.
   @return The new evaluator.
   */
  @Override
  public ScalarEvaluator getEvaluator(EvaluatorGroup group) {
    if (group == null) throw new ArgumentNullException("group");
    PropertyInvalidException.validateNonNull(this.getIlluminatingBody(), "IlluminatingBody");
    PropertyInvalidException.validateNonNull(this.getTargetPoint(), "TargetPoint");

    // A body cannot block its own light; this is checked before any evaluator is built.
    if (this.getOccludingBodies().contains(this.getIlluminatingBody())) {
      throw new PropertyInvalidException(
          "OccludingBodies",
          Localization.getOccludingCannotContainIlluminating());
    }

    // Creation goes through the group so the evaluator and its dependencies are managed by that
    // group.
    return group.createEvaluator(
            new EvaluatorGroup.Callback0<ScalarEvaluator>(
                    ScalarOccultationRegulatedDualCone.this,
                    "createIntensityEvaluator",
                    new Class[]{EvaluatorGroup.class}) {
              @Override
              public ScalarEvaluator invoke(EvaluatorGroup eg) {
                return createIntensityEvaluator(eg);
              }
            });
  } 
    
  @Nonnull
  private ScalarEvaluator createIntensityEvaluator(@Nonnull EvaluatorGroup evaluatorGroup) {
    // Single-element arrays receive the helper's outputs.
    ArrayList<VectorEvaluator>[] platformToOccluding = new ArrayList[] {null};
    ArrayList<VectorEvaluator>[] platformToIllum = new ArrayList[] {null};
    ArrayList<Ellipsoid>[] occludingShapes = new ArrayList[] {null};
    Ellipsoid[] illuminatingShape = new Ellipsoid[] {null};
    // Fills the single-element arrays; entry i of each output list refers to the same occluding
    // body, which evaluate relies on.
    this.createEvaluatorHelper(evaluatorGroup, this.getVectorType(), platformToOccluding, platformToIllum, occludingShapes, illuminatingShape);

    // The phase evaluator comes from the same group, so it is updated together with the geometry
    // evaluators.
    return new OccultationEvaluator(evaluatorGroup, platformToOccluding[0], platformToIllum[0], occludingShapes[0], illuminatingShape[0], this.m_phaseParameter.getEvaluator(evaluatorGroup));
  }
    
  /** @deprecated Internal use only. */
  @Deprecated
  @Internal
  public static double[] eclipseAngleHelper(@Nonnull Ellipsoid occludingEllipsoid, @Nonnull Cartesian platformToOccludingVector, @Nonnull Cartesian platformToIlluminatingVector, @Nonnull Ellipsoid illuminatingEllipsoid) {
    return eclipseAngles(occludingEllipsoid, platformToOccludingVector, platformToIlluminatingVector, illuminatingEllipsoid);
  }
    
  /** @deprecated Internal use only. */
  @Deprecated
  @Internal
  public final void evaluatorCreationHelper(EvaluatorGroup evaluatorGroup, @Nonnull RadiationVectorType vectorType, @Nonnull ArrayList<VectorEvaluator>[] platformToOccluding, @Nonnull ArrayList<VectorEvaluator>[] platformToIllum, @Nonnull ArrayList<Ellipsoid>[] occludingShapes, @Nonnull Ellipsoid[] illuminatingShapeOut) {
    createEvaluatorHelper(evaluatorGroup, vectorType, platformToOccluding, platformToIllum, occludingShapes, illuminatingShapeOut);
  }

    
  private static final class OccultationEvaluator
      extends ScalarEvaluator {
    public OccultationEvaluator(@Nonnull EvaluatorGroup evaluatorGroup, ArrayList<VectorEvaluator> platformToOccluding, ArrayList<VectorEvaluator> platformToIllum, ArrayList<Ellipsoid> occludingShapes, Ellipsoid illuminatingShape, ParameterEvaluator<PropagationStage> phaseEvaluator) {
      super(evaluatorGroup);
      this.m_platformToOccluding = platformToOccluding;
      this.m_platformToIllum = platformToIllum;
      // The shape list is copied, but the vector evaluator lists are kept as passed.
      m_occludingShapes = new ArrayList<Ellipsoid>(occludingShapes);
      m_illuminatingShape = illuminatingShape;
      m_phaseEvaluator = phaseEvaluator;
    }

    /**
     * The copy keeps the held step value and remaps each evaluator through the copy context.
     */
    private OccultationEvaluator(@Nonnull OccultationEvaluator existingInstance, @Nonnull CopyContext context) {
      super(existingInstance, context);
      int numOccludingShapes = existingInstance.m_occludingShapes.size();
      m_platformToOccluding = new ArrayList<VectorEvaluator>();
      m_platformToIllum = new ArrayList<VectorEvaluator>();
      m_occludingShapes = new ArrayList<Ellipsoid>();
      // The shape count sets the length; both vector lists must hold at least that many entries.
      for (int i = 0; i < numOccludingShapes; i++) {
        m_platformToOccluding.add(existingInstance.m_platformToOccluding.get(i));
        m_platformToIllum.add(existingInstance.m_platformToIllum.get(i));
        m_occludingShapes.add(existingInstance.m_occludingShapes.get(i));
      }

      m_illuminatingShape = existingInstance.m_illuminatingShape;
      m_phaseEvaluator = existingInstance.m_phaseEvaluator;
      // Copying the held value lets a copy made during a step return the same constant as the
      // source.
      m_constantOcclusionDuringStep = existingInstance.m_constantOcclusionDuringStep;
      // Maps the shared evaluators to their copies in this context so the clone does not evaluate
      // through the original's dependencies.
      updateEvaluatorReferences(context);
    }

    public void updateEvaluatorReferences(CopyContext context) {
      EvaluatorHelper.updateCollectionReferences(m_platformToOccluding, context);
      EvaluatorHelper.updateCollectionReferences(m_platformToIllum, context);
      m_phaseEvaluator = context.updateReference(m_phaseEvaluator);
    }
    
    public Object clone(CopyContext context) {
      return new OccultationEvaluator(this, context);
    }
    
    private ArrayList<VectorEvaluator> m_platformToOccluding;
    private ArrayList<VectorEvaluator> m_platformToIllum;
    private ArrayList<Ellipsoid> m_occludingShapes;
    private Ellipsoid m_illuminatingShape;
    private ParameterEvaluator<PropagationStage> m_phaseEvaluator;
    private double m_constantOcclusionDuringStep;
    private boolean m_isDisposed;
    
    protected void dispose(boolean disposing) {
      // The flag makes a second dispose call do nothing.
      if (! m_isDisposed && disposing) {
        m_isDisposed = true;

        EvaluatorHelper.dispose(m_platformToOccluding);
        EvaluatorHelper.dispose(m_platformToIllum);
      }
    }
    
    public TimeIntervalCollection getAvailabilityIntervals(TimeIntervalCollection candidateIntervals) {
      TimeIntervalCollection intervals = candidateIntervals;
      intervals = EvaluatorHelper.getAvailabilityIntervals(intervals, m_platformToOccluding);
      intervals = EvaluatorHelper.getAvailabilityIntervals(intervals, m_platformToIllum);
      intervals = EvaluatorHelper.getAvailabilityIntervals(intervals, m_phaseEvaluator);

      return intervals;
    }
    
    public boolean isAvailable(@Nonnull JulianDate time) {
      return EvaluatorHelper.allEvaluatorsAreAvailable(time, m_platformToOccluding) &&
          EvaluatorHelper.allEvaluatorsAreAvailable(time, m_platformToIllum) &&
          EvaluatorHelper.allEvaluatorsAreAvailable(time, m_phaseEvaluator);
    }
    
    public boolean getIsTimeVarying() {
      return EvaluatorHelper.anyEvaluatorIsTimeVarying(m_platformToOccluding) ||
          EvaluatorHelper.anyEvaluatorIsTimeVarying(m_platformToIllum) ||
          EvaluatorHelper.anyEvaluatorIsTimeVarying(m_phaseEvaluator);
    }
    
    /**
     * Not thread-safe because evaluate writes the held step value.
     */
    public boolean getIsThreadSafe() {
      return false;
    }
    
    @Override
    public Double evaluate(@Nonnull JulianDate evaluationTime) {
      // The propagation stage at this time decides whether occultation is recomputed or the held
      // value is returned.
      PropagationStage propagationStage = m_phaseEvaluator.evaluate(evaluationTime);
      if ((propagationStage != PropagationStage.PROPAGATION_STEP) && (propagationStage != PropagationStage.CORRECTION_AFTER_STEP)) {
        // Starting at 0.0 means a list with no occluding bodies yields 0.0.
        double maxOccultation = 0.0;

        for (int i = 0; i < m_occludingShapes.size(); i++) {
          Cartesian platformToOccluding = m_platformToOccluding.get(i).evaluate(evaluationTime);
          Cartesian platformToIllum = m_platformToIllum.get(i).evaluate(evaluationTime);
          // The three angles are passed on in the same order to classify the eclipse and to
          // compute its value.
          double[] eclipseAngles = ScalarOccultation.eclipseAngles(m_occludingShapes.get(i), platformToOccluding, platformToIllum, m_illuminatingShape);
          EclipseType eclipseType = ScalarOccultationDualCone.calculateEclipseType(eclipseAngles[0], eclipseAngles[1], eclipseAngles[2]);
          double occultation = ScalarOccultationDualCone.occultation(eclipseType, eclipseAngles[0], eclipseAngles[1], eclipseAngles[2], true);
          // The result is the largest single-body value, not a combination: two bodies giving 0.3
          // each still give 0.3.
          maxOccultation = Math.max(maxOccultation, occultation);

          // The running maximum cannot exceed 1.0 once reached, so the remaining bodies are
          // skipped.
          if (maxOccultation == 1.0) {
            break;
          }
        }

        // Only the update just before a step stores the value that later step and correction
        // stages return.
        if (propagationStage == PropagationStage.UPDATE_PRIOR_TO_STEP) {
          m_constantOcclusionDuringStep = maxOccultation;
        }

        return maxOccultation;
      }

      // During a step or a correction after it, the stored value is returned. It is 0.0 if no
      // prior-to-step update has happened yet.
      return m_constantOcclusionDuringStep;
    }
    
    @Override
    @Nonnull
    public Motion1<Double> evaluate(@Nonnull JulianDate time, int order) {
      // The order is ignored; only the value is returned, with no derivatives.
      return new Motion1<Double>(evaluate(time));
    }
  }
    
  //endregion
}
