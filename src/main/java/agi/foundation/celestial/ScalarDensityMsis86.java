/*
 * Evaluates the MSIS86 thermosphere model for a target point to give atmospheric density and, when
 * asked, its partial derivatives with respect to position. The outer class holds the settings:
 * upper height limit, constituent and output unit. Through an EvaluatorGroup it builds a
 * DensityAndCovarianceEvaluator, which observes the target in the central body's principal frame,
 * converts it to geodetic coordinates and calls the static gts5 routine. gts5 derives the boundary
 * temperatures with globe5 and glob5l, then fills per-species densities through the
 * gts5Hel/OM/OD/A/Hyd/NM helpers, each built on denss. These routines share mutable state: the
 * Lpolytype scratch that globe5 refills and glob5l reads, and the Gts3c and Dmix members of the
 * definition. DensityEvaluator exposes only the value, while PartialsEvaluator switches on forward
 * differences and chains them with the position's partials.
 */
package agi.foundation.celestial;

import agi.foundation.Bounds;
import agi.foundation.EvaluatorGroup;
import agi.foundation.Motion1;
import agi.foundation.PropertyInvalidException;
import agi.foundation.Trig;
import agi.foundation.celestial.internals.AtmosphericConstituent;
import agi.foundation.celestial.internals.Cswtype;
import agi.foundation.celestial.internals.DoubleAndPartialDerivativeEvaluator;
import agi.foundation.celestial.internals.DoubleAndPartials;
import agi.foundation.celestial.internals.Lpolytype;
import agi.foundation.celestial.internals.Msis86DensityDefinition;
import agi.foundation.celestial.internals.MsisCommon;
import agi.foundation.celestial.internals.OutputUnit;
import agi.foundation.celestial.internals.Parmbtype;
import agi.foundation.compatibility.ArgumentNullException;
import agi.foundation.compatibility.annotations.Internal;
import agi.foundation.coordinates.Cartesian;
import agi.foundation.coordinates.Cartographic;
import agi.foundation.coordinates.DenseMatrix;
import agi.foundation.coordinates.Matrix;
import agi.foundation.geometry.GeometryTransformer;
import agi.foundation.geometry.Point;
import agi.foundation.geometry.PointEvaluator;
import agi.foundation.geometry.PointInReferenceFrame;
import agi.foundation.geometry.ScalarEvaluator;
import agi.foundation.geometry.shapes.Ellipsoid;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.DefinitionalObject;
import agi.foundation.infrastructure.EvaluatorHelper;
import agi.foundation.infrastructure.HashCode;
import agi.foundation.internal.MathUtilities;
import agi.foundation.numericalmethods.advanced.IPartialDifferentiable;
import agi.foundation.numericalmethods.advanced.PartialDerivativesEvaluator;
import agi.foundation.time.GregorianDate;
import agi.foundation.time.JulianDate;
import agi.foundation.time.TimeIntervalCollection;
import agi.foundation.time.TimeStandard;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * An atmospheric density model based on MSIS86, the 1986 version of the MSIS
 * (Mass Spectrometer and Incoherent Scatter radar) model.
 * <p/>
 * The two drivers for MSIS are the F10.7 solar radio flux and the geomagnetic
 * index (the daily average planetary amplitude, Ap), both taken from the
 * SolarGeophysicalData.
 */
