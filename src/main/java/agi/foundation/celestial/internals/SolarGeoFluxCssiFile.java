/*
 * Parses CSSI space-weather text into a SolarGeoFluxTable of daily F10.7 solar flux records and
 * daily geomagnetic Ap/Kp records. The public entry point delegates to createFluxTable, which
 * builds the table and passes its F10 settings to readFile inside one-element arrays so header
 * keywords can replace them. readFile walks header lines keyword by keyword, and each BEGIN line
 * hands the same reader to readTable. readTable parses fixed-column data rows up to its matching
 * END line, so readFile resumes on the line after the table. Malformed content raises
 * NumberFormatException.
 */
package agi.foundation.celestial.internals;

import agi.foundation.Localization;
import agi.foundation.UnsupportedCaseException;
import agi.foundation.celestial.internals.stkgeoflux.AgTDayCount;
import agi.foundation.celestial.internals.stkgeoflux.F10AveragingMethod;
import agi.foundation.celestial.internals.stkgeoflux.F10FluxData;
import agi.foundation.celestial.internals.stkgeoflux.F10InterpolationMethod;
import agi.foundation.celestial.internals.stkgeoflux.F10MeasurementType;
import agi.foundation.celestial.internals.stkgeoflux.F10Parameters;
import agi.foundation.celestial.internals.stkgeoflux.FluxDataSource;
import agi.foundation.celestial.internals.stkgeoflux.GeomagneticFluxData;
import agi.foundation.celestial.internals.stkgeoflux.GeomagneticFluxParameters;
import agi.foundation.compatibility.CultureInfoHelper;
import agi.foundation.compatibility.IntHelper;
import agi.foundation.compatibility.ObjectHelper;
import agi.foundation.compatibility.StringHelper;
import agi.foundation.compatibility.StringSplitOptions;
import agi.foundation.compatibility.TextReaderHelper;
import agi.foundation.compatibility.annotations.Internal;
import agi.foundation.time.GregorianDate;
import agi.foundation.time.TimeStandard;

import java.io.BufferedReader;

import javax.annotation.Nonnull;

/** 
 
 A class for reading a cssi format solar geophysical flux file.
 
 */
@Internal
@Deprecated
public class SolarGeoFluxCssiFile
{
    /** 
     Reads the given geophysical flux data supplied from the given reader.
    
     @param reader The reader supplying the file contents.
     @param obsTimeOfDay The F10.7 observation time of day, in seconds past midnight.
     @param useAp Whether the table takes Ap values, rather than Kp values, as its geomagnetic source.
     @return SolarGeoFluxTable
     */
    public static SolarGeoFluxTable readFluxTableFromStream(@Nonnull BufferedReader  reader, double obsTimeOfDay, boolean useAp)
    {
        // Throws NumberFormatException when the content has no CSSISPACEWEATHER data type, no
        // recognized marker keyword, a version below 1.1, a number that cannot be parsed, or a
        // table without its END line.
        return createFluxTable(reader, obsTimeOfDay, useAp);
    }

    /**
     * Private so the class cannot be instantiated; every member is static.
     */
    private SolarGeoFluxCssiFile()
    {
    }

    // Creates a new instance of the SolarGeoFluxTable by reading the given reader.
    @Nonnull
    private static SolarGeoFluxTable createFluxTable(@Nonnull BufferedReader reader, double obsTimeOfDay, boolean useAp)
    {
        // The table starts out claiming both measurement types and both averaging methods, along
        // with the caller's observation time; header keywords read below may narrow these
        // settings.
        SolarGeoFluxTable fluxTable = new SolarGeoFluxTable(measureTypeSupported(), avgMethodSupported(), obsTimeOfDay, useAp);
        // One-element arrays act as out-parameters, letting readFile replace the enum values when
        // it meets F10MEASUREMENTTYPE or F10AVERAGEMETHOD lines.
        F10MeasurementType[] measureType = new F10MeasurementType[] { fluxTable.getF10MeasurementType()};
        F10AveragingMethod[] avgMethod = new F10AveragingMethod[] { fluxTable.getF10AverageMethod()};
        // readFile assigns fields on the F10Parameters object held here rather than replacing it,
        // so interpolation-method and observation-time keywords change that object directly.
        F10Parameters[] parameters = new F10Parameters[] { fluxTable.getF10Params()};
        // No keyword touches the geomagnetic parameters; they are fetched only so they can be
        // written back unchanged after reading.
        GeomagneticFluxParameters kpApInterpolation = fluxTable.getGeoFluxParams();

        readFile(reader, fluxTable, measureType, avgMethod, parameters);
        // Validation runs once every table has been added, and before the header-derived settings
        // are written back.
        fluxTable.validate();

        fluxTable.setF10MeasureType(measureType[0]);
        fluxTable.setF10AvgMethod(avgMethod[0]);
        fluxTable.setF10Params(parameters[0]);
        fluxTable.setGeoFluxParams(kpApInterpolation);
        return fluxTable;
    }

