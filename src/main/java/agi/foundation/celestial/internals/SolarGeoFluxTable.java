/*
 * Holds day-keyed tables of F10 solar flux records and geomagnetic Kp/Ap records, and answers
 * value lookups for a UTC day count. Records are appended through addF10Data and addGeoFluxData.
 * Each lookup goes through findF10Data or findGeoFluxData, which walk from a cached list index to
 * the record covering the requested day and report through edgeCase whether the day fell before or
 * after the stored range. The Kp/Ap getters then read daily, 3-hourly or cubic-spline values and
 * convert between Kp and Ap when the stored source differs from the one asked for. The F10 getters
 * interpolate linearly between neighbouring days around the observation time of day. Because
 * lookups move the cached indices, even the getters change instance state, and cubicSpline relies
 * on the index left by the search that runs just before it.
 */
package agi.foundation.celestial.internals;

import agi.foundation.Localization;
import agi.foundation.UnsupportedCaseException;
import agi.foundation.celestial.SolarGeophysicalData;
import agi.foundation.celestial.internals.stkgeoflux.AgTDayCount;
import agi.foundation.celestial.internals.stkgeoflux.F10AveragingMethod;
import agi.foundation.celestial.internals.stkgeoflux.F10FluxData;
import agi.foundation.celestial.internals.stkgeoflux.F10InterpolationMethod;
import agi.foundation.celestial.internals.stkgeoflux.F10MeasurementType;
import agi.foundation.celestial.internals.stkgeoflux.F10Parameters;
import agi.foundation.celestial.internals.stkgeoflux.GeomagneticFluxData;
import agi.foundation.celestial.internals.stkgeoflux.GeomagneticFluxParameters;
import agi.foundation.celestial.internals.stkgeoflux.GeomagneticFluxSource;
import agi.foundation.celestial.internals.stkgeoflux.GeomagneticFluxType;
import agi.foundation.celestial.internals.stkgeoflux.StkConstants;
import agi.foundation.compatibility.InvalidDataException;
import agi.foundation.compatibility.StringHelper;
import agi.foundation.compatibility.annotations.Internal;
import agi.foundation.time.TimeStandard;

import java.util.ArrayList;

import javax.annotation.Nonnull;

@Deprecated
@Internal
public class SolarGeoFluxTable
{
	/**
	 * Copies the settings and both record lists; the lists are new ArrayLists holding the same
	 * record objects, while the parameter objects are cloned. Both search cursors restart at -1,
	 * so the copy's first lookup walks from index 0.
	 */
	public SolarGeoFluxTable(SolarGeoFluxTable other)
	{
		m_F10MeasTypeSupported = other.m_F10MeasTypeSupported;
		m_F10AvgMethodSupported = other.m_F10AvgMethodSupported;
		m_F10MeasType = other.m_F10MeasType;
		m_F10AvgMethod = other.m_F10AvgMethod;

		m_f10Params = other.m_f10Params.clone();
		m_geoFluxParams = other.m_geoFluxParams.clone();
		m_f10List = new ArrayList<F10FluxData>(other.m_f10List);
		m_geoFluxList = new ArrayList<GeomagneticFluxData>(other.m_geoFluxList);
		m_f10Entries = other.m_f10Entries;
		m_geoFluxEntries = other.m_geoFluxEntries;
		m_updated = other.m_updated;
		m_version = other.m_version;

		m_curF10It = -1;
		m_curGeoFluxIt = -1;
	}

	/**
	 * measSupported and avgSupported fix which F10 measurement types and averaging methods the
	 * table may later switch to; BOTH allows either and starts at AG_EAS_F10MEAS_OBS and
	 * AG_EAS_F10AVG_CNTR81. useAp picks Ap rather than Kp as the stored geomagnetic source, and
	 * lookups start with linear F10 interpolation, sigma level 0 and daily geomagnetic values.
	 */
	public SolarGeoFluxTable(@Nonnull F10MeasurementType measSupported, @Nonnull F10AveragingMethod avgSupported, double f10Time, boolean useAp)
	{
		m_F10MeasTypeSupported = measSupported;
		m_F10AvgMethodSupported = avgSupported;
		m_version = 0.0;
		m_updated = "";

		// General defaults
		if (m_F10MeasTypeSupported == F10MeasurementType.AG_EAS_F10MEAS_BOTH)
			setF10MeasureType(F10MeasurementType.AG_EAS_F10MEAS_OBS);
		else
			m_F10MeasType = m_F10MeasTypeSupported;

		if (m_F10AvgMethodSupported == F10AveragingMethod.AG_EAS_F10AVG_BOTH)
			setF10AvgMethod(F10AveragingMethod.AG_EAS_F10AVG_CNTR81);
		else
			m_F10AvgMethod = m_F10AvgMethodSupported;

		// F10 defaults
		m_f10Params.m_F10InterpMethod = F10InterpolationMethod.AG_EAS_F10INTERP_LINEAR;
		// Compared with AgTDayCount seconds into the day in getF10Daily and getF10Mean, so this is
		// a time of day in seconds.
		m_f10Params.m_F10ObsTimeOfDay = f10Time;
		m_f10Params.m_F10SigmaLevel = 0.0;
		m_f10Entries = 0;
		m_curF10It = -1;

		// Geo-magnetic Defaults
		m_geoFluxParams.m_GeoFluxSrc = useAp ? GeomagneticFluxSource.AG_EAS_GEO_FLUX_AP : GeomagneticFluxSource.AG_EAS_GEO_FLUX_KP;
		m_geoFluxParams.m_GeoFluxType = GeomagneticFluxType.AG_EAS_GEO_FLUX_DAILY;
		m_geoFluxParams.m_numDiv = 1;
		m_geoFluxEntries = 0;
		m_curGeoFluxIt = -1;
	}

