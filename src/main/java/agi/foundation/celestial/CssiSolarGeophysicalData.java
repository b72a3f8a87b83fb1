package agi.foundation.celestial;

import agi.foundation.celestial.internals.SolarGeoFluxCssiFile;
import agi.foundation.celestial.internals.SolarGeoFluxTable;
import agi.foundation.celestial.internals.stkgeoflux.AgTDayCount;
import agi.foundation.compatibility.ArgumentNullException;
import agi.foundation.compatibility.DisposeHelper;
import agi.foundation.compatibility.StreamReaderHelper;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.time.JulianDate;
import agi.foundation.time.TimeStandard;

import java.io.BufferedReader;

import javax.annotation.Nonnull;

/**
 * An implementation of SolarGeophysicalData that uses data from an CSSI file.
 */
public class CssiSolarGeophysicalData extends SolarGeophysicalData {

	/**
	 * The default number of seconds past midnight to use to determine the F10.7 value for a
	 * day. This is the observation time of the daily solar radio flux measurement.
	 */
	public static final double DefaultObservationTimeOfDay = 72000.0;

	/**
	 * Initializes a new instance of this class from another instance. The clone is created in
	 * the context provided.
	 *
	 * @param toBeCloned The instance being cloned.
	 * @param context The context in which the instance is being cloned.
	 */
	protected CssiSolarGeophysicalData(@Nonnull CssiSolarGeophysicalData toBeCloned, @Nonnull CopyContext context) {
		// The clone gets a new SolarGeoFluxTable built from the original's table, so the two
		// instances do not hold the same table object.
		super(toBeCloned, context);

		m_table = new SolarGeoFluxTable(toBeCloned.m_table);
		m_obsTimeOfDay = toBeCloned.m_obsTimeOfDay;
		m_useApToComputeKpValues = toBeCloned.m_useApToComputeKpValues;
		m_useDailyFluxData = toBeCloned.m_useDailyFluxData;
	}

	/**
	 * Returns a copy of this instance in a new context.
	 *
	 * @param context The context in which the instance is being cloned.
	 *
	 * @return A copy of this instance.
	 */
	@Override
	public Object clone(CopyContext context) {
		return new CssiSolarGeophysicalData(this, context);
	}

	/**
	 * This always reports false, so callers must not share one instance across threads without
	 * their own synchronization.
	 */
	@Override
	public boolean getIsThreadSafe() {
		return false;
	}

	/**
	 * Creates a new instance from a file at the specified file path.
	 *
	 * @param filePath The path to a CSSI data file.
	 *
	 * @return A new CssiSolarGeophysicalData instance populated from the specified file.
	 */
	@Nonnull
	public static CssiSolarGeophysicalData readFromFile(@Nonnull String filePath) {
		// The defaults are an observation time of 72000 s (72000 / 3600 = 20 h past midnight),
		// interpolated Ap values, and data from the Forecast and Estimated sections rather than
		// daily flux data.
		return readFromFile(filePath, DefaultObservationTimeOfDay, true, false);
	}

	/**
	 * Creates a new instance from a file at the specified file path.
	 *
	 * @param filePath The path to a CSSI data file.
	 * @param obsTimeOfDay The time of day to use when extracting an F10.7 value for the day in question.
	 * @param useApToComputeKpValues Indicates whether to use interpolated Ap values or to interpolate Kp values when computing Ap values.
	 * @param useDailyFluxData Indicates whether to use daily flux data or to use data from the Forecast and Estimated sections.
	 *
	 * @return A new CssiSolarGeophysicalData instance populated from the specified file.
	 */
	@Nonnull
	public static CssiSolarGeophysicalData readFromFile(@Nonnull String filePath, double obsTimeOfDay, boolean useApToComputeKpValues, boolean useDailyFluxData) {
		// The null check runs before any file is opened.
		if (filePath == null) {
			throw new ArgumentNullException("filePath");
		}

		// The reader is disposed in the finally block, so the file is released whether parsing
		// returns or throws.
		BufferedReader reader = StreamReaderHelper.create(filePath);

		try {
			return readFromStream(reader, obsTimeOfDay, useApToComputeKpValues, useDailyFluxData);
		}
		finally {
			DisposeHelper.dispose(reader);
		}
	}