    @Nonnull
    private static F10MeasurementType measureTypeSupported()
    {
        // If the file has no F10MEASUREMENTTYPE line, this value stays in force, and f10Daily and
        // f10Mean then return observed values for it.
        return F10MeasurementType.AG_EAS_F10MEAS_BOTH;
    }

    @Nonnull
    private static F10AveragingMethod avgMethodSupported()
    {
        // If the file has no F10AVERAGEMETHOD line, this value stays in force, and f10Mean then
        // returns the centered 81-day mean for it.
        return F10AveragingMethod.AG_EAS_F10AVG_BOTH;
    }

    /**
     * Holds one day's F10.7 values from a CSSI row: adjusted and observed daily flux, each with
     * its centered and trailing 81-day means, tagged with the table's data source.
     */
    protected static class CAgAsCssiF10FluxData implements F10FluxData
    {
        // Constructor requires a caller-supplied WholeDaysUTC value.
        public CAgAsCssiF10FluxData(int wholeDaysUTCValue, double dailyAdjValue, double meanCntr81AdjValue, double meanLast81AdjValue, double dailyObsValue, double meanCntr81ObsValue, double meanLast81ObsValue, @Nonnull FluxDataSource src)
        {
            m_wholeDaysUTC = wholeDaysUTCValue;
            m_f10DailyAdj = dailyAdjValue;
            m_f10MeanCntr81Adj = meanCntr81AdjValue;
            m_f10MeanLast81Adj = meanLast81AdjValue;
            m_f10DailyObs = dailyObsValue;
            m_f10MeanCntr81Obs = meanCntr81ObsValue;
            m_f10MeanLast81Obs = meanLast81ObsValue;
            m_src = src;
        }

        @Override
        public final int wholeDaysUTC()
        {
            return m_wholeDaysUTC;
        }

        // Get a daily flux value from the array.
        @Override
        public final double f10Daily(@Nonnull F10MeasurementType measType)
        {
            // BOTH is answered with the observed value; for example, a record built with adjusted
            // 150.2 and observed 148.9 returns 148.9 for OBS and for BOTH, and 150.2 only for ADJ.
            switch (measType)
            {
                case AG_EAS_F10MEAS_ADJ:
                    return m_f10DailyAdj;

                case AG_EAS_F10MEAS_OBS:
                case AG_EAS_F10MEAS_BOTH:
                    return m_f10DailyObs;

                default:
                    throw new UnsupportedCaseException();
            }
        }

        // Get an averaged flux value from the array.
        @Override
        public final double f10Mean(@Nonnull F10MeasurementType measType, @Nonnull F10AveragingMethod avgMethod)
        {
            // The measurement type picks the adjusted or observed group, and the averaging method
            // then picks within that group; BOTH in either position falls to observed and to
            // centered respectively.
            switch (measType)
            {
                case AG_EAS_F10MEAS_ADJ:
                    switch (avgMethod)
                    {
                        case AG_EAS_F10AVG_BOTH:
                        case AG_EAS_F10AVG_CNTR81:
                            return m_f10MeanCntr81Adj;

                        case AG_EAS_F10AVG_LAST81:
                            return m_f10MeanLast81Adj;

                        default:
                            throw new UnsupportedCaseException();
                    }

                case AG_EAS_F10MEAS_OBS:
                case AG_EAS_F10MEAS_BOTH:
                    switch (avgMethod)
                    {
                        case AG_EAS_F10AVG_BOTH:
                        case AG_EAS_F10AVG_CNTR81:
                            return m_f10MeanCntr81Obs;

                        case AG_EAS_F10AVG_LAST81:
                            return m_f10MeanLast81Obs;

                        default:
                            throw new UnsupportedCaseException();
                    }

                default:
                    throw new UnsupportedCaseException();
            }
        }