public class ScalarDensityMsis86 extends ScalarAtmosphericDensity
    implements IPartialDifferentiable {
    /**
     * Initializes a new instance of the {@link ScalarDensityMsis86 ScalarDensityMsis86} class.
     */
    public ScalarDensityMsis86() {
        // Delegates with no target point and no solar data; both must be set before getEvaluator
        // or getPartialDerivativesEvaluator, which reject null with PropertyInvalidException.
        this((Point)null, null);
    }

    /**
     * Creates the model for a target point and the source of F10.7 and Ap values; either may be
     * null here, since checks are made only when an evaluator is requested.
     */
    public ScalarDensityMsis86(final Point targetPoint, final SolarGeophysicalData solarGeophysicalData) {
        super(targetPoint, solarGeophysicalData);

        // These assignments run after the field initializers, so a new instance starts from the
        // whole-atmosphere constituent and kilogram-per-cubic-meter output rather than the
        // getDefault() values.
        m_massNumber = AtmosphericConstituent.ALL;
        m_unitType = OutputUnit.KILOGRAM_OVER_CUBIC_METER;
    }

    /**
     * The copy constructor.
     *
     * @param source The instance to copy.
     * @param context The CopyContext to use when copying this instance.
     */
    protected ScalarDensityMsis86(@Nonnull final ScalarDensityMsis86 source, @Nonnull final CopyContext context) {
        super(source, context);
        // All three model-specific settings are copied, so checkForSameDefinition treats the copy
        // as matching its source.
        m_upperHeightLimit = source.m_upperHeightLimit;
        m_massNumber = source.m_massNumber;
        m_unitType = source.m_unitType;
    }

    /**
     * Creates a deep copy of this ScalarDensityMsis86.
     *
     * @param context The CopyContext for the copy.
     * @return The copy of this ScalarDensityMsis86.
     */
    @Override
    public Object clone(final CopyContext context) {
        // Goes through the copy constructor, so base-class state and the three settings are copied
        // together.
        return new ScalarDensityMsis86(this, context);
    }

    /**
     * Matches only when every setting agrees and the other object passes the exact-class test in
     * the overload below; keep this list in step with computeCurrentDefinitionHashCode, which
     * hashes the same three fields.
     */
    @Override
    protected final boolean checkForSameDefinition(final ScalarAtmosphericDensity other) {
        // Any other kind of density becomes null here, and the && chain then returns false before
        // reading a field.
        ScalarDensityMsis86 otherAsMsis = other instanceof ScalarDensityMsis86 ? (ScalarDensityMsis86)other : null;
        // The last call binds to the ScalarDensityMsis86 overload because otherAsMsis has that
        // static type, so it does not recurse into this method.
        return otherAsMsis != null &&
               areSameDefinition(m_upperHeightLimit, otherAsMsis.m_upperHeightLimit) &&
               areSameDefinition(m_massNumber, otherAsMsis.m_massNumber) &&
               areSameDefinition(m_unitType, otherAsMsis.m_unitType) &&
               checkForSameDefinition(otherAsMsis);
    }

    /**
     * Determines whether this instance has the same definition as another instance.
     *
     * @param other Another object to compare.
     * @return true if the other object is exactly a ScalarDensityMsis86; false otherwise.
     */
    protected boolean checkForSameDefinition(final ScalarDensityMsis86 other) {
        // Compares exact runtime classes, so a subclass compares unequal unless it overrides this
        // overload.
        return other != null && other.getClass() == ScalarDensityMsis86.class;
    }

    @Override
    protected int computeCurrentDefinitionHashCode() {
        // Combines a fixed seed, the base-class hash and the three settings that
        // checkForSameDefinition compares, so equal definitions produce equal hashes.
        return HashCode.combine(575413989,
                                super.computeCurrentDefinitionHashCode(),
                                getDefinitionHashCode(m_upperHeightLimit),
                                DefinitionalObject.getDefinitionHashCode(m_massNumber),
                                DefinitionalObject.getDefinitionHashCode(m_unitType));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ScalarEvaluator getEvaluator(final EvaluatorGroup group) {
        // The checks run before the group is asked for anything, so a missing target point, solar
        // data or central body fails here rather than at evaluation time.
        if (group == null) {
            throw new ArgumentNullException("group");
        }
        PropertyInvalidException.validateNonNull(getTargetPoint(), "TargetPoint");
        PropertyInvalidException.validateNonNull(getSolarGeophysicalData(), "SolarGeophysicalData");
        PropertyInvalidException.validateNonNull(getCentralBody(), "CentralBody");

        // Creation goes through the group with a callback instead of a direct constructor call;
        // the callback only forwards to createEvaluator.
        return group.createEvaluator(new EvaluatorGroup.Callback0<ScalarEvaluator>(this, "createEvaluator", new Class<?>[]{EvaluatorGroup.class}) {
            @Override
            public ScalarEvaluator invoke(
                    final EvaluatorGroup group) {
                return createEvaluator(group);
            }
        });
    }

    @Nonnull
    private ScalarEvaluator createEvaluator(@Nonnull final EvaluatorGroup group) {
        // Wraps the evaluator from getDensityAndCovarianceEvaluator; DensityEvaluator reads only
        // its value.
        return new DensityEvaluator(group, getDensityAndCovarianceEvaluator(group));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final PartialDerivativesEvaluator getPartialDerivativesEvaluator(
            final List<IPartialDifferentiable> independentVariables,
            final EvaluatorGroup group) {
        // Same preconditions as getEvaluator, plus a non-null list of independent variables.
        if (group == null) {
            throw new ArgumentNullException("group");
        }
        if (independentVariables == null) {
            throw new ArgumentNullException("independentVariables");
        }
        PropertyInvalidException.validateNonNull(getTargetPoint(), "TargetPoint");
        PropertyInvalidException.validateNonNull(getSolarGeophysicalData(), "SolarGeophysicalData");
        PropertyInvalidException.validateNonNull(getCentralBody(), "CentralBody");

        // The list travels through the group as the callback's extra argument and reaches
        // createPartialEvaluator unchanged.
        return group.createEvaluator(
            new EvaluatorGroup.Callback1<PartialDerivativesEvaluator, List<IPartialDifferentiable>>(
                this, "createPartialEvaluator", new Class<?>[]{EvaluatorGroup.class, List.class}) {
                @Override
                public PartialDerivativesEvaluator invoke(final EvaluatorGroup group,
                                                          final List<IPartialDifferentiable> independentVariables) {
                    return createPartialEvaluator(group, independentVariables);
                }
            },
            independentVariables);
    }

    @Nonnull
    private PartialDerivativesEvaluator createPartialEvaluator(@Nonnull final EvaluatorGroup group,
                                                               @Nonnull final List<IPartialDifferentiable> independentVariables) {
        DensityAndCovarianceEvaluator densityAndCovarianceEvaluator = getDensityAndCovarianceEvaluator(group);
        // Position partials are taken in the central body's principal frame, the same frame in
        // which createDensityAndCovarianceEvaluator observes the target, so PartialsEvaluator can
        // multiply density-by-position and position-by-variable partials.
        PointInReferenceFrame pointInReferenceFrame = new PointInReferenceFrame(
            getTargetPoint(), getCentralBody().getPrincipalFrame());
        PartialDerivativesEvaluator posPartialDerEvaluator =
            pointInReferenceFrame.getPartialDerivativesEvaluator(independentVariables, group);
        // The PartialsEvaluator constructor switches the density evaluator into partials mode.
        return new PartialsEvaluator(
                group, this, densityAndCovarianceEvaluator, posPartialDerEvaluator, independentVariables);
    }

    @Nonnull
    private DensityAndCovarianceEvaluator getDensityAndCovarianceEvaluator(@Nonnull final EvaluatorGroup group) {
        // Both getEvaluator and getPartialDerivativesEvaluator reach the density evaluator through
        // this group callback.
        return group.createEvaluator(
            new EvaluatorGroup.Callback0<DensityAndCovarianceEvaluator>(
                this, "createDensityAndCovarianceEvaluator", new Class<?>[]{EvaluatorGroup.class}) {
                @Override
                public DensityAndCovarianceEvaluator invoke(final EvaluatorGroup group) {
                    return createDensityAndCovarianceEvaluator(group);
                }
            });
    }

    @Nonnull
    private DensityAndCovarianceEvaluator createDensityAndCovarianceEvaluator(@Nonnull final EvaluatorGroup group) {
        // Positions come out in the principal frame; the body's ellipsoid later turns them into
        // latitude, longitude and height.
        PointEvaluator targetEvaluator =
            GeometryTransformer.observePoint(getTargetPoint(), getCentralBody().getPrincipalFrame(), group);
        // Limits, lags, constituent and unit are read once here, so changing a setting later does
        // not alter an evaluator that is already built.
        Bounds limits = new Bounds(getLowerHeightLimit(), getUpperHeightLimit());
        return new DensityAndCovarianceEvaluator(group,
                targetEvaluator,
                getSolarGeophysicalData(),
                m_massNumber,
                m_unitType,
                getCentralBody().getShape(),
                getSolarRadioFluxLagSeconds(),
                getAverageSolarRadioFluxLagSeconds(),
                getGeomagneticFluxLagSeconds(),
                limits);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final int getDimension() {
        // One output, the scalar density.
        return 1;
    }

    /**
     * Gets the lower height limit above the reference model's ellipsoid, in meters: 85000 m.
     *
     * @return The lower limit.
     */
    @Override
    public double getLowerHeightLimit() {
        // Fixed lower limit; the evaluator stores it in its Bounds, but calculateDensity tests
        // only the upper bound.
        return 85000;
    }

    /**
     * Gets the upper height limit above the reference model's ellipsoid used in density and
     * covariance calculations, in meters. Default is 2500000 m.
     *
     * @return The upper limit.
     */
    @Override
    public double getUpperHeightLimit() {
        return m_upperHeightLimit;
    }

    /**
     * Sets the upper height limit above the reference model's ellipsoid used in density and
     * covariance calculations, in meters. Default is 2500000 m.
     *
     * @param value The new upper limit.
     */
    @Override
    public void setUpperHeightLimit(final double value) {
        throwIfFrozen();
        m_upperHeightLimit = value;
    }

    /**
     * Gets the number of seconds to look back into the past to find the solar radio flux
     * value: 86400 s (one day).
     *
     * @return The number of seconds.
     */
    public final double getSolarRadioFluxLagSeconds() {
        // The evaluator subtracts this from the seconds of day, so F10.7 is read 86400 s before
        // the evaluation time.
        return 86400;
    }

    /**
     * Gets the number of seconds to look back into the past to find the average solar radio
     * flux value: 0 seconds.
     *
     * @return The number of seconds.
     */
    public final double getAverageSolarRadioFluxLagSeconds() {
        // A zero lag means the average flux is read at the evaluation time itself.
        return 0;
    }

    /**
     * Gets the number of seconds to look back into the past to find the Ap parameter geomagnetic
     * storm value. The Ap parameter here is a daily average. The value is 0 seconds.
     *
     * @return The number of seconds.
     */
    public final double getGeomagneticFluxLagSeconds() {
        // Zero lag: the daily Ap is read at the evaluation time, and calculateDensity spreads that
        // one value over all eight ap entries.
        return 0;
    }

    /**
     * For internal use only.  Gets the atmospheric constituent that should be retrieved.
     *
     * @return The atmospheric constituent.
     */
    @Nonnull
    @Deprecated
    @Internal
    public final AtmosphericConstituent getAtmosphericConstituent() {
        return m_massNumber;
    }

    /**
     * For internal use only.  Sets the atmospheric constituent that should be retrieved.
     *
     * @param value The atmospheric constituent.
     */
    @Deprecated
    @Internal
    public final void setAtmosphericConstituent(@Nonnull final AtmosphericConstituent value) {
        throwIfFrozen();
        // Changes which species gts5 fills and which slot calculateDensity returns; only
        // evaluators created afterwards see it.
        m_massNumber = value;
    }

    /**
     * For internal use only.  Gets the output units.  The default output unit is KILOGRAM_OVER_CUBIC_METER.
     *
     * @return The output units.
     */
    @Nonnull
    @Deprecated
    @Internal
    public final OutputUnit getUnitType() {
        return m_unitType;
    }

    /**
     * For internal use only.  Sets the output units.
     *
     * @param value The output units.
     */
    @Deprecated
    @Internal
    public final void setUnitType(@Nonnull final OutputUnit value) {
        throwIfFrozen();
        // The unit reaches gts5 through the definition's Metsel Imr, where
        // kilogram-per-cubic-meter output scales each species by 1000 before the total is summed.
        m_unitType = value;
    }

    /**
     * Runs the model for one point. iyd is year times 1000 plus day of year, sec the UT seconds of
     * day, alt in km, glat and glong in degrees, stl the local time in hours, and f107a and f107
     * the average and daily flux. Outputs use 1-based slots: d[1..5], d[7] and d[8] hold species
     * densities, d[6] the weighted total, t[1] the exospheric temperature and t[2] the temperature
     * at alt. d needs at least 9 slots and t at least 3.
     */
    @Deprecated
    @Internal
    public static void gts5(final Msis86DensityDefinition definition, final int iyd, final double sec, final double alt, final double glat, final double glong,
                            final double stl, final double f107a, final double f107, final double[] ap, @Nonnull final AtmosphericConstituent mass, final double[] d,
                            final double[] t) {
        // Fresh scratch for each call. Every globe5 call refills it and each glob5l call reads
        // what the last globe5 left, so globe5 must run before any glob5l.
        Lpolytype lpolytype = new Lpolytype();
        // Only pdSlice[0..26] is ever written; each glob5l call reads pd[2] through pd[25] from
        // the 27 entries copied just before it.
        final double[] pdSlice = new double[27 + 124];
        // Altitude thresholds in km, indexed like d, with slot 6 gating the N2 block and slot 3
        // the N2 mixing branch. Every species threshold is at most zalb[6] = 450, so whenever a
        // species mixing branch runs, the N2 block has already set b28, zhm28 and xmm.
        final double[] zalb = new double[]{0, 200.0, 400.0, 150.0, 200.0, 240.0, 450.0, 320.0, 450.0};

        // tinf is ptm[1] times pt[1] times 1 + sw[16] × the globe5 variation; this first globe5
        // call also fills the latitude, local-time, flux and Ap terms that the next glob5l calls
        // read.
        double tinf = definition.getLower().getPtm()[1] *
                      (1 +
                       definition.getCsw().getSw()[16] *
                       globe5(definition.getCsw(), lpolytype, iyd, sec, glat, glong, stl, f107a, f107, ap, definition.getParm().getPt())) *
                      definition.getParm().getPt()[1];

        // Za is the altitude where denss switches from the exponential temperature profile to the
        // lower polynomial one.
        definition.getGts3c().Za = definition.getLower().getPtm()[5] * definition.getParm().getPdl()[16][2];

        // Copies pddav[3][75..101] into pdSlice[0..26]; for example, pdSlice[7] = pddav[3][82].
        for (int j = 0; j <= 26; j++) {
            pdSlice[j] = definition.getParm().getPddav()[3][j + 75];
        }

        // T0 is the temperature denss gives at altitude Z0, where its polynomial variable x is
        // zero.
        definition.getGts3c().T0 = definition.getLower().getPtm()[3] *
                                   definition.getParm().getPd()[76][3] *
                                   (1 + definition.getCsw().getSw()[18] * glob5l(lpolytype, definition.getCsw(), pdSlice));

        for (int j = 0; j <= 26; j++) {
            pdSlice[j] = definition.getParm().getPddav()[3][j + 25];
        }

        // Tlb is where the exponential profile starts: denss gives Tlb at zeta = 0 and approaches
        // tinf as zeta grows.
        definition.getGts3c().Tlb = definition.getLower().getPtm()[2] *
                                    (1 + definition.getCsw().getSw()[17] * glob5l(lpolytype, definition.getCsw(), pdSlice)) *
                                    definition.getParm().getPd()[26][3];

        for (int j = 0; j <= 26; j++) {
            pdSlice[j] = definition.getParm().getPddav()[3][j + 50];
        }

        // Z0 is the anchor altitude of the lower polynomial, where the temperature equals T0.
        definition.getGts3c().Z0 = definition.getLower().getPtm()[7] *
                                   (1 + definition.getCsw().getSw()[20] * glob5l(lpolytype, definition.getCsw(), pdSlice)) *
                                   definition.getParm().getPd()[51][3];

        // G0 comes from a second globe5 call with the ps coefficients, which overwrites the
        // Lpolytype Ap terms (Apdf, Apt) with ps-based values that the remaining glob5l calls then
        // read.
        definition.getGts3c().G0 = definition.getLower().getPtm()[4] *
                                   definition.getParm().getPs()[1] *
                                   (1 +
                                    definition.getCsw().getSw()[19] * globe5(definition.getCsw(), lpolytype, iyd, sec, glat, glong, stl, f107a, f107, ap, definition.getParm().getPs()));

        // S is the gradient scale of the exponential profile: G0 over the span tinf - Tlb. With
        // tinf equal to Tlb the quotient is infinite or NaN.
        definition.getGts3c().S = definition.getGts3c().G0 / (tinf - definition.getGts3c().Tlb);

        for (int j = 0; j <= 26; j++) {
            pdSlice[j] = definition.getParm().getPddav()[3][j + 100];
        }

        // tr12 blends T0 and the temperature at Za into the extra control temperature t12 that
        // denss uses below Za.
        final double tr12 = definition.getParm().getPd()[101][3] *
                            (1 + definition.getCsw().getSw()[22] * glob5l(lpolytype, definition.getCsw(), pdSlice));
        // t[1] is set even for TEMPERATURE_ONLY, which skips all density work.
        t[1] = tinf;

        // These stay zero when the N2 block is skipped. They are read only in species mixing
        // branches, and by the zalb ordering those run only after the block has set them.
        double zhm28 = 0.0;
        double b28 = 0.0;
        double xmm = 0.0;

        if (mass != AtmosphericConstituent.TEMPERATURE_ONLY) {
            for (int j = 0; j <= 26; j++) {
                pdSlice[j] = definition.getParm().getPddav()[3][j];
            }

            // g28 is the N2 variation that glob5l computes from pddav[3][0..26].
            final double g28 = definition.getCsw().getSw()[21] *
                               glob5l(lpolytype, definition.getCsw(), pdSlice);

            t[1] = tinf;

            // xmm, read from pdm, is the mass every species passes to denss for its mixed profile.
            xmm = definition.getLower().getPdm()[5][3];

            // N2 is needed at or below 450 km for every mixing branch, and above that only when N2
            // itself or the total is requested.
            if (alt <= zalb[6] || mass == AtmosphericConstituent.NITROGEN_DIATOMIC || mass == AtmosphericConstituent.ALL) {
                // Db28 is the N2 density at the lower boundary; the ALL case later weights it by
                // 28 in Db48.
                definition.getGts3c().Db28 = definition.getLower().getPdm()[1][3] * Math.exp(g28) * definition.getParm().getPd()[1][3];

                // Out-parameter for the ratio denss returns; nothing in this method reads it.
                final double[] v2 = new double[1];

                // Diffusive N2 profile at alt with mass 28 and alpha 0; this call also leaves the
                // temperature at alt in t[2].
                d[3] = denss(definition.getParmb(), alt, definition.getGts3c().Db28, tinf, definition.getGts3c().Tlb, 28.0, 0.0, t, definition.getLower().getPtm()[6], definition.getGts3c().S, definition.getGts3c().T0,
                             definition.getGts3c().Za, definition.getGts3c().Z0, tr12,
                             v2);

                // Dd keeps the latest species' density; each species helper overwrites it.
                definition.getGts3c().Dd = d[3];

                final double zh28 = definition.getLower().getPdm()[3][3];
                // zhm28 is the height parameter every species passes to MsisCommon.dnet.
                zhm28 = definition.getLower().getPdm()[4][3] * definition.getParm().getPdl()[6][2];
                // xmd = 28 - xmm makes denss extrapolate N2 to zh28 with the difference between N2
                // and the mixed mass.
                final double xmd = 28.0 - xmm;

                // scratch temperatures, so that t[2] keeps the value at the requested altitude
                final double[] tz = new double[3];

                // b28 is the N2 reference density at zh28 with alpha -1; each species helper puts
                // it in Rl as b28 times a pdm ratio over its own reference density.
                b28 = denss(definition.getParmb(), zh28, definition.getGts3c().Db28, tinf, definition.getGts3c().Tlb, xmd, -1.0, tz, definition.getLower().getPtm()[6], definition.getGts3c().S, definition.getGts3c().T0,
                            definition.getGts3c().Za, definition.getGts3c().Z0, tr12,
                            v2);

                // The N2 mixing merge runs only at or below zalb[3] = 150 km and only when switch
                // 15 is non-zero.
                if (alt <= zalb[3] && definition.getCsw().getSw()[15] != 0.0) {
                    definition.getDmix().Dm28 = denss(definition.getParmb(), alt, b28, tinf, definition.getGts3c().Tlb, xmm, 0.0, tz, definition.getLower().getPtm()[6], definition.getGts3c().S, definition.getGts3c().T0,
                                                      definition.getGts3c().Za, definition.getGts3c().Z0, tr12,
                                                      v2);

                    // dnet merges the diffusive d[3] with the mixed Dm28, using zhm28 and the
                    // masses xmm and 28.
                    d[3] = MsisCommon.dnet(d[3], definition.getDmix().Dm28, zhm28, xmm, 28.0);
                }
            }
        }

        // Picks which species helpers run; NITROGEN_DIATOMIC and TEMPERATURE_ONLY go to default
        // because N2 and tinf were handled above.
        switch (mass) {
            // Every helper runs, in this order; gts5OD receives mass ALL, so Dd ends as the last
            // helper's nitrogen value.
            case ALL:
                gts5Hel(definition, lpolytype, iyd, sec, glong, glat, alt, stl, f107a, f107, tinf, tr12, d, t, ap,
                        zalb, zhm28, xmm, b28);
                gts5OM(definition, lpolytype, iyd, sec, glong, glat, alt, stl, f107a, f107, tinf, tr12, d, t, ap,
                       zalb, zhm28, xmm, b28);
                gts5OD(definition, lpolytype, iyd, sec, glong, glat, alt, stl, f107a, f107, tinf, tr12, d, t, ap,
                       zalb, zhm28, xmm, b28, mass);
                gts5A(definition, lpolytype, iyd, sec, glong, glat, alt, stl, f107a, f107, tinf, tr12, d, t, ap,
                      zalb, zhm28, xmm, b28);
                gts5Hyd(definition, lpolytype, iyd, sec, glong, glat, alt, stl, f107a, f107, tinf, tr12, d, t, ap,
                        zalb, zhm28, xmm, b28);
                gts5NM(definition, lpolytype, iyd, sec, glong, glat, alt, stl, f107a, f107, tinf, tr12, d, t, ap,
                       zalb, zhm28, xmm, b28);

                // This sum is computed again after the unit scaling below, and only that later
                // value reaches the caller.
                d[6] = 1.660000e-24 *
                       (4.0 * d[1] +
                        16.0 * d[2] +
                        28.0 * d[3] +
                        32.0 * d[4] +
                        40.0 * d[5] +
                        d[7] +
                        14.0 * d[8]);

                // Db48 weights the lower-boundary densities by mass number, the same way d[6]
                // weights the densities.
                definition.getGts3c().Db48 = 1.660000e-24 *
                                             (4.0 * definition.getGts3c().Db04 +
                                              16.0 * definition.getGts3c().Db16 +
                                              28.0 * definition.getGts3c().Db28 +
                                              32.0 * definition.getGts3c().Db32 +
                                              40.0 * definition.getGts3c().Db40 +
                                              definition.getGts3c().Db01 +
                                              14.0 * definition.getGts3c().Db14);
                break;
            case HELIUM:
                gts5Hel(definition, lpolytype, iyd, sec, glong, glat, alt, stl, f107a, f107, tinf, tr12, d, t, ap,
                        zalb, zhm28, xmm, b28);
                break;
            case OXYGEN_MONATOMIC:
                gts5OM(definition, lpolytype, iyd, sec, glong, glat, alt, stl, f107a, f107, tinf, tr12, d, t, ap,
                       zalb, zhm28, xmm, b28);
                break;
            case OXYGEN_DIATOMIC:
                gts5OD(definition, lpolytype, iyd, sec, glong, glat, alt, stl, f107a, f107, tinf, tr12, d, t, ap,
                       zalb, zhm28, xmm, b28, mass);
                break;
            case ARGON:
                gts5A(definition, lpolytype, iyd, sec, glong, glat, alt, stl, f107a, f107, tinf, tr12, d, t, ap,
                      zalb, zhm28, xmm, b28);
                break;
            case HYDROGEN:
                // Hydrogen also runs the atomic-nitrogen helper, so d[8] is filled as well.
                gts5Hyd(definition, lpolytype, iyd, sec, glong, glat, alt, stl, f107a, f107, tinf, tr12, d, t, ap,
                        zalb, zhm28, xmm, b28);
                gts5NM(definition, lpolytype, iyd, sec, glong, glat, alt, stl, f107a, f107, tinf, tr12, d, t, ap,
                       zalb, zhm28, xmm, b28);
                break;
            case OXYGEN_MONATOMIC_PLUS_DIATOMIC:
                // gts5OD then adds twice d[4] to the Dd left by gts5OM, because this constituent
                // is the O plus O2 sum.
                gts5OM(definition, lpolytype, iyd, sec, glong, glat, alt, stl, f107a, f107, tinf, tr12, d, t, ap,
                       zalb, zhm28, xmm, b28);
                gts5OD(definition, lpolytype, iyd, sec, glong, glat, alt, stl, f107a, f107, tinf, tr12, d, t, ap,
                       zalb, zhm28, xmm, b28, mass);
                break;
            case NITROGEN_MONATOMIC:
                gts5NM(definition, lpolytype, iyd, sec, glong, glat, alt, stl, f107a, f107, tinf, tr12, d, t, ap,
                       zalb, zhm28, xmm, b28);
                break;
            default:
                break;
        }
        // Kilogram-per-cubic-meter output multiplies each species by 1000 (2e7 becomes 2e10); d[6]
        // is left for the sum below.
        if (definition.getMetsel().getImr() == OutputUnit.KILOGRAM_OVER_CUBIC_METER) {
            d[1] = d[1] * 1000.0;
            d[2] = d[2] * 1000.0;
            d[3] = d[3] * 1000.0;
            d[4] = d[4] * 1000.0;
            d[5] = d[5] * 1000.0;
            d[7] = d[7] * 1000.0;
            d[8] = d[8] * 1000.0;
        }

        // Total is 1.66e-24 times the mass-weighted sum; with only d[2] = 1e10 non-zero it is
        // 1.66e-24 × 16 × 1e10 = 2.656e-13. calculateDensity passes a zeroed array, so species the
        // switch skipped add nothing.
        d[6] = 1.660000e-24 *
               (4.0 * d[1] +
                16.0 * d[2] +
                28.0 * d[3] +
                32.0 * d[4] +
                40.0 * d[5] +
                d[7] +
                14.0 * d[8]);
    }

    /**
     * Helium: Db04 from globe5 over pddav[1], then a diffusive profile with mass 4 and alpha -0.4.
     * At or below zalb[1] = 200 km with switch 15 on, the mixing merge and one ccor factor follow.
     */
    private static void gts5Hel(final Msis86DensityDefinition definition, final Lpolytype lpolytype, final int iyd, final double sec, final double glong, final double glat, final double alt,
                                final double stl, final double f107a, final double f107, final double tinf, final double tr12, final double[] d,
                                final double[] t, final double[] ap, final double[] zalb, final double zhm28,
                                final double xmm, final double b28) {
        // This globe5 call refills Lpolytype from the helium coefficients, replacing what gts5
        // left there.
        final double g4 = definition.getCsw().getSw()[21] * globe5(definition.getCsw(), lpolytype, iyd, sec, glat, glong,
                                                                   stl, f107a, f107, ap, definition.getParm().getPddav()[1]);

        // Lower-boundary helium density: a pdm base times exp(g4) times a pd scale.
        definition.getGts3c().Db04 = definition.getLower().getPdm()[1][1] * Math.exp(g4) * definition.getParm().getPd()[1][1];

        final double[] v2 = new double[1];

        // Sharing t with the caller overwrites t[2]; every denss call in the branch below that
        // passes t ends at alt, so t[2] still holds the temperature at alt afterwards.
        d[1] = denss(definition.getParmb(), alt, definition.getGts3c().Db04, tinf, definition.getGts3c().Tlb, 4.0, -0.4, t, definition.getLower().getPtm()[6], definition.getGts3c().S, definition.getGts3c().T0,
                     definition.getGts3c().Za, definition.getGts3c().Z0, tr12,
                     v2);

        definition.getGts3c().Dd = d[1];

        if (alt <= zalb[1] && definition.getCsw().getSw()[15] != 0.0) {
            final double zh04 = definition.getLower().getPdm()[3][1];

            // b04 is helium's reference density at zh04, with mass 4 - xmm and alpha -1.4.
            final double b04 = denss(definition.getParmb(), zh04, definition.getGts3c().Db04, tinf, definition.getGts3c().Tlb, 4.0 - xmm, -1.4, t, definition.getLower().getPtm()[6], definition.getGts3c().S, definition.getGts3c().T0,
                                     definition.getGts3c().Za, definition.getGts3c().Z0, tr12,
                                     v2);

            // Dm04 carries b04 to alt with the mixed mass xmm and no thermal diffusion.
            definition.getDmix().Dm04 = denss(definition.getParmb(), alt, b04, tinf, definition.getGts3c().Tlb, xmm, 0.0, t, definition.getLower().getPtm()[6], definition.getGts3c().S, definition.getGts3c().T0,
                                              definition.getGts3c().Za, definition.getGts3c().Z0, tr12,
                                              v2);

            // Merges the diffusive and mixed helium densities using zhm28, which is non-zero here
            // because the N2 block ran.
            d[1] = MsisCommon.dnet(d[1], definition.getDmix().Dm04, zhm28, xmm, 4.0);

            // Rl = ln(b28 × pdm[2][1] / b04) feeds the ccor correction; b28 is set because alt ≤
            // 200 km passes the 450 km gate of the N2 block.
            definition.getGts3c().Rl = Math.log(b28 * definition.getLower().getPdm()[2][1] / b04);

            final double zc04 = definition.getLower().getPdm()[5][1] * definition.getParm().getPdl()[1][2];
            final double hc04 = definition.getLower().getPdm()[6][1] * definition.getParm().getPdl()[2][2];

            // Scales the merged density by the correction factor from ccor, using Rl with the
            // scale height hc04 and height zc04.
            d[1] = d[1] * MsisCommon.ccor(alt, definition.getGts3c().Rl, hc04, zc04);
        }
    }

    /**
     * Atomic oxygen follows the helium pattern with mass 16, alpha 0 and the zalb[2] = 400 km
     * threshold, and applies a second ccor factor.
     */
    private static void gts5OM(final Msis86DensityDefinition definition, final Lpolytype lpolytype, final int iyd, final double sec, final double glong, final double glat, final double alt,
                               final double stl, final double f107a, final double f107, final double tinf, final double tr12, final double[] d,
                               final double[] t, final double[] ap, final double[] zalb, final double zhm28,
                               final double xmm, final double b28) {
        final double g16 = definition.getCsw().getSw()[21] * globe5(definition.getCsw(), lpolytype, iyd, sec, glat, glong,
                                                                    stl, f107a, f107, ap, definition.getParm().getPddav()[2]);
        // Lower-boundary atomic-oxygen density; the ALL case weights it by 16 in Db48.
        definition.getGts3c().Db16 = definition.getLower().getPdm()[1][2] * Math.exp(g16) * definition.getParm().getPd()[1][2];

        final double[] v2 = new double[1];

        d[2] = denss(definition.getParmb(), alt, definition.getGts3c().Db16, tinf, definition.getGts3c().Tlb, 16.0, 0.0, t, definition.getLower().getPtm()[6], definition.getGts3c().S, definition.getGts3c().T0,
                     definition.getGts3c().Za, definition.getGts3c().Z0, tr12,
                     v2);

        definition.getGts3c().Dd = d[2];
        if (alt <= zalb[2] && definition.getCsw().getSw()[15] != 0.0) {
            final double zh16 = definition.getLower().getPdm()[3][2];

            // b16 is the reference density at zh16, with mass 16 - xmm and alpha -1.
            final double b16 = denss(definition.getParmb(), zh16, definition.getGts3c().Db16, tinf, definition.getGts3c().Tlb, 16.0 - xmm, -1.0, t, definition.getLower().getPtm()[6], definition.getGts3c().S,
                                     definition.getGts3c().T0,
                                     definition.getGts3c().Za, definition.getGts3c().Z0, tr12, v2);

            definition.getDmix().Dm16 = denss(definition.getParmb(), alt, b16, tinf, definition.getGts3c().Tlb, xmm, 0.0, t, definition.getLower().getPtm()[6], definition.getGts3c().S, definition.getGts3c().T0,
                                              definition.getGts3c().Za, definition.getGts3c().Z0, tr12,
                                              v2);

            d[2] = MsisCommon.dnet(d[2], definition.getDmix().Dm16, zhm28, xmm, 16.0);
            // Unlike helium, Rl here includes the factor |pdl[17][2]|.
            definition.getGts3c().Rl = Math.log(b28 * definition.getLower().getPdm()[2][2] * Math.abs(definition.getParm().getPdl()[17][2]) / b16);

            final double hc16 = definition.getLower().getPdm()[6][2] * definition.getParm().getPdl()[4][2];
            final double zc16 = definition.getLower().getPdm()[5][2] * definition.getParm().getPdl()[3][2];

            d[2] = d[2] * MsisCommon.ccor(alt, definition.getGts3c().Rl, hc16, zc16);

            final double hc216 = definition.getLower().getPdm()[8][2] * definition.getParm().getPdl()[14][2];
            final double hcc16 = definition.getLower().getPdm()[7][2] * definition.getParm().getPdl()[13][2];
            final double zcc16 = definition.getLower().getPdm()[4][2] * definition.getParm().getPdl()[15][2];

            // The second correction passes zcc16 where the first passed Rl, with its own pair of
            // heights.
            d[2] = d[2] * MsisCommon.ccor(alt, zcc16, hc216, hcc16);
        }
    }

    /**
     * Molecular oxygen: mass 32, alpha 0 and the zalb[4] = 200 km threshold with one ccor factor;
     * mass only decides how Dd is updated.
     */
    private static void gts5OD(final Msis86DensityDefinition definition, final Lpolytype lpolytype, final int iyd, final double sec, final double glong, final double glat, final double alt,
                               final double stl, final double f107a, final double f107, final double tinf, final double tr12, final double[] d,
                               final double[] t, final double[] ap, final double[] zalb, final double zhm28,
                               final double xmm, final double b28, @Nonnull final AtmosphericConstituent mass) {
        final double g32 = definition.getCsw().getSw()[21] * globe5(definition.getCsw(), lpolytype, iyd, sec, glat, glong,
                                                                    stl, f107a, f107, ap, definition.getParm().getPddav()[4]);

        definition.getGts3c().Db32 = definition.getLower().getPdm()[1][4] * Math.exp(g32) * definition.getParm().getPd()[1][4];

        final double[] v2 = new double[1];

        d[4] = denss(definition.getParmb(), alt, definition.getGts3c().Db32, tinf, definition.getGts3c().Tlb, 32.0, 0.0, t, definition.getLower().getPtm()[6], definition.getGts3c().S, definition.getGts3c().T0,
                     definition.getGts3c().Za, definition.getGts3c().Z0, tr12,
                     v2);

        // For the O plus O2 constituent, Dd becomes atomic plus twice molecular oxygen, relying on
        // gts5OM having run first.
        if (mass == AtmosphericConstituent.OXYGEN_MONATOMIC_PLUS_DIATOMIC) {
            definition.getGts3c().Dd = definition.getGts3c().Dd + 2.0 * d[4];
        } else {
            definition.getGts3c().Dd = d[4];
        }

        if (alt <= zalb[4] && definition.getCsw().getSw()[15] != 0.0) {
            final double zh32 = definition.getLower().getPdm()[3][4];

            // b32 is the reference density at zh32, with mass 32 - xmm and alpha -1.
            final double b32 = denss(definition.getParmb(), zh32, definition.getGts3c().Db32, tinf, definition.getGts3c().Tlb, 32.0 - xmm, -1.0, t, definition.getLower().getPtm()[6], definition.getGts3c().S,
                                     definition.getGts3c().T0,
                                     definition.getGts3c().Za, definition.getGts3c().Z0, tr12, v2);

            definition.getDmix().Dm32 = denss(definition.getParmb(), alt, b32, tinf, definition.getGts3c().Tlb, xmm, 0.0, t, definition.getLower().getPtm()[6], definition.getGts3c().S, definition.getGts3c().T0,
                                              definition.getGts3c().Za, definition.getGts3c().Z0, tr12,
                                              v2);

            // Merges diffusive and mixed O2, then scales by ccor with Rl = ln(b28 × pdm[2][4] /
            // b32).
            d[4] = MsisCommon.dnet(d[4], definition.getDmix().Dm32, zhm28, xmm, 32.0);
            definition.getGts3c().Rl = Math.log(b28 * definition.getLower().getPdm()[2][4] / b32);

            final double hc32 = definition.getLower().getPdm()[6][4] * definition.getParm().getPdl()[8][2];
            final double zc32 = definition.getLower().getPdm()[5][4] * definition.getParm().getPdl()[7][2];

            d[4] = d[4] * MsisCommon.ccor(alt, definition.getGts3c().Rl, hc32, zc32);
        }
    }

    /**
     * Argon: mass 40, alpha 0 and the zalb[5] = 240 km threshold, with one ccor factor.
     */
    private static void gts5A(final Msis86DensityDefinition definition, final Lpolytype lpolytype, final int iyd, final double sec, final double glong, final double glat, final double alt,
                              final double stl, final double f107a, final double f107, final double tinf, final double tr12, final double[] d,
                              final double[] t, final double[] ap, final double[] zalb, final double zhm28,
                              final double xmm, final double b28) {
        final double g40 = definition.getCsw().getSw()[21] * globe5(definition.getCsw(), lpolytype, iyd, sec, glat, glong,
                                                                    stl, f107a, f107, ap, definition.getParm().getPddav()[5]);

        // Lower-boundary argon density from globe5 over pddav[5]; weighted by 40 in Db48.
        definition.getGts3c().Db40 = definition.getLower().getPdm()[1][5] * Math.exp(g40) * definition.getParm().getPd()[1][5];

        final double[] v2 = new double[1];

        d[5] = denss(definition.getParmb(), alt, definition.getGts3c().Db40, tinf, definition.getGts3c().Tlb, 40.0, 0.0, t, definition.getLower().getPtm()[6], definition.getGts3c().S, definition.getGts3c().T0,
                     definition.getGts3c().Za, definition.getGts3c().Z0, tr12,
                     v2);

        definition.getGts3c().Dd = d[5];

        if (alt <= zalb[5] && definition.getCsw().getSw()[15] != 0.0) {
            final double zh40 = definition.getLower().getPdm()[3][5];

            // b40 is the reference density at zh40, with mass 40 - xmm and alpha -1.
            final double b40 = denss(definition.getParmb(), zh40, definition.getGts3c().Db40, tinf, definition.getGts3c().Tlb, 40.0 - xmm, -1.0, t, definition.getLower().getPtm()[6], definition.getGts3c().S,
                                     definition.getGts3c().T0,
                                     definition.getGts3c().Za, definition.getGts3c().Z0, tr12, v2);

            definition.getDmix().Dm40 = denss(definition.getParmb(), alt, b40, tinf, definition.getGts3c().Tlb, xmm, 0.0, t, definition.getLower().getPtm()[6], definition.getGts3c().S, definition.getGts3c().T0,
                                              definition.getGts3c().Za, definition.getGts3c().Z0, tr12,
                                              v2);

            d[5] = MsisCommon.dnet(d[5], definition.getDmix().Dm40, zhm28, xmm, 40.0);
            // Rl pairs b28 with b40 through pdm[2][5]; both are set because alt ≤ 240 km lies
            // under the N2 gate.
            definition.getGts3c().Rl = Math.log(b28 * definition.getLower().getPdm()[2][5] / b40);

            final double hc40 = definition.getLower().getPdm()[6][5] * definition.getParm().getPdl()[10][2];
            final double zc40 = definition.getLower().getPdm()[5][5] * definition.getParm().getPdl()[9][2];

            d[5] = d[5] * MsisCommon.ccor(alt, definition.getGts3c().Rl, hc40, zc40);
        }
    }

    /**
     * Hydrogen: mass 1, alpha -0.4 like helium, the zalb[7] = 320 km threshold and two ccor
     * factors.
     */
    private static void gts5Hyd(final Msis86DensityDefinition definition, final Lpolytype lpolytype, final int iyd, final double sec, final double glong, final double glat, final double alt,
                                final double stl, final double f107a, final double f107, final double tinf, final double tr12, final double[] d,
                                final double[] t, final double[] ap, final double[] zalb, final double zhm28,
                                final double xmm, final double b28) {
        final double g1 = definition.getCsw().getSw()[21] * globe5(definition.getCsw(), lpolytype, iyd, sec, glat, glong,
                                                                   stl, f107a, f107, ap, definition.getParm().getPddav()[6]);

        // Lower-boundary hydrogen density from globe5 over pddav[6]; weighted by 1 in Db48.
        definition.getGts3c().Db01 = definition.getLower().getPdm()[1][6] * Math.exp(g1) * definition.getParm().getPd()[1][6];

        final double[] v2 = new double[1];

        d[7] = denss(definition.getParmb(), alt, definition.getGts3c().Db01, tinf, definition.getGts3c().Tlb, 1.0, -0.4, t, definition.getLower().getPtm()[6], definition.getGts3c().S, definition.getGts3c().T0,
                     definition.getGts3c().Za, definition.getGts3c().Z0, tr12,
                     v2);

        definition.getGts3c().Dd = d[7];

        if (alt <= zalb[7] && definition.getCsw().getSw()[15] != 0.0) {
            final double zh01 = definition.getLower().getPdm()[3][6];

            // b01 is the reference density at zh01, with mass 1 - xmm and alpha -1.4 like helium.
            final double b01 = denss(definition.getParmb(), zh01, definition.getGts3c().Db01, tinf, definition.getGts3c().Tlb, 1.0 - xmm, -1.4, t, definition.getLower().getPtm()[6], definition.getGts3c().S,
                                     definition.getGts3c().T0,
                                     definition.getGts3c().Za, definition.getGts3c().Z0, tr12,
                                     v2);

            definition.getDmix().Dm01 = denss(definition.getParmb(), alt, b01, tinf, definition.getGts3c().Tlb, xmm, 0.0, t, definition.getLower().getPtm()[6], definition.getGts3c().S, definition.getGts3c().T0,
                                              definition.getGts3c().Za, definition.getGts3c().Z0, tr12,
                                              v2);

            d[7] = MsisCommon.dnet(d[7], definition.getDmix().Dm01, zhm28, xmm, 1.0);

            // Rl includes |pdl[18][2]|, as atomic oxygen's includes |pdl[17][2]|.
            definition.getGts3c().Rl = Math.log(b28 * definition.getLower().getPdm()[2][6] * Math.abs(definition.getParm().getPdl()[18][2]) / b01);

            final double hc01 = definition.getLower().getPdm()[6][6] * definition.getParm().getPdl()[12][2];
            final double zc01 = definition.getLower().getPdm()[5][6] * definition.getParm().getPdl()[11][2];

            d[7] = d[7] * MsisCommon.ccor(alt, definition.getGts3c().Rl, hc01, zc01);

            final double hc201 = definition.getLower().getPdm()[8][6] * definition.getParm().getPdl()[20][2];
            final double hcc01 = definition.getLower().getPdm()[7][6] * definition.getParm().getPdl()[19][2];
            final double zcc01 = definition.getLower().getPdm()[4][6] * definition.getParm().getPdl()[21][2];

            // The second correction passes zcc01 in the Rl slot, with heights hc201 and hcc01.
            d[7] = d[7] * MsisCommon.ccor(alt, zcc01, hc201, hcc01);
        }
    }

    /**
     * Atomic nitrogen: mass 14, alpha 0, the zalb[8] = 450 km threshold and two ccor factors; its
     * correction heights come from column 1 of pdl, where the other species use column 2.
     */
    private static void gts5NM(final Msis86DensityDefinition definition, final Lpolytype lpolytype, final int iyd, final double sec, final double glong, final double glat, final double alt,
                               final double stl, final double f107a, final double f107, final double tinf, final double tr12, final double[] d,
                               final double[] t, final double[] ap, final double[] zalb, final double zhm28,
                               final double xmm, final double b28) {
        final double g14 = definition.getCsw().getSw()[21] * globe5(definition.getCsw(), lpolytype, iyd, sec, glat, glong,
                                                                    stl, f107a, f107, ap, definition.getParm().getPddav()[7]);

        // Lower-boundary nitrogen density from globe5 over pddav[7]; weighted by 14 in Db48.
        definition.getGts3c().Db14 = definition.getLower().getPdm()[1][7] * Math.exp(g14) * definition.getParm().getPd()[1][7];

        final double[] v2 = new double[1];

        d[8] = denss(definition.getParmb(), alt, definition.getGts3c().Db14, tinf, definition.getGts3c().Tlb, 14.0,
                     0.0, t, definition.getLower().getPtm()[6], definition.getGts3c().S,
                     definition.getGts3c().T0,
                     definition.getGts3c().Za, definition.getGts3c().Z0, tr12, v2);

        definition.getGts3c().Dd = d[8];

        if (alt <= zalb[8] && definition.getCsw().getSw()[15] != 0.0) {
            final double zh14 = definition.getLower().getPdm()[3][7];

            // b14 is the reference density at zh14, with mass 14 - xmm and alpha -1.
            final double b14 = denss(definition.getParmb(), zh14, definition.getGts3c().Db14, tinf, definition.getGts3c().Tlb,
                                     14.0 - xmm, -1.0, t, definition.getLower().getPtm()[6], definition.getGts3c().S,
                                     definition.getGts3c().T0,
                                     definition.getGts3c().Za, definition.getGts3c().Z0, tr12,
                                     v2);

            definition.getDmix().Dm14 = denss(definition.getParmb(), alt, b14, tinf, definition.getGts3c().Tlb, xmm, 0.0, t,
                                              definition.getLower().getPtm()[6], definition.getGts3c().S, definition.getGts3c().T0,
                                              definition.getGts3c().Za, definition.getGts3c().Z0, tr12,
                                              v2);

            d[8] = MsisCommon.dnet(d[8], definition.getDmix().Dm14, zhm28, xmm, 14.0);

            // Rl uses |pdl[3][1]|, read from column 1 like the heights below.
            definition.getGts3c().Rl = Math.log(b28 * definition.getLower().getPdm()[2][7] * Math.abs(definition.getParm().getPdl()[3][1]) / b14);

            final double hc14 = definition.getLower().getPdm()[6][7] * definition.getParm().getPdl()[2][1];
            final double zc14 = definition.getLower().getPdm()[5][7] * definition.getParm().getPdl()[1][1];

            d[8] = d[8] * MsisCommon.ccor(alt, definition.getGts3c().Rl, hc14, zc14);

            final double hc214 = definition.getLower().getPdm()[8][7] * definition.getParm().getPdl()[5][1];
            final double hcc14 = definition.getLower().getPdm()[7][7] * definition.getParm().getPdl()[4][1];
            final double zcc14 = definition.getLower().getPdm()[4][7] * definition.getParm().getPdl()[6][1];

            // The second correction passes zcc14 in the Rl slot, with heights hc214 and hcc14.
            d[8] = d[8] * MsisCommon.ccor(alt, zcc14, hc214, hcc14);
        }
    }

    /**
     * Returns a diffusive density at z (or, when xm is 0, the temperature) and leaves the
     * temperature at z in t[2]. Above za the temperature is tinf - (tinf - tlb) exp(-s zeta), with
     * zeta measured from ptm6; below za it follows a polynomial in 1/T that equals t0 at z0 and ta
     * at za.
     */
    private static double denss(final Parmbtype parmb, final double z, final double xmx, final double tinf, final double tlb, final double xm,
                                final double alpha, final double[] t, final double ptm6, final double s, final double t0,
                                final double za, final double z0, final double tr12, @Nonnull final double[] v2) {
        // Clamping to za makes the exponential part evaluate at za for any lower z; that value ta
        // anchors the polynomial.
        double zeta = MsisCommon.zeta(Math.max(z, za), ptm6, parmb.Re);

        // Example: tinf 1000, tlb 400 and s × zeta = ln 2 give tt = 1000 - 600 × 0.5 = 700.
        double tt = tinf - (tinf - tlb) * Math.exp(-s * zeta);
        double ta = tt;

        t[2] = tt;

        double db = t[2];

        double x = 0.0;
        double c2 = 0.0;
        double x2 = 0.0;
        double c1 = 0.0;
        double c3 = 0.0;
        double zg0 = 0.0;

        // v2 reports 0 unless z is below za.
        v2[0] = 0.0;

        // below za the temperature follows a polynomial in the geopotential height
        if (z < za) {
            zg0 = MsisCommon.zeta(z0, za, parmb.Re);
            // dta is the exponential profile's slope at za, rescaled by the squared ratio of the
            // two radii.
            double dta = (tinf - ta) * s * MathUtilities.square((parmb.Re + ptm6) / (parmb.Re + za));
            double t12 = t0 + tr12 * (ta - t0);
            double zg = MsisCommon.zeta(z, za, parmb.Re);

            // c3 takes the t12 term, and c2 and c1 follow from it, so c1 + c2 + c3 = 1/ta - 1/t0.
            c3 = 0.666666 * zg0 * dta / MathUtilities.square(ta) - 3.11111 * (1.0 / ta - 1.0 / t0)
                 + 7.11111 * (1.0 / t12 - 1.0 / t0);
            c2 = zg0 * dta / (2.0 * ta * ta) - (1.0 / ta - 1.0 / t0) - 2.0 * c3;
            c1 = 1.0 / ta - 1.0 / t0 - c2 - c3;

            // x is 0 at z0 and 1 at za: at x = 0 the next line gives t0, and at x = 1 it gives
            // 1/(1/t0 + 1/ta - 1/t0) = ta, so the two profiles meet at za.
            x = -(zg - zg0) / zg0;
            x2 = x * x;

            t[2] = 1.0 / (1.0 / t0 + c1 * x2 + c2 * MathUtilities.square(x2) + c3 * MathUtilities.cube(x2));

            db = t[2];

            // The ratio equals tr12 whenever ta differs from t0.
            v2[0] = (t12 - t0) / (ta - t0);
        }

        // xm = 0 asks only for the temperature, so db keeps t[2].
        if (xm != 0.0) {
            // A non-positive temperature would break the power and the exponent below, so all
            // three fall back to tlb.
            if (ta <= 0.0 || t[2] <= 0.0) {
                tt = tlb;
                ta = tlb;
                t[2] = tlb;
            }

            // gamma grows with xm, so heavier masses fall off faster with zeta.
            double gamma = xm * (parmb.Gsurf / MathUtilities.square(1.0 + ptm6 / parmb.Re)) / (s * 831.4 * tinf);
            // alpha adds thermal diffusion to the exponent: helium and hydrogen pass -0.4 and
            // others 0, while the reference-height calls pass -1 or -1.4.
            double densa = xmx * Math.pow(tlb / tt, 1.0 + alpha + gamma) * Math.exp(-s * gamma * zeta);

            db = densa;

            if (z < za) {
                double glb = xm * (parmb.Gsurf / MathUtilities.square(1.0 + za / parmb.Re)) * zg0 / 831.4;

                // Below za the density at za is carried down with the polynomial temperature; the
                // exponent is glb times the integral of 1/T over x from 1 to x: (x-1)/t0 +
                // c1(x³-1)/3 + c2(x⁵-1)/5 + c3(x⁷-1)/7.
                db = densa * Math.pow(ta / t[2], 1.0 + alpha) * Math.exp(glb * ((x - 1.0) / t0
                        + c1 * (x * x2 - 1.0) / 3.0 + c2 * (x2 * x2 * x - 1.0) / 5.0
                        + c3 * (MathUtilities.cube(x2) * x - 1.0) / 7.0));
            }
        }

        return db;
    }

    /**
     * Sums the variation terms t[1..14], each weighted by |sw[i]|, for one coefficient set p. It
     * also writes into lpolytype the latitude polynomials, local-time sines and cosines, flux
     * differences and Ap terms that glob5l reuses.
     */
    private static double globe5(final Cswtype csw, final Lpolytype lpolytype, final double yrd, final double sec, final double lat, final double longi,
                                 final double tloc, final double f107a, final double f107, final double[] ap,
                                 final double[] p) {
        double cd14 = 0.0;
        double cd18 = 0.0;
        double cd32 = 0.0;
        double cd39 = 0.0;

        double[] t = new double[16];

        final double dgtr = 0.0174533;
        final double dr = 0.0172142;

        // sentinels for the previous-call checks of the original routine
        final double xl = 1000.0;
        // Because tll is a fixed 1000 and dayl a fixed -1, the checks below that compare against
        // them are true for ordinary local times and days, so those terms are recomputed on every
        // call.
        final double tll = 1000.0;
        final double dayl = -1.0;
        final double p14 = -1000.0;
        final double p18 = -1000.0;
        final double p32 = -1000.0;
        final double p39 = -1000.0;

        final double hr = 0.2618;
        final double sr = 7.2722e-05;
        final int nsw = 14;

        t[10] = 0.0;
        t[11] = 0.0;
        t[12] = 0.0;
        t[13] = 0.0;

        // yrd splits into year and day: yrd = 5123 gives Iyr 5 and Day 123.0.
        lpolytype.Iyr = (int)Math.floor(yrd / 1000.0);
        lpolytype.Day = yrd - lpolytype.Iyr * 1000.0;

        // associated Legendre polynomials of the latitude
        if (xl != lat) {
            // xl is fixed at 1000, so the test above holds for any real latitude and these are
            // recomputed each call; c is the sine and s the cosine of latitude.
            final double c = Math.sin(lat * dgtr);
            final double s = Math.cos(lat * dgtr);
            final double c2 = c * c;
            final double c4 = c2 * c2;
            final double s2 = s * s;

            // Plg[n][m] holds the order m-1 function of degree n-1 in c; for example Plg[3][1] =
            // (3c² - 1)/2 and Plg[3][2] = 3cs.
            lpolytype.Plg[2][1] = c;
            lpolytype.Plg[3][1] = 0.5 * (3.0 * c2 - 1.0);
            lpolytype.Plg[4][1] = 0.5 * (5.0 * c * c2 - 3.0 * c);
            lpolytype.Plg[5][1] = (35.0 * c4 - 30.0 * c2 + 3.0) / 8.0;
            lpolytype.Plg[6][1] = (63.0 * c2 * c2 * c - 70.0 * c2 * c + 15.0 * c) / 8.0;
            // Higher degrees come from recurrences on the two lower ones rather than closed forms.
            lpolytype.Plg[7][1] = (11.0 * c * lpolytype.Plg[6][1] - 5.0 * lpolytype.Plg[5][1]) / 6.0;

            lpolytype.Plg[2][2] = s;
            lpolytype.Plg[3][2] = 3.0 * c * s;
            lpolytype.Plg[4][2] = 1.5 * (5.0 * c2 - 1.0) * s;
            lpolytype.Plg[5][2] = 2.5 * (7.0 * c2 * c - 3.0 * c) * s;
            lpolytype.Plg[6][2] = 1.875 * (21.0 * c4 - 14.0 * c2 + 1.0) * s;
            lpolytype.Plg[7][2] = (11.0 * c * lpolytype.Plg[6][2] - 6.0 * lpolytype.Plg[5][2]) / 5.0;

            lpolytype.Plg[3][3] = 3.0 * s2;
            lpolytype.Plg[4][3] = 15.0 * s2 * c;
            lpolytype.Plg[5][3] = 7.5 * (7.0 * c2 - 1.0) * s2;
            lpolytype.Plg[6][3] = 3.0 * c * lpolytype.Plg[5][3] - 2.0 * lpolytype.Plg[4][3];
            lpolytype.Plg[7][3] = (11.0 * c * lpolytype.Plg[6][3] - 7.0 * lpolytype.Plg[5][3]) / 4.0;
            lpolytype.Plg[8][3] = (13.0 * c * lpolytype.Plg[7][3] - 8.0 * lpolytype.Plg[6][3]) / 5.0;

            lpolytype.Plg[4][4] = 15.0 * s2 * s;
            lpolytype.Plg[5][4] = 105.0 * s2 * s * c;
            lpolytype.Plg[6][4] = (9.0 * c * lpolytype.Plg[5][4] - 7.0 * lpolytype.Plg[4][4]) / 2.0;
            lpolytype.Plg[7][4] = (11.0 * c * lpolytype.Plg[6][4] - 8.0 * lpolytype.Plg[5][4]) / 3.0;
        }

        if (tll != tloc) {
            // The local-time harmonics at one, two and three times hr × tloc feed the diurnal,
            // semidiurnal and terdiurnal terms below.
            lpolytype.Stloc = Math.sin(hr * tloc);
            lpolytype.Ctloc = Math.cos(hr * tloc);
            lpolytype.S2tloc = Math.sin(2.0 * hr * tloc);
            lpolytype.C2tloc = Math.cos(2.0 * hr * tloc);
            lpolytype.S3tloc = Math.sin(3.0 * hr * tloc);
            lpolytype.C3tloc = Math.cos(3.0 * hr * tloc);
        }

        if (lpolytype.Day != dayl || p[14] != p14) {
            // p[14], p[18], p[32] and p[39] are phase days; the 2.0 factor doubles the frequency
            // for cd18 and cd39.
            cd14 = Math.cos(dr * (lpolytype.Day - p[14]));
        }
        if (lpolytype.Day != dayl || p[18] != p18) {
            cd18 = Math.cos(2.0 * dr * (lpolytype.Day - p[18]));
        }
        if (lpolytype.Day != dayl || p[32] != p32) {
            cd32 = Math.cos(dr * (lpolytype.Day - p[32]));
        }
        if (lpolytype.Day != dayl || p[39] != p39) {
            cd39 = Math.cos(2.0 * dr * (lpolytype.Day - p[39]));
        }

        // With f107 = 170 and f107a = 150, Df = 20 and Dfa = 0.
        lpolytype.Df = f107 - f107a;
        lpolytype.Dfa = f107a - 150.0;

        // t[1] is the flux term; with Df = 20 and Dfa = 0 it reduces to 20 p[20] + 400 p[21].
        t[1] = p[20] * lpolytype.Df +
               p[21] * lpolytype.Df * lpolytype.Df +
               p[22] * lpolytype.Dfa +
               p[30] * MathUtilities.square(lpolytype.Dfa);

        // f1 and f2 scale the annual and local-time terms by flux, but only while swc[1] is
        // non-zero.
        double f1 = 1.0 +
                    (p[48] * lpolytype.Dfa +
                     p[20] * lpolytype.Df +
                     p[21] * lpolytype.Df * lpolytype.Df) * csw.getSwc()[1];

        double f2 = 1.0 +
                    (p[50] * lpolytype.Dfa +
                     p[20] * lpolytype.Df +
                     p[21] * lpolytype.Df * lpolytype.Df) * csw.getSwc()[1];

        // t[2] is the zonal latitude term, plus a flux-dependent part gated by swc[1].
        t[2] = p[2] * lpolytype.Plg[3][1] +
               p[3] * lpolytype.Plg[5][1] +
               p[23] * lpolytype.Plg[7][1] +
               p[15] * lpolytype.Plg[3][1] * lpolytype.Dfa * csw.getSwc()[1] +
               p[27] * lpolytype.Plg[2][1];

        t[3] = p[19] * cd32;

        // t[3] through t[6] are the annual and semiannual terms, using the phase cosines computed
        // above.
        t[4] = (p[16] + p[17] * lpolytype.Plg[3][1]) * cd18;

        t[5] = f1 * (p[10] * lpolytype.Plg[2][1] + p[11] * lpolytype.Plg[4][1]) * cd14;

        t[6] = p[38] * lpolytype.Plg[2][1] * cd39;

        final double t71 = (p[12] * lpolytype.Plg[3][2] + p[36] * lpolytype.Plg[2][2]) * cd14 * csw.getSwc()[5];

        final double t72 = (p[13] * lpolytype.Plg[3][2] + p[37] * lpolytype.Plg[2][2]) * cd14 * csw.getSwc()[5];

        // t[7] is the diurnal term: degree 1, 3 and 5 order-1 functions times cos and sin of local
        // time, plus annual parts gated by swc[5].
        t[7] = f2 * ((p[4] * lpolytype.Plg[2][2] + p[5] * lpolytype.Plg[4][2] + p[28] * lpolytype.Plg[6][2] + t71) * lpolytype.Ctloc
                     + (p[7] * lpolytype.Plg[2][2] + p[8] * lpolytype.Plg[4][2] + p[29] * lpolytype.Plg[6][2] + t72) * lpolytype.Stloc);

        final double t81 = p[24] * lpolytype.Plg[4][3] * cd14 * csw.getSwc()[5];

        final double t82 = p[34] * lpolytype.Plg[4][3] * cd14 * csw.getSwc()[5];

        // t[8] is the semidiurnal term, built like t[7] from the order-2 functions.
        t[8] = f2 * ((p[6] * lpolytype.Plg[3][3] + p[42] * lpolytype.Plg[5][3] + t81) * lpolytype.C2tloc
                     + (p[9] * lpolytype.Plg[3][3] + p[43] * lpolytype.Plg[5][3] + t82) * lpolytype.S2tloc);

        // t[14] is the terdiurnal term from the order-3 functions.
        t[14] = f2 * ((p[40] * lpolytype.Plg[4][4]
                       + (p[94] * lpolytype.Plg[5][4] + p[47] * lpolytype.Plg[7][4]) * cd14 * csw.getSwc()[5]) * lpolytype.S3tloc
                      + (p[41] * lpolytype.Plg[4][4]
                         + (p[95] * lpolytype.Plg[5][4] + p[49] * lpolytype.Plg[7][4]) * cd14 * csw.getSwc()[5]) * lpolytype.C3tloc);

        // Switch 9 at exactly -1 with non-zero p[52] selects the Ap-history form through
        // MsisCommon.sg0; otherwise the daily ap[1] form is used.
        if (csw.getSw()[9] == -1.0 && p[52] != 0.0) {
            // The latitude factor divides the decay rate inside the exponent (as in MSISE-90's globe6).
            double exp1 = Math.exp(-10800.0 * Math.abs(p[52]) / (1.0 + p[139] * (45.0 - Math.abs(lat))));

            // The weights are capped at 0.99999 so they stay below one before sg0 uses them.
            if (exp1 > 0.99999) {
                exp1 = 0.99999;
            }

            double exp2 = Math.exp(-10800.0 * Math.abs(p[54]));

            if (exp2 > 0.99999) {
                exp2 = 0.99999;
            }

            // The floor is written into p itself, so it persists in the array the caller passed.
            if (p[25] < 0.0001) {
                p[25] = 0.0001;
            }

            // Apt[1] feeds t[9] and t[13] here; Apt[3], from the longer-decay exp2, is what glob5l
            // reads.
            lpolytype.Apt[1] = MsisCommon.sg0(exp1, p, ap);
            lpolytype.Apt[3] = MsisCommon.sg0(exp2, p, ap);

            t[9] = lpolytype.Apt[1] * (p[51] + p[97] * lpolytype.Plg[3][1] + p[55] * lpolytype.Plg[5][1]
                                       + (p[126] * lpolytype.Plg[2][1] + p[127] * lpolytype.Plg[4][1] + p[128] * lpolytype.Plg[6][1])
                                         * cd14 * csw.getSwc()[5]
                                       + (p[129] * lpolytype.Plg[2][2] + p[130] * lpolytype.Plg[4][2] + p[131] * lpolytype.Plg[6][2])
                                         * csw.getSwc()[7] * Math.cos(hr * (tloc - p[132])));
        } else {
            // Apd measures ap[1] from 4: ap[1] = 4 gives Apd 0, and then Apdf is 0 as well.
            lpolytype.Apd = ap[1] - 4.0;
            double p44 = p[44];
            double p45 = p[45];

            // A p44 of zero or less would divide by zero in Apdf, so it is floored at 1e-05.
            if (p44 <= 0.0) {
                p44 = 1e-05;
            }

            lpolytype.Apdf = lpolytype.Apd + (p45 - 1.0) * (lpolytype.Apd + (Math.exp(-p44 * lpolytype.Apd) - 1.0) / p44);

            t[9] = lpolytype.Apdf * (p[33] + p[46] * lpolytype.Plg[3][1] + p[35] * lpolytype.Plg[5][1]
                                     + (p[101] * lpolytype.Plg[2][1] + p[102] * lpolytype.Plg[4][1] + p[103] * lpolytype.Plg[6][1])
                                       * cd14 * csw.getSwc()[5]
                                     + (p[122] * lpolytype.Plg[2][2] + p[123] * lpolytype.Plg[4][2] + p[124] * lpolytype.Plg[6][2])
                                       * csw.getSwc()[7] * Math.cos(hr * (tloc - p[125])));
        }

        // The longitude and UT terms t[11..13] need switch 10 on and longi above -1000; otherwise
        // they keep the zero set at the start.
        if (csw.getSw()[10] != 0 && longi > -1000.0) {
            // t[11] is the longitude term: cosine and sine of longitude weighted by order-1
            // functions, scaled by latitude and flux factors.
            t[11] = (1.0 + p[90] * lpolytype.Plg[2][1]) * (1.0 + p[81] * lpolytype.Dfa * csw.getSwc()[1])
                    * ((p[65] * lpolytype.Plg[3][2] + p[66] * lpolytype.Plg[5][2] + p[67] * lpolytype.Plg[7][2]
                        + p[104] * lpolytype.Plg[2][2] + p[105] * lpolytype.Plg[4][2] + p[106] * lpolytype.Plg[6][2]
                        + csw.getSwc()[5]
                          * (p[110] * lpolytype.Plg[2][2] + p[111] * lpolytype.Plg[4][2] + p[112] * lpolytype.Plg[6][2])
                          * cd14) * Math.cos(dgtr * longi)
                       + (p[91] * lpolytype.Plg[3][2] + p[92] * lpolytype.Plg[5][2] + p[93] * lpolytype.Plg[7][2]
                          + p[107] * lpolytype.Plg[2][2] + p[108] * lpolytype.Plg[4][2] + p[109] * lpolytype.Plg[6][2]
                          + csw.getSwc()[5]
                            * (p[113] * lpolytype.Plg[2][2] + p[114] * lpolytype.Plg[4][2] + p[115] * lpolytype.Plg[6][2])
                            * cd14) * Math.sin(dgtr * longi));

            // t[12] is the UT term from sec with phase p[72], to which the next line adds a mixed
            // UT and longitude part.
            t[12] = (1.0 + p[96] * lpolytype.Plg[2][1]) *
                    (1.0 + p[82] * lpolytype.Dfa * csw.getSwc()[1]) *
                    (1.0 + p[120] * lpolytype.Plg[2][1] * csw.getSwc()[5] * cd14) *
                    ((p[69] * lpolytype.Plg[2][1] + p[70] * lpolytype.Plg[4][1] + p[71] * lpolytype.Plg[6][1])
                     * Math.cos(sr * (sec - p[72])));

            t[12] = t[12] + csw.getSwc()[11] *
                            (p[77] * lpolytype.Plg[4][3] + p[78] * lpolytype.Plg[6][3] + p[79] * lpolytype.Plg[8][3]) *
                            Math.cos(sr * (sec - p[80]) + 2.0 * dgtr * longi) * (1.0 + p[138] * lpolytype.Dfa * csw.getSwc()[1]);

            // The magnetic longitude/UT term uses the same selector as t[9], so Apt[1] and Apdf
            // are never mixed within one call.
            if (csw.getSw()[9] == -1.0 && p[52] != 0.0) {
                t[13] = lpolytype.Apt[1] * csw.getSwc()[11] * (1.0 + p[133] * lpolytype.Plg[2][1])
                        * ((p[53] * lpolytype.Plg[3][2] + p[99] * lpolytype.Plg[5][2] + p[68] * lpolytype.Plg[7][2])
                           * Math.cos(dgtr * (longi - p[98])))
                        + lpolytype.Apt[1] * csw.getSwc()[11] * csw.getSwc()[5]
                          * (p[134] * lpolytype.Plg[2][2] + p[135] * lpolytype.Plg[4][2] + p[136] * lpolytype.Plg[6][2])
                          * cd14 * Math.cos(dgtr * (longi - p[137]))
                        + lpolytype.Apt[1] * csw.getSwc()[12]
                          * (p[56] * lpolytype.Plg[2][1] + p[57] * lpolytype.Plg[4][1] + p[58] * lpolytype.Plg[6][1])
                          * Math.cos(sr * (sec - p[59]));
            } else {
                t[13] = lpolytype.Apdf * csw.getSwc()[11] * (1.0 + p[121] * lpolytype.Plg[2][1])
                        * ((p[61] * lpolytype.Plg[3][2] + p[62] * lpolytype.Plg[5][2] + p[63] * lpolytype.Plg[7][2])
                           * Math.cos(dgtr * (longi - p[64])))
                        + lpolytype.Apdf * csw.getSwc()[11] * csw.getSwc()[5]
                          * (p[116] * lpolytype.Plg[2][2] + p[117] * lpolytype.Plg[4][2] + p[118] * lpolytype.Plg[6][2])
                          * cd14 * Math.cos(dgtr * (longi - p[119]))
                        + lpolytype.Apdf * csw.getSwc()[12]
                          * (p[84] * lpolytype.Plg[2][1] + p[85] * lpolytype.Plg[4][1] + p[86] * lpolytype.Plg[6][1])
                          * Math.cos(sr * (sec - p[76]));
            }
        }

        // With switch 9 at -1 the total starts from p[31].
        double tt = 0.0;

        if (csw.getSw()[9] == -1) {
            tt = p[31];
        }

        // |sw[i]| treats a switch of -1 as on, like 1; t[10] is never set, so it adds nothing.
        for (int i = 1; i <= nsw; i++) {
            tt = tt + Math.abs(csw.getSw()[i]) * t[i];
        }

        return tt;
    }

    /**
     * Lower-atmosphere variation from one 27-entry coefficient slice. It computes no Legendre or
     * local-time terms itself; it reads those, plus Dfa, Apdf and Apt, from lpolytype as the last
     * globe5 call left them.
     */
    private static double glob5l(final Lpolytype lpolytype, final Cswtype csw, final double[] pd) {
        double cd7 = 0.0;
        double cd9 = 0.0;
        double cd11 = 0.0;

        final double[] t = new double[14 +
                                      1];

        final double dr = 0.0172142;

        // sentinels for the previous-call checks of the original routine
        final double dayl = -1.0;
        // These sentinels, with dayl at -1, make each check below true for ordinary inputs, so the
        // cosines are recomputed every call.
        final double p7 = -1000.0;
        final double p9 = -1000.0;
        final double p11 = -1000.0;

        for (int j = 1; j <= 14; j++) {
            t[j] = 0.0;
        }

        if (lpolytype.Day != dayl || p7 != pd[7]) {
            cd7 = Math.cos(dr * (lpolytype.Day - pd[7]));
        }

        if (lpolytype.Day != dayl || p9 != pd[9]) {
            cd9 = Math.cos(2.0 * dr * (lpolytype.Day - pd[9]));
        }

        if (lpolytype.Day != dayl || p11 != pd[11]) {
            cd11 = Math.cos(dr * (lpolytype.Day - pd[11]));
        }

        // t[1] is the flux term, using only the average-flux difference Dfa.
        t[1] = pd[2] * lpolytype.Dfa;
        t[2] = pd[4] * lpolytype.Plg[3][1];
        t[3] = pd[6] * cd7;
        t[4] = pd[8] * cd9;
        t[5] = (pd[10] * lpolytype.Plg[2][1] + pd[22] * lpolytype.Plg[4][1]) * cd11;
        // Terms 6 and 10 to 13 stay zero; t[9] is set only when switch 9 is exactly 1 or -1.
        t[6] = 0.0;
        t[7] = pd[14] * lpolytype.Plg[2][2] * lpolytype.Ctloc + pd[15] * lpolytype.Plg[2][2] * lpolytype.Stloc;
        t[8] = (pd[16] * lpolytype.Plg[3][3] + pd[18] * lpolytype.Plg[5][3]
                + pd[20] * lpolytype.Plg[6][3] * cd11 * csw.getSwc()[5]) * lpolytype.C2tloc
               + (pd[17] * lpolytype.Plg[3][3] + pd[19] * lpolytype.Plg[5][3]
                  + pd[21] * lpolytype.Plg[6][3] * cd11 * csw.getSwc()[5]) * lpolytype.S2tloc;
        t[14] = pd[12] * lpolytype.Plg[4][4] * lpolytype.C3tloc + pd[25] * lpolytype.Plg[4][4] * lpolytype.S3tloc;

        if (csw.getSw()[9] == 1) {
            // Daily-Ap form, using Apdf from the last globe5 call.
            t[9] = lpolytype.Apdf * (pd[23] + pd[24] * lpolytype.Plg[3][1] * csw.getSwc()[2]);
        }

        if (csw.getSw()[9] == -1) {
            // Ap-history form, using Apt[3] from the last globe5 call.
            t[9] = pd[3] * lpolytype.Apt[3] + pd[5] * lpolytype.Plg[3][1] * lpolytype.Apt[3] * csw.getSwc()[2];
        }

        double glob5l = 0.0;

        // Sums |sw[j]| × t[j] over all 14 terms, as globe5 does without its p[31] baseline.
        for (int j = 1; j <= 14; j++) {
            glob5l = glob5l + Math.abs(csw.getSw()[j]) * t[j];
        }

        return glob5l;
    }

    /**
     * Upper height limit in meters, 2500000 by default; copied into the evaluator's Bounds when
     * the evaluator is created.
     */
    private double m_upperHeightLimit = 2500000.0;

    /**
     * Constituent the evaluator returns; the public constructor replaces this default with ALL.
     */
    @Nonnull
    private AtmosphericConstituent m_massNumber = AtmosphericConstituent.getDefault();

    /**
     * Output unit passed to the evaluator's definition; the public constructor sets kilogram per
     * cubic meter.
     */
    @Nonnull
    private OutputUnit m_unitType = OutputUnit.getDefault();

    /**
     * For internal use only.  An evaluator for getting the value and partial derivatives of the density.
     */
    private static final class DensityAndCovarianceEvaluator extends DoubleAndPartialDerivativeEvaluator {
        /**
         * Initializes a new instance of the {@link DensityAndCovarianceEvaluator DensityAndCovarianceEvaluator} class.
         *
         * @param evaluationGroup
         * Evaluation group that will be used to manage this evaluator.
         */
        public DensityAndCovarianceEvaluator(@Nonnull final EvaluatorGroup evaluationGroup,
                                             @Nonnull final PointEvaluator targetEvaluator,
                                             @Nonnull final SolarGeophysicalData solarGeophysicalData,
                                             @Nonnull final AtmosphericConstituent atmosphericConstituent,
                                             @Nonnull final OutputUnit unitType,
                                             @Nonnull final Ellipsoid bodyShape,
                                             final double solarRadioFluxLagSeconds,
                                             final double averageSolarRadioFluxLagSeconds,
                                             final double geomagneticFluxLagSeconds,
                                             @Nonnull final Bounds limits) {
            // The evaluator owns a Msis86DensityDefinition that gts5 rewrites on every call, which
            // is why getIsThreadSafe reports false.
            super(evaluationGroup);
            // Only the target evaluator is null-checked; the other arguments are stored as given.
            if (targetEvaluator == null) {
                throw new ArgumentNullException("targetEvaluator");
            }
            m_targetEvaluator = targetEvaluator;
            m_solarGeophysicalData = solarGeophysicalData;
            m_bodyShape = bodyShape;
            m_solarFluxLag = solarRadioFluxLagSeconds;
            m_aveSolarFluxLag = averageSolarRadioFluxLagSeconds;
            m_geoFluxLag = geomagneticFluxLagSeconds;
            m_definition = new Msis86DensityDefinition(1);
            m_definition.getCsw().Isw = 0;
            // Imr carries the unit into gts5, where kilogram-per-cubic-meter output triggers the
            // scaling by 1000.
            m_definition.getMetsel().setImr(unitType);
            m_massNumber = atmosphericConstituent;
            m_limits = limits;
            // Partials start off, and only useForPartials switches them on.
            m_calcPartials = false;
        }

        /**
         * Copy constructor.
         *
         * @param source The instance from which to copy.
         * @param context The CopyContext to use when copying this instance.
         */
        private DensityAndCovarianceEvaluator(@Nonnull final DensityAndCovarianceEvaluator source, @Nonnull final
        CopyContext context) {
            super(source, context);
            m_targetEvaluator = source.m_targetEvaluator;
            // Solar data is remapped through the copy context, while the ellipsoid, lags and
            // Bounds are shared with the source.
            m_solarGeophysicalData = context.updateReference(source.m_solarGeophysicalData);
            m_bodyShape = source.m_bodyShape;
            m_solarFluxLag = source.m_solarFluxLag;
            m_aveSolarFluxLag = source.m_aveSolarFluxLag;
            m_geoFluxLag = source.m_geoFluxLag;
            // Only switch 9 and the output unit from the source's definition are carried into the
            // fresh one.
            m_definition = new Msis86DensityDefinition(source.m_definition.getCsw().getSw()[9]);
            m_definition.getMetsel().setImr(source.m_definition.getMetsel().getImr());
            m_massNumber = source.m_massNumber;
            m_limits = source.m_limits;
            // The target evaluator is remapped after assignment. m_calcPartials is not copied, so
            // PartialsEvaluator's copy constructor calls useForPartials again.
            updateEvaluatorReferences(context);
        }

        public void updateEvaluatorReferences(final CopyContext context) {
            // Swaps in the context's copy of the target evaluator.
            m_targetEvaluator = context.updateReference(m_targetEvaluator);
        }

        public Object clone(final CopyContext context) {
            return new DensityAndCovarianceEvaluator(this, context);
        }

        /**
         * Disposes of managed resources.
         *
         * @param disposing True if managed resources should be disposed; otherwise false.
         */
        @Override
        protected void dispose(final boolean disposing) {
            if (disposing) {
                // Closes only the target evaluator, the one child evaluator this object holds.
                m_targetEvaluator.close();
            }
        }

        @Override
        public TimeIntervalCollection getAvailabilityIntervals(final TimeIntervalCollection result) {
            // Availability is exactly that of the target position; the solar data is not
            // consulted.
            return m_targetEvaluator.getAvailabilityIntervals(result);
        }

        @Override
        public boolean isAvailable(@Nonnull final JulianDate time) {
            return m_targetEvaluator.isAvailable(time);
        }

        @Override
        public boolean getIsTimeVarying() {
            // Density changes with time through UT, day of year and the solar data, even for a
            // fixed point.
            return true;
        }

        @Override
        public boolean getIsThreadSafe() {
            // Each evaluate writes the definition's Gts3c and Dmix members through gts5, so
            // concurrent calls on one instance would share that state.
            return false;
        }

        @Override
        public void useForPartials() {
            // Makes every later evaluate also compute the three forward-difference slopes.
            m_calcPartials = true;
        }

        @Override
        public DoubleAndPartials evaluate(@Nonnull final JulianDate time) {
            final Cartesian targetPosition = m_targetEvaluator.evaluate(time);
            // Position is converted to geodetic latitude, longitude and height on the body's
            // ellipsoid before the model runs.
            double density = calculateDensity(time, m_bodyShape.cartesianToCartographic(targetPosition));

            DenseMatrix partials = null;
            // Each partial costs one extra model run. For example, density 1e-12 here and 1.2e-12
            // one meter further along X gives dDensity1 = 2e-13 per meter.
            if (m_calcPartials) {
                // numerical partial derivatives by forward differences of one meter along each axis

                double density1 = calculateDensity(time, m_bodyShape.cartesianToCartographic(
                        new Cartesian(targetPosition.getX() + 1.0, targetPosition.getY(), targetPosition.getZ()))
                );
                final double dDensity1 = (density1 - density) / 1.0;

                double density2 = calculateDensity(time, m_bodyShape.cartesianToCartographic(
                        new Cartesian(targetPosition.getX(), targetPosition.getY() + 1.0, targetPosition.getZ()))
                );
                final double dDensity2 = (density2 - density) / 1.0;

                double density3 = calculateDensity(time, m_bodyShape.cartesianToCartographic(
                        new Cartesian(targetPosition.getX(), targetPosition.getY(), targetPosition.getZ() + 1.0))
                );
                final double dDensity3 = (density3 - density) / 1.0;

                final double[] partialData = {dDensity1, dDensity2, dDensity3};
                // The three slopes form the density gradient with respect to principal-frame
                // position, which PartialsEvaluator multiplies by the position partials.
                partials = new DenseMatrix(partialData, 1);
            }
            return new DoubleAndPartials(density, partials);
        }

        /**
         * Builds the model inputs from time and position, runs gts5, converts species densities to
         * mass densities and returns the slot for the configured constituent.
         */
        private double calculateDensity(@Nonnull final JulianDate time, @Nonnull final Cartographic cartographic) {
            double localTime;
            double[] densities = new double[10];
            double[] temps = new double[3];
            // gts5 takes altitude in km: 400000 m becomes 400.
            final double h = cartographic.getHeight() / 1000.0;
            // At or above the upper limit the model is skipped and 0 is returned; with the 2500000
            // m default, a height of 2600000 m returns 0.
            if (h * 1000.0 >= m_limits.getUpperBound()) {
                return 0.0;
            }

            GregorianDate gregorianDate = time.toGregorianDate(TimeStandard.getCoordinatedUniversalTime());
            // Seconds of the UTC day: 01:30:15 gives 5415.
            final double s = gregorianDate.getHour() * 3600.0 + gregorianDate.getMinute() * 60.0 + gregorianDate.getSecond();
            // Local time in hours is UT hours plus longitude in degrees over 15; 12 h UT at 30
            // degrees east gives 14. The result is not wrapped into 0 to 24.
            localTime = s / 3600.0 + Trig.radiansToDegrees(cartographic.getLongitude()) / 15.0;
            // Year times 1000 plus day of year, the form globe5 splits back into Iyr and Day.
            int yrd = gregorianDate.getYear() * 1000 + gregorianDate.getDayOfYear();
            // Each driver is read at its lag before the evaluation time: one day earlier for
            // F10.7, with no lag for the average and Ap.
            double flux = m_solarGeophysicalData.computeSolarRadioFlux(
                    new JulianDate(time.getDay(), time.getSecondsOfDay() - m_solarFluxLag, time.getStandard()));
            double averageFlux = m_solarGeophysicalData.computeAverageSolarRadioFlux(
                    new JulianDate(time.getDay(), time.getSecondsOfDay() - m_aveSolarFluxLag, time.getStandard()));
            double geomagneticFluxIndex = m_solarGeophysicalData.computeApDailyAverage(
                    new JulianDate(time.getDay(), time.getSecondsOfDay() - m_geoFluxLag, time.getStandard()));
            // The one daily Ap fills all eight entries, so ap[1] and any history sg0 reads see the
            // same value.
            double[] ap = {geomagneticFluxIndex, geomagneticFluxIndex, geomagneticFluxIndex,
                geomagneticFluxIndex, geomagneticFluxIndex, geomagneticFluxIndex,
                geomagneticFluxIndex, geomagneticFluxIndex};
            ScalarDensityMsis86.gts5(m_definition, yrd, s, h,
                                     Trig.radiansToDegrees(cartographic.getLatitude()),
                                     Trig.radiansToDegrees(cartographic.getLongitude()),
                                     localTime,
                                     averageFlux,
                                     flux, ap,
                                     m_massNumber,
                                     densities,
                                     temps);
            // convert the number densities of the constituents to mass densities
            densities[1] = 6.640000E-24 * densities[1];
            // Each factor is the mass number times 1.66e-24: 16 × 1.66e-24 = 2.656e-23 for slot 2,
            // and likewise 28 for slot 3, 32 for slot 4, 40 for slot 5, 1 for slot 7 and 14 for
            // slot 8.
            densities[2] = 2.656000E-23 * densities[2];
            densities[3] = 4.648000E-23 * densities[3];
            densities[4] = 5.312000E-23 * densities[4];
            densities[5] = 6.640000000000001e-23 * densities[5];
            densities[7] = 1.660000E-24 * densities[7];
            densities[8] = 2.324000E-23 * densities[8];

            // ALL returns d[6], which gts5 already weighted by mass, so that slot is not
            // multiplied by a factor here.
            switch (m_massNumber) {
                case ALL:
                    return densities[6];
                case HELIUM:
                    return densities[1];
                case OXYGEN_MONATOMIC:
                    return densities[2];
                case OXYGEN_DIATOMIC:
                    return densities[4];
                case ARGON:
                    return densities[5];
                case HYDROGEN:
                    return densities[7];
                case OXYGEN_MONATOMIC_PLUS_DIATOMIC:
                    // The O plus O2 constituent is the sum of the two converted slots.
                    return densities[2] + densities[4];
                case NITROGEN_MONATOMIC:
                    return densities[8];
                case OXYGEN_ANOMALOUS:
                    return densities[9];
                case NITROGEN_DIATOMIC:
                    return densities[3];
                default:
                    return 0.0;
            }
        }

        /**
         * Model state owned by this evaluator and rewritten by every gts5 call.
         */
        @Nonnull
        private Msis86DensityDefinition m_definition;

        @Nonnull
        private SolarGeophysicalData m_solarGeophysicalData;

        @Nonnull
        private AtmosphericConstituent m_massNumber = AtmosphericConstituent.getDefault();

        @Nonnull
        private Ellipsoid m_bodyShape;

        /**
         * Lags in seconds subtracted from the evaluation time for the flux, average flux and Ap
         * lookups.
         */
        private double m_solarFluxLag;
        private double m_aveSolarFluxLag;
        private double m_geoFluxLag;
        /**
         * calculateDensity reads only the upper bound.
         */
        @Nonnull
        private Bounds m_limits = new Bounds();
        @Nonnull
        private PointEvaluator m_targetEvaluator;
        /**
         * Set by useForPartials; while true, each evaluate runs the model three extra times.
         */
        private boolean m_calcPartials;
    }

    /**
     * A ScalarEvaluator for getting the values of the density.
     */
    private static final class DensityEvaluator extends ScalarEvaluator {
        /**
         * Source of values; any partials it computes are dropped here.
         */
        @Nonnull
        private DoubleAndPartialDerivativeEvaluator m_densityAndCovarianceEvaluator;
        /**
         * Guards dispose so the inner evaluator is closed only once.
         */
        private boolean m_isDisposed;

        /**
         * Initializes a new instance of the {@link DensityEvaluator DensityEvaluator} class.
         *
         * @param group
         * Evaluation group that will be used to manage this evaluator.
         * @param densityAndCovarianceEvaluator
         * An evaluator for generating the density and covariance values.
         */
        public DensityEvaluator(@Nonnull final EvaluatorGroup group, @Nonnull final DoubleAndPartialDerivativeEvaluator
                densityAndCovarianceEvaluator) {
            super(group);
            if (densityAndCovarianceEvaluator == null) {
                throw new ArgumentNullException("densityAndCovarianceEvaluator");
            }
            m_densityAndCovarianceEvaluator = densityAndCovarianceEvaluator;
        }

        /**
         * Copy constructor.
         *
         * @param source The instance from which to copy.
         * @param context The CopyContext to use when copying this instance.
         */
        private DensityEvaluator(@Nonnull final DensityEvaluator source, @Nonnull final CopyContext context) {
            super(source, context);
            // The copy first takes the source's reference, then the copy context remaps it.
            m_densityAndCovarianceEvaluator = source.m_densityAndCovarianceEvaluator;
            updateEvaluatorReferences(context);
        }

        public void updateEvaluatorReferences(final CopyContext context) {
            // Swaps in the context's copy of the inner evaluator.
            m_densityAndCovarianceEvaluator =
                    context.updateReference(m_densityAndCovarianceEvaluator);
        }

        public Object clone(final CopyContext context) {
            return new DensityEvaluator(this, context);
        }

        /**
         * Disposes of managed resources.
         *
         * @param disposing True if managed resources should be disposed; otherwise false.
         */
        protected void dispose(final boolean disposing) {
            if (!m_isDisposed && disposing) {
                m_isDisposed = true;
                // Closes the inner evaluator this object holds.
                m_densityAndCovarianceEvaluator.close();
            }
        }

        public TimeIntervalCollection getAvailabilityIntervals(final TimeIntervalCollection result) {
            // Availability, time variation and thread safety are all taken from the inner
            // evaluator.
            return m_densityAndCovarianceEvaluator.getAvailabilityIntervals(result);
        }

        /**
         * {@inheritDoc}
         */
        public boolean isAvailable(@Nonnull final JulianDate time) {
            return m_densityAndCovarianceEvaluator.isAvailable(time);
        }

        /**
         * {@inheritDoc}
         */
        public boolean getIsTimeVarying() {
            return m_densityAndCovarianceEvaluator.getIsTimeVarying();
        }

        /**
         * {@inheritDoc}
         */
        public boolean getIsThreadSafe() {
            return m_densityAndCovarianceEvaluator.getIsThreadSafe();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Double evaluate(@Nonnull final JulianDate time) {
            // Runs a full evaluation and keeps only the value; if the inner evaluator has partials
            // on, the extra model runs still take place.
            return m_densityAndCovarianceEvaluator.evaluate(time).getValue();
        }

        @Nonnull
        @Override
        public Motion1<Double> evaluate(@Nonnull final JulianDate time, final int order) {
            // Returns only the value, whatever order is asked; no time derivatives are supplied.
            return new Motion1<Double>(this.evaluate(time));
        }
    }

    /**
     * Used internally to get the partial derivatives.
     */
    private static final class PartialsEvaluator extends PartialDerivativesEvaluator {
        @Nonnull
        private DoubleAndPartialDerivativeEvaluator m_densityAndCovarianceEvaluator;
        /**
         * Partials of principal-frame position with respect to the independent variables.
         */
        private PartialDerivativesEvaluator m_posPartials;
        private boolean m_isDisposed;

        /**
         * Initializes a new instance of the {@link PartialsEvaluator PartialsEvaluator} class.
         *
         * @param group Evaluation group that will be used to manage this evaluator.
         * @param instance The instance.
         * @param densityAndCovarianceEvaluator An evaluator for generating the density and covariance values.
         * @param posPartials The partial derivatives evaluator of the target position.
         * @param independentVariables The independentVariables.
         */
        public PartialsEvaluator(@Nonnull final EvaluatorGroup group, @Nonnull final IPartialDifferentiable
                instance, @Nonnull final DoubleAndPartialDerivativeEvaluator densityAndCovarianceEvaluator, @Nonnull
                                 final PartialDerivativesEvaluator posPartials, @Nonnull final
                                 List<IPartialDifferentiable> independentVariables) {
            // The position evaluator's independent variables become this evaluator's children.
            super(group, independentVariables, instance, posPartials.getIndependentVariables());
            if (densityAndCovarianceEvaluator == null) {
                throw new ArgumentNullException("densityAndCovarianceEvaluator");
            }
            m_densityAndCovarianceEvaluator = densityAndCovarianceEvaluator;
            m_posPartials = posPartials;
            // Switches on forward differences in the density evaluator; this affects every holder
            // of that same instance.
            m_densityAndCovarianceEvaluator.useForPartials();
        }

        /**
         * Copy constructor.
         *
         * @param source The instance from which to copy.
         * @param context The CopyContext to use when copying this instance.
         */
        private PartialsEvaluator(@Nonnull final PartialsEvaluator source, @Nonnull final CopyContext context) {
            super(source, context);
            m_densityAndCovarianceEvaluator = source.m_densityAndCovarianceEvaluator;
            m_posPartials = source.m_posPartials;
            updateEvaluatorReferences(context);
            // Called after remapping, so the copy's density evaluator, whose copy constructor
            // drops the flag, still computes partials.
            m_densityAndCovarianceEvaluator.useForPartials();
        }

        public void updateEvaluatorReferences(final CopyContext context) {
            m_densityAndCovarianceEvaluator =
                    context.updateReference(m_densityAndCovarianceEvaluator);
            // Both children are remapped so the copy refers to the context's copies.
            m_posPartials = context.updateReference(m_posPartials);
        }

        public Object clone(final CopyContext context) {
            return new PartialsEvaluator(this, context);
        }

        protected void dispose(final boolean disposing) {
            if (!m_isDisposed && disposing) {
                m_isDisposed = true;
                m_densityAndCovarianceEvaluator.close();
                // Closes both children once, guarded by m_isDisposed.
                m_posPartials.close();
            }
        }

        @Override
        public TimeIntervalCollection getAvailabilityIntervals(final TimeIntervalCollection result) {
            // Available only where both the position partials and the density evaluator are
            // available.
            return EvaluatorHelper.getAvailabilityIntervals(result, m_posPartials,
                                                            m_densityAndCovarianceEvaluator);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean isAvailable(@Nonnull final JulianDate time) {
            // True only when both children are available at the given time.
            return EvaluatorHelper.allEvaluatorsAreAvailable(time, m_posPartials,
                                                             m_densityAndCovarianceEvaluator);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean getIsTimeVarying() {
            // Time-varying if either child is.
            return EvaluatorHelper.anyEvaluatorIsTimeVarying(m_posPartials,
                                                             m_densityAndCovarianceEvaluator);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean getIsThreadSafe() {
            // Thread-safe only if both children are; the density evaluator always reports false.
            return EvaluatorHelper.allEvaluatorsAreThreadSafe(m_posPartials,
                                                              m_densityAndCovarianceEvaluator);
        }

        /**
         * Evaluates the partial derivatives of the children for this partial derivative evaluator.
         *
         * @param time The date/time to evaluate.
         * @return A Matrix, the partial derivative matrix of the children.
         */
        public Matrix evaluatePartialsOfChildren(@Nonnull final JulianDate time) {
            // Chain rule: the density-by-position row times the position-by-variable matrix gives
            // density with respect to each independent variable.
            return Matrix.multiply(
                    m_densityAndCovarianceEvaluator.evaluate(time).getPartials(),
                    m_posPartials.evaluate(time));
        }
    }
}
