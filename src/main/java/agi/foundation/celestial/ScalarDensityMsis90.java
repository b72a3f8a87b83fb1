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
import agi.foundation.celestial.internals.Mavg;
import agi.foundation.celestial.internals.Msis90DensityDefinition;
import agi.foundation.celestial.internals.MsisCommon;
import agi.foundation.celestial.internals.OutputUnit;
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
 * The MSIS-90 atmosphere model, which models the neutral temperature and densities of Earth's atmosphere.
 * <p>
 * The model input parameters are the target's latitude, longitude, height, and the time. The
 * model also requires the daily and average F10.7 solar radio flux and the daily average of
 * the Ap geomagnetic index. This data comes from the SolarGeophysicalData property.
 * </p>
 */
public class ScalarDensityMsis90 extends ScalarAtmosphericDensity implements IPartialDifferentiable {
    /**
     * Initializes a new instance of the {@link ScalarDensityMsis90} class.
     */
    public ScalarDensityMsis90() {
        // The cast selects this overload, which sets total density in kg/m³.
        this((Point) null, null);
    }

    /**
     * Initializes a new instance of the {@link ScalarDensityMsis90} class.
     *
     * @param targetPoint The target point.
     * @param solarGeophysicalData the solar geophysical data.
     */
    public ScalarDensityMsis90(Point targetPoint, SolarGeophysicalData solarGeophysicalData) {
        super(targetPoint, solarGeophysicalData);
        // These override the getDefault() initializers, so a new instance computes total density
        // in kg/m³.
        m_massNumber = AtmosphericConstituent.ALL;
        m_unitType = OutputUnit.KILOGRAM_OVER_CUBIC_METER;
    }

    /**
     * Intializes a new instance of the {@link ScalarDensityMsis90} class.
     *
     * @param msis The definition to clone.
     * @param context The copy context that properly clones definitional objects.
     */
    protected ScalarDensityMsis90(@Nonnull ScalarDensityMsis90 msis, @Nonnull CopyContext context) {
        super(msis, context);
        m_upperHeightLimit = msis.m_upperHeightLimit;
        m_massNumber = msis.m_massNumber;
        m_unitType = msis.m_unitType;
    }

    /**
     * Creates a copy of the current instance.
     *
     * @param context The copy context that properly clones definitional objects.
     *
     * @return A new instance that is a copy of this instance.
     */
    @Override
    public Object clone(CopyContext context) {
        return new ScalarDensityMsis90(this, context);
    }

    /**
     * Returns a value indicating whether this instance has the same definition as another instance.
     *
     * @param other An object to compare for the same definition.
     *
     * @return true if this instance is equal to {@code other}; otherwise false.
     */
    @Override
    protected final boolean checkForSameDefinition(ScalarAtmosphericDensity other) {
        // This casts through the base type, then defers to the typed overload, so a subclass that
        // overrides only that overload still gets the shared field comparison.
        ScalarDensityMsis90 scalarAtmoDensityImpl = other instanceof ScalarDensityMsis90 ? (ScalarDensityMsis90) other : null;
        return scalarAtmoDensityImpl != null
                && areSameDefinition(m_upperHeightLimit, scalarAtmoDensityImpl.m_upperHeightLimit)
                && areSameDefinition(m_massNumber, scalarAtmoDensityImpl.m_massNumber)
                && areSameDefinition(m_unitType, scalarAtmoDensityImpl.m_unitType)
                && checkForSameDefinition(scalarAtmoDensityImpl);
    }

    /**
     * Returns a value indicating whether this instance has the same definition as another instance.
     * Derived classes override this to compare their own members.
     *
     * @param other An object to compare for the same definition.
     *
     * @return true if this instance is equal to {@code other}; otherwise false.
     */
    protected boolean checkForSameDefinition(ScalarDensityMsis90 other) {
        // An exact class match means a subclass that does not override this never compares equal,
        // even with equal fields.
        return other != null && other.getClass() == ScalarDensityMsis90.class;
    }

    /**
     * Gets the hash code for this instance when the
     * {@link DefinitionalObject#getDefinitionHashCode} method is called and this instance is
     * frozen.
     *
     * @return The hash code for this instance when hashed as part of the
     * {@link DefinitionalObject#getDefinitionHashCode} method and this instance is frozen.
     */
    @Override
    protected int computeCurrentDefinitionHashCode() {
        // The fixed seed keeps this type's hash apart from other densities with equal fields.
        return HashCode.combine(1057059953, super.computeCurrentDefinitionHashCode(),
                getDefinitionHashCode(m_upperHeightLimit), DefinitionalObject.getDefinitionHashCode(m_massNumber),
                DefinitionalObject.getDefinitionHashCode(m_unitType));
    }

    /**
     * Gets an evaluator callback that allows for the computation of the value of this scalar.
     *
     * @param group The evaluator group requesting an evaluator.
     *
     * @return The evaluator callback created by this object.
     *
     * @throws ArgumentNullException {@code group} is {@code null}.
     */
    @Override
    public ScalarEvaluator getEvaluator(EvaluatorGroup group) {
        if (group == null) {
            throw new ArgumentNullException("group");
        }

        // Missing properties throw here, when the evaluator is requested, rather than during
        // evaluation.
        PropertyInvalidException.validateNonNull(getTargetPoint(), "TargetPoint");
        PropertyInvalidException.validateNonNull(getSolarGeophysicalData(), "SolarGeophysicalData");
        PropertyInvalidException.validateNonNull(getCentralBody(), "CentralBody");

        // The group callback lets the group decide whether to build a new evaluator or reuse one.
        return group.createEvaluator(new EvaluatorGroup.Callback0<ScalarEvaluator>(this, "createEvaluator",
                new Class<?>[]{EvaluatorGroup.class}) {
            @Override
            public ScalarEvaluator invoke(EvaluatorGroup group) {
                return ScalarDensityMsis90.this.createEvaluator(group);
            }
        });
    }

    @Nonnull
    private final ScalarEvaluator createEvaluator(@Nonnull EvaluatorGroup group) {
        // This goes through the group, so density and partials evaluators in the same group can
        // share one density evaluator.
        return new DensityEvaluator(group, getDensityAndCovarianceEvaluator(group));
    }

    /**
     * Gets an evaluator that can be used to compute partial derivatives of the scalar value with respect to
     * other objects.
     *
     * @param independentVariables A list of objects with respect to which partial derivatives may be computed.
     * @param group                The evaluator group for which this objects is creating an evaluator.
     *
     * @return An evaluator for calculating partial derivatives of this object with respect to the
     *         objects in {@code independentVariables}.
     */
    public final PartialDerivativesEvaluator getPartialDerivativesEvaluator(List<IPartialDifferentiable> independentVariables, EvaluatorGroup group) {
        if (group == null) {
            throw new ArgumentNullException("group");
        }
        if (independentVariables == null) {
            throw new ArgumentNullException("independentVariables");
        }

        PropertyInvalidException.validateNonNull(getTargetPoint(), "TargetPoint");
        PropertyInvalidException.validateNonNull(getSolarGeophysicalData(), "SolarGeophysicalData");
        PropertyInvalidException.validateNonNull(getCentralBody(), "CentralBody");

        return group.createEvaluator(new EvaluatorGroup.Callback1<PartialDerivativesEvaluator, List<IPartialDifferentiable>>(this,
                "createPartialEvaluator", new Class<?>[]{EvaluatorGroup.class, List.class}) {
            @Override
            public PartialDerivativesEvaluator invoke(EvaluatorGroup group, List<IPartialDifferentiable> independentVariables) {
                return ScalarDensityMsis90.this.createPartialEvaluator(group, independentVariables);
            }
        }, independentVariables);
    }

    @Nonnull
    private final PartialDerivativesEvaluator createPartialEvaluator(@Nonnull EvaluatorGroup group, @Nonnull List<IPartialDifferentiable> independentVariables) {
        DensityAndCovarianceEvaluator densityAndCovarianceEvaluator = getDensityAndCovarianceEvaluator(group);

        // Position partials are taken in the same principal frame that the density evaluator
        // observes the target in, so the gradient and the position partials line up.
        PartialDerivativesEvaluator posPartials =
                new PointInReferenceFrame(getTargetPoint(), getCentralBody().getPrincipalFrame()).getPartialDerivativesEvaluator(independentVariables, group);

        return new PartialsEvaluator(group, this, densityAndCovarianceEvaluator, posPartials, independentVariables);
    }

    @Nonnull
    private final DensityAndCovarianceEvaluator getDensityAndCovarianceEvaluator(@Nonnull EvaluatorGroup group) {
        return group.createEvaluator(new EvaluatorGroup.Callback0<DensityAndCovarianceEvaluator>(this,
                "createDensityAndCovarianceEvaluator", new Class<?>[]{EvaluatorGroup.class}) {
            @Override
            public DensityAndCovarianceEvaluator invoke(EvaluatorGroup group) {
                return ScalarDensityMsis90.this.createDensityAndCovarianceEvaluator(group);
            }
        });
    }

    @Nonnull
    private final DensityAndCovarianceEvaluator createDensityAndCovarianceEvaluator(@Nonnull EvaluatorGroup group) {
        PointEvaluator targetEvaluator = GeometryTransformer.observePoint(getTargetPoint(), getCentralBody().getPrincipalFrame(), group);

        // The limits are copied when the evaluator is created. Later changes to the upper height
        // do not reach an existing evaluator.
        Bounds limits = new Bounds(getLowerHeightLimit(), getUpperHeightLimit());

        return new DensityAndCovarianceEvaluator(group, targetEvaluator, getSolarGeophysicalData(), m_massNumber, m_unitType, getCentralBody().getShape(),
                 getSolarRadioFluxLagSeconds(), getAverageSolarRadioFluxLagSeconds(), getGeomagneticFluxLagSeconds(), limits);
    }

    /**
     * Gets the dimensionality of the scalar value.
     *
     * @return The number of dimensions of the scalar value returned by the
     *         {@link #getEvaluator} method.
     */
    public final int getDimension() {
        return 1;

    }

    /**
     * Gets the minimum height at which MSIS is valid.
     *
     * @return Height in meters. Gets 0.0.
     */
    @Override
    public double getLowerHeightLimit() {
        return 0.0;
    }

    /**
     * Gets or sets the maximum height, in meters, below which {@link ScalarDensityMsis90}
     * will calculate density.  At and above this limit, density will be equal to zero.
     * The default is 2500000.
     *
     * @return The maximum height, in meters, below which
     * {@link ScalarDensityMsis90} will calculate density.
     */
    @Override
    public double getUpperHeightLimit() {
        return m_upperHeightLimit;
    }

    @Override
    public void setUpperHeightLimit(double value) {
        throwIfFrozen();
        // Only the upper limit is stored. The lower limit is always 0.0.
        m_upperHeightLimit = value;
    }

    private double m_upperHeightLimit = 2500000;

    /**
     * Gets the solar radio flux lag in seconds.
     * The value is 86400, or one day in seconds.
     *
     * @return The value, in seconds, subtracted from the time tag to get the 10.7 cm radio flux from SolarGeophysicalData.
     */
    public final double getSolarRadioFluxLagSeconds() {
        return 86400;
    }

    /**
     * The average flux is taken at the evaluation time itself, with no lag.
     */
    public final double getAverageSolarRadioFluxLagSeconds() {
        return 0;
    }

    /**
     * The daily Ap average is taken at the evaluation time itself, with no lag.
     */
    public final double getGeomagneticFluxLagSeconds() {
        return 0;
    }

    /**
     * Gets the atmospheric constituent that the density output will be calculated for.
     *
     * @return The atmospheric constituent that the density output will be calculated for
     */
    @Deprecated
    @Nonnull
    @Internal
    public final AtmosphericConstituent getAtmosphericConstituent() {
        return m_massNumber;
    }

    /**
     * Sets the atmospheric constituent that the density output will be calculated for.
     *
     * @param value The atmospheric constituent that the density output will be calculated for
     */
    @Deprecated
    @Internal
    public final void setAtmosphericConstituent(@Nonnull AtmosphericConstituent value) {
        throwIfFrozen();
        m_massNumber = value;
    }

    /**
     * Gets the units with which to calculate density.
     *
     * @return The units with which to calculate density.
     */
    @Deprecated
    @Nonnull
    @Internal
    public final OutputUnit getUnitType() {
        return m_unitType;
    }

    /**
     * Sets the units with which to calculate density.
     *
     * @param value The units with which to calculate density.
     */
    @Deprecated
    @Internal
    public final void setUnitType(@Nonnull OutputUnit value) {
        throwIfFrozen();
        m_unitType = value;
    }