        // Returns the source of the flux data (predicted, fit, etc).
        @Override
        @Nonnull
        public final FluxDataSource dataSource()
        {
            return m_src;
        }

        // Get the standard deviation of the estimate of the daily flux value.
        @Override
        public final double f10DailySigma(double sigmaLevel)
        {
            // The format carries no uncertainty, so the result is 0 whatever sigma level is asked
            // for.
            return 0;
        }

        // Get the standard deviation of the estimate of a mean flux value.
        @Override
        public final double f10MeanSigma(double sigmaLevel)
        {
            // Also 0 for any sigma level, for the same reason.
            return 0;
        }

        /**
         * Day number produced by dateStrToWholeDaysUTC from the row's date taken at noon UTC.
         */
        private int m_wholeDaysUTC;
        private double m_f10DailyAdj;
        private double m_f10MeanCntr81Adj;
        private double m_f10MeanLast81Adj;
        private double m_f10DailyObs;
        private double m_f10MeanCntr81Obs;
        private double m_f10MeanLast81Obs;
        @Nonnull
        private FluxDataSource m_src = FluxDataSource.getDefault();
    }

    /**
     * Holds one day's geomagnetic indices from a CSSI row: the daily Ap and Kp plus eight 3-hour
     * values of each, with Kp converted from tenths.
     */
    protected static class CAgAsCssiGeoFluxData implements GeomagneticFluxData
    {
        // Constructor requires a caller-supplied WholeDaysUTC value.
        public CAgAsCssiGeoFluxData(int wholeDaysUTCValue, int apDailyValue, int kpDailyValue, int[] ap3HrlyValue, int[] kp3HrlyValue, @Nonnull FluxDataSource src, boolean roundKp)
        {
            m_wholeDaysUTC = wholeDaysUTCValue;
            this.m_src = src;
            this.m_apDaily = apDailyValue;
            // The daily Kp field is treated as a sum of eight values: 233 gives 23.3 / 8 = 2.9125
            // without rounding, or 23.33333333 / 8 ≈ 2.9167 with rounding.
            this.m_kpDaily = convertKp(kpDailyValue, roundKp) / 8.0; // ~get daily-averaged Kp
            // Exactly eight entries are copied and widened to double, so both input arrays need at
            // least eight elements. Copying also lets readTable reuse its arrays for the next row.
            for (int i = 0; i < 8; ++i)
            {
                this.m_ap3Hrly[i] = ap3HrlyValue[i];
                this.m_kp3Hrly[i] = convertKp(kp3HrlyValue[i], roundKp);
            }
        }

        @Override
        public final int wholeDaysUTC()
        {
            return m_wholeDaysUTC;
        }

        // Returns the daily ap.
        @Override
        public final double apDaily()
        {
            return m_apDaily;
        }

        // Returns the daily kp.
        @Override
        public final double kpDaily()
        {
            return m_kpDaily;
        }

        /* 
                        Returns the ap for the time-of-day.
                        <param name="tod">The time-of-day in seconds.</param>
                        <returns>The ap corresponding to the 3 hour interval the time-of-day is within (e.g. ap3Hourly[0]
                        is returned for tod from 0 to 10800 seconds). </returns> */
        @Override
        public final double ap(double tod)
        {
            // A negative time of day maps to the first interval instead of producing a negative
            // index.
            if (tod < 0)
            {
                return m_ap3Hrly[0];
            }

            // Truncating division gives the 3-hour slot: tod 30000 gives 2.78, which becomes index
            // 2. tod 86400 gives 8, which the next line clamps to 7, so times at or past midnight
            // use the last interval.
            int i = (int) (tod / 10800);
            i = (i > 7) ? 7 : i;
            return m_ap3Hrly[i];
        }

