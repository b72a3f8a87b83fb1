package agi.foundation.celestial;

import static java.lang.Math.min;
import static java.lang.Math.sqrt;

import agi.foundation.ComponentLibrary;
import agi.foundation.Localization;
import agi.foundation.compatibility.ArgumentException;
import agi.foundation.compatibility.ArgumentNullException;
import agi.foundation.compatibility.CultureInfoHelper;
import agi.foundation.compatibility.annotations.Internal;

import javax.annotation.Nonnull;

/**
 * Represents a spherical harmonic gravity field.
 */
public class SphericalHarmonicGravityField {
    

    /**
     * Creates a new SphericalHarmonicGravityField for a specific gravity model. The central body is determined by looking up the central
     * body specified in the gravity model.
     * @param gravityModel Spherical harmonic gravity model to be used.
     * @param degree Specified degree for the gravity field.
     * @param order Specified order for the gravity field.
     * @param includeTwoBody Specifies whether the two body term should be included in gravity model.
     * @param tideType The type of tide used for the gravity field.
     */
    public SphericalHarmonicGravityField(@Nonnull SphericalHarmonicGravityModel gravityModel,
            int degree, int order, boolean includeTwoBody, @Nonnull SphericalHarmonicsTideType tideType) {
        // getCentralBodyFromModel runs before the main constructor's checks, so it does its own
        // null check to still raise ArgumentNullException for a null model.
        this(gravityModel, getCentralBodyFromModel(gravityModel),
                degree, order, includeTwoBody, tideType);
    }

    /**
     * Creates a new SphericalHarmonicGravityField for a specific gravity model and a given central body.
     * @param gravityModel Spherical harmonic gravity model to be used.
     * @param centralBody Specified central body for the gravity field.
     * @param degree Specified degree for the gravity field.
     * @param order Specified order for the gravity field.
     * @param includeTwoBody Specifies whether the two body term should be included in gravity model.
     * @param tideType The type of tide used for the gravity field.
     */
    public SphericalHarmonicGravityField(@Nonnull SphericalHarmonicGravityModel gravityModel, CentralBody centralBody,
            int degree, int order, boolean includeTwoBody, @Nonnull SphericalHarmonicsTideType tideType) {
        // Partials degree and order default to 0.
        this(gravityModel, centralBody,
                degree, order, 0, 0, includeTwoBody, tideType);
    }

    /**
     * Creates a new SphericalHarmonicGravityField for a specific gravity model. The central body is determined by looking up the central
     * body specified in the gravity model.
     * @param gravityModel Spherical harmonic gravity model to be used.
     * @param degree Specified degree for the gravity field.
     * @param order Specified order for the gravity field.
     * @param partialsDegree Specified degree for the partials.
     * @param partialsOrder Specified order for the partials.
     * @param includeTwoBody Specifies whether the two body term should be included in gravity model.
     * @param tideType The type of tide used for the gravity field.
     */
    public SphericalHarmonicGravityField(@Nonnull SphericalHarmonicGravityModel gravityModel,
            int degree, int order, int partialsDegree, int partialsOrder, boolean includeTwoBody, @Nonnull SphericalHarmonicsTideType tideType) {
        this(gravityModel, getCentralBodyFromModel(gravityModel),
                degree, order, partialsDegree, partialsOrder, includeTwoBody, tideType);
    }