	/**
	 * Creates a new instance from a stream.
	 *
	 * @param reader The stream of a CSSI data.
	 *
	 * @return A new CssiSolarGeophysicalData instance populated from the specified stream.
	 */
	@Nonnull
	public static CssiSolarGeophysicalData readFromStream(@Nonnull BufferedReader reader) {
		return readFromStream(reader, DefaultObservationTimeOfDay, true, false);
	}

	/**
	 * Creates a new instance from a stream.
	 *
	 * @param reader The stream of CSSI data.
	 * @param obsTimeOfDay The time of day to use when extracting an F10.7 value for the day in question.
	 * @param useApToComputeKpValues Indicates whether to use interpolated Ap values or to interpolate Kp values when computing Ap values.
	 * @param useDailyFluxData Indicates whether to use daily flux data or to use data from the Forecast and Estimated sections.
	 *
	 * @return A new CssiSolarGeophysicalData instance populated from the specified stream.
	 */
	@Nonnull
	public static CssiSolarGeophysicalData readFromStream(@Nonnull BufferedReader reader, double obsTimeOfDay, boolean useApToComputeKpValues, boolean useDailyFluxData) {
		if (reader == null) {
			throw new ArgumentNullException("reader");
		}

		// obsTimeOfDay and useApToComputeKpValues are applied while the table is built.
		// useDailyFluxData is not passed to the table; it is only stored and checked at query
		// time.
		SolarGeoFluxTable table = SolarGeoFluxCssiFile.readFluxTableFromStream(reader, obsTimeOfDay, useApToComputeKpValues);
		return new CssiSolarGeophysicalData(table, obsTimeOfDay, useApToComputeKpValues, useDailyFluxData);
	}

	/**
	 * Gets a value that indicates whether to use daily flux data or to use data from
	 * the Forecast and Estimated sections.
	 */
	public final boolean getUseDailyFluxData() {
		return m_useDailyFluxData;
	}

	/**
	 * Gets the number of seconds past midnight that is used to determine the F10.7 value for a
	 * day. The default value is DefaultObservationTimeOfDay.
	 */
	public final double getObservationSecondsOfDay() {
		return m_obsTimeOfDay;
	}

	/**
	 * Gets a value indicating whether to use the Ap values or calculate the Ap values from Kp when the value from Ap is requested.
	 */
	public final boolean getUseApToComputeKpValues() {
		return m_useApToComputeKpValues;
	}

	/**
	 * Gets the Ap value for the specified date.
	 *
	 * @param date The date.
	 *
	 * @return The Ap value for the specified date.
	 */
	@Override
	public double computeApValue(@Nonnull JulianDate date) {
		// Every query converts the date to an AgTDayCount in UTC, so all table lookups use the UTC
		// time scale whatever standard the date carries.
		return m_table.getAp(new AgTDayCount(date, TimeStandard.getCoordinatedUniversalTime()));
	}

	/**
	 * Gets the 3-hour Ap values for the specified date.
	 *
	 * @param date The date.
	 *
	 * @return The 3-hour Ap values for the specified date.
	 */
	@Override
	public double[] computeThreeHourApValues(@Nonnull JulianDate date) {
		// With daily data, the daily Ap fills all 8 three-hour slots (8 × 3 h = 24 h). For
		// example, a daily Ap of 15 gives eight values of 15.
		if (m_useDailyFluxData) {
			double value = m_table.getApDaily(new AgTDayCount(date, TimeStandard.getCoordinatedUniversalTime()));
			double[] values = new double[8];
			for (int i = 0; i < values.length; i++) {
				values[i] = value;
			}
			return values;
		}

		return m_table.getAp3Hour(new AgTDayCount(date, TimeStandard.getCoordinatedUniversalTime()));
	}