        /* 
                        Returns the kp for the time-of-day.
                        <param name="tod">The time-of-day in seconds.</param>
                        <returns>The kp corresponding to the 3 hour interval the time-of-day is within (e.g. kp3Hourly[0]
                        is returned for tod from 0 to 10800 seconds). </returns> */
        @Override
        public final double kp(double tod)
        {
            // Same slot rule as ap: negatives use slot 0, and anything past 21 hours uses slot 7.
            if (tod < 0)
            {
                return m_kp3Hrly[0];
            }

            int i = (int) (tod / 10800);
            i = (i > 7) ? 7 : i;
            return m_kp3Hrly[i];
        }

        // Returns the array of 3 hr ap.
        @Override
        public final double[] ap3Hourly()
        {
            // Returns the internal array itself, so changing its elements changes this record.
            return m_ap3Hrly;
        }

        // Returns the array of 3 hr kp.
        @Override
        public final double[] kp3Hourly()
        {
            // Also returns the internal array, not a copy.
            return m_kp3Hrly;
        }

        // Returns the source of the flux data (predicted, fit, etc).
        @Override
        @Nonnull
        public final FluxDataSource dataSource()
        {
            return m_src;
        }

        private int m_wholeDaysUTC;
        private double m_apDaily;
        private double m_kpDaily;
        /**
         * Fixed at eight slots, one per 3-hour interval of the UTC day.
         */
        private double[] m_ap3Hrly = new double[8];
        private double[] m_kp3Hrly = new double[8];
        @Nonnull
        private FluxDataSource m_src = FluxDataSource.getDefault();
    }

    /**
     * Spaces and tabs both separate tokens. Because empty entries are dropped, runs of whitespace
     * count as a single separator.
     */
    private static char[] s_delimiters = new char[] {' ', '\t'};

    private static String[] split(String s)
    {
        return StringHelper.split(s, s_delimiters, StringSplitOptions.REMOVE_EMPTY_ENTRIES);
    }