    /**
     * Creates a new SphericalHarmonicGravityField for a specific gravity model.
     * @param gravityModel Spherical harmonic gravity model to be used.
     * @param centralBody Specified central body for the gravity field.
     * @param degree Specified degree for the gravity field.
     * @param order Specified order for the gravity field. Note that order cannot exceed degree by definition.
     * @param partialsDegree Specified degree for the partials.
     * @param partialsOrder Specified order for the partials. Note that order cannot exceed degree by definition.
     * @param includeTwoBody Specifies whether the two body term should be included in gravity model.
     * @param tideType The type of tide used for the gravity field.
     *
     * @throws ArgumentNullException Thrown if <paramref name="gravityModel"/> is null.
     * @throws ArgumentException Thrown if <paramref name="degree"/> is less than zero.
     * @throws ArgumentException Thrown if <paramref name="order"/> is less than zero.
     * @throws ArgumentException Thrown if <paramref name="degree"/> exceeds file degree.
     * @throws ArgumentException Thrown if <paramref name="order"/> exceeds file order.
     * @throws ArgumentException Thrown if <paramref name="degree"/> is less than order.
     */
    public SphericalHarmonicGravityField(@Nonnull SphericalHarmonicGravityModel gravityModel, CentralBody centralBody,
            int degree, int order, int partialsDegree, int partialsOrder, boolean includeTwoBody,
            @Nonnull SphericalHarmonicsTideType tideType) {
        
        if (gravityModel == null) {
            throw new ArgumentNullException("gravityModel");
        }

        // The else-if chain reports only the first failing check; negative values are rejected
        // before the file limits are compared.
        if (degree < 0) {
            throw new ArgumentException(Localization.gravityDegreeLessThanZero(degree), "degree");
        }
        else if (order < 0) {
            throw new ArgumentException(Localization.gravityOrderLessThanZero(order), "order");
        }

        if (degree > gravityModel.getFileDegree()) {
            throw new ArgumentException(Localization.gravityDegreeGreaterThanFile(degree, gravityModel.getFileDegree()), "degree");
        }
        else if (order > gravityModel.getFileOrder()) {
            throw new ArgumentException(Localization.gravityOrderGreaterThanFile(order, gravityModel.getFileOrder()), "order");
        }
        else if (order > degree) {
            throw new ArgumentException(Localization.gravityDegreeLessThanOrder(degree, order), "order");
        }

        // Spherical harmonic gravity is licensed with orbit propagation.
        ComponentLibrary.getOrbitPropagation().validateLicense();

        // Fields are assigned only after all argument checks and the license check have passed.
        this.m_partialsDegree = partialsDegree;
        // Partials order is clamped to partials degree; for example (4, 6) stores order 4.
        this.m_partialsOrder = min(partialsDegree, partialsOrder);
        this.m_centralBody = centralBody;

        // The checks above already guarantee these bounds, so the min calls keep order <= degree
        // <= file degree without changing valid input.
        this.m_degree = min(degree, gravityModel.getFileDegree());
        this.m_order = min(this.m_degree, min(order, gravityModel.getFileOrder()));
        this.m_gm = gravityModel.getGravitationalParameter();
        this.m_R = gravityModel.getReferenceDistance();
        this.m_includeTwoBody = includeTwoBody;
        this.m_tideType = tideType;

        // Copy the coefficients, converting them to normalized form as necessary.
        this.m_zonalCoefficients = new double[this.m_degree + 1];

        this.m_cosineCoefficients = new double[this.m_degree + 1][];
        this.m_sineCoefficients = new double[this.m_degree + 1][];

        int n;
        int m;

        // Coefficient rows are triangular up to the order, then fixed at order+1 entries; for
        // degree 4, order 2 the row lengths are 1,2,3,3,3.
        for (n = 0; n < this.m_order + 1; n++) {
            this.m_cosineCoefficients[n] = new double[n + 1];
            this.m_sineCoefficients[n] = new double[n + 1];
        }
        for (; n < this.m_degree + 1; n++) {
            this.m_cosineCoefficients[n] = new double[this.m_order + 1];
            this.m_sineCoefficients[n] = new double[this.m_order + 1];
        }
        // Normalized model coefficients are copied unchanged; otherwise each one is divided by its
        // normalization factor.
        if (gravityModel.getNormalized()) {
            for (n = 0; n < this.m_degree + 1; n++) {
                this.m_zonalCoefficients[n] = gravityModel.getZonalCoefficients()[n];
                // The bound min(n+1, order+1) matches each row's allocated width, so no index runs
                // past a row.
                for (m = 0; m < min(n + 1, this.m_order + 1); m++) {
                    this.m_cosineCoefficients[n][m] = gravityModel.getCosineCoefficients()[n][m];
                    this.m_sineCoefficients[n][m] = gravityModel.getSineCoefficients()[n][m];
                }
            }
        } else {
            for (n = 0; n < this.m_degree + 1; n++) {
                // Zonal terms use the m=0 factor, the same one as the (n, 0) cosine coefficient.
                this.m_zonalCoefficients[n] = normalize(gravityModel.getZonalCoefficients()[n], n, 0);
                for (m = 0; m < min(n + 1, this.m_order + 1); m++) {
                    this.m_cosineCoefficients[n][m] = normalize(gravityModel.getCosineCoefficients()[n][m], n, m);
                    this.m_sineCoefficients[n][m] = normalize(gravityModel.getSineCoefficients()[n][m], n, m);
                }
            }
        }

        // Partial-derivative tables have m_degree+3 rows, and row widths grow to m_order+3; for
        // degree 4, order 2 that is 7 rows of widths 1,2,3,4,5,5,5. Because order never exceeds
        // degree, the first loop never runs past the last row.
        int degreePlusThree = this.m_degree + 3;
        int orderPlusThree = this.m_order + 3;

        this.m_fCoefs = new double[degreePlusThree][];
        this.m_gCoefs = new double[degreePlusThree][];
        this.m_hCoefs = new double[degreePlusThree];
        this.m_kCoefs = new double[degreePlusThree][];
        this.m_lCoefs = new double[degreePlusThree][];
        this.m_mCoefs = new double[degreePlusThree][];

        int i;
        for (i = 0; i < orderPlusThree; i++) {
            this.m_fCoefs[i] = new double[i + 1];
            this.m_gCoefs[i] = new double[i + 1];
            this.m_kCoefs[i] = new double[i + 1];
            this.m_lCoefs[i] = new double[i + 1];
            this.m_mCoefs[i] = new double[i + 1];
        }

        for (; i < degreePlusThree; i++) {
            this.m_fCoefs[i] = new double[orderPlusThree];
            this.m_gCoefs[i] = new double[orderPlusThree];
            this.m_kCoefs[i] = new double[orderPlusThree];
            this.m_lCoefs[i] = new double[orderPlusThree];
            this.m_mCoefs[i] = new double[orderPlusThree];
        }

        double qNN3;
        double qNN4;
        double qNN5;
        double qNPMM2;
        double qNPMM3;
        double qNPMM4;
        double qNM1;
        double qNM2;

        // Precomputed coefficients for the partial derivative recursions.
        for (n = 0; n < degreePlusThree; n++) {
            // At n=0 the general formula would give sqrt(3/2), so sqrt(3) is set explicitly.
            if (n == 0) {
                this.m_hCoefs[n] = sqrt(3.0);
            } else {
                qNN3 = 2.0 * n + 3.0;
                qNN4 = 2.0 * n + 2.0;
                this.m_hCoefs[n] = sqrt(qNN3 / qNN4);
            }
            for (m = 0; m < min(n + 1, orderPlusThree); m++) {
                qNN4 = 2.0 * n + 1.0;
                qNPMM2 = n + m + 1.0;
                qNPMM3 = n - m + 1.0;
                qNM1 = 2.0 * n - 1.0;
                qNN5 = 2.0 * n + 3.0;
                qNM2 = n - m + 2.0;
                if (n == 0 && m == 0) {
                    this.m_fCoefs[n][m] = sqrt(3.0);
                } else {
                    this.m_fCoefs[n][m] = sqrt(qNN4 * qNN5 / qNPMM2 / qNPMM3);
                }

                // Row 0 of the G table stays zero; at n=0 the divisor 2n-1 would be -1.
                if (n != 0) {
                    // The factor (n+m)(n-m) makes the entry zero when m equals n.
                    this.m_gCoefs[n][m] = sqrt((n + m) * (n - m) * qNN5 / (n + m + 1.0) / (n - m + 1.0) / qNM1);
                }

                if (n == 0 && m == 0) {
                    this.m_kCoefs[n][m] = 2.0 / sqrt(3.0);
                } else if (m == 0) {
                    this.m_kCoefs[n][m] = sqrt(2.0 * qNN4 * (n + 1.0) * (n + 2.0) / qNN5);
                } else if (m == 1) {
                    this.m_kCoefs[n][m] = sqrt(2.0 * qNN4 * n * (n + 1.0) / qNN5);
                } else {
                    this.m_kCoefs[n][m] = sqrt(qNN4 * qNPMM3 * qNM2 / qNN5);
                }

                if (n == 0 && m == 0) {
                    this.m_lCoefs[n][m] = 1.0 / sqrt(3.0);
                } else if (m == 0) {
                    this.m_lCoefs[n][m] = sqrt(0.5 * qNN4 * (n + 1.0) * (n + 2.0) / qNN5);
                } else {
                    this.m_lCoefs[n][m] = sqrt(qNN4 * qNPMM2 * (n + m + 2.0) / qNN5);
                }

                this.m_mCoefs[n][m] = 2.0 * sqrt(qNN4 * (n - m + 1.0) * qNPMM2 / qNN5);
            }
        }

        this.m_modelIncludesPermanentTides = gravityModel.getIncludesPermanentTides();
        buildTideCoefficients();
    }