    /**
     * Driver for the global model.
     *
     * @param inputs           The MSIS input structure
     * @param day              The date as year * 1000 + day of year.
     * @param utSec            The UT time in seconds of the day.
     * @param alt              The altitude in km.
     * @param glat             The geodetic latitude (degrees)
     * @param glon             The geodetic longitude (degrees)
     * @param stl              The local solar time in hours
     * @param f107a            The average F10.7 flux
     * @param f107             The daily F10.7 flux
     * @param ap               The array of magnetic index values.
     * @param atmosphericConstituent The atmospheric constituent for which densities are calculated.
     * @param dOutput          The array of density outputs
     * @param tOutput          Temperature outputs
     */
    @Deprecated
    @Internal
    public static void gtd6(Msis90DensityDefinition inputs,
                            int day,
                            double utSec,
                            double alt,
                            double glat,
                            double glon,
                            double stl,
                            double f107a,
                            double f107,
                            double[] ap,
                            @Nonnull AtmosphericConstituent atmosphericConstituent,
                            double[] dOutput, //density output
                            double[] tOutput) // temperature output
    {
        // lpoly is created fresh for each call. gts6 fills it through globe6, and the glob6s calls
        // below reuse it.
        Lpolytype lpoly = new Lpolytype();
        // Index 0 of every array is unused. dd5 holds densities 1 to 8; td3[1] is the exospheric
        // temperature and td3[2] the temperature at altitude.
        double[] dd5 = new double[9];
        double[] td3 = new double[3];

        // Altitude nodes passed to DENSM for the lower atmosphere profiles.
        int nl = 5;
        // Node altitudes are in km, with index 0 unused. The middle profile runs from 72.5 down to
        // 32.5 km and the lowest from 32.5 down to 0.
        double[] altl = {0.0, 32.5, 20.0, 15.0, 10.0, 0.0};
        int nt = 4;
        double[] altt = {0.0, 72.5, 55.0, 45.0, 32.5};
        double altLBreakPnt = 62.5;

        // With switch 2 off, a fixed latitude of 45 degrees is used.
        double xlat = (inputs.getCsw().getSw()[2] == 0) ? 45.0 : glat;

        MsisCommon.glatf(xlat, inputs.getParmb());
        double xmm = inputs.getLower().getPdm()[5][3]; // Mass of the mixture.

        // gts6 never runs below altt[1] = 72.5 km. Lower altitudes are reached by extending its
        // 72.5 km state downward with DENSM.
        double z = Math.max(alt, altt[1]);

        // Below altLBreakPnt only N2 is needed from GTS6.
        AtmosphericConstituent gts6Constituent = (alt < altLBreakPnt && atmosphericConstituent != AtmosphericConstituent.TEMPERATURE_ONLY) ? AtmosphericConstituent.NITROGEN_DIATOMIC : atmosphericConstituent;

        // Below 72.5 km this runs at z = 72.5 km, but with the latitude, time and flux of the real
        // point.
        gts6(inputs,
                lpoly,
                day,
                utSec,
                z,
                glat,
                glon,
                stl,
                f107a,
                f107,
                ap,
                gts6Constituent,
                dd5,
                td3);

        // N2 density of the mixed profile from GTS6.
        double dm28 = inputs.getDmix().Dm28;
        // In kilogram mode gts6 multiplies its outputs by 1e6 but leaves Dmix.Dm28 unscaled. The
        // same factor is applied here so that dd5[3] / dm28 below is a plain ratio.
        if (inputs.getMetsel().getImr() == OutputUnit.KILOGRAM_OVER_CUBIC_METER) {
            dm28 = inputs.getDmix().Dm28 * 1e6;
        }

        // These are copied before the early return so both paths report the exospheric
        // temperature. The lower branches then overwrite tOutput[2] with the DENSM temperature.
        tOutput[1] = td3[1];
        tOutput[2] = td3[2];

        // Above the upper profile node, the GTS6 densities are used directly.
        if (alt >= altt[1]) {
            for (int i = 1; i <= 8; i++) {
                dOutput[i] = dd5[i];
            }
            // At or above 72.5 km the mesosphere nodes in the definition are not updated.
            return;
        }

        // This joins the middle profile to the gts6 lower-thermosphere profile. The gts6 node
        // altl[5] is also 72.5 km, so its fifth node temperature and gradient become the top node
        // here. These lines depend on gts6 having just filled Tn1 and Tgn1.
        inputs.getMeso().getTgn2()[1] = inputs.getMeso().getTgn1()[2];
        inputs.getMeso().getTn2()[1] = inputs.getMeso().getTn1()[5];
        // These are nodes 2 to 4 of the middle profile, each a mean value divided by (1 - switched
        // variation). glob6s reads the Legendre terms, day and flux values that globe6 left in
        // lpoly during gts6, so these lines must come after the gts6 call.
        inputs.getMeso().getTn2()[2] = inputs.getParm().getPma()[1][1] * Mavg.getPavgm()[1] / (1.0 - inputs.getCsw().getSw()[20] * glob6s(lpoly, inputs.getCsw(), inputs.getParm().getPmadav()[1]));
        inputs.getMeso().getTn2()[3] = inputs.getParm().getPma()[1][2] * Mavg.getPavgm()[2] / (1.0 - inputs.getCsw().getSw()[20] * glob6s(lpoly, inputs.getCsw(), inputs.getParm().getPmadav()[2]));
        inputs.getMeso().getTn2()[4] = inputs.getParm().getPma()[1][3] * Mavg.getPavgm()[3] / (1.0 - inputs.getCsw().getSw()[20] * inputs.getCsw().getSw()[22] * glob6s(lpoly, inputs.getCsw(), inputs.getParm().getPmadav()[3]));
        inputs.getMeso().getTgn2()[2] = Mavg.getPavgm()[9] * inputs.getParm().getPma()[1][10] * (1.0 + inputs.getCsw().getSw()[20] * inputs.getCsw().getSw()[22] * glob6s(lpoly, inputs.getCsw(), inputs.getParm().getPmadav()[10])) * inputs.getMeso().getTn2()[4] * inputs.getMeso().getTn2()[4] / (MathUtilities.square(inputs.getParm().getPma()[1][3] * Mavg.getPavgm()[3]));
        // The top node of the lowest profile reuses the bottom node (32.5 km) of the middle
        // profile, so the two profiles meet at the same temperature.
        inputs.getMeso().getTn3()[1] = inputs.getMeso().getTn2()[4];

        // The lowest-profile nodes are only recomputed below 32.5 km. Above that, the Tn3 and Tgn3
        // values from an earlier call stay in the definition.
        if (alt < altl[1]) {
            inputs.getMeso().getTgn3()[1] = inputs.getMeso().getTgn2()[2];
            inputs.getMeso().getTn3()[2] = inputs.getParm().getPma()[1][4] * Mavg.getPavgm()[4] / (1.0 - inputs.getCsw().getSw()[22] * glob6s(lpoly, inputs.getCsw(), inputs.getParm().getPmadav()[4]));
            inputs.getMeso().getTn3()[3] = inputs.getParm().getPma()[1][5] * Mavg.getPavgm()[5] / (1.0 - inputs.getCsw().getSw()[22] * glob6s(lpoly, inputs.getCsw(), inputs.getParm().getPmadav()[5]));
            inputs.getMeso().getTn3()[4] = inputs.getParm().getPma()[1][6] * Mavg.getPavgm()[6] / (1.0 - inputs.getCsw().getSw()[22] * glob6s(lpoly, inputs.getCsw(), inputs.getParm().getPmadav()[6]));
            inputs.getMeso().getTn3()[5] = inputs.getParm().getPma()[1][7] * Mavg.getPavgm()[7] / (1.0 - inputs.getCsw().getSw()[22] * glob6s(lpoly, inputs.getCsw(), inputs.getParm().getPmadav()[7]));
            inputs.getMeso().getTgn3()[2] = inputs.getParm().getPma()[1][8] * Mavg.getPavgm()[8] * (1.0 + inputs.getCsw().getSw()[22] * glob6s(lpoly, inputs.getCsw(), inputs.getParm().getPmadav()[8])) * inputs.getMeso().getTn3()[5] * inputs.getMeso().getTn3()[5] / (MathUtilities.square(inputs.getParm().getPma()[1][7] * Mavg.getPavgm()[7]));
        }

        double ratio = 0.0;

        // Temperature-only runs DENSM with unit density and zero mass and keeps only its
        // temperature. dOutput is not written in this branch.
        if (atmosphericConstituent == AtmosphericConstituent.TEMPERATURE_ONLY) {
            double[] dTempOut = new double[1];
            // Preserve the density and temperature from DENSM.
            inputs.getGts3c().Dd = MsisCommon.densm(inputs.getParmb(), alt, 1.0, 0.0, dTempOut, nl, altl, inputs.getMeso().getTn3(), inputs.getMeso().getTgn3(), nt, altt, inputs.getMeso().getTn2(), inputs.getMeso().getTgn2());
            tOutput[2] = dTempOut[0];
        } else {
            // Between altLBreakPnt and the upper node, blend toward the GTS6 values.
            if (alt > altLBreakPnt) {
                // With the fixed nodes, delta is 72.5 - 62.5 = 10 km.
                double delta = altt[1] - altLBreakPnt;
                if (delta == 0) {
                    return; // Avoid division by zero.
                }
                // The blend weight rises linearly from 0 at 62.5 km to 1 at 72.5 km. At 67.5 km it
                // is 1 - 5/10 = 0.5. Below 62.5 km it stays 0, so only the DENSM profile is used.
                ratio = 1.0 - (altt[1] - alt) / delta;
            }

            double dz28 = dd5[3];
            // This is the relative departure of the gts6 N2 density from the mixed N2 density.
            // Multiplying by ratio fades it in across the blend band, so at 72.5 km dOutput[3]
            // equals dd5[3] / dm28 times the DENSM density.
            double xn2nh = (dd5[3] / dm28) - 1.0;

            double[] dTempOut = new double[1];
            double dout2 = MsisCommon.densm(inputs.getParmb(), alt, dm28, xmm, dTempOut, nl, altl, inputs.getMeso().getTn3(), inputs.getMeso().getTgn3(), nt, altt, inputs.getMeso().getTn2(), inputs.getMeso().getTgn2());
            double dst = dTempOut[0]; // Temperature at dout2

            dOutput[3] = dout2;
            dOutput[3] = dOutput[3] * (1.0 + xn2nh * ratio);

            dOutput[1] = 0.0;
            if (atmosphericConstituent == AtmosphericConstituent.HELIUM || atmosphericConstituent == AtmosphericConstituent.ALL) {
                // Helium is the N2 density times the ratio pdm[2][1], plus the faded departure of
                // the gts6 helium from that ratio. dz28 holds the gts6 N2 density.
                double xhenh = dd5[1] / (dz28 * inputs.getLower().getPdm()[2][1]) - 1.0;
                dOutput[1] = dOutput[3] * inputs.getLower().getPdm()[2][1] * (1.0 + xhenh * ratio);
            }

            // Atomic oxygen (index 2) is always zero below 72.5 km in this path. Only molecular
            // oxygen (index 4) is derived here.
            dOutput[2] = 0.0;
            dOutput[4] = 0.0;
            if (atmosphericConstituent == AtmosphericConstituent.OXYGEN_DIATOMIC || atmosphericConstituent == AtmosphericConstituent.ALL || atmosphericConstituent == AtmosphericConstituent.OXYGEN_MONATOMIC_PLUS_DIATOMIC) {
                double xonnh = dd5[4] / (dz28 * inputs.getLower().getPdm()[2][4]) - 1.0;
                dOutput[4] = dOutput[3] * inputs.getLower().getPdm()[2][4] * (1.0 + xonnh * ratio);
            }

            dOutput[5] = 0.0;
            if (atmosphericConstituent == AtmosphericConstituent.ARGON || atmosphericConstituent == AtmosphericConstituent.ALL) {
                double xarnh = dd5[5] / (dz28 * inputs.getLower().getPdm()[2][5]) - 1.0;
                dOutput[5] = dOutput[3] * inputs.getLower().getPdm()[2][5] * (1.0 + xarnh * ratio);
            }

            // Hydrogen and atomic nitrogen are always zero below 72.5 km in this path.
            dOutput[7] = 0.0;
            dOutput[8] = 0.0;

            // Total mass density.
            if (atmosphericConstituent == AtmosphericConstituent.ALL) {
                // The weights are the mass numbers: 4 He, 16 O, 28 N2, 32 O2, 40 Ar, 1 H, 14 N. In
                // kilogram mode the densities already carry the 1e6 per-cubic-metre factor, so
                // dividing by 1000 turns grams into kilograms.
                dOutput[6] = 1.66e-24 * (4.0 * dOutput[1] + 16.0 * dOutput[2] + 28.0 * dOutput[3] + 32.0 * dOutput[4] + 40.0 * dOutput[5] + dOutput[7] + 14.0 * dOutput[8]);
                if (inputs.getMetsel().getImr() == OutputUnit.KILOGRAM_OVER_CUBIC_METER) {
                    dOutput[6] /= 1000.0;
                }
            }

            tOutput[2] = dst;
        }
    }