    private static void readFile(@Nonnull BufferedReader reader, SolarGeoFluxTable fluxTable, @Nonnull F10MeasurementType[] measType, @Nonnull F10AveragingMethod[] avgMethod, @Nonnull F10Parameters[] parameters)
    {
        int observedCount = 0;
        int dailyPredictedCount = 0;
        int monthlyPredictedCount = 0;
        int monthlyFitCount = 0;
        double version = 0;
        boolean eofile = false;
        // validMarker is set by any recognized keyword with an accepted value, and isCssi only by
        // DATATYPE CSSISPACEWEATHER. Both must be true at the end, or the file is rejected.
        boolean validMarker = false;
        boolean isCssi = false;


        while (!eofile)
        {
            String line;
            // A null line means the stream has ended, which ends the header scan.
            if (null == (line = TextReaderHelper.readLine(reader)))
            {
                break;
            }

            if (isCommentLine(line))
            {
                continue; // read the next line
            }

            String[] lineTokens = split(line);
            // Lines with fewer than two tokens, such as a lone keyword, are skipped without error.
            if (2 > lineTokens.length)
            {
                continue;
            }

            // Keywords and values are upper-cased with the invariant culture, so matching ignores
            // case.
            String id = StringHelper.toUpperInvariant(lineTokens[0]);
            String value = StringHelper.toUpperInvariant(lineTokens[1]);
            // Point counts are read from NUM_* lines, so those lines must come before their BEGIN
            // line. A count still at 0 makes readTable skip every row of the table until its END
            // line.
            if (ObjectHelper.equals(id, "BEGIN"))
            {
                if (ObjectHelper.equals(value, "OBSERVED"))
                {
                    // The observed table reads geomagnetic columns and rounds Kp to thirds, the
                    // daily predicted table reads them without rounding, and both monthly tables
                    // read only F10 columns.
                    eofile = !readTable(fluxTable, true, true, reader, version, observedCount, "OBSERVED", FluxDataSource.AG_EAS_FLUX_DATA_FINAL);
                    validMarker = true;
                }
                else if (ObjectHelper.equals(value, "DAILY_PREDICTED"))
                {
                    eofile = !readTable(fluxTable, true, false, reader, version, dailyPredictedCount, "DAILY_PREDICTED", FluxDataSource.AG_EAS_FLUX_DATA_PREDICT);
                    validMarker = true;
                }
                else if (ObjectHelper.equals(value, "MONTHLY_PREDICTED"))
                {
                    eofile = !readTable(fluxTable, false, false, reader, version, monthlyPredictedCount, "MONTHLY_PREDICTED", FluxDataSource.AG_EAS_FLUX_DATA_PREDICT);
                    validMarker = true;
                }
                else if (ObjectHelper.equals(value, "MONTHLY_FIT"))
                {
                    eofile = !readTable(fluxTable, false, false, reader, version, monthlyFitCount, "MONTHLY_FIT", FluxDataSource.AG_EAS_FLUX_DATA_FIT);
                    validMarker = true;
                }
            }
            else if (ObjectHelper.equals(id, "VERSION"))
            {
                // The version is stored on the table before it is checked, and any value below 1.1
                // (for example 1.0) raises an exception.
                version = Double.parseDouble(value);
                fluxTable.setVersion(version);
                if (version < 1.1)
                {
                    throw new NumberFormatException(Localization.getCssiGeoFluxFileBadVersion());
                }
            }
            else if (ObjectHelper.equals(id, "DATATYPE"))
            {
                if (ObjectHelper.equals(value, "CSSISPACEWEATHER"))
                {
                    isCssi = true;
                }
            }
            else if (ObjectHelper.equals(id, "UPDATED"))
            {
                // Keeps the raw line text after its first eight characters, which is the rest of
                // the line when it starts with UPDATED and one space.
                fluxTable.setUpdated("Updated " + StringHelper.substring(line, 8));
                validMarker = true;
            }
            else if (ObjectHelper.equals(id, "NUM_OBSERVED_POINTS"))
            {
                observedCount = IntHelper.parse(value, CultureInfoHelper.getInvariantCulture());
                validMarker = true;
            }
            else if (ObjectHelper.equals(id, "NUM_DAILY_PREDICTED_POINTS"))
            {
                dailyPredictedCount = IntHelper.parse(value);
                validMarker = true;
            }
            else if (ObjectHelper.equals(id, "NUM_MONTHLY_PREDICTED_POINTS"))
            {
                monthlyPredictedCount = IntHelper.parse(value);
                validMarker = true;
            }
            else if (ObjectHelper.equals(id, "NUM_MONTHLY_FIT_POINTS"))
            {
                monthlyFitCount = IntHelper.parse(value);
                validMarker = true;
            }
            else if (ObjectHelper.equals(id, "MONTHLY_FIT_TYPE"))
            {
            }
            else if (ObjectHelper.equals(id, "F10MEASUREMENTTYPE"))
            {
                // Any value other than ADJUSTED or OBSERVED leaves the earlier setting in place
                // and does not set validMarker; the same holds for the interpolation and averaging
                // keywords below.
                if (ObjectHelper.equals(value, "ADJUSTED"))
                {
                    measType[0] = F10MeasurementType.AG_EAS_F10MEAS_ADJ;
                    validMarker = true;
                }
                else if (ObjectHelper.equals(value, "OBSERVED"))
                {
                    measType[0] = F10MeasurementType.AG_EAS_F10MEAS_OBS;
                    validMarker = true;
                }
            }
            else if (ObjectHelper.equals(id, "F10INTERPMETHOD"))
            {
                if (ObjectHelper.equals(value, "NONE"))
                {
                    parameters[0].m_F10InterpMethod = F10InterpolationMethod.AG_EAS_F10INTERP_NONE;
                    validMarker = true;
                }
                else if (ObjectHelper.equals(value, "LINEAR"))
                {
                    parameters[0].m_F10InterpMethod = F10InterpolationMethod.AG_EAS_F10INTERP_LINEAR;
                    validMarker = true;
                }
            }
            else if (ObjectHelper.equals(id, "F10AVERAGEMETHOD"))
            {
                if (ObjectHelper.equals(value, "CENTERED81"))
                {
                    avgMethod[0] = F10AveragingMethod.AG_EAS_F10AVG_CNTR81;
                    validMarker = true;
                }
                else if (ObjectHelper.equals(value, "TRAILING81"))
                {
                    avgMethod[0] = F10AveragingMethod.AG_EAS_F10AVG_LAST81;
                    validMarker = true;
                }
            }
            else if (ObjectHelper.equals(id, "F10OBSTIMEOFDAY"))
            {
                // Replaces the caller's observation time.
                parameters[0].m_F10ObsTimeOfDay = Double.parseDouble(value);
                validMarker = true;
            }
        }

        // A file that declares the CSSI data type but has no other recognized keyword is rejected
        // here, as is a file with data but no DATATYPE line.
        if (!validMarker || !isCssi)
        {
            throw new NumberFormatException(Localization.getCssiGeoFluxFileBadFormat());
        }
    }