    /**
     * Builds the tide coefficient arrays from the tide type.
     */
    private void buildTideCoefficients() {
        // A tide term is added only when the model lacks permanent tides and PERMANENT_TIDE_ONLY
        // is requested, and removed only when the model has them and NONE is requested; every
        // other combination needs no correction.
        boolean addPermanentTide = !m_modelIncludesPermanentTides && this.m_tideType == SphericalHarmonicsTideType.PERMANENT_TIDE_ONLY;
        boolean removePermanentTide = m_modelIncludesPermanentTides && this.m_tideType == SphericalHarmonicsTideType.NONE;

        // A degree of 0 or 1 has no degree-2 zonal term, so no tide correction is built. Empty
        // arrays rather than null mark the no-correction case.
        if ((m_degree <= 1) || (!addPermanentTide && !removePermanentTide)) {
            this.m_tideZonalCoefficients = new double[0];
            this.m_tideCosineCoefficients = new double[0][];
            this.m_tideSineCoefficients = new double[0][];
        } else {
            double permanentTideCoefficient = 4.20067548472e-09;
            // The same magnitude is applied with opposite sign to remove the tide instead of
            // adding it.
            if (removePermanentTide) {
                permanentTideCoefficient *= -1.0;
            }
            // Only index 2 carries the tide term; index 0 is 1.0 and index 1 stays zero. The
            // cosine and sine tables get three rows of one zero entry each.
            this.m_tideZonalCoefficients = new double[3];
            this.m_tideZonalCoefficients[0] = 1.0;
            this.m_tideZonalCoefficients[2] = permanentTideCoefficient;

            this.m_tideCosineCoefficients = new double[3][];
            this.m_tideSineCoefficients = new double[3][];
            for (int i = 0; i < 3; i++) {
                this.m_tideCosineCoefficients[i] = new double[1];
                this.m_tideSineCoefficients[i] = new double[1];
            }
        }
    }