    /**
     * GTS6 - MSIS thermospheric model.
     *
     * @param inputs   The input values.
     * @param lpoly    Structure containing the associated Legendre polynomials.
     * @param yrd      The date as year * 1000 + day of year.
     * @param sec      The time of day (seconds)
     * @param alt      Altitude (km)
     * @param glat     Latitude (deg)
     * @param glon     Longitude (deg)
     * @param stl      Solar time, decimal hours
     * @param f107a    Average 10.7cm solar flux
     * @param f107     Daily 10.7 cm solar flux
     * @param ap       Magnetic index
     * @param atmosphericConstituent The atmospheric constituent
     * @param d        Densities
     * @param t        Exospheric temperature and temperature at altitude
     */
    private static void gts6(Msis90DensityDefinition inputs,
                             Lpolytype lpoly,
                             int yrd,
                             double sec,
                             double alt,
                             double glat,
                             double glon,
                             double stl,
                             double f107a,
                             double f107,
                             double[] ap,
                             @Nonnull AtmosphericConstituent atmosphericConstituent,
                             double[] d,
                             double[] t) {
        int nl = 5;
        double[] altl = {0.0, 120.0, 110.0, 100.0, 90.0, 72.5}; // Temperature profile nodes.
        double dgtr = 0.0174533;
        double dr = 0.0172142;

        // Altitudes below which the mixing corrections are applied for each constituent.
        double[] altLMol = {0.0, 200.0, 400.0, 160.0, 200.0, 240.0, 450.0, 320.0, 450.0};

        // After this, altl[1] always holds pdl[16][2], and that array is passed to every DENSU
        // call and helper below.
        inputs.getGts3c().Za = inputs.getParm().getPdl()[16][2];
        altl[1] = inputs.getGts3c().Za;

        // Initialize the density array.
        for (int i = 1; i <= 8; i++) {
            d[i] = 0.0;
        }

        // Exospheric temperature.
        double tInf;
        // Above the top node, the exospheric temperature carries the globe6 variations; at or
        // below it, only the mean value is used.
        if (alt > altl[1]) {
            tInf = inputs.getLower().getPtm()[1] * inputs.getParm().getPt()[1] * (1.0 + inputs.getCsw().getSw()[16] * globe6(inputs.getCsw(), lpoly, yrd, sec, glat, glon, stl, f107a, f107, ap, inputs.getParm().getPt()));
        } else {
            tInf = inputs.getLower().getPtm()[1] * inputs.getParm().getPt()[1];
        }

        t[1] = tInf;

        // Temperature gradient at the lower boundary.
        if (alt > altl[5]) {
            // This is applied above altl[5] = 72.5 km. Since gtd6 passes z = max(alt, 72.5), an
            // input of exactly 72.5 km takes the mean branch.
            inputs.getGts3c().G0 = inputs.getLower().getPtm()[4] * inputs.getParm().getPs()[1] * (1.0 + inputs.getCsw().getSw()[19] * globe6(inputs.getCsw(), lpoly, yrd, sec, glat, glon, stl, f107a, f107, ap, inputs.getParm().getPs()));
        } else {
            inputs.getGts3c().G0 = inputs.getLower().getPtm()[4] * inputs.getParm().getPs()[1];
        }

        // This globe6 call runs on every path. That guarantees lpoly holds this call's Legendre,
        // flux and Ap terms before the glob6s calls below read them.
        inputs.getGts3c().Tlb = inputs.getLower().getPtm()[2] * (1.0 + inputs.getCsw().getSw()[17] * globe6(inputs.getCsw(), lpoly, yrd, sec, glat, glon, stl, f107a, f107, ap, inputs.getParm().getPddav()[4])) * inputs.getParm().getPd()[1][4];
        // S needs G0, tInf and Tlb, so it must follow all three.
        inputs.getGts3c().S = inputs.getGts3c().G0 / (tInf - inputs.getGts3c().Tlb);

        // Lower thermosphere temperature variations are only applied below 300 km.
        if (alt < 300.0) {
            inputs.getMeso().getTn1()[2] = inputs.getLower().getPtm()[7] * inputs.getParm().getPtl()[1][1] / (1.0 - inputs.getCsw().getSw()[18] * glob6s(lpoly, inputs.getCsw(), inputs.getParm().getPtldav()[1]));
            inputs.getMeso().getTn1()[3] = inputs.getLower().getPtm()[3] * inputs.getParm().getPtl()[1][2] / (1.0 - inputs.getCsw().getSw()[18] * glob6s(lpoly, inputs.getCsw(), inputs.getParm().getPtldav()[2]));
            inputs.getMeso().getTn1()[4] = inputs.getLower().getPtm()[8] * inputs.getParm().getPtl()[1][3] / (1.0 - inputs.getCsw().getSw()[18] * glob6s(lpoly, inputs.getCsw(), inputs.getParm().getPtldav()[3]));
            inputs.getMeso().getTn1()[5] = inputs.getLower().getPtm()[5] * inputs.getParm().getPtl()[1][4] / (1.0 - inputs.getCsw().getSw()[18] * inputs.getCsw().getSw()[20] * glob6s(lpoly, inputs.getCsw(), inputs.getParm().getPtldav()[4]));
            inputs.getMeso().getTgn1()[2] = inputs.getLower().getPtm()[9] * inputs.getParm().getPma()[1][9] * (1.0 + inputs.getCsw().getSw()[18] * inputs.getCsw().getSw()[20] * glob6s(lpoly, inputs.getCsw(), inputs.getParm().getPmadav()[9])) * inputs.getMeso().getTn1()[5] * inputs.getMeso().getTn1()[5] / MathUtilities.square(inputs.getLower().getPtm()[5] * inputs.getParm().getPtl()[1][4]);
        } else {
            inputs.getMeso().getTn1()[2] = inputs.getLower().getPtm()[7] * inputs.getParm().getPtl()[1][1];
            inputs.getMeso().getTn1()[3] = inputs.getLower().getPtm()[3] * inputs.getParm().getPtl()[1][2];
            inputs.getMeso().getTn1()[4] = inputs.getLower().getPtm()[8] * inputs.getParm().getPtl()[1][3];
            inputs.getMeso().getTn1()[5] = inputs.getLower().getPtm()[5] * inputs.getParm().getPtl()[1][4];
            inputs.getMeso().getTgn1()[2] = inputs.getLower().getPtm()[9] * inputs.getParm().getPma()[1][9] * inputs.getMeso().getTn1()[5] * inputs.getMeso().getTn1()[5] / MathUtilities.square(inputs.getLower().getPtm()[5] * inputs.getParm().getPtl()[1][4]);
        }

        // Z0 and T0 are taken from node 4 (90 km) of the profile just computed, so they must
        // follow the Tn1 assignments.
        inputs.getGts3c().Z0 = altl[4];
        inputs.getGts3c().T0 = inputs.getMeso().getTn1()[4];
        double ptm6 = inputs.getLower().getPtm()[6];
        inputs.getGts3c().Tr12 = 1.0;

        double g28 = inputs.getCsw().getSw()[21] * globe6(inputs.getCsw(), lpoly, yrd, sec, glat, glon, stl, f107a, f107, ap, inputs.getParm().getPddav()[3]);

        // Day of year for the seasonal turbopause variation.
        lpoly.Day = yrd % 1000;

        // The turbopause height factor has a seasonal term that changes sign across the equator
        // through sin(latitude). dgtr converts degrees to radians, and dr is about 2π/365 radians
        // per day. For yrd 2004123, Day is 123.
        double zhf = inputs.getParm().getPdl()[25][2] * (1.0 + inputs.getCsw().getSw()[5] * inputs.getParm().getPdl()[25][1] * Math.sin(dgtr * glat) * Math.cos(dr * (lpoly.Day - inputs.getParm().getPt()[14])));

        t[1] = tInf;

        double xmm = inputs.getLower().getPdm()[5][3]; // Mass of the mixture.
        double zhm28 = 0.0;
        double b28 = 0.0;

        // N2 density, also needed as reference for the other constituents.
        if (alt <= altLMol[6] || atmosphericConstituent == AtmosphericConstituent.NITROGEN_DIATOMIC || atmosphericConstituent == AtmosphericConstituent.ALL) {
            // This block runs for every altitude at or below 450 km. Every other constituent's
            // mixing branch has a limit of 200 to 450 km, so b28 and zhm28 are always set before
            // those branches read them. Above 450 km, for other constituents, they stay 0 and are
            // not used.
            inputs.getGts3c().Db28 = inputs.getLower().getPdm()[1][3] * Math.exp(g28) * inputs.getParm().getPd()[1][3];
            d[3] = MsisCommon.densu(inputs.getParmb(), alt, inputs.getGts3c().Db28, tInf, inputs.getGts3c().Tlb, 28.0, 0.0, t, ptm6, inputs.getGts3c().S, nl, altl, inputs.getMeso().getTn1(), inputs.getMeso().getTgn1());
            inputs.getGts3c().Dd = d[3];

            // N2 density at the turbopause.
            double zh28 = inputs.getLower().getPdm()[3][3] * zhf;
            zhm28 = inputs.getLower().getPdm()[4][3] * inputs.getParm().getPdl()[6][2];
            // This is the mass difference between N2 and the mixture, used to carry the N2 density
            // down to the turbopause height zh28.
            double xmd = 28.0 - xmm;
            double[] tz = new double[3];
            b28 = MsisCommon.densu(inputs.getParmb(), zh28, inputs.getGts3c().Db28, tInf, inputs.getGts3c().Tlb, xmd, -1.0, tz, ptm6, inputs.getGts3c().S, nl, altl, inputs.getMeso().getTn1(), inputs.getMeso().getTgn1());

            // Mixed density and blend with the diffusive profile.
            if ((alt <= altLMol[3]) && (inputs.getCsw().getSw()[15] != 0)) {
                inputs.getDmix().Dm28 = MsisCommon.densu(inputs.getParmb(), alt, b28, tInf, inputs.getGts3c().Tlb, xmm, 0.0, tz, ptm6, inputs.getGts3c().S, nl, altl, inputs.getMeso().getTn1(), inputs.getMeso().getTgn1());
                d[3] = MsisCommon.dnet(d[3], inputs.getDmix().Dm28, zhm28, xmm, 28.0);
            }
        }

        switch (atmosphericConstituent) {
            case ALL:
            case HELIUM:
                gts6Hel(inputs, lpoly, yrd, sec, glon, glat, alt, stl, f107a, f107, d, t, tInf, ptm6, nl, altl, xmm, zhm28, altLMol, b28, ap);
                break;
        }

        switch (atmosphericConstituent) {
            case ALL:
            case OXYGEN_MONATOMIC_PLUS_DIATOMIC:
            case OXYGEN_MONATOMIC:
                gts6OM(inputs, lpoly, yrd, sec, glon, glat, alt, stl, f107a, f107, d, t, tInf, ptm6, nl, altl, xmm, zhm28, altLMol, b28, ap);
                break;
        }

        switch (atmosphericConstituent) {
            case ALL:
            case OXYGEN_MONATOMIC_PLUS_DIATOMIC:
            case OXYGEN_DIATOMIC:
            // A NITROGEN_DIATOMIC request also runs the molecular oxygen step, so Dd ends as the
            // O2 density.
            case NITROGEN_DIATOMIC:
                // gts6OM must run before gts6OD. For OXYGEN_MONATOMIC_PLUS_DIATOMIC, gts6OD adds 2
                // × d[4] to the Dd left by gts6OM. Each helper overwrites Gts3c.Dd, so Dd ends as
                // the last constituent computed.
                gts6OD(inputs, lpoly, yrd, sec, glon, glat, alt, stl, f107a, f107, d, t, tInf, ptm6, nl, altl, xmm, zhm28, altLMol, b28, atmosphericConstituent, ap);
                break;
        }

        switch (atmosphericConstituent) {
            case ALL:
            case ARGON:
                gts6A(inputs, lpoly, yrd, sec, glon, glat, alt, stl, f107a, f107, d, t, tInf, ptm6, nl, altl, xmm, zhm28, altLMol, b28, ap);
                break;
        }

        switch (atmosphericConstituent) {
            case ALL:
            case HYDROGEN:
                gts6Hyd(inputs, lpoly, yrd, sec, glon, glat, alt, stl, f107a, f107, d, t, tInf, ptm6, nl, altl, xmm, zhm28, altLMol, b28, ap);
                break;
        }

        switch (atmosphericConstituent) {
            case ALL:
            case HYDROGEN:
            // A HYDROGEN request also runs the atomic nitrogen step after the hydrogen one.
            case NITROGEN_MONATOMIC:
                gts6NM(inputs, lpoly, yrd, sec, glon, glat, alt, stl, f107a, f107, d, t, tInf, ptm6, nl, altl, xmm, zhm28, altLMol, b28, ap);
                break;
        }

        // Total mass density.
        if (atmosphericConstituent == AtmosphericConstituent.ALL) {
            d[6] = 1.66e-24 * (4.0 * d[1] + 16.0 * d[2] + 28.0 * d[3] + 32.0 * d[4] + 40.0 * d[5] + d[7] + 14.0 * d[8]);
            // Db48 totals the reference densities with the same mass-number weights as d[6].
            inputs.getGts3c().Db48 = 1.66e-24 * (4.0 * inputs.getGts3c().Db04 + 16.0 * inputs.getGts3c().Db16 + 28.0 * inputs.getGts3c().Db28 + 32.0 * inputs.getGts3c().Db32 + 40.0 * inputs.getGts3c().Db40 + inputs.getGts3c().Db01 + 14.0 * inputs.getGts3c().Db14);
        }

        // Convert to the output units.
        if (inputs.getMetsel().getImr() == OutputUnit.KILOGRAM_OVER_CUBIC_METER) {
            // This converts per cubic centimetre to per cubic metre. Index 6 is a mass density in
            // g/cm³, so × 1e6 then / 1000 gives kg/m³; for example, 1e-12 g/cm³ becomes 1e-9
            // kg/m³.
            for (int i = 1; i <= 8; i++) {
                d[i] *= 1e6;
            }

            d[6] /= 1000.0;
        }
    }