	/**
	 * Requires at least one record of each kind. The searches read element 0 of a list without a
	 * size check, so an empty list would otherwise surface there as IndexOutOfBoundsException
	 * instead of this localized NumberFormatException.
	 */
	public final void validate()
	{
		if (m_f10Entries < 1)
			throw new NumberFormatException(Localization.getGeoFluxDataNoContent());

		if (m_geoFluxEntries < 1)
			throw new NumberFormatException(Localization.getGeoFluxDataNoContent());
	}

	public final void setVersion(double version)
	{
		m_version = version;
	}

	@Nonnull
	public final F10MeasurementType getF10MeasurementType()
	{
		return m_F10MeasType;
	}

	@Nonnull
	public final F10AveragingMethod getF10AverageMethod()
	{
		return m_F10AvgMethod;
	}

	/**
	 * Null and empty both store the empty string, so m_updated stays non-null once a constructor
	 * has run.
	 */
	public final void setUpdated(String updated)
	{
		if (!StringHelper.isNullOrEmpty(updated))
			m_updated = updated;
		else
			m_updated = "";
	}

	/**
	 * Null records are skipped. Nothing is sorted here: the searches stop at the first record
	 * whose day exceeds the requested one, so they expect records to arrive in ascending day
	 * order.
	 */
	public final void addF10Data(F10FluxData f10FluxData)
	{
		if (f10FluxData != null)
		{
			m_f10List.add(f10FluxData);
			m_f10Entries = m_f10List.size();
		}
	}

	/**
	 * Same rules as addF10Data for geomagnetic records: null is skipped and m_geoFluxEntries
	 * follows the list size.
	 */
	public final void addGeoFluxData(GeomagneticFluxData fluxData)
	{
		if (fluxData != null)
		{
			m_geoFluxList.add(fluxData);
			m_geoFluxEntries = m_geoFluxList.size();
		}
	}

	public final void setF10Params(@Nonnull F10Parameters f10Param)
	{
		// Keeps a clone rather than the caller's instance.
		m_f10Params = f10Param.clone();
	}

	@Nonnull
	public final F10Parameters getF10Params()
	{
		// Hands out a clone rather than the held instance; changes go back in through
		// setF10Params.
		return m_f10Params.clone();
	}

	public final void setGeoFluxParams(@Nonnull GeomagneticFluxParameters geoParam)
	{
		m_geoFluxParams = geoParam.clone();
	}

	@Nonnull
	public final GeomagneticFluxParameters getGeoFluxParams()
	{
		return m_geoFluxParams.clone();
	}

///#region get/setF10*

	public final boolean setF10MeasureType(@Nonnull F10MeasurementType measType)
	{
		// Only a table built with AG_EAS_F10MEAS_BOTH can switch type. Otherwise the field is left
		// as is, and the result only reports whether the request matches the single supported
		// type.
		if (m_F10MeasTypeSupported == F10MeasurementType.AG_EAS_F10MEAS_BOTH)
		{
			m_F10MeasType = measType;
			return true;
		}

		return (m_F10MeasTypeSupported == measType);
	}

	public final boolean setF10AvgMethod(@Nonnull F10AveragingMethod avgMethod)
	{
		// Same rule as setF10MeasureType: only AG_EAS_F10AVG_BOTH allows a change, and otherwise
		// the result tells whether the request equals the supported method.
		if (m_F10AvgMethodSupported == F10AveragingMethod.AG_EAS_F10AVG_BOTH)
		{
			m_F10AvgMethod = avgMethod;
			return true;
		}

		return (m_F10AvgMethodSupported == avgMethod);
	}
///#endregion

///#region getKp*, getAp*

	public final double getKp(AgTDayCount dayTimeUTC)
	{
		// The one-argument forms use the configured GeoFluxType, while the Daily forms force daily
		// values whatever the setting.
		return getKp(dayTimeUTC, false);
	}

	public final double getAp(AgTDayCount dayTimeUTC)
	{
		return getAp(dayTimeUTC, false);
	}

	public final double getKpDaily(AgTDayCount dayTimeUTC)
	{
		return getKp(dayTimeUTC, true);
	}

	public final double getApDaily(AgTDayCount dayTimeUTC)
	{
		return getAp(dayTimeUTC, true);
	}