    /**
     * Starting at -1 guarantees the first normalize call computes a factor, since n and m are
     * never negative.
     */
    private int m_lastN = -1;
    private int m_lastM = -1;
    private double m_lastFactor;

    // Converts an unnormalized coefficient of degree n and order m to normalized form,
    // reusing the factor from the previous call when n and m are unchanged.
    private final double normalize(double coef, int n, int m) {
        int delta = 0;
        // The factor is recomputed only when (n, m) changes, so the zonal and the (n, 0) cosine
        // value share one computation, and each sine value reuses its cosine's factor; delta is
        // set only on this path because it is used only here.
        if (n != m_lastN || m != m_lastM) {
            if (m == 0) {
                delta = 1;
            }
            m_lastFactor = 1.0;
            if (m > 0) {
                for (int i = n - m + 1; i <= n + m; i++) {
                    m_lastFactor *= (double)i;
                }
            }
            // Factor is sqrt((2n+1)(2-delta)(n-m)!/(n+m)!), with the loop above building
            // (n+m)!/(n-m)!; for n=2, m=1 the product is 2*3=6, so the factor is
            // sqrt(5*2/6)≈1.291, and for n=2, m=0 it is sqrt(5*1)≈2.236.
            m_lastFactor = sqrt((2 * n + 1) * (2 - delta) / m_lastFactor);
        }
        m_lastN = n;
        m_lastM = m;
        return coef / m_lastFactor;
    }

    private static CentralBody getCentralBodyFromModel(SphericalHarmonicGravityModel gravityModel) {
        if (gravityModel == null) {
            throw new ArgumentNullException("gravityModel");
        }
        String centralBodyName = gravityModel.getCentralBodyName();

        CentralBodiesFacet cbFacet = null;
        CentralBody centralBody = null;

        // Look up CentralBody using the CentralBodyName specified in the file.
        switch (centralBodyName.toUpperCase(CultureInfoHelper.getInvariantCulture())) {
            case "SUN":
                cbFacet = CentralBodiesFacet.getFromContext();
                centralBody = cbFacet.getSun();
                break;
            case "EARTH":
                cbFacet = CentralBodiesFacet.getFromContext();
                centralBody = cbFacet.getEarth();
                break;
            case "MOON":
                cbFacet = CentralBodiesFacet.getFromContext();
                centralBody = cbFacet.getMoon();
                break;
            // An unrecognized name raises IllegalStateException, not ArgumentException.
            default:
                throw new IllegalStateException(Localization.unknownCentralBody(centralBodyName));
        }

        return centralBody;
    }

    /**
     * Gets the gravitational parameter (mu) for the {@see SphericalHarmonicGravityField} in m^3/sec^2.
     * @return Gravitational parameter (mu) for the  spherical harmonic gravity fields in m^3/sec^2.
     */
    public final double getGravitationalParameter() {
        return this.m_gm;
    }

    /**
     * Gets the reference radius for the {@see SphericalHarmonicGravityField} in meters.
     * @return Reference radius (aeq or R) of the gravity field.
     */
    public final double getReferenceRadius() {
        return this.m_R;
    }