    /**
     * Computes helium.
     *
     * @param inputs   The input values.
     * @param lpoly    Structure containing the associated Legendre polynomials.
     * @param yrd      The date as year * 1000 + day of year.
     * @param sec      The time of day (seconds)
     * @param glon     Longitude (deg)
     * @param glat     Latitude (deg)
     * @param alt      Altitude (km)
     * @param stl      Solar time, decimal hours
     * @param f107a    Average 10.7cm solar flux
     * @param f107     Daily 10.7cm solar flux
     * @param d        Densities
     * @param t        Exospheric temperature and temperature at altitude
     * @param tinf     Exospheric temperature
     * @param ptm6     Ptm(6)
     * @param nl       Number of temperature profile nodes
     * @param altl     The temperature profile nodes
     * @param xmm      Mass of the mixture
     * @param zhm28    Turbopause scale height of N2
     * @param altLMol  Altitudes below which the mixing corrections are applied
     * @param b28      N2 density at the turbopause
     * @param ap       Magnetic index
     */
    private static void gts6Hel(Msis90DensityDefinition inputs,
                                Lpolytype lpoly,
                                int yrd,
                                double sec,
                                double glon,
                                double glat,
                                double alt,
                                double stl,
                                double f107a,
                                double f107,
                                double[] d,
                                double[] t,
                                double tinf,
                                double ptm6,
                                int nl,
                                double[] altl,
                                double xmm,
                                double zhm28,
                                double[] altLMol,
                                double b28,
                                double[] ap) {
        double g4 = inputs.getCsw().getSw()[21] * globe6(inputs.getCsw(), lpoly, yrd, sec, glat, glon, stl, f107a, f107, ap, inputs.getParm().getPddav()[1]);
        inputs.getGts3c().Db04 = inputs.getLower().getPdm()[1][1] * Math.exp(g4) * inputs.getParm().getPd()[1][1];

        // Diffusive density.
        d[1] = MsisCommon.densu(inputs.getParmb(), alt, inputs.getGts3c().Db04, tinf, inputs.getGts3c().Tlb, 4.0, -0.4, t, ptm6, inputs.getGts3c().S, nl, altl, inputs.getMeso().getTn1(), inputs.getMeso().getTgn1());
        inputs.getGts3c().Dd = d[1];
        // Mixing is applied only at or below 200 km and when switch 15 is on. Above that, the
        // diffusive profile alone is kept.
        if ((alt <= altLMol[1]) && (inputs.getCsw().getSw()[15] != 0)) {
            double zh04 = inputs.getLower().getPdm()[3][1];
            double zhm04 = zhm28;

            // Density at the turbopause, then the mixed density.
            double b04 = MsisCommon.densu(inputs.getParmb(), zh04, inputs.getGts3c().Db04, tinf, inputs.getGts3c().Tlb, 4.0 - xmm, -1.4, t, ptm6, inputs.getGts3c().S, nl, altl, inputs.getMeso().getTn1(), inputs.getMeso().getTgn1());
            inputs.getDmix().Dm04 = MsisCommon.densu(inputs.getParmb(), alt, b04, tinf, inputs.getGts3c().Tlb, xmm, 0.0, t, ptm6, inputs.getGts3c().S, nl, altl, inputs.getMeso().getTn1(), inputs.getMeso().getTgn1());
            d[1] = MsisCommon.dnet(d[1], inputs.getDmix().Dm04, zhm04, xmm, 4.0);

            // Correction to the specified mixing ratio at the ground.
            inputs.getGts3c().Rl = Math.log(b28 * inputs.getLower().getPdm()[2][1] / b04);
            double zc04 = inputs.getLower().getPdm()[5][1] * inputs.getParm().getPdl()[1][2];
            double hc04 = inputs.getLower().getPdm()[6][1] * inputs.getParm().getPdl()[2][2];
            // Rl is log(b28 × pdm[2][1] / b04). It is zero when b04 already equals b28 times that
            // ratio.
            d[1] *= MsisCommon.ccor(alt, inputs.getGts3c().Rl, hc04, zc04);
        }
    }

    /**
     * Computes atomic oxygen. Parameters as for {@link #gts6Hel}.
     */
    private static void gts6OM(Msis90DensityDefinition inputs,
                               Lpolytype lpoly,
                               int yrd,
                               double sec,
                               double glon,
                               double glat,
                               double alt,
                               double stl,
                               double f107a,
                               double f107,
                               double[] d,
                               double[] t,
                               double tinf,
                               double ptm6,
                               int nl,
                               double[] altl,
                               double xmm,
                               double zhm28,
                               double[] altLMol,
                               double b28,
                               double[] ap) {
        double g16 = inputs.getCsw().getSw()[21] * globe6(inputs.getCsw(), lpoly, yrd, sec, glat, glon, stl, f107a, f107, ap, inputs.getParm().getPddav()[2]);
        inputs.getGts3c().Db16 = inputs.getLower().getPdm()[1][2] * Math.exp(g16) * inputs.getParm().getPd()[1][2];

        // Diffusive density.
        d[2] = MsisCommon.densu(inputs.getParmb(), alt, inputs.getGts3c().Db16, tinf, inputs.getGts3c().Tlb, 16.0, 0.0, t, ptm6, inputs.getGts3c().S, nl, altl, inputs.getMeso().getTn1(), inputs.getMeso().getTgn1());
        inputs.getGts3c().Dd = d[2];
        if ((alt <= altLMol[2]) && (inputs.getCsw().getSw()[15] != 0)) {
            double zh16 = inputs.getLower().getPdm()[3][2];
            double zhm16 = zhm28;

            // Density at the turbopause, then the mixed density.
            double b16 = MsisCommon.densu(inputs.getParmb(), zh16, inputs.getGts3c().Db16, tinf, inputs.getGts3c().Tlb, 16.0 - xmm, -1.0, t, ptm6, inputs.getGts3c().S, nl, altl, inputs.getMeso().getTn1(), inputs.getMeso().getTgn1());
            inputs.getDmix().Dm16 = MsisCommon.densu(inputs.getParmb(), alt, b16, tinf, inputs.getGts3c().Tlb, xmm, 0.0, t, ptm6, inputs.getGts3c().S, nl, altl, inputs.getMeso().getTn1(), inputs.getMeso().getTgn1());
            d[2] = MsisCommon.dnet(d[2], inputs.getDmix().Dm16, zhm16, xmm, 16.0);

            // Correction to the specified mixing ratio at the ground.
            inputs.getGts3c().Rl = Math.log(b28 * inputs.getLower().getPdm()[2][2] * Math.abs(inputs.getParm().getPdl()[17][2]) / b16);
            // The Rl above uses the magnitude of pdl[17][2], so the sign of that coefficient never
            // reaches the log.
            double hc16 = inputs.getLower().getPdm()[6][2] * inputs.getParm().getPdl()[4][2];
            double zc16 = inputs.getLower().getPdm()[5][2] * inputs.getParm().getPdl()[3][2];
            d[2] *= MsisCommon.ccor(alt, inputs.getGts3c().Rl, hc16, zc16);

            // Chemistry correction.
            double hcc16 = inputs.getLower().getPdm()[8][2] * inputs.getParm().getPdl()[14][2];
            double zcc16 = inputs.getLower().getPdm()[7][2] * inputs.getParm().getPdl()[13][2];
            double rc16 = inputs.getLower().getPdm()[4][2] * inputs.getParm().getPdl()[15][2];
            d[2] *= MsisCommon.ccor(alt, rc16, hcc16, zcc16);
        }
    }

    /**
     * Computes molecular oxygen. Parameters as for {@link #gts6Hel}, plus the constituent requested.
     */
    private static void gts6OD(Msis90DensityDefinition inputs,
                               Lpolytype lpoly,
                               int yrd,
                               double sec,
                               double glon,
                               double glat,
                               double alt,
                               double stl,
                               double f107a,
                               double f107,
                               double[] d,
                               double[] t,
                               double tinf,
                               double ptm6,
                               int nl,
                               double[] altl,
                               double xmm,
                               double zhm28,
                               double[] altLMol,
                               double b28,
                               @Nonnull AtmosphericConstituent atmosphericConstituent,
                               double[] ap) {
        double g32 = inputs.getCsw().getSw()[21] * globe6(inputs.getCsw(), lpoly, yrd, sec, glat, glon, stl, f107a, f107, ap, inputs.getParm().getPddav()[5]);
        inputs.getGts3c().Db32 = inputs.getLower().getPdm()[1][4] * Math.exp(g32) * inputs.getParm().getPd()[1][5];

        // Diffusive density.
        d[4] = MsisCommon.densu(inputs.getParmb(), alt, inputs.getGts3c().Db32, tinf, inputs.getGts3c().Tlb, 32.0, 0.0, t, ptm6, inputs.getGts3c().S, nl, altl, inputs.getMeso().getTn1(), inputs.getMeso().getTgn1());
        if (atmosphericConstituent == AtmosphericConstituent.OXYGEN_MONATOMIC_PLUS_DIATOMIC) {
            // For the combined oxygen request, Dd is the atomic oxygen from gts6OM plus twice the
            // molecular density.
            inputs.getGts3c().Dd = inputs.getGts3c().Dd + 2.0 * d[4];
        } else {
            inputs.getGts3c().Dd = d[4];
        }
        if ((alt <= altLMol[4]) && (inputs.getCsw().getSw()[15] != 0)) {
            double zh32 = inputs.getLower().getPdm()[3][4];
            double zhm32 = zhm28;

            // Density at the turbopause, then the mixed density.
            double b32 = MsisCommon.densu(inputs.getParmb(), zh32, inputs.getGts3c().Db32, tinf, inputs.getGts3c().Tlb, 32.0 - xmm, -1.0, t, ptm6, inputs.getGts3c().S, nl, altl, inputs.getMeso().getTn1(), inputs.getMeso().getTgn1());
            inputs.getDmix().Dm32 = MsisCommon.densu(inputs.getParmb(), alt, b32, tinf, inputs.getGts3c().Tlb, xmm, 0.0, t, ptm6, inputs.getGts3c().S, nl, altl, inputs.getMeso().getTn1(), inputs.getMeso().getTgn1());
            d[4] = MsisCommon.dnet(d[4], inputs.getDmix().Dm32, zhm32, xmm, 32.0);

            // Correction to the specified mixing ratio at the ground.
            inputs.getGts3c().Rl = Math.log(b28 * inputs.getLower().getPdm()[2][4] / b32);
            double hc32 = inputs.getLower().getPdm()[6][4] * inputs.getParm().getPdl()[8][2];
            double zc32 = inputs.getLower().getPdm()[5][4] * inputs.getParm().getPdl()[7][2];
            d[4] *= MsisCommon.ccor(alt, inputs.getGts3c().Rl, hc32, zc32);
        }
    }