	/**
	 * Finds the record for the day, then picks the value by type: daily, the 3-hourly block at the
	 * time of day, or the cubic-spline blend. When the table stores Ap, the Ap value is converted
	 * to Kp through SolarGeophysicalData; for example, with Ap stored and the daily type the
	 * result is calculateKpFromAp(apDaily()).
	 */
	public final double getKp(AgTDayCount dayTimeUTC, boolean forceDaily)
	{
		double kpRet = 0;

		GeomagneticFluxType getType = m_geoFluxParams.m_GeoFluxType;
		if (forceDaily)
		{
			getType = GeomagneticFluxType.AG_EAS_GEO_FLUX_DAILY;
		}

		// This type is rejected before any search, so the cursor does not move.
		if (getType == GeomagneticFluxType.AG_EAS_GEO_FLUX3HOURLY_INTEG_INTERP)
			throw new UnsupportedCaseException(Localization.getHourlyGeoFluxInterpNotSupported());

		int wholeDays;
		double secsIntoDay;
		GeomagneticFluxData[] prev = new GeomagneticFluxData[]
		{
			null
		};
		GeomagneticFluxData[] next = new GeomagneticFluxData[]
		{
			null
		};
		int[] edgeCase = new int[]
		{
			0
		};

		wholeDays = dayTimeUTC.getwholeDays();

		// The search fills next with the record after the anchor, which the spline uses to reach
		// across the day boundary.
		GeomagneticFluxData anchor = findGeoFluxData(wholeDays, prev, next, edgeCase);
		int edge = edgeCase[0];
		GeomagneticFluxData afterNext = next[0];
		GeomagneticFluxData beforePrev = prev[0];

		// A null anchor yields 0.0 rather than an exception.
		if (anchor == null)
		{
			kpRet = 0.0;
		}
		else
		{
			switch (getType)
			{
				case AG_EAS_GEO_FLUX3HOURLY:
				{
					secsIntoDay = 0;
					// Before the stored range the time is pinned to the start of the day, so the
					// first record's first block is read. After the range it is capped at 86400 s,
					// the end of the last record's day. Inside the range the raw seconds are
					// passed through.
					if (edge == StkConstants.AgCAsBeforeEphem)
					{
						secsIntoDay = 0.0;
					}
					else if (edge == StkConstants.AgCAsAfterEphem)
					{
						secsIntoDay = dayTimeUTC.getsecIntoDay();
						secsIntoDay = Math.min(secsIntoDay, 86400.0);
					}
					else
					{
						secsIntoDay = dayTimeUTC.getsecIntoDay();
					}

					switch (m_geoFluxParams.m_GeoFluxSrc)
					{
						case AG_EAS_GEO_FLUX_AP:
							kpRet = SolarGeophysicalData.calculateKpFromAp(anchor.ap(secsIntoDay));
							break;

						default:
							kpRet = anchor.kp(secsIntoDay);
							break;
					}
				}
				break;

				case AG_EAS_GEO_FLUX3HOURLY_CUBIC_SPLINE:
					// The spline blends values in the stored source's units, so the conversion to
					// Kp is applied once to the blended result.
					kpRet = cubicSpline(anchor, afterNext, dayTimeUTC);

					if (m_geoFluxParams.m_GeoFluxSrc == GeomagneticFluxSource.AG_EAS_GEO_FLUX_AP)
					{
						kpRet = SolarGeophysicalData.calculateKpFromAp(kpRet);
					}
					break;

				case AG_EAS_GEO_FLUX_DAILY:
				// The daily type, and any type not matched above, reads the record's daily value.
				default:
					switch (m_geoFluxParams.m_GeoFluxSrc)
					{
						case AG_EAS_GEO_FLUX_AP:
							kpRet = SolarGeophysicalData.calculateKpFromAp(anchor.apDaily());
							break;

						default:
							kpRet = anchor.kpDaily();
							break;
					}
					break;
			}
		}
		return kpRet;
	}

	/**
	 * Mirror of getKp with the conversion reversed: stored Kp values are turned into Ap through
	 * calculateApFromKp. There is no check for AG_EAS_GEO_FLUX3HOURLY_INTEG_INTERP here, so that
	 * type reaches the default branch and returns the daily value.
	 */
	public final double getAp(AgTDayCount dayTimeUTC, boolean forceDaily)
	{
		double apRet = 0.0;

		GeomagneticFluxType getType = m_geoFluxParams.m_GeoFluxType;
		if (forceDaily)
		{
			getType = GeomagneticFluxType.AG_EAS_GEO_FLUX_DAILY;
		}

		int wholeDays;
		double secsIntoDay;
		GeomagneticFluxData[] prev = new GeomagneticFluxData[]
		{
			null
		};
		GeomagneticFluxData[] next = new GeomagneticFluxData[]
		{
			null
		};
		int[] edgeCase = new int[]
		{
			0
		};

		wholeDays = dayTimeUTC.getwholeDays();

		GeomagneticFluxData anchor = findGeoFluxData(wholeDays, prev, next, edgeCase);
		int edge = edgeCase[0];
		GeomagneticFluxData afterNext = next[0];
		GeomagneticFluxData beforePrev = prev[0];

		if (anchor == null)
		{
			apRet = 0.0;
		}
		else
		{
			switch (getType)
			{
				case AG_EAS_GEO_FLUX3HOURLY:
				{
					secsIntoDay = 0;
					// Same time selection as getKp: start of day before the range, seconds capped
					// at 86400 after it, and raw seconds inside it.
					if (edge == StkConstants.AgCAsBeforeEphem)
					{
						secsIntoDay = 0.0;
					}
					else if (edge == StkConstants.AgCAsAfterEphem)
					{
						secsIntoDay = dayTimeUTC.getsecIntoDay();
						secsIntoDay = Math.min(secsIntoDay, 86400.0);
					}
					else
					{
						secsIntoDay = dayTimeUTC.getsecIntoDay();
					}

					switch (m_geoFluxParams.m_GeoFluxSrc)
					{
						case AG_EAS_GEO_FLUX_KP:
							apRet = SolarGeophysicalData.calculateApFromKp(anchor.kp(secsIntoDay));
							break;

						default:
							apRet = anchor.ap(secsIntoDay);
							break;
					}
				}
				break;

				case AG_EAS_GEO_FLUX3HOURLY_CUBIC_SPLINE:
					// Blends in Kp units when Kp is stored, then converts the single result to Ap.
					apRet = cubicSpline(anchor, afterNext, dayTimeUTC);

					if (m_geoFluxParams.m_GeoFluxSrc == GeomagneticFluxSource.AG_EAS_GEO_FLUX_KP)
					{
						apRet = SolarGeophysicalData.calculateApFromKp(apRet);
					}
					break;

				case AG_EAS_GEO_FLUX_DAILY:
				default:
					switch (m_geoFluxParams.m_GeoFluxSrc)
					{
						case AG_EAS_GEO_FLUX_KP:
							apRet = SolarGeophysicalData.calculateApFromKp(anchor.kpDaily());
							break;

						default:
							apRet = anchor.apDaily();
							break;
					}
					break;
			}
		}
		return apRet;
	}

///#endregion