	/**
	 * Gets the average daily Ap value for the specified date.
	 *
	 * @param date The date.
	 *
	 * @return The average daily Ap value for the specified date.
	 */
	@Override
	public double computeApDailyAverage(@Nonnull JulianDate date) {
		return m_table.getApDaily(new AgTDayCount(date, TimeStandard.getCoordinatedUniversalTime()));
	}

	/**
	 * Gets the Kp value for the specified date.
	 *
	 * @param date The date.
	 *
	 * @return The Kp value for the specified date.
	 */
	@Override
	public double computeKpValue(@Nonnull JulianDate date) {
		return m_table.getKp(new AgTDayCount(date, TimeStandard.getCoordinatedUniversalTime()));
	}

	/**
	 * Gets the 3-hour Kp values for the specified date.
	 *
	 * @param date The date.
	 *
	 * @return The 3-hour Kp values for the specified date.
	 */
	@Override
	public double[] computeThreeHourKpValues(@Nonnull JulianDate date) {
		// With daily data, the daily Kp fills all 8 three-hour slots, the same way as the Ap
		// values.
		if (m_useDailyFluxData) {
			double value = m_table.getKpDaily(new AgTDayCount(date, TimeStandard.getCoordinatedUniversalTime()));
			double[] values = new double[8];
			for (int i = 0; i < values.length; i++) {
				values[i] = value;
			}
			return values;
		}

		return m_table.getKp3Hour(new AgTDayCount(date, TimeStandard.getCoordinatedUniversalTime()));
	}

	/**
	 * Gets the average daily Kp value for the specified date.
	 *
	 * @param date The date.
	 *
	 * @return The average daily Kp value for the specified date.
	 */
	@Override
	public double computeKpDailyAverage(@Nonnull JulianDate date) {
		return m_table.getKpDaily(new AgTDayCount(date, TimeStandard.getCoordinatedUniversalTime()));
	}

	/**
	 * Gets the average daily 10.7 radio flux in solar flux units (SFU, or 1E-22 W/m^2/Hz).
	 *
	 * @param date The date for which to compute flux.
	 *
	 * @return The average daily 10.7 radio flux in solar flux units (SFU, or 1E-22 W/m^2/Hz).
	 */
	@Override
	public double computeAverageSolarRadioFlux(@Nonnull JulianDate date) {
		int[] isValidData = new int[1];
		double value = m_table.getF10Mean(new AgTDayCount(date, TimeStandard.getCoordinatedUniversalTime()), isValidData);

		// TODO should do something with isValid but what?

		return value;
	}

	/**
	 * Gets the daily 10.7 radio flux in solar flux units (SFU, or 1E-22 W/m^2/Hz).
	 *
	 * @param date The date for which to compute flux.
	 *
	 * @return The daily 10.7 radio flux in solar flux units (SFU, or 1E-22 W/m^2/Hz).
	 */
	@Override
	public double computeSolarRadioFlux(@Nonnull JulianDate date) {
		int[] isValidData = new int[1];
		double value = m_table.getF10Daily(new AgTDayCount(date, TimeStandard.getCoordinatedUniversalTime()), isValidData);

		// TODO should do something with isValid but what?

		return value;
	}

	/**
	 * This constructor is only reached through readFromStream, so every instance not made by
	 * cloning holds a table parsed from CSSI data.
	 */
	private CssiSolarGeophysicalData(SolarGeoFluxTable table, double obsTimeOfDay, boolean useApToComputeKpValues, boolean useDailyFluxData) {
		m_table = table;
		m_obsTimeOfDay = obsTimeOfDay;
		m_useApToComputeKpValues = useApToComputeKpValues;
		m_useDailyFluxData = useDailyFluxData;
	}

	private double m_obsTimeOfDay;
	private SolarGeoFluxTable m_table;
	private boolean m_useApToComputeKpValues;
	private boolean m_useDailyFluxData;
}