    /**
     * Computes argon. Parameters as for {@link #gts6Hel}.
     */
    private static void gts6A(Msis90DensityDefinition inputs,
                              Lpolytype lpoly,
                              int yrd,
                              double sec,
                              double glon,
                              double glat,
                              double alt,
                              double stl,
                              double f107a,
                              double f107,
                              double[] d,
                              double[] t,
                              double tinf,
                              double ptm6,
                              int nl,
                              double[] altl,
                              double xmm,
                              double zhm28,
                              double[] altLMol,
                              double b28,
                              double[] ap) {
        double g40 = inputs.getCsw().getSw()[21] * globe6(inputs.getCsw(), lpoly, yrd, sec, glat, glon, stl, f107a, f107, ap, inputs.getParm().getPddav()[6]);
        inputs.getGts3c().Db40 = inputs.getLower().getPdm()[1][5] * Math.exp(g40) * inputs.getParm().getPd()[1][6];

        // Diffusive density.
        d[5] = MsisCommon.densu(inputs.getParmb(), alt, inputs.getGts3c().Db40, tinf, inputs.getGts3c().Tlb, 40.0, 0.0, t, ptm6, inputs.getGts3c().S, nl, altl, inputs.getMeso().getTn1(), inputs.getMeso().getTgn1());
        inputs.getGts3c().Dd = d[5];
        if ((alt <= altLMol[5]) && (inputs.getCsw().getSw()[15] != 0)) {
            double zh40 = inputs.getLower().getPdm()[3][5];
            double zhm40 = zhm28;

            // Density at the turbopause, then the mixed density.
            double b40 = MsisCommon.densu(inputs.getParmb(), zh40, inputs.getGts3c().Db40, tinf, inputs.getGts3c().Tlb, 40.0 - xmm, -1.0, t, ptm6, inputs.getGts3c().S, nl, altl, inputs.getMeso().getTn1(), inputs.getMeso().getTgn1());
            inputs.getDmix().Dm40 = MsisCommon.densu(inputs.getParmb(), alt, b40, tinf, inputs.getGts3c().Tlb, xmm, 0.0, t, ptm6, inputs.getGts3c().S, nl, altl, inputs.getMeso().getTn1(), inputs.getMeso().getTgn1());
            d[5] = MsisCommon.dnet(d[5], inputs.getDmix().Dm40, zhm40, xmm, 40.0);

            // Correction to the specified mixing ratio at the ground.
            inputs.getGts3c().Rl = Math.log(b28 * inputs.getLower().getPdm()[2][5] / b40);
            double hc40 = inputs.getLower().getPdm()[6][5] * inputs.getParm().getPdl()[10][2];
            double zc40 = inputs.getLower().getPdm()[5][5] * inputs.getParm().getPdl()[9][2];
            d[5] *= MsisCommon.ccor(alt, inputs.getGts3c().Rl, hc40, zc40);
        }
    }

    /**
     * Computes atomic hydrogen. Parameters as for {@link #gts6Hel}.
     */
    private static void gts6Hyd(Msis90DensityDefinition inputs,
                                Lpolytype lpoly,
                                int yrd,
                                double sec,
                                double glon,
                                double glat,
                                double alt,
                                double stl,
                                double f107a,
                                double f107,
                                double[] d,
                                double[] t,
                                double tinf,
                                double ptm6,
                                int nl,
                                double[] altl,
                                double xmm,
                                double zhm28,
                                double[] altLMol,
                                double b28,
                                double[] ap) {
        double g1 = inputs.getCsw().getSw()[21] * globe6(inputs.getCsw(), lpoly, yrd, sec, glat, glon, stl, f107a, f107, ap, inputs.getParm().getPddav()[7]);
        inputs.getGts3c().Db01 = inputs.getLower().getPdm()[1][6] * Math.exp(g1) * inputs.getParm().getPd()[1][7];

        // Diffusive density.
        d[7] = MsisCommon.densu(inputs.getParmb(), alt, inputs.getGts3c().Db01, tinf, inputs.getGts3c().Tlb, 1.0, -0.4, t, ptm6, inputs.getGts3c().S, nl, altl, inputs.getMeso().getTn1(), inputs.getMeso().getTgn1());
        inputs.getGts3c().Dd = d[7];
        if ((alt <= altLMol[7]) && (inputs.getCsw().getSw()[15] != 0)) {
            double zh01 = inputs.getLower().getPdm()[3][6];
            double zhm01 = zhm28;

            // Density at the turbopause, then the mixed density.
            double b01 = MsisCommon.densu(inputs.getParmb(), zh01, inputs.getGts3c().Db01, tinf, inputs.getGts3c().Tlb, 1.0 - xmm, -1.4, t, ptm6, inputs.getGts3c().S, nl, altl, inputs.getMeso().getTn1(), inputs.getMeso().getTgn1());
            inputs.getDmix().Dm01 = MsisCommon.densu(inputs.getParmb(), alt, b01, tinf, inputs.getGts3c().Tlb, xmm, 0.0, t, ptm6, inputs.getGts3c().S, nl, altl, inputs.getMeso().getTn1(), inputs.getMeso().getTgn1());
            d[7] = MsisCommon.dnet(d[7], inputs.getDmix().Dm01, zhm01, xmm, 1.0);

            // Correction to the specified mixing ratio at the ground.
            inputs.getGts3c().Rl = Math.log(b28 * inputs.getLower().getPdm()[2][6] * Math.abs(inputs.getParm().getPdl()[18][2]) / b01);
            double hc01 = inputs.getLower().getPdm()[6][6] * inputs.getParm().getPdl()[12][2];
            double zc01 = inputs.getLower().getPdm()[5][6] * inputs.getParm().getPdl()[11][2];
            d[7] *= MsisCommon.ccor(alt, inputs.getGts3c().Rl, hc01, zc01);

            // Chemistry correction.
            double hcc01 = inputs.getLower().getPdm()[8][6] * inputs.getParm().getPdl()[20][2];
            double zcc01 = inputs.getLower().getPdm()[7][6] * inputs.getParm().getPdl()[19][2];
            double rc01 = inputs.getLower().getPdm()[4][6] * inputs.getParm().getPdl()[21][2];
            d[7] *= MsisCommon.ccor(alt, rc01, hcc01, zcc01);
        }
    }

    /**
     * Computes atomic nitrogen. Parameters as for {@link #gts6Hel}.
     */
    private static void gts6NM(Msis90DensityDefinition inputs,
                               Lpolytype lpoly,
                               int yrd,
                               double sec,
                               double glon,
                               double glat,
                               double alt,
                               double stl,
                               double f107a,
                               double f107,
                               double[] d,
                               double[] t,
                               double tinf,
                               double ptm6,
                               int nl,
                               double[] altl,
                               double xmm,
                               double zhm28,
                               double[] altLMol,
                               double b28,
                               double[] ap) {
        double g14 = inputs.getCsw().getSw()[21] * globe6(inputs.getCsw(), lpoly, yrd, sec, glat, glon, stl, f107a, f107, ap, inputs.getParm().getPddav()[8]);
        inputs.getGts3c().Db14 = inputs.getLower().getPdm()[1][7] * Math.exp(g14) * inputs.getParm().getPd()[1][8];

        // Diffusive density.
        d[8] = MsisCommon.densu(inputs.getParmb(), alt, inputs.getGts3c().Db14, tinf, inputs.getGts3c().Tlb, 14.0, 0.0, t, ptm6, inputs.getGts3c().S, nl, altl, inputs.getMeso().getTn1(), inputs.getMeso().getTgn1());
        inputs.getGts3c().Dd = d[8];
        if ((alt <= altLMol[8]) && (inputs.getCsw().getSw()[15] != 0)) {
            double zh14 = inputs.getLower().getPdm()[3][7];
            double zhm14 = zhm28;

            // Density at the turbopause, then the mixed density.
            double b14 = MsisCommon.densu(inputs.getParmb(), zh14, inputs.getGts3c().Db14, tinf, inputs.getGts3c().Tlb, 14.0 - xmm, -1.0, t, ptm6, inputs.getGts3c().S, nl, altl, inputs.getMeso().getTn1(), inputs.getMeso().getTgn1());
            inputs.getDmix().Dm14 = MsisCommon.densu(inputs.getParmb(), alt, b14, tinf, inputs.getGts3c().Tlb, xmm, 0.0, t, ptm6, inputs.getGts3c().S, nl, altl, inputs.getMeso().getTn1(), inputs.getMeso().getTgn1());
            d[8] = MsisCommon.dnet(d[8], inputs.getDmix().Dm14, zhm14, xmm, 14.0);

            // Correction to the specified mixing ratio at the ground.
            inputs.getGts3c().Rl = Math.log(b28 * inputs.getLower().getPdm()[2][7] * Math.abs(inputs.getParm().getPdl()[3][1]) / b14);
            double hc14 = inputs.getLower().getPdm()[6][7] * inputs.getParm().getPdl()[2][1];
            double zc14 = inputs.getLower().getPdm()[5][7] * inputs.getParm().getPdl()[1][1];
            d[8] *= MsisCommon.ccor(alt, inputs.getGts3c().Rl, hc14, zc14);

            // Chemistry correction.
            double hcc14 = inputs.getLower().getPdm()[8][7] * inputs.getParm().getPdl()[5][1];
            double zcc14 = inputs.getLower().getPdm()[7][7] * inputs.getParm().getPdl()[4][1];
            double rc14 = inputs.getLower().getPdm()[4][7] * inputs.getParm().getPdl()[6][1];
            d[8] *= MsisCommon.ccor(alt, rc14, hcc14, zcc14);
        }
    }