	public final double[] getAp3Hour(AgTDayCount dayTimeUTC)
	{
		// Days outside the table still resolve to the first or last record, because the search
		// returns the nearest end record with an edge flag that is dropped here. The exception
		// fires only on a null result.
		int wholeDays = dayTimeUTC.getwholeDays();
		GeomagneticFluxData fluxData = findGeoFluxData(wholeDays);
		if (fluxData == null)
		{
			throw new InvalidDataException(Localization.getGeoFluxDateNotFound());
		}
		return fluxData.ap3Hourly();
	}

	public final double[] getKp3Hour(AgTDayCount dayTimeUTC)
	{
		// Same lookup as getAp3Hour, returning the Kp array instead.
		int wholeDays = dayTimeUTC.getwholeDays();
		GeomagneticFluxData fluxData = findGeoFluxData(wholeDays);
		if (fluxData == null)
		{
			throw new InvalidDataException(Localization.getGeoFluxDateNotFound());
		}
		return fluxData.kp3Hourly();
	}

	/**
	 * edgeCase is an out parameter: findF10Data writes AgCAsBeforeEphem, AgCAsAfterEphem or 0 into
	 * element 0, so the caller learns whether the day lay outside the table.
	 */
	public final double getF10Daily(AgTDayCount dayTimeUTC, @Nonnull int[] edgeCase)
	{
		double f10Ret = 0.0;

		// Get Whole Days:
		// Adjust whole days if the Obs value is before the set Time Of Day
		int wholeDays = dayTimeUTC.getwholeDays();
		double secsIntoDay = dayTimeUTC.getsecIntoDay();

		// A record applies from its observation time onward, so a time earlier in the day belongs
		// to the previous day's record. Example: with observation time 72000 s, day 101 at 36000 s
		// looks up day 100.
		if (secsIntoDay < m_f10Params.m_F10ObsTimeOfDay)
		{
			--wholeDays;
		}

		F10FluxData[] prev = new F10FluxData[]
		{
			null
		};
		F10FluxData[] next = new F10FluxData[]
		{
			null
		};

		F10FluxData anchor = findF10Data(wholeDays, prev, next, edgeCase);
		F10FluxData afterNext = next[0];
		F10FluxData beforePrev = prev[0];

		if (anchor == null)
		{
			f10Ret = 0.0;
		}
		else
		{
			switch (m_f10Params.m_F10InterpMethod)
			{
				case AG_EAS_F10INTERP_LINEAR:
				{
					// Perform linear interp on f10 diff due to
					// Variable obs time of day

					boolean retSet = false;

					// Get Before and After the day to interpolate
					if ((beforePrev != null) && (afterNext != null))
					{
						// F10 exists before and after give us data, interp away!
						double f10Before = beforePrev.f10Daily(m_F10MeasType) + beforePrev.f10DailySigma(m_f10Params.m_F10SigmaLevel);
						double f10After = afterNext.f10Daily(m_F10MeasType) + afterNext.f10DailySigma(m_f10Params.m_F10SigmaLevel);
						// Days between the two bracketing records. A gap of several days stretches
						// the interpolation across it, and a gap of zero or less skips
						// interpolation.
						double wholeDaysDiff = afterNext.wholeDaysUTC() - beforePrev.wholeDaysUTC();

						if (wholeDaysDiff > 0.0)
						{
							// Seconds past 86400 are capped by rebuilding the day count with
							// 86400, which keeps the time term within one day.
							if (secsIntoDay > 86400.0)
							{
								dayTimeUTC = new AgTDayCount(dayTimeUTC.getwholeDays(), 86400.0, TimeStandard.getCoordinatedUniversalTime());
							}

							// Interpolates from the earlier record's observation instant, using
							// the unshifted day. Example: observation time 72000 s, day 100 = 150
							// and day 101 = 160 with a zero sigma term. A query at day 101, 36000
							// s finds day 100, so the fraction is (101 - 100) + (36000 - 72000) /
							// 86400 = 0.5833, and the result is 150 + 10 × 0.5833 = 155.83.
							f10Ret = f10Before + ((f10After - f10Before) * ((dayTimeUTC.getwholeDays() - beforePrev.wholeDaysUTC()) + ((dayTimeUTC.getsecIntoDay() - m_f10Params.m_F10ObsTimeOfDay) / 86400.0)) / wholeDaysDiff);
							retSet = true;
						}
					}

					// Without both neighbours (outside the range, or a single record) the anchor's
					// own value plus its sigma term is returned.
					if (!retSet)
					{
						// Just do the current day data
						f10Ret = anchor.f10Daily(m_F10MeasType) + anchor.f10DailySigma(m_f10Params.m_F10SigmaLevel);
					}

				}
				break;

				default:
					f10Ret = anchor.f10Daily(m_F10MeasType) + anchor.f10DailySigma(m_f10Params.m_F10SigmaLevel);
					break;
			}
		}
		return f10Ret;
	}