    /**
     * Always returns true or throws. The reader is left just past this table's END line.
     */
    private static boolean readTable(SolarGeoFluxTable fluxTable, boolean readGeoFlux, boolean roundKP, BufferedReader reader, double version, int pointCount, String endKeyword, @Nonnull FluxDataSource src)
    {
        double f10DailyAdj = 0.0;
        double f10MeanCntr81Adj = 0.0;
        double f10MeanLast81Adj = 0.0;
        double f10DailyObs = 0.0;
        double f10MeanCntr81Obs = 0.0;
        double f10MeanLast81Obs = 0.0;
        // Set the date values 0 to prevent errors if they don't exist.
        int yyyy = 0;
        int m = 0;
        int d = 0;
        int kpDaily = 0;
        int apDaily = 0;
        // These arrays are reused for every row; this works because each geomagnetic record copies
        // their contents in its constructor.
        int[] kp3Hrly = new int[8];
        int[] ap3Hrly = new int[8];

        String line;
        // pointCount caps the number of lines examined before the END search. An END line met
        // earlier ends the table early.
        for (int i = 0; i < pointCount; ++i)
        {
            boolean isReadSuccessful = false;
            if (null == (line = TextReaderHelper.readLine(reader)))
            {
                // The stream ending inside a table counts as a bad format.
                throw new NumberFormatException(Localization.getCssiGeoFluxFileBadFormat());
            }

            // Comment lines still count toward the point count.
            if (isCommentLine(line))
            {
                continue;
            }

            // get the dates from the given line
            String[] lineTokens = split(line);
            // Year, month and day are the first three tokens. The other fields are taken by
            // re-splitting the line from fixed column offsets, so rows must keep their column
            // alignment.
            if (lineTokens.length >= 3)
            {
                yyyy = IntHelper.parse(lineTokens[0]);
                m = IntHelper.parse(lineTokens[1]);
                d = IntHelper.parse(lineTokens[2]);

                // Only the first token after column 92 is used, as the adjusted daily flux.
                lineTokens = split(StringHelper.substring(line, 92));
                if (lineTokens.length >= 1)
                {
                    f10DailyAdj = Double.parseDouble(lineTokens[0]);

                    // From column 100 the five tokens are, in order, the adjusted centered and
                    // trailing means, the observed daily value, and the observed centered and
                    // trailing means.
                    lineTokens = split(StringHelper.substring(line, 100));
                    if (lineTokens.length >= 5)
                    {
                        f10MeanCntr81Adj = Double.parseDouble(lineTokens[0]);
                        f10MeanLast81Adj = Double.parseDouble(lineTokens[1]);
                        f10DailyObs = Double.parseDouble(lineTokens[2]);
                        f10MeanCntr81Obs = Double.parseDouble(lineTokens[3]);
                        f10MeanLast81Obs = Double.parseDouble(lineTokens[4]);

                        if (readGeoFlux)
                        {
                            // From column 18, eight 3-hour Kp values in tenths are followed by the
                            // daily Kp field; from column 46, eight 3-hour Ap values are followed
                            // by the daily Ap.
                            lineTokens = split(StringHelper.substring(line, 18));
                            if (lineTokens.length >= 9)
                            {
                                for (int k = 0; k < 8; ++k)
                                {
                                    kp3Hrly[k] = IntHelper.parse(lineTokens[k]);
                                }
                                kpDaily = IntHelper.parse(lineTokens[8]);

                                lineTokens = split(StringHelper.substring(line, 46));
                                if (lineTokens.length >= 9)
                                {
                                    for (int k = 0; k < 8; ++k)
                                    {
                                        ap3Hrly[k] = IntHelper.parse(lineTokens[k]);
                                    }
                                    apDaily = IntHelper.parse(lineTokens[8]);

                                    isReadSuccessful = true; // got everything we need with this read attempt
                                }
                            }
                        }
                        else
                        {
                            isReadSuccessful = true; // got everything we need with this read attempt
                        }
                    }
                }
            }

            // A row that fails any token-count check is accepted only as the exact two-token line
            // END plus this table's keyword; anything else is a format error.
            if (!isReadSuccessful)
            {
                // That input line wasn't readable; look for END keyword instead.
                lineTokens = split(line);
                if (lineTokens.length == 2 && ObjectHelper.equals(StringHelper.toUpperInvariant(lineTokens[0]), "END") && ObjectHelper.equals(StringHelper.toUpperInvariant(lineTokens[1]), endKeyword))
                {
                    return true; // reached the table's end
                }

                throw new NumberFormatException(Localization.getCssiGeoFluxFileBadFormat());
            }

            // Parsed dates are kept in the outer variables, but only rows marked successful reach
            // this point, so each record uses its own row's date.
            int wholeDaysUTC = dateStrToWholeDaysUTC(yyyy, m, d);

            // consume data
            fluxTable.addF10Data(new CAgAsCssiF10FluxData(wholeDaysUTC, f10DailyAdj, f10MeanCntr81Adj, f10MeanLast81Adj, f10DailyObs, f10MeanCntr81Obs, f10MeanLast81Obs, src));

            // Geomagnetic records are added only for tables read with readGeoFlux, in step with
            // the F10 record for the same day.
            if (readGeoFlux)
            {
                fluxTable.addGeoFluxData(new CAgAsCssiGeoFluxData(wholeDaysUTC, apDaily, kpDaily, ap3Hrly, kp3Hrly, src, roundKP));
            }
        }

        // Once pointCount lines are used up, later lines are skipped until the matching END line.
        // Rows beyond the declared count are dropped, and an END line naming another table does
        // not stop the scan.
        while (null != (line = TextReaderHelper.readLine(reader)))
        {
            String[] lineTokens = split(line);
            if (lineTokens.length >= 2)
            {
                if (ObjectHelper.equals(StringHelper.toUpperInvariant(lineTokens[0]), "END") && ObjectHelper.equals(StringHelper.toUpperInvariant(lineTokens[1]), endKeyword))
                {
                    return true; // reached the table's end
                }
            }
        }

        // Reaching the end of the stream without the matching END line is a format error.
        throw new NumberFormatException(Localization.getCssiGeoFluxFileBadFormat());
    }