    /**
     * Calculates the G(L) function for the upper thermosphere parameters.
     *
     * @return G(L) function
     */
    private static double globe6(Cswtype cs,
                                 Lpolytype lpoly,
                                 double yrd,
                                 double sec,
                                 double glat,
                                 double glon,
                                 double stl,
                                 double f107a,
                                 double f107,
                                 double[] ap,
                                 double[] p) {
        double cd14 = 0.0;
        double cd18 = 0.0;
        double cd32 = 0.0;
        double cd39 = 0.0;
        double[] t = new double[16];
        double sw9 = 1.0;

        for (int l = 1; l <= 15; l++) {
            t[l] = 0.0;
        }

        // sw9 is -1 only for a negative switch 9; zero or positive leaves it at 1. So the
        // daily-Ap branch below is taken unless switch 9 is negative.
        if (cs.getSw()[9] > 0) {
            sw9 = 1.0;
        } else if (cs.getSw()[9] < 0) {
            sw9 = -1.0;
        }

        // Day is the day-of-year part: 2004123 - 2004 × 1000 = 123.
        lpoly.Day = yrd - (int) Math.floor(yrd / 1000.0) * 1000.0;
        lpoly.Xlong = glon;

        // Calculate Legendre polynomials.
        if (1000.0 != glat) {
            // c holds the sine and s the cosine of latitude, because the polynomials are in
            // sin(latitude). Plg[n+1][m+1] holds degree n, order m. A latitude of 1000 skips this
            // block and keeps the previous lpoly values. At 30°, c = 0.5 and Plg[3][1] = 0.5 × (3
            // × 0.25 - 1) = -0.125.
            double c = Math.sin(glat * 0.0174533);
            double s = Math.cos(glat * 0.0174533);
            double c2 = c * c;
            double c4 = c2 * c2;
            double s2 = s * s;
            lpoly.Plg[2][1] = c;
            lpoly.Plg[3][1] = 0.5 * (3.0 * c2 - 1.0);
            lpoly.Plg[4][1] = 0.5 * (5.0 * c * c2 - 3.0 * c);
            lpoly.Plg[5][1] = (35.0 * c4 - 30.0 * c2 + 3.0) / 8.0;
            lpoly.Plg[6][1] = (63.0 * c2 * c2 * c - 70.0 * c2 * c + 15.0 * c) / 8.0;
            // Higher degrees come from recurrences on the two previous degrees, so these lines
            // must stay in this order.
            lpoly.Plg[7][1] = (11.0 * c * lpoly.Plg[6][1] - 5.0 * lpoly.Plg[5][1]) / 6.0;
            lpoly.Plg[2][2] = s;
            lpoly.Plg[3][2] = 3.0 * c * s;
            lpoly.Plg[4][2] = 1.5 * (5.0 * c2 - 1.0) * s;
            lpoly.Plg[5][2] = 2.5 * (7.0 * c2 * c - 3.0 * c) * s;
            lpoly.Plg[6][2] = 1.875 * (21.0 * c4 - 14.0 * c2 + 1.0) * s;
            lpoly.Plg[7][2] = (11.0 * c * lpoly.Plg[6][2] - 6.0 * lpoly.Plg[5][2]) / 5.0;
            lpoly.Plg[3][3] = 3.0 * s2;
            lpoly.Plg[4][3] = 15.0 * s2 * c;
            lpoly.Plg[5][3] = 7.5 * (7.0 * c2 - 1.0) * s2;
            lpoly.Plg[6][3] = 3.0 * c * lpoly.Plg[5][3] - 2.0 * lpoly.Plg[4][3];
            lpoly.Plg[7][3] = (11.0 * c * lpoly.Plg[6][3] - 7.0 * lpoly.Plg[5][3]) / 4.0;
            lpoly.Plg[8][3] = (13.0 * c * lpoly.Plg[7][3] - 8.0 * lpoly.Plg[6][3]) / 5.0;
            lpoly.Plg[4][4] = 15.0 * s2 * s;
            lpoly.Plg[5][4] = 105.0 * s2 * s * c;
            lpoly.Plg[6][4] = (9.0 * c * lpoly.Plg[5][4] - 7.0 * lpoly.Plg[4][4]) / 2.0;
            lpoly.Plg[7][4] = (11.0 * c * lpoly.Plg[6][4] - 8.0 * lpoly.Plg[5][4]) / 3.0;
        }

        // Local time harmonics.
        if (1000.0 != stl && (cs.getSw()[7] != 0 || cs.getSw()[8] != 0 || cs.getSw()[14] != 0)) {
            // 0.2618 is about π/12 radians per hour, one cycle per 24 h; 0.5236 and 0.7854 give 12
            // h and 8 h cycles. At stl = 6 h, Stloc = sin(π/2) = 1. These are recomputed only when
            // a tidal switch is on and stl is not 1000.
            lpoly.Stloc = Math.sin(0.2618 * stl);
            lpoly.Ctloc = Math.cos(0.2618 * stl);
            lpoly.S2tloc = Math.sin(0.5236 * stl);
            lpoly.C2tloc = Math.cos(0.5236 * stl);
            lpoly.S3tloc = Math.sin(0.7853999999999999 * stl);
            lpoly.C3tloc = Math.cos(0.7853999999999999 * stl);
        }

        // Calculate cosine and sine of longitude.
        if (glon != -999.0) {
            // A longitude of -999 keeps the previous Clong and Slong, which glob6s also reads.
            lpoly.Clong = Math.cos(0.0174533 * glon);
            lpoly.Slong = Math.sin(0.0174533 * glon);
        }

        // Seasonal variations.
        if (lpoly.Day != -1.0 || p[14] != -1000.0) {
            // 0.0172142 is about 2π/365 radians per day, an annual cycle with phase p[14].
            // 0.0344284 is twice that, a half-year cycle.
            cd14 = Math.cos(0.0172142 * (lpoly.Day - p[14]));
        }

        if (lpoly.Day != -1.0 || p[18] != -1000.0) {
            cd18 = Math.cos(0.0344284 * (lpoly.Day - p[18]));
        }

        if (lpoly.Day != -1.0 || p[32] != -1000.0) {
            cd32 = Math.cos(0.0172142 * (lpoly.Day - p[32]));
        }

        if (lpoly.Day != -1.0 || p[39] != -1000.0) {
            cd39 = Math.cos(0.0344284 * (lpoly.Day - p[39]));
        }

        // Solar flux terms.
        lpoly.Df = f107 - f107a;
        // With f107 = 180 and f107a = 200, Df = -20 and Dfa = 50. glob6s reuses Dfa from here.
        lpoly.Dfa = f107a - 150.0;
        t[1] = p[20] * lpoly.Df + p[21] * lpoly.Df * lpoly.Df + p[22] * lpoly.Dfa
                + p[30] * lpoly.Dfa * lpoly.Dfa;
        // f1 and f2 scale the seasonal and tidal terms with solar activity. A zero swc[1] removes
        // that dependence.
        double f1 = 1.0 + (p[48] * lpoly.Dfa + p[20] * lpoly.Df + p[21] * lpoly.Df * lpoly.Df)
                * cs.getSwc()[1];
        double f2 = 1.0 + (p[50] * lpoly.Dfa + p[20] * lpoly.Df + p[21] * lpoly.Df * lpoly.Df)
                * cs.getSwc()[1];

        // Time independent and seasonal terms.
        t[2] = p[2] * lpoly.Plg[3][1] + p[3] * lpoly.Plg[5][1] + p[23] * lpoly.Plg[7][1]
                + p[15] * lpoly.Plg[3][1] * lpoly.Dfa * cs.getSwc()[1] + p[27] * lpoly.Plg[2][1];
        t[3] = p[19] * cd32;
        t[4] = (p[16] + p[17] * lpoly.Plg[3][1]) * cd18;
        t[5] = f1 * (p[10] * lpoly.Plg[2][1] + p[11] * lpoly.Plg[4][1]) * cd14;
        t[6] = p[38] * lpoly.Plg[2][1] * cd39;

        // Diurnal.
        if (cs.getSw()[7] != 0) {
            double t71 = p[12] * lpoly.Plg[3][2] * cd14 * cs.getSwc()[5];
            double t72 = p[13] * lpoly.Plg[3][2] * cd14 * cs.getSwc()[5];
            t[7] = f2 * ((p[4] * lpoly.Plg[2][2] + p[5] * lpoly.Plg[4][2] + p[28] * lpoly.Plg[6][2]
                    + t71) * lpoly.Ctloc + (p[7] * lpoly.Plg[2][2] + p[8] * lpoly.Plg[4][2]
                    + p[29] * lpoly.Plg[6][2] + t72) * lpoly.Stloc);
        }

        // Semidiurnal.
        if (cs.getSw()[8] != 0) {
            double t81 = (p[24] * lpoly.Plg[4][3] + p[36] * lpoly.Plg[6][3]) * cd14 * cs.getSwc()[5];
            double t82 = (p[34] * lpoly.Plg[4][3] + p[37] * lpoly.Plg[6][3]) * cd14 * cs.getSwc()[5];
            t[8] = f2 * ((p[6] * lpoly.Plg[3][3] + p[42] * lpoly.Plg[5][3] + t81) * lpoly.C2tloc
                    + (p[9] * lpoly.Plg[3][3] + p[43] * lpoly.Plg[5][3] + t82) * lpoly.S2tloc);
        }

        // Terdiurnal.
        if (cs.getSw()[14] != 0) {
            t[14] = f2 * ((p[40] * lpoly.Plg[4][4]
                    + (p[94] * lpoly.Plg[5][4] + p[47] * lpoly.Plg[7][4]) * cd14 * cs.getSwc()[5])
                    * lpoly.S3tloc + (p[41] * lpoly.Plg[4][4]
                    + (p[95] * lpoly.Plg[5][4] + p[49] * lpoly.Plg[7][4]) * cd14 * cs.getSwc()[5])
                    * lpoly.C3tloc);
        }

        // Magnetic activity based on the daily Ap.
        if (sw9 != -1.0) {
            // A daily Ap of 4 gives Apd = 0 and no magnetic contribution; Ap 20 gives Apd = 16.
            lpoly.Apd = ap[1] - 4.0;
            double p44 = p[44];
            double p45 = p[45];
            // A non-positive p44 is replaced so the division by p44 below stays finite.
            if (p44 <= 0.0) {
                p44 = 1e-05;
            }

            // With p45 = 1 the correction vanishes and Apdf equals Apd. glob6s reuses Apdf for its
            // daily-Ap term.
            lpoly.Apdf = lpoly.Apd
                    + (p45 - 1.0) * (lpoly.Apd + (Math.exp(-p44 * lpoly.Apd) - 1.0) / p44);

            if (cs.getSw()[9] != 0) {
                t[9] = lpoly.Apdf * (p[33] + p[46] * lpoly.Plg[3][1] + p[35] * lpoly.Plg[5][1]
                        + (p[101] * lpoly.Plg[2][1] + p[102] * lpoly.Plg[4][1]
                        + p[103] * lpoly.Plg[6][1]) * cd14 * cs.getSwc()[5] + (p[122] * lpoly.Plg[2][2]
                        + p[123] * lpoly.Plg[4][2] + p[124] * lpoly.Plg[6][2]) * cs.getSwc()[7]
                        * Math.cos(0.2618 * (stl - p[125])));
            }
        } else if (p[52] != 0.0) {
            // Magnetic activity based on the 3-hour Ap history.
            double latitudeFactor = 1.0 + p[139] * (45.0 - Math.abs(glat));
            // This guards the division below and returns only the constant term p[31].
            if (latitudeFactor == 0.0) {
                return p[31];
            }

            // 10800 s is three hours, one Ap history interval. Both decay factors are kept
            // strictly below 1 before sg0 uses them.
            double exp1 = Math.exp(-10800.0 * Math.abs(p[52]) / latitudeFactor);
            if (exp1 > 0.99999) {
                exp1 = 0.99999;
            }

            double exp2 = Math.exp(-10800.0 * Math.abs(p[54]));
            if (exp2 > 0.99999) {
                exp2 = 0.99999;
            }

            // This writes into the caller's coefficient array, so the floor stays in place for
            // later calls with the same array.
            if (p[25] < 0.0001) {
                p[25] = 0.0001;
            }

            // Apt[3] is kept in lpoly for the 3-hour magnetic term in glob6s.
            lpoly.Apt[1] = MsisCommon.sg0(exp1, p, ap);
            lpoly.Apt[3] = MsisCommon.sg0(exp2, p, ap);

            if (cs.getSw()[9] != 0) {
                t[9] = lpoly.Apt[1] * (p[51] + p[97] * lpoly.Plg[3][1] + p[55] * lpoly.Plg[5][1]
                        + (p[126] * lpoly.Plg[2][1] + p[127] * lpoly.Plg[4][1]
                        + p[128] * lpoly.Plg[6][1]) * cd14 * cs.getSwc()[5] + (p[129] * lpoly.Plg[2][2]
                        + p[130] * lpoly.Plg[4][2] + p[131] * lpoly.Plg[6][2]) * cs.getSwc()[7]
                        * Math.cos(0.2618 * (stl - p[132])));
            }
        }

        // Longitudinal and universal time terms.
        if (cs.getSw()[10] != 0 && glon > -1000.0) {
            // Longitude and universal-time terms are skipped when glon is -1000 or lower.
            if (cs.getSw()[11] != 0) {
                t[11] = (1.0 + p[81] * lpoly.Dfa * cs.getSwc()[1]) * ((p[65] * lpoly.Plg[3][2]
                        + p[66] * lpoly.Plg[5][2] + p[67] * lpoly.Plg[7][2] + p[104] * lpoly.Plg[2][2]
                        + p[105] * lpoly.Plg[4][2] + p[106] * lpoly.Plg[6][2] + cs.getSwc()[5]
                        * (p[110] * lpoly.Plg[2][2] + p[111] * lpoly.Plg[4][2]
                        + p[112] * lpoly.Plg[6][2]) * cd14) * Math.cos(0.0174533 * glon) + (p[91]
                        * lpoly.Plg[3][2] + p[92] * lpoly.Plg[5][2] + p[93] * lpoly.Plg[7][2]
                        + p[107] * lpoly.Plg[2][2] + p[108] * lpoly.Plg[4][2]
                        + p[109] * lpoly.Plg[6][2] + cs.getSwc()[5] * (p[113] * lpoly.Plg[2][2]
                        + p[114] * lpoly.Plg[4][2] + p[115] * lpoly.Plg[6][2]) * cd14)
                        * Math.sin(0.0174533 * glon));
            }

            if (cs.getSw()[12] != 0) {
                // 7.2722e-05 is about 2π/86400 radians per second, one cycle per day of universal
                // time.
                t[12] = (1.0 + p[96] * lpoly.Plg[2][1]) * (1.0 + p[82] * lpoly.Dfa * cs.getSwc()[1])
                        * (1.0 + p[120] * lpoly.Plg[2][1] * cs.getSwc()[5] * cd14) * ((p[69]
                        * lpoly.Plg[2][1] + p[70] * lpoly.Plg[4][1] + p[71] * lpoly.Plg[6][1])
                        * Math.cos(7.2722e-05 * (sec - p[72])));
                // 0.0349066 is 2 × 0.0174533, so this phase advances twice per turn of longitude.
                t[12] += cs.getSwc()[11] * (p[77] * lpoly.Plg[4][3] + p[78] * lpoly.Plg[6][3]
                        + p[79] * lpoly.Plg[8][3]) * Math.cos(7.2722e-05 * (sec - p[80]) + 0.0349066 * glon)
                        * (1.0 + p[138] * lpoly.Dfa * cs.getSwc()[1]);
            }

            if (cs.getSw()[13] != 0) {
                if (sw9 != -1.0) {
                    t[13] = lpoly.Apdf * cs.getSwc()[11] * (1.0 + p[121] * lpoly.Plg[2][1]) * ((p[61]
                            * lpoly.Plg[3][2] + p[62] * lpoly.Plg[5][2] + p[63] * lpoly.Plg[7][2])
                            * Math.cos(0.0174533 * (glon - p[64]))) + lpoly.Apdf * cs.getSwc()[11]
                            * cs.getSwc()[5] * (p[116] * lpoly.Plg[2][2] + p[117] * lpoly.Plg[4][2]
                            + p[118] * lpoly.Plg[6][2]) * cd14 * Math.cos(0.0174533 * (glon - p[119]))
                            + lpoly.Apdf * cs.getSwc()[12] * (p[84] * lpoly.Plg[2][1]
                            + p[85] * lpoly.Plg[4][1] + p[86] * lpoly.Plg[6][1])
                            * Math.cos(7.2722e-05 * (sec - p[76]));
                } else if (p[52] != 0.0) {
                    t[13] = lpoly.Apt[1] * cs.getSwc()[11] * (1.0 + p[133] * lpoly.Plg[2][1])
                            * ((p[53] * lpoly.Plg[3][2] + p[99] * lpoly.Plg[5][2]
                            + p[68] * lpoly.Plg[7][2]) * Math.cos(0.0174533 * (glon - p[98]))) + lpoly.Apt[1]
                            * cs.getSwc()[11] * cs.getSwc()[5] * (p[134] * lpoly.Plg[2][2]
                            + p[135] * lpoly.Plg[4][2] + p[136] * lpoly.Plg[6][2]) * cd14
                            * Math.cos(0.0174533 * (glon - p[137])) + lpoly.Apt[1] * cs.getSwc()[12] * (p[56]
                            * lpoly.Plg[2][1] + p[57] * lpoly.Plg[4][1] + p[58] * lpoly.Plg[6][1])
                            * Math.cos(7.2722e-05 * (sec - p[59]));
                }
            }
        }

        // Sum of the switched terms.
        double gv = p[31];
        // The absolute value means a negative switch, such as sw[9] = -1 selecting the 3-hour Ap
        // mode, still includes its term. t[10] is never set, so switch 10 only gates the
        // longitude terms.
        for (int l = 1; l <= 14; l++) {
            gv += Math.abs(cs.getSw()[l]) * t[l];
        }
        return gv;
    }