	/**
	 * Uses the same day shift, search and interpolation as getF10Daily. The difference is that
	 * each record supplies its mean for the current measurement type and averaging method, plus
	 * its mean sigma term.
	 */
	public final double getF10Mean(AgTDayCount dayTimeUTC, @Nonnull int[] edgeCase)
	{
		double f10Ret = 0.0;

		// Get Whole Days:
		// Adjust whole days if the Obs value is before the set Time Of Day
		int wholeDays = dayTimeUTC.getwholeDays();
		double secsIntoDay = dayTimeUTC.getsecIntoDay();

		if (secsIntoDay < m_f10Params.m_F10ObsTimeOfDay)
		{
			--wholeDays;
		}

		F10FluxData[] prev = new F10FluxData[]
		{
			null
		};
		F10FluxData[] next = new F10FluxData[]
		{
			null
		};

		F10FluxData anchor = findF10Data(wholeDays, prev, next, edgeCase);
		F10FluxData afterNext = next[0];
		F10FluxData beforePrev = prev[0];

		if (anchor == null)
		{
			f10Ret = 0.0;
		}
		else
		{
			switch (m_f10Params.m_F10InterpMethod)
			{
				case AG_EAS_F10INTERP_LINEAR:
				{
					// Perform linear interp on f10 diff due to
					// Variable obs time of day
					boolean retSet = false;

					// Get Before and After the day to interpolate
					if ((beforePrev != null) && (afterNext != null))
					{
						// F10 exists before and after give us data, interp away!
						double f10Before = beforePrev.f10Mean(m_F10MeasType, m_F10AvgMethod) + beforePrev.f10MeanSigma(m_f10Params.m_F10SigmaLevel);
						double f10After = afterNext.f10Mean(m_F10MeasType, m_F10AvgMethod) + afterNext.f10MeanSigma(m_f10Params.m_F10SigmaLevel);
						double wholeDaysDiff = afterNext.wholeDaysUTC() - beforePrev.wholeDaysUTC();

						if (wholeDaysDiff > 0.0)
						{
							if (secsIntoDay > 86400.0)
							{
								dayTimeUTC = new AgTDayCount(dayTimeUTC.getwholeDays(), 86400.0, TimeStandard.getCoordinatedUniversalTime());
							}

							f10Ret = f10Before + ((f10After - f10Before) * ((dayTimeUTC.getwholeDays() - beforePrev.wholeDaysUTC()) + ((dayTimeUTC.getsecIntoDay() - m_f10Params.m_F10ObsTimeOfDay) / 86400.0)) / wholeDaysDiff);
							retSet = true;
						}
					}

					if (!retSet)
					{
						// Just do the current day data
						f10Ret = anchor.f10Mean(m_F10MeasType, m_F10AvgMethod) + anchor.f10MeanSigma(m_f10Params.m_F10SigmaLevel);
					}
				}
				break;

				default:
					f10Ret = anchor.f10Mean(m_F10MeasType, m_F10AvgMethod) + anchor.f10MeanSigma(m_f10Params.m_F10SigmaLevel);
					break;
			}
		}

		return f10Ret;
	}

	/**
	 * Returns the record with the latest day not after wholeDays, with prev set to that record and
	 * next to the one after it. Outside the range it returns the first or last record and sets
	 * edgeCase to AgCAsBeforeEphem or AgCAsAfterEphem; otherwise edgeCase is 0. The search starts
	 * from m_curF10It, so lookups for nearby days take few steps, and paths that walk the list
	 * leave the cursor on the found index.
	 */
	private F10FluxData findF10Data(int wholeDays, @Nonnull F10FluxData[] prev, @Nonnull F10FluxData[] next, @Nonnull int[] edgeCase)
	{
		int currentIt = 0;
		boolean advance;

		prev[0] = null;
		next[0] = null;

		// Set the initial Iteration
		if (m_curF10It > -1)
		{
			// Iterator set
			prev[0] = m_f10List.get(m_curF10It);

			// If not end of the list
			if (m_curF10It < m_f10List.size() - 1)
			{
				// With a cursor set, prev is the cursor's record and next the one after it, unless
				// the cursor is on the last record.
				currentIt = m_curF10It + 1;
				next[0] = m_f10List.get(currentIt);
			}
		}

		// A single record answers every day, and only edgeCase tells days before it from days on
		// or after it. The cursor is not set on this path, so it keeps its earlier value.
		if (m_f10Entries == 1)
		{
			prev[0] = m_f10List.get(0);
			if (wholeDays < prev[0].wholeDaysUTC())
			{
				edgeCase[0] = StkConstants.AgCAsBeforeEphem;
			}
			else
			{
				edgeCase[0] = StkConstants.AgCAsAfterEphem;
			}
			return prev[0];
		}

		// If the day still lies between the cursor's record and the next one, the cursor's record
		// is returned without moving.
		if ((prev[0] != null) && (next[0] != null))
		{
			// Multi entry with init
			if (wholeDays < prev[0].wholeDaysUTC())
			{
				advance = false;
			}
			else if (wholeDays < next[0].wholeDaysUTC())
			{
				edgeCase[0] = 0;
				return prev[0];
			}
			else
			{
				// We need to advance more
				advance = true;
			}
		}
		else if (prev[0] != null)
		{
			// Late into range (no next)
			m_curF10It = m_f10List.size() - 1;
			// Cursor on the last record: days on or after it are past the range, and earlier days
			// walk back from the end.
			prev[0] = m_f10List.get(m_curF10It);
			if (wholeDays >= prev[0].wholeDaysUTC())
			{
				next[0] = null;
				edgeCase[0] = StkConstants.AgCAsAfterEphem;
				return prev[0];
			}
			else
			{
				// Back things up and walk to find prev
				currentIt = 0;
				advance = false;
			}
		}
		else
		{
			// Prev starts as null
			currentIt = 0;
			// No cursor: a day before the first record returns that record as a before-range edge;
			// any other day walks forward from index 0.
			next[0] = m_f10List.get(currentIt);

			if (wholeDays < next[0].wholeDaysUTC())
			{
				prev[0] = null;
				edgeCase[0] = StkConstants.AgCAsBeforeEphem;
				return next[0];
			}
			else
			{
				// Advance to next and walk to find next
				advance = true;
			}
		}

		// At this point walk the direction till we find a clean compair or a edge case
		if (advance)
		{
			// Walk advance
			int endIt = m_f10List.size();
			// Stops at the first record whose day is greater than wholeDays, so the record just
			// before it is the answer. Example with days 100, 101, 102 and wholeDays 101: the loop
			// stops at index 2, the cursor becomes 1, prev is day 101 and next is day 102.
			while (currentIt != endIt)
			{
				next[0] = m_f10List.get(currentIt);

				// Do the date compair
				if (wholeDays < next[0].wholeDaysUTC())
				{
					break;
				}

				// Advance the iterator
				currentIt++;
			}

			// Store the last update to the end iterator
			if (currentIt == 0)
			{
				// Early Exit
				prev[0] = null;
				edgeCase[0] = StkConstants.AgCAsBeforeEphem;
				return next[0];
			}
			else if (currentIt == endIt)
			{

				// Decrement prev because we have not seen it
				m_curF10It = currentIt - 1;
				// Ran off the end: the last record holds the latest day not after wholeDays, and
				// there is no next.
				prev[0] = m_f10List.get(m_curF10It);
				next[0] = null;
				edgeCase[0] = StkConstants.AgCAsAfterEphem;
				return prev[0];
			}

			m_curF10It = currentIt - 1;
			prev[0] = m_f10List.get(m_curF10It);
			edgeCase[0] = 0;

			return prev[0];
		}
		else
		{
			// Walk back
			int endIt = 0;
			// Moves the cursor down until its record's day is not after wholeDays. Index 0 is
			// never tested inside the loop and is handled below.
			while (m_curF10It != endIt)
			{
				prev[0] = m_f10List.get(m_curF10It);

				// Do the date compair
				if (wholeDays >= prev[0].wholeDaysUTC())
				{
					break;
				}

				m_curF10It--;
			}

			// Store the last update to the end iterator
			if (m_curF10It == endIt)
			{

				// Advance prev because we have seen it
				prev[0] = m_f10List.get(m_curF10It);
				// At index 0 the day may still precede the first record, which is then returned as
				// next with a before-range edge. Otherwise record 0 covers the day, with record 1
				// as next.
				if (wholeDays < prev[0].wholeDaysUTC())
				{
					edgeCase[0] = StkConstants.AgCAsBeforeEphem;
					next[0] = m_f10List.get(m_curF10It);
					prev[0] = null;
					return next[0];
				}
				else
				{
					edgeCase[0] = 0;
					next[0] = m_f10List.get(m_curF10It + 1);
				}

				return prev[0];
			}

			// After a break, the record following the cursor becomes next, or none if the cursor
			// is on the last record.
			int tempIt = m_curF10It + 1;
			if (tempIt != m_f10List.size())
			{
				next[0] = m_f10List.get(tempIt);
				edgeCase[0] = 0;
			}
			else
			{
				next[0] = null;
				edgeCase[0] = StkConstants.AgCAsAfterEphem;
			}

			return prev[0];
		}
	}