    /**
     * Input is Kp in tenths. With rounding, fractional parts above .5 and below .9 become two
     * thirds, and those above .1 and below .5 become one third: 37 gives 3.66666666 and 33 gives
     * 3.33333333, while 30 stays 3.0.
     */
    private static double convertKp(int kpInDecimal, boolean roundKp)
    {
        double kpFractional = kpInDecimal / 10.0;
        double dRet = kpFractional;
        if (roundKp)
        {
            double kpFloor = Math.floor(kpFractional);
            double kpFraction = kpFractional - kpFloor;
            if (kpFraction > 0.5 && kpFraction < 0.9)
            {
                dRet = kpFloor + 0.66666666;
            }
            else if (kpFraction > 0.1 && kpFraction < 0.5)
            {
                dRet = kpFloor + 0.33333333;
            }
        }
        return dRet;
    }

    // Converts the given year, month and day to whole days UTC.
    private static int dateStrToWholeDaysUTC(int yyyy, int m, int d)
    {
        // Each date is taken at 12:00 UTC, and the whole-day count of that instant becomes the
        // record's day key.
        final int SolarNoonHour = 12;
        GregorianDate dateStruct = new GregorianDate(yyyy, m, d, SolarNoonHour, 0, 0.0);

        return (new AgTDayCount(dateStruct.toJulianDate(), TimeStandard.getCoordinatedUniversalTime())).getwholeDays();
    }

    /**
     * Skips leading whitespace and looks only at the first visible character: an apostrophe, '#'
     * or '/' marks a comment. For example, "  # note" is a comment and "  2000 01 01" is not.
     */
    private static boolean isCommentLine(@Nonnull String line)
    {
        for (int iPos = 0; iPos < line.length(); ++iPos)
        {
            char ch = line.charAt(iPos);
            if (ch == '\'' || ch == '#' || ch == '/')
            {
                return true;
            }
            if (java.lang.Character.isWhitespace(ch))
            {
                continue;
            }
            return false;
        }
        // Empty or all-whitespace lines also count as comments, so readTable counts them toward
        // the point count.
        return true;
    }
}