    /**
     * Calculates the G(L) function for the lower atmosphere parameters.
     *
     * @param lpoly  Structure containing the associated Legendre polynomials.
     * @param csw    The switches.
     * @param p      The model coefficients.
     *
     * @return G(L) function
     */
    private static double glob6s(Lpolytype lpoly, Cswtype csw, double[] p) {
        // This reads Plg, Dfa, Apdf, Apt[3], the local-time harmonics and Clong/Slong from lpoly
        // without recomputing them. globe6 must have filled lpoly for the same position and time
        // first. The seasonal cosines use dr for annual and 2 × dr for half-year cycles.
        double cd32 = 0.0;
        double cd18 = 0.0;
        double cd14 = 0.0;
        double cd39 = 0.0;
        double[] t = new double[15];
        double dr = 0.0172142;
        double dayl = -1.0;
        double p32 = -1000.0;
        double p18 = -1000.0;
        double p14 = -1000.0;
        double p39 = -1000.0;

        for (int l = 1; l <= 14; l++) {
            t[l] = 0.0;
        }

        // Seasonal variations.
        if (lpoly.Day != dayl || p32 != p[32]) {
            cd32 = Math.cos(dr * (lpoly.Day - p[32]));
        }

        if (lpoly.Day != dayl || p18 != p[18]) {
            cd18 = Math.cos(2.0 * dr * (lpoly.Day - p[18]));
        }

        if (lpoly.Day != dayl || p14 != p[14]) {
            cd14 = Math.cos(dr * (lpoly.Day - p[14]));
        }

        if (lpoly.Day != dayl || p39 != p[39]) {
            cd39 = Math.cos(2.0 * dr * (lpoly.Day - p[39]));
        }

        // Solar flux.
        t[1] = p[22] * lpoly.Dfa;

        // Time independent.
        t[2] = p[2] * lpoly.Plg[3][1] + p[3] * lpoly.Plg[5][1] + p[23] * lpoly.Plg[7][1]
                + p[27] * lpoly.Plg[2][1] + p[28] * lpoly.Plg[4][1] + p[29] * lpoly.Plg[6][1];

        // Seasonal terms.
        t[3] = (p[19] + p[48] * lpoly.Plg[3][1] + p[30] * lpoly.Plg[5][1]) * cd32;
        t[4] = (p[16] + p[17] * lpoly.Plg[3][1] + p[31] * lpoly.Plg[5][1]) * cd18;
        t[5] = (p[10] * lpoly.Plg[2][1] + p[11] * lpoly.Plg[4][1] + p[36] * lpoly.Plg[6][1]) * cd14;
        t[6] = p[38] * lpoly.Plg[2][1] * cd39;

        // Diurnal.
        if (csw.getSw()[7] != 0) {
            double t71 = p[12] * lpoly.Plg[3][2] * cd14 * csw.getSwc()[5];
            double t72 = p[13] * lpoly.Plg[3][2] * cd14 * csw.getSwc()[5];
            t[7] = (p[4] * lpoly.Plg[2][2] + p[5] * lpoly.Plg[4][2] + t71) * lpoly.Ctloc
                    + (p[7] * lpoly.Plg[2][2] + p[8] * lpoly.Plg[4][2] + t72) * lpoly.Stloc;
        }

        // Semidiurnal.
        if (csw.getSw()[8] != 0) {
            double t81 = (p[24] * lpoly.Plg[4][3] + p[47] * lpoly.Plg[6][3]) * cd14 * csw.getSwc()[5];
            double t82 = (p[34] * lpoly.Plg[4][3] + p[49] * lpoly.Plg[6][3]) * cd14 * csw.getSwc()[5];
            t[8] = (p[6] * lpoly.Plg[3][3] + p[42] * lpoly.Plg[5][3] + t81) * lpoly.C2tloc
                    + (p[9] * lpoly.Plg[3][3] + p[43] * lpoly.Plg[5][3] + t82) * lpoly.S2tloc;
        }

        // Terdiurnal.
        if (csw.getSw()[14] != 0) {
            t[14] = p[40] * lpoly.Plg[4][4] * lpoly.S3tloc + p[41] * lpoly.Plg[4][4] * lpoly.C3tloc;
        }

        // Magnetic activity.
        if (csw.getSw()[9] != 0) {
            // Only switch values of exactly 1 or -1 produce a magnetic term here; other non-zero
            // values leave t[9] at zero.
            if (csw.getSw()[9] == 1) {
                t[9] = lpoly.Apdf * (p[33] + p[46] * lpoly.Plg[3][1] * csw.getSwc()[2]);
            } else if (csw.getSw()[9] == -1) {
                t[9] = p[51] * lpoly.Apt[3]
                        + p[97] * lpoly.Plg[3][1] * lpoly.Apt[3] * csw.getSwc()[2];
            }
        }

        // Longitudinal terms.
        if (csw.getSw()[10] != 0 && csw.getSw()[11] != 0 && lpoly.Xlong > -1000.0) {
            // Xlong, Clong and Slong come from the last globe6 call.
            t[11] = (1.0 + lpoly.Plg[2][1] * (p[81] * csw.getSwc()[5]
                    * Math.cos(dr * (lpoly.Day - p[82]))
                    + p[86] * csw.getSwc()[6] * Math.cos(2.0 * dr * (lpoly.Day - p[87])))
                    + p[84] * csw.getSwc()[3] * Math.cos(dr * (lpoly.Day - p[85]))
                    + p[88] * csw.getSwc()[4] * Math.cos(2.0 * dr * (lpoly.Day - p[89]))) * ((p[65]
                    * lpoly.Plg[3][2] + p[66] * lpoly.Plg[5][2] + p[67] * lpoly.Plg[7][2]
                    + p[75] * lpoly.Plg[2][2] + p[76] * lpoly.Plg[4][2] + p[77] * lpoly.Plg[6][2])
                    * lpoly.Clong + (p[91] * lpoly.Plg[3][2] + p[92] * lpoly.Plg[5][2]
                    + p[93] * lpoly.Plg[7][2] + p[78] * lpoly.Plg[2][2] + p[79] * lpoly.Plg[4][2]
                    + p[80] * lpoly.Plg[6][2]) * lpoly.Slong);
        }

        double gl01 = 0.0;

        // t[10], t[12] and t[13] are never set, so those switches add nothing to this sum.
        for (int l = 1; l <= 14; l++) {
            gl01 += Math.abs(csw.getSw()[l]) * t[l];
        }

        return gl01;
    }

    @Nonnull
    private AtmosphericConstituent m_massNumber = AtmosphericConstituent.getDefault();
    @Nonnull
    private OutputUnit m_unitType = OutputUnit.getDefault();

    /**
     * Computes the density and, when used for partials, its finite-difference gradient with
     * respect to the target position.
     */
    private static final class DensityAndCovarianceEvaluator extends DoubleAndPartialDerivativeEvaluator {
        public DensityAndCovarianceEvaluator(@Nonnull EvaluatorGroup group, @Nonnull PointEvaluator targetEvaluator,
                @Nonnull SolarGeophysicalData solarGeophysicalData, @Nonnull AtmosphericConstituent massNumber,
                @Nonnull OutputUnit unit, @Nonnull Ellipsoid bodyShape, double solarFluxLag,
                double aveSolarFluxLag, double geoFluxLag, @Nonnull Bounds limits) {
            super(group);
            if (targetEvaluator == null) {
                throw new ArgumentNullException("targetEvaluator");
            }
            m_targetEvaluator = targetEvaluator;
            m_solarGeophysicalData = solarGeophysicalData;
            m_bodyShape = bodyShape;
            m_solarFluxLag = solarFluxLag;
            m_aveSolarFluxLag = aveSolarFluxLag;
            m_geoFluxLag = geoFluxLag;
            m_definition = new Msis90DensityDefinition(1);
            m_definition.getCsw().Isw = 0;
            m_definition.getMetsel().setImr(unit);
            m_massNumber = massNumber;
            m_limits = limits;
            m_calcPartials = false;
        }

        private DensityAndCovarianceEvaluator(@Nonnull DensityAndCovarianceEvaluator evaluator,
                @Nonnull CopyContext context) {
            super(evaluator, context);
            m_targetEvaluator = evaluator.m_targetEvaluator;
            m_solarGeophysicalData = context.updateReference(evaluator.m_solarGeophysicalData);
            m_bodyShape = evaluator.m_bodyShape;
            m_solarFluxLag = evaluator.m_solarFluxLag;
            m_aveSolarFluxLag = evaluator.m_aveSolarFluxLag;
            m_geoFluxLag = evaluator.m_geoFluxLag;
            // The definition is built fresh rather than shared. gtd6 and gts6 write profile nodes,
            // mixing densities and scratch values into it on every call, so two evaluators sharing
            // one would overwrite each other's state.
            m_definition = new Msis90DensityDefinition(evaluator.m_definition.getCsw().getSw()[9]);
            m_definition.getMetsel().setImr(evaluator.m_definition.getMetsel().getImr());
            m_massNumber = evaluator.m_massNumber;
            m_limits = evaluator.m_limits;
            updateEvaluatorReferences(context);
        }

        public void updateEvaluatorReferences(CopyContext context) {
            m_targetEvaluator = context.updateReference(m_targetEvaluator);
        }

        public Object clone(CopyContext context) {
            return new DensityAndCovarianceEvaluator(this, context);
        }

        protected void dispose(boolean disposing) {
            if (disposing) {
                m_targetEvaluator.close();
            }
        }

        @Override
        public TimeIntervalCollection getAvailabilityIntervals(TimeIntervalCollection consideredIntervals) {
            return m_targetEvaluator.getAvailabilityIntervals(consideredIntervals);
        }

        @Override
        public boolean isAvailable(@Nonnull JulianDate date) {
            return m_targetEvaluator.isAvailable(date);
        }

        @Override
        public boolean getIsTimeVarying() {
            return true;
        }

        @Override
        public boolean getIsThreadSafe() {
            // This is false because every evaluation writes into m_definition and its nested
            // structures.
            return false;
        }

        @Override
        public void useForPartials() {
            m_calcPartials = true;
        }