	/**
	 * Search wrapper for callers that need only the matching record. The neighbour and edge
	 * results are discarded, though the cursor still moves.
	 */
	private GeomagneticFluxData findGeoFluxData(int wholeDays)
	{
		GeomagneticFluxData[] prev = new GeomagneticFluxData[]
		{
			null
		};
		GeomagneticFluxData[] next = new GeomagneticFluxData[]
		{
			null
		};
		int[] edgeCase = new int[]
		{
			0
		};

		return findGeoFluxData(wholeDays, prev, next, edgeCase);
	}

	/**
	 * Same cursor walk as findF10Data, applied to the geomagnetic list and driven by
	 * m_curGeoFluxIt. cubicSpline later reads that cursor to reach the previous list record.
	 */
	private GeomagneticFluxData findGeoFluxData(int wholeDays, @Nonnull GeomagneticFluxData[] prev, @Nonnull GeomagneticFluxData[] next, @Nonnull int[] edgeCase)
	{
		int currentIt = 0;
		boolean advance;

		prev[0] = null;
		next[0] = null;

		// Set the initial Iteration
		if (m_curGeoFluxIt >= 0)
		{
			// Iterator set
			prev[0] = m_geoFluxList.get(m_curGeoFluxIt);

			// If not end of the list
			if (m_curGeoFluxIt < m_geoFluxList.size() - 1)
			{
				currentIt = m_curGeoFluxIt + 1;
				next[0] = m_geoFluxList.get(currentIt);
			}
		}

		// One record: edgeCase is set from its day and that record is returned.
		if (m_geoFluxEntries == 1)
		{
			prev[0] = m_geoFluxList.get(0);
			// Early exit, 1 entry in list
			if (wholeDays < m_geoFluxList.get(0).wholeDaysUTC())
			{
				edgeCase[0] = StkConstants.AgCAsBeforeEphem;
			}
			else
			{
				edgeCase[0] = StkConstants.AgCAsAfterEphem;
			}
			return prev[0];
		}

		if ((prev[0] != null) && (next[0] != null))
		{
			// Multi entry with init
			if (wholeDays < prev[0].wholeDaysUTC())
			{
				advance = false;
			}
			else if (wholeDays < next[0].wholeDaysUTC())
			{
				edgeCase[0] = 0;
				return prev[0];
			}
			else
			{
				// We need to advance more
				advance = true;
			}
		}
		else if (prev[0] != null)
		{
			// Late into range (no next)
			m_curGeoFluxIt = m_geoFluxList.size() - 1;
			prev[0] = m_geoFluxList.get(m_curGeoFluxIt);
			if (wholeDays >= prev[0].wholeDaysUTC())
			{
				next[0] = null;
				edgeCase[0] = StkConstants.AgCAsAfterEphem;
				return prev[0];
			}
			else
			{
				// Back things up and walk to find prev
				currentIt = 0;
				advance = false;
			}
		}
		else
		{
			// Prev starts as null
			currentIt = 0;
			next[0] = m_geoFluxList.get(currentIt);
			if (wholeDays < next[0].wholeDaysUTC())
			{
				prev[0] = null;
				edgeCase[0] = StkConstants.AgCAsBeforeEphem;
				return next[0];
			}
			else
			{
				// Advance to next and walk
				//  to find next
				advance = true;
			}
		}

		// At this point walk the direction till we find
		// a clean compair or a edge case
		if (advance)
		{
			// Walk advance
			int endIt = m_geoFluxList.size();
			while (currentIt != endIt)
			{
				next[0] = m_geoFluxList.get(currentIt);

				// Do the date compair
				if (wholeDays < next[0].wholeDaysUTC())
				{
					break;
				}

				// Advance the iterator
				currentIt++;
			}

			// Store the last update to the end iterator
			if (currentIt == 0)
			{

				// Early Exit
				prev[0] = null;
				edgeCase[0] = StkConstants.AgCAsBeforeEphem;
				return next[0];
			}
			else if (currentIt == endIt)
			{
				// Decrement prev because we have not seen it
				m_curGeoFluxIt = currentIt - 1;
				prev[0] = m_geoFluxList.get(m_curGeoFluxIt);
				next[0] = null;
				edgeCase[0] = StkConstants.AgCAsAfterEphem;
				return prev[0];
			}

			m_curGeoFluxIt = currentIt - 1;
			prev[0] = m_geoFluxList.get(m_curGeoFluxIt);
			edgeCase[0] = 0;

			return prev[0];
		}
		else
		{
			// Walk back
			int endIt = 0;
			while (m_curGeoFluxIt != endIt)
			{
				prev[0] = m_geoFluxList.get(m_curGeoFluxIt);

				// Do the date compair
				if (wholeDays >= prev[0].wholeDaysUTC())
				{
					break;
				}
				m_curGeoFluxIt--;
			}

			// Store the last update to the end iterator
			if (m_curGeoFluxIt == endIt)
			{
				// Advance prev because we have seen it
				prev[0] = m_geoFluxList.get(m_curGeoFluxIt);

				if (wholeDays < prev[0].wholeDaysUTC())
				{
					edgeCase[0] = StkConstants.AgCAsBeforeEphem;
					next[0] = m_geoFluxList.get(m_curGeoFluxIt);
					prev[0] = null;
					return next[0];
				}
				else
				{
					edgeCase[0] = 0;
					next[0] = m_geoFluxList.get(m_curGeoFluxIt + 1);
				}
				return prev[0];
			}

			int tempIt = m_curGeoFluxIt + 1;
			if (tempIt != m_geoFluxList.size())
			{
				next[0] = m_geoFluxList.get(tempIt);
				edgeCase[0] = 0;
			}
			else
			{
				next[0] = null;
				edgeCase[0] = StkConstants.AgCAsAfterEphem;
			}

			return prev[0];
		}
	}