    /**
     * Gets the central body for the {@see SphericalHarmonicGravityField}.
     * @return Central body for the spherical harmonic gravity model.
     */
    public final CentralBody getCentralBody() {
        return m_centralBody;
    }

    /**
     * Gets or sets the type of permanent tide calculation used for the calculation of the spherical harmonic gravity field.
     */
    public final @Nonnull SphericalHarmonicsTideType getTideType() {
        return m_tideType;
    }
    /**
     * Sets the type of permanent tide and rebuilds the tide coefficients; evaluators created
     * afterwards use them.
     */
    public final void setTideType(@Nonnull SphericalHarmonicsTideType tideType) {
        m_tideType = tideType;
        buildTideCoefficients();
    }
    private @Nonnull SphericalHarmonicsTideType m_tideType = SphericalHarmonicsTideType.getDefault();

    /**
     * Gets a value indicating whether two body gravity is to be included in the {@see SphericalHarmonicGravityField}.
     * @return true if two body gravity is to be included in the {@see SphericalHarmonicGravityField};
     * otherwise, false.
     */
    public final boolean getIncludeTwoBodyGravity() {
        return this.m_includeTwoBody;
    }

    /**
     * Gets the degree of the {@see SphericalHarmonicGravityField}.
     * @return Degree of the spherical harmonic gravity field.
     */
    public final int getDegree() {
        return this.m_degree;
    }

    /**
     * Gets order of the {@see SphericalHarmonicGravityField}. The order never exceeds the degree.
     * @return Order of the spherical harmonic gravity field.
     */
    public final int getOrder() {
        return this.m_order;
    }

    /**
     * Gets the degree of the partial derivitives for the {@see SphericalHarmonicGravityField}.
     * @return Degree of the spherical harmonic gravity partial derivitives.
     */
    public final int getPartialsDegree() {
        return this.m_partialsDegree;
    }

    /**
     * Gets the order of the partial derivitives for the {@see SphericalHarmonicGravityField}.
     * @return Order of the spherical harmonic gravity partial derivitives.
     */
    public final int getPartialsOrder() {
        return this.m_partialsOrder;
    }

    /**
     * These getters return the internal arrays themselves, so changes by the caller alter this
     * field's data.
     */
    @Deprecated
    @Internal
    public final double[] getZonalCoefficients() {
        return this.m_zonalCoefficients;
    }

    @Deprecated
    @Internal
    public final double[][] getCosineCoefficients() {
        return this.m_cosineCoefficients;
    }

    @Deprecated
    @Internal
    public final double[][] getSineCoefficients() {
        return this.m_sineCoefficients;
    }

    @Deprecated
    @Internal
    public final double[] getTideZonalCoefficients() {
        return this.m_tideZonalCoefficients;
    }

    @Deprecated
    @Internal
    public final double[][] getTideCosineCoefficients() {
        return this.m_tideCosineCoefficients;
    }

    @Deprecated
    @Internal
    public final double[][] getTideSineCoefficients() {
        return this.m_tideSineCoefficients;
    }

    @Deprecated
    @Internal
    public final double[][] getFCoefficients() {
        return this.m_fCoefs;
    }

    @Deprecated
    @Internal
    public final double[][] getGCoefficients() {
        return this.m_gCoefs;
    }

    @Deprecated
    @Internal
    public final double[] getHCoefficients() {
        return this.m_hCoefs;
    }

    @Deprecated
    @Internal
    public final double[][] getKCoefficients() {
        return this.m_kCoefs;
    }

    @Deprecated
    @Internal
    public final double[][] getLCoefficients() {
        return this.m_lCoefs;
    }

    @Deprecated
    @Internal
    public final double[][] getMCoefficients() {
        return this.m_mCoefs;
    }

    // Spherical harmonic coefficients.
    private CentralBody m_centralBody;
    private int m_degree;
    private int m_order;
    private double m_gm;
    private double m_R;
    private boolean m_includeTwoBody;
    private double[] m_zonalCoefficients;
    private double[][] m_cosineCoefficients;
    private double[][] m_sineCoefficients;

    private boolean m_modelIncludesPermanentTides;
    private double[] m_tideZonalCoefficients;
    private double[][] m_tideCosineCoefficients;
    private double[][] m_tideSineCoefficients;

    // Partial derivatives and STM variables.
    private int m_partialsDegree;
    private int m_partialsOrder;

    private double[][] m_fCoefs;
    private double[][] m_gCoefs;
    private double[] m_hCoefs;
    private double[][] m_kCoefs;
    private double[][] m_lCoefs;
    private double[][] m_mCoefs;
}