        @Override
        public DoubleAndPartials evaluate(@Nonnull JulianDate date) {
            // The position is in the central body's principal frame, as observed in
            // createDensityAndCovarianceEvaluator.
            // Converting on the body ellipsoid gives latitude, longitude and height in meters.
            Cartesian position = m_targetEvaluator.evaluate(date);
            double density = calculateDensity(date, m_bodyShape.cartesianToCartographic(position));
            DenseMatrix partials = null;
            // Each axis costs one more full model run, so a gradient evaluation is four runs. If a
            // 1 m step in x moves density from 2.000e-12 to 2.001e-12, dx is 1e-15 per meter.
            if (m_calcPartials) {
                // Forward differences with a one meter step along each axis.
                double dx = (calculateDensity(date,
                        m_bodyShape.cartesianToCartographic(new Cartesian(position.getX() + 1.0, position.getY(),
                        position.getZ()))) - density) / 1.0;
                double dy = (calculateDensity(date,
                        m_bodyShape.cartesianToCartographic(new Cartesian(position.getX(), position.getY() + 1.0,
                        position.getZ()))) - density) / 1.0;
                double dz = (calculateDensity(date,
                        m_bodyShape.cartesianToCartographic(new Cartesian(position.getX(), position.getY(),
                        position.getZ() + 1.0))) - density) / 1.0;
                double[] gradient = {dx, dy, dz};
                // The gradient is a 1 × 3 row so that it multiplies the three-row position
                // partials in evaluatePartialsOfChildren.
                partials = new DenseMatrix(gradient, 1);
            }
            return new DoubleAndPartials(density, partials);
        }

        private final double calculateDensity(@Nonnull JulianDate date, @Nonnull Cartographic cartographic) {
            double altKm = cartographic.getHeight() / 1000.0;
            // The limit is in meters. With the default 2500000, heights of 2500 km and above
            // return 0 without running the model. Only the upper bound is tested here.
            if (altKm * 1000.0 >= m_limits.getUpperBound()) {
                return 0.0;
            }
            GregorianDate utc = date.toGregorianDate(TimeStandard.getCoordinatedUniversalTime());
            // This is seconds into the UTC day; 13:30:15 gives 48615.
            double utSec = utc.getHour() * 3600.0 + utc.getMinute() * 60.0 + utc.getSecond();

            // Local solar time in hours.
            double stl = utSec / 3600.0 + Trig.radiansToDegrees(cartographic.getLongitude()) / 15.0;
            // yearDay has the form year × 1000 + day of year, so 2004 day 123 gives 2004123. Local
            // solar time may fall outside 0 to 24 h; at 12:00 UT and 90° east it is 12 + 90 / 15 =
            // 18 h.
            int yearDay = utc.getYear() * 1000 + utc.getDayOfYear();
            double[] densities = new double[10];
            double[] temperatures = new double[3];
            // The daily flux is read one day earlier (86400 s). The average flux and Ap are read
            // at the evaluation time, since their lags are 0.
            double f107 = m_solarGeophysicalData.computeSolarRadioFlux(new JulianDate(date.getDay(),
                    date.getSecondsOfDay() - m_solarFluxLag, date.getStandard()));
            double f107a = m_solarGeophysicalData.computeAverageSolarRadioFlux(new JulianDate(date.getDay(),
                    date.getSecondsOfDay() - m_aveSolarFluxLag, date.getStandard()));
            double apDaily = m_solarGeophysicalData.computeApDailyAverage(new JulianDate(date.getDay(),
                    date.getSecondsOfDay() - m_geoFluxLag, date.getStandard()));
            // Every slot holds the daily average, so any 3-hour Ap history the model reads is
            // constant.
            double[] ap = {apDaily, apDaily, apDaily, apDaily, apDaily, apDaily, apDaily, apDaily};
            ScalarDensityMsis90.gtd6(m_definition, yearDay, utSec, altKm, Trig.radiansToDegrees(cartographic.getLatitude()),
                    Trig.radiansToDegrees(cartographic.getLongitude()), stl, f107a, f107, ap, m_massNumber,
                    densities, temperatures);

            // Convert number densities to mass densities.
            densities[1] *= 6.64e-24;
            // Each factor is the mass number times 1.66e-24: 6.64e-24 = 4 ×, 2.656e-23 = 16 ×,
            // 4.648e-23 = 28 ×, 5.312e-23 = 32 ×, 6.64e-23 = 40 ×, 2.324e-23 = 14 ×. Index 9 uses
            // 16.
            densities[2] *= 2.656e-23;
            densities[3] *= 4.648e-23;
            densities[4] *= 5.312e-23;
            densities[5] *= 6.640000000000001e-23;
            densities[7] *= 1.66e-24;
            densities[8] *= 2.324e-23;
            densities[9] *= 2.656e-23;
            // In kilogram mode the number densities are already per cubic metre, so dividing by
            // 1000 turns grams into kilograms.
            if (m_definition.getMetsel().getImr() == OutputUnit.KILOGRAM_OVER_CUBIC_METER) {
                densities[1] /= 1000.0;
                densities[2] /= 1000.0;
                densities[3] /= 1000.0;
                densities[4] /= 1000.0;
                densities[5] /= 1000.0;
                densities[7] /= 1000.0;
                densities[8] /= 1000.0;
                densities[9] /= 1000.0;
            }
            // The total is rebuilt from the converted components, replacing the index-6 value
            // written by gtd6. That is why index 6 is not scaled above.
            densities[6] = densities[1] + densities[2] + densities[3] + densities[4] + densities[5] + densities[7]
                    + densities[8] + densities[9];
            // The combined oxygen case sums the two mass densities. TEMPERATURE_ONLY and any
            // unlisted constituent return 0.
            switch (m_massNumber) {
                case ALL:
                    return densities[6];
                case HELIUM:
                    return densities[1];
                case OXYGEN_MONATOMIC:
                    return densities[2];
                case NITROGEN_DIATOMIC:
                    return densities[3];
                case OXYGEN_DIATOMIC:
                    return densities[4];
                case ARGON:
                    return densities[5];
                case HYDROGEN:
                    return densities[7];
                case OXYGEN_MONATOMIC_PLUS_DIATOMIC:
                    return densities[2] + densities[4];
                case NITROGEN_MONATOMIC:
                    return densities[8];
                case OXYGEN_ANOMALOUS:
                    return densities[9];
                default:
                    return 0.0;
            }
        }

        @Nonnull
        private Msis90DensityDefinition m_definition;
        @Nonnull
        private SolarGeophysicalData m_solarGeophysicalData;
        @Nonnull
        private AtmosphericConstituent m_massNumber = AtmosphericConstituent.getDefault();
        @Nonnull
        private Ellipsoid m_bodyShape;
        private double m_solarFluxLag;
        private double m_aveSolarFluxLag;
        private double m_geoFluxLag;
        @Nonnull
        private Bounds m_limits = new Bounds();
        @Nonnull
        private PointEvaluator m_targetEvaluator;
        private boolean m_calcPartials;
    }

    /**
     * Evaluates the density value.
     */
    private static final class DensityEvaluator extends ScalarEvaluator {
        public DensityEvaluator(@Nonnull EvaluatorGroup group,
                @Nonnull DoubleAndPartialDerivativeEvaluator densityAndCovarianceEvaluator) {
            super(group);
            if (densityAndCovarianceEvaluator == null) {
                throw new ArgumentNullException("densityAndCovarianceEvaluator");
            }
            m_densityAndCovarianceEvaluator = densityAndCovarianceEvaluator;
        }

        private DensityEvaluator(@Nonnull DensityEvaluator evaluator, @Nonnull CopyContext context) {
            super(evaluator, context);
            m_densityAndCovarianceEvaluator = evaluator.m_densityAndCovarianceEvaluator;
            updateEvaluatorReferences(context);
        }

        public void updateEvaluatorReferences(CopyContext context) {
            m_densityAndCovarianceEvaluator = context.updateReference(m_densityAndCovarianceEvaluator);
        }

        public Object clone(CopyContext context) {
            return new DensityEvaluator(this, context);
        }

        protected void dispose(boolean disposing) {
            // m_isDisposed keeps a second dispose from closing the density evaluator again.
            if (!m_isDisposed && disposing) {
                m_isDisposed = true;
                m_densityAndCovarianceEvaluator.close();
            }
        }

        public TimeIntervalCollection getAvailabilityIntervals(TimeIntervalCollection consideredIntervals) {
            return m_densityAndCovarianceEvaluator.getAvailabilityIntervals(consideredIntervals);
        }

        public boolean isAvailable(@Nonnull JulianDate date) {
            return m_densityAndCovarianceEvaluator.isAvailable(date);
        }

        public boolean getIsTimeVarying() {
            return m_densityAndCovarianceEvaluator.getIsTimeVarying();
        }

        public boolean getIsThreadSafe() {
            return m_densityAndCovarianceEvaluator.getIsThreadSafe();
        }

        @Override
        public Double evaluate(@Nonnull JulianDate date) {
            return m_densityAndCovarianceEvaluator.evaluate(date).getValue();
        }

        @Override
        @Nonnull
        public Motion1<Double> evaluate(@Nonnull JulianDate date, int order) {
            // Only the value is returned, whatever order is requested.
            return new Motion1<Double>(new Double[]{evaluate(date)});
        }

        private boolean m_isDisposed;
        @Nonnull
        private DoubleAndPartialDerivativeEvaluator m_densityAndCovarianceEvaluator;
    }

    /**
     * Evaluates the partial derivatives of the density by chaining the density gradient with the
     * position partials.
     */
    private static final class PartialsEvaluator extends PartialDerivativesEvaluator {
        public PartialsEvaluator(@Nonnull EvaluatorGroup group, @Nonnull IPartialDifferentiable differentiable,
                @Nonnull DoubleAndPartialDerivativeEvaluator densityAndCovarianceEvaluator,
                @Nonnull PartialDerivativesEvaluator posPartials, @Nonnull List<IPartialDifferentiable> independentVariables) {
            // The position partials' variables become the children, so the base class chains
            // through evaluatePartialsOfChildren.
            super(group, independentVariables, differentiable, posPartials.getIndependentVariables());
            if (densityAndCovarianceEvaluator == null) {
                throw new ArgumentNullException("densityAndCovarianceEvaluator");
            }
            m_densityAndCovarianceEvaluator = densityAndCovarianceEvaluator;
            m_posPartials = posPartials;
            // This switches the density evaluator into gradient mode. If the group gives the same
            // instance to a DensityEvaluator, every plain density evaluation after that also pays
            // for three extra model runs.
            m_densityAndCovarianceEvaluator.useForPartials();
        }

        private PartialsEvaluator(@Nonnull PartialsEvaluator evaluator, @Nonnull CopyContext context) {
            super(evaluator, context);
            m_densityAndCovarianceEvaluator = evaluator.m_densityAndCovarianceEvaluator;
            m_posPartials = evaluator.m_posPartials;
            updateEvaluatorReferences(context);
            // A copy starts with m_calcPartials false, so this turns gradients back on for
            // whichever density evaluator the context mapped to. Without it the copied evaluator
            // would get null partials in evaluatePartialsOfChildren.
            m_densityAndCovarianceEvaluator.useForPartials();
        }

        public void updateEvaluatorReferences(CopyContext context) {
            m_densityAndCovarianceEvaluator = context.updateReference(m_densityAndCovarianceEvaluator);
            m_posPartials = context.updateReference(m_posPartials);
        }

        public Object clone(CopyContext context) {
            return new PartialsEvaluator(this, context);
        }

        protected void dispose(boolean disposing) {
            if (!m_isDisposed && disposing) {
                m_isDisposed = true;
                m_densityAndCovarianceEvaluator.close();
                m_posPartials.close();
            }
        }

        @Override
        public TimeIntervalCollection getAvailabilityIntervals(TimeIntervalCollection consideredIntervals) {
            return EvaluatorHelper.getAvailabilityIntervals(consideredIntervals, m_posPartials, m_densityAndCovarianceEvaluator);
        }

        @Override
        public boolean isAvailable(@Nonnull JulianDate date) {
            return EvaluatorHelper.allEvaluatorsAreAvailable(date, m_posPartials, m_densityAndCovarianceEvaluator);
        }

        @Override
        public boolean getIsTimeVarying() {
            return EvaluatorHelper.anyEvaluatorIsTimeVarying(m_posPartials, m_densityAndCovarianceEvaluator);
        }

        @Override
        public boolean getIsThreadSafe() {
            return EvaluatorHelper.allEvaluatorsAreThreadSafe(m_posPartials, m_densityAndCovarianceEvaluator);
        }

        public Matrix evaluatePartialsOfChildren(@Nonnull JulianDate date) {
            // A 1 × 3 density gradient times 3 × n position partials gives 1 × n density partials.
            // Both are in the central body's principal-frame axes (see createPartialEvaluator and
            // createDensityAndCovarianceEvaluator).
            return Matrix.multiply(m_densityAndCovarianceEvaluator.evaluate(date).getPartials(),
                    m_posPartials.evaluate(date));
        }

        private boolean m_isDisposed;
        private PartialDerivativesEvaluator m_posPartials;
        @Nonnull
        private DoubleAndPartialDerivativeEvaluator m_densityAndCovarianceEvaluator;
    }
}