	/**
	 * firstPrev is the anchor found by findGeoFluxData and secondNext the record after it.
	 * m_curGeoFluxIt must still hold the index from that search, because the previous day's record
	 * is read through it.
	 */
	private double cubicSpline(GeomagneticFluxData firstPrev, GeomagneticFluxData secondNext, AgTDayCount dayTimeUTC)
	{
		double fluxRet = 0.0;

		// Blends the two 3-hourly values that bracket the requested time with a cubic
		// (smoothstep) curve. Each 3-hourly value is sampled at the middle of its block.

		if (m_curGeoFluxIt > -1 && dayTimeUTC.getwholeDays() >= firstPrev.wholeDaysUTC())
		{
			double secsIntoDay = dayTimeUTC.getsecIntoDay();

			// Time is clamped to one day, which keeps the block offset below within 0..7.
			if (secsIntoDay < 0.0)
			{
				secsIntoDay = 0.0;
			}
			else if (secsIntoDay > 86400.0)
			{
				secsIntoDay = 86400.0;
			}

			// Midpoint of a 3-hour block, 5400 s; block k is sampled at 5400 + k × 10800 s.
			double halfBlock = 1.5 * 3600.0;
			double secsIntoBlock = secsIntoDay - halfBlock;
			double fluxA;
			double fluxB;

			// The first 5400 s come before block 0's midpoint, so the blend runs from the previous
			// record's last block to block 0. Adding 10800 s turns the offset into a position
			// within that cross-day interval; for example, 1800 s gives -3600 + 10800 = 7200, so t
			// = 0.667.
			if (secsIntoBlock < 0)
			{
				secsIntoBlock += 3.0 * 3600.0;

				// Pull in Slot 1
				if (m_geoFluxParams.m_GeoFluxSrc == GeomagneticFluxSource.AG_EAS_GEO_FLUX_AP)
				{
					fluxB = firstPrev.ap(halfBlock);
				}
				else
				{
					fluxB = firstPrev.kp(halfBlock);
				}
				// Pull in Slot 0
				if (m_curGeoFluxIt != 0)
				{
					// Grab from the previous day
					GeomagneticFluxData prevFlux = m_geoFluxList.get(m_curGeoFluxIt - 1);
					// The previous list entry supplies its last block midpoint at 81000 s; its day
					// is not compared with firstPrev's.
					if (m_geoFluxParams.m_GeoFluxSrc == GeomagneticFluxSource.AG_EAS_GEO_FLUX_AP)
					{
						fluxA = prevFlux.ap(24.0 * 3600.0 - halfBlock);
					}
					else
					{
						fluxA = prevFlux.kp(24.0 * 3600.0 - halfBlock);
					}
				}
				else
				{
					// Grab from the first possible point
					if (m_geoFluxParams.m_GeoFluxSrc == GeomagneticFluxSource.AG_EAS_GEO_FLUX_AP)
					{
						// With no earlier record, firstPrev's value at second 0 is the start of
						// the blend.
						fluxA = firstPrev.ap(0.0);
					}
					else
					{
						fluxA = firstPrev.kp(0.0);
					}
				}
			}
			else
			{
				// Counts whole blocks past block 0's midpoint. Example: 20000 s gives 14600 s,
				// offset 1 and 3800 s remaining, so the blend runs from the midpoint at 16200 s to
				// the one at 27000 s.
				int blockOffset = (int) Math.floor(secsIntoBlock / (3.0 * 3600.0));
				secsIntoBlock -= blockOffset * (3.0 * 3600.0);

				// Pull in Slot 0
				if (m_geoFluxParams.m_GeoFluxSrc == GeomagneticFluxSource.AG_EAS_GEO_FLUX_AP)
				{
					fluxA = firstPrev.ap(halfBlock + blockOffset * (3.0 * 3600.0));
				}
				else
				{
					fluxA = firstPrev.kp(halfBlock + blockOffset * (3.0 * 3600.0));
				}

				// Pull in Slot 1
				if (blockOffset < 7)
				{
					++blockOffset;
					// Grab from it self
					if (m_geoFluxParams.m_GeoFluxSrc == GeomagneticFluxSource.AG_EAS_GEO_FLUX_AP)
					{
						fluxB = firstPrev.ap(halfBlock + blockOffset * (3.0 * 3600.0));
					}
					else
					{
						fluxB = firstPrev.kp(halfBlock + blockOffset * (3.0 * 3600.0));
					}
				}
				else
				{
					// Grab from it self, the last possible point
					if (m_geoFluxParams.m_GeoFluxSrc == GeomagneticFluxSource.AG_EAS_GEO_FLUX_AP)
					{
						// From 81000 s onward there is no later midpoint in this record, so the
						// target defaults to firstPrev at 86400 s.
						fluxB = firstPrev.ap(24.0 * 3600.0);
					}
					else
					{
						fluxB = firstPrev.kp(24.0 * 3600.0);
					}

					// Use the next day's first block when it directly follows
					int currentIt = m_curGeoFluxIt > -1 ? m_curGeoFluxIt : 0;
					// The cursor's record is compared with secondNext. Only a record exactly one
					// day later replaces the target with its first block midpoint, so a gap in
					// days keeps the same-day value.
					if ((secondNext != null) && (currentIt != m_geoFluxList.size()))
					{
						GeomagneticFluxData prevFlux = m_geoFluxList.get(currentIt);
						if (secondNext.wholeDaysUTC() - prevFlux.wholeDaysUTC() == 1)
						{
							// Ignor if there is a gap in the days
							if (m_geoFluxParams.m_GeoFluxSrc == GeomagneticFluxSource.AG_EAS_GEO_FLUX_AP)
							{
								fluxB = secondNext.ap(halfBlock);
							}
							else
							{
								fluxB = secondNext.kp(halfBlock);
							}
						}
					}
				}
			}

			// t runs from 0 to 1 across the interval. Example: t = 3800 / 10800 = 0.352 gives
			// weight 0.352² × (3 − 0.704) = 0.284, so fluxA 10 and fluxB 20 blend to 12.84.
			double t0 = secsIntoBlock / (3.0 * 3600.0);

			fluxRet = fluxA + (fluxB - fluxA) * t0 * t0 * (3.0 - 2.0 * t0);
		}
		else if (m_geoFluxParams.m_GeoFluxSrc == GeomagneticFluxSource.AG_EAS_GEO_FLUX_AP)
		{
			// With no cursor (a single record, or no walk yet) or a day before firstPrev,
			// firstPrev's value at second 0 is returned without blending.
			fluxRet = firstPrev.ap(0.0);
		}
		else
		{
			fluxRet = firstPrev.kp(0.0);
		}

		return fluxRet;
	}

	/**
	 * The measurement type the table was built to allow; BOTH lets setF10MeasureType choose
	 * freely.
	 */
	@Nonnull
	private F10MeasurementType m_F10MeasTypeSupported = F10MeasurementType.getDefault();

	/**
	 * The averaging method the table was built to allow; BOTH lets setF10AvgMethod choose freely.
	 */
	@Nonnull
	private F10AveragingMethod m_F10AvgMethodSupported = F10AveragingMethod.getDefault();

	/**
	 * Measurement type passed to each record's f10Daily and f10Mean.
	 */
	@Nonnull
	private F10MeasurementType m_F10MeasType = F10MeasurementType.getDefault();

	/**
	 * Averaging method passed to each record's f10Mean.
	 */
	@Nonnull
	private F10AveragingMethod m_F10AvgMethod = F10AveragingMethod.getDefault();

	@Nonnull
	private F10Parameters m_f10Params = new F10Parameters();

	/**
	 * Records in insertion order, which the searches treat as ascending day order.
	 */
	private ArrayList<F10FluxData> m_f10List = new ArrayList<F10FluxData>();

	/**
	 * Mirrors m_f10List.size() after each add; findF10Data tests it for the single-record case.
	 */
	private int m_f10Entries;

	/**
	 * Index of the record last found by a walk in findF10Data, or -1 before any walk. The next
	 * search starts from here.
	 */
	private int m_curF10It;

	@Nonnull
	private GeomagneticFluxParameters m_geoFluxParams = new GeomagneticFluxParameters();

	/**
	 * Geomagnetic records in insertion order, searched the same way as m_f10List.
	 */
	private ArrayList<GeomagneticFluxData> m_geoFluxList = new ArrayList<GeomagneticFluxData>();

	/**
	 * Mirrors m_geoFluxList.size() after each add; findGeoFluxData tests it for the single-record
	 * case.
	 */
	private int m_geoFluxEntries;

	/**
	 * Index of the record last found by a walk in findGeoFluxData, or -1 before any walk. Both the
	 * next search and cubicSpline read it.
	 */
	private int m_curGeoFluxIt;

	private String m_updated;

	private double m_version;
}
