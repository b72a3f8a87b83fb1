package agi.foundation.celestial;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import agi.foundation.LicenseExtension;
import agi.foundation.Localization;
import agi.foundation.celestial.internals.SolarGeoFluxCssiFile;
import agi.foundation.celestial.internals.SolarGeoFluxTable;
import agi.foundation.celestial.internals.stkgeoflux.AgTDayCount;
import agi.foundation.celestial.internals.stkgeoflux.GeomagneticFluxParameters;
import agi.foundation.celestial.internals.stkgeoflux.GeomagneticFluxSource;
import agi.foundation.celestial.internals.stkgeoflux.GeomagneticFluxType;
import agi.foundation.time.GregorianDate;
import agi.foundation.time.JulianDate;
import agi.foundation.time.TimeStandard;
import java.io.BufferedReader;
import java.io.StringReader;
import java.net.URISyntaxException;
import java.nio.file.Paths;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

@ExtendWith(LicenseExtension.class)
class SolarGeophysicalDataTest {
    private static final String ROW_DAY1 = "2000  1  1 2272  7 30 30 27 33 40 20 10  3 193  15  15  12  18  27   7   4   2  15 0.8 4 100 148.0 0 149.0 150.0 150.0 140.0 141.0";
    private static final String ROW_DAY2 = "2000  1  2 2272  7 10 13 17 20 23 27 30 33 173   4   5   6   7   9  12  15  18   9 0.8 4 100 158.0 0 159.0 160.0 160.0 141.0 142.0";

    private static JulianDate utc(int day, int hour) {
        return new GregorianDate(2000, 1, day, hour, 0, 0.0).toJulianDate();
    }

    private static String path() throws URISyntaxException {
        return Paths.get(SolarGeophysicalDataTest.class.getResource("/cssi-space-weather.txt").toURI()).toString();
    }

    private static BufferedReader lines(String... lines) {
        return new BufferedReader(new StringReader(String.join("\n", lines) + "\n"));
    }

    @Test
    void constantDataConvertsKpToAp() {
        // Bartels table nodes (the default Kp 3 and the last node, Kp 9), both ways, and the worked example between nodes.
        assertEquals(15.0, new ConstantSolarGeophysicalData().computeApValue(utc(1, 0)), 1e-12);
        assertEquals(400.0, new ConstantSolarGeophysicalData(120.0, 130.0, 9.0).computeApDailyAverage(utc(2, 0)), 1e-9);
        assertEquals(4.0, SolarGeophysicalData.calculateKpFromAp(27.0), 1e-9);
        assertEquals(5.514, SolarGeophysicalData.calculateApFromKp(1.5), 1e-3);
    }

    @Test
    void cssiFileGivesTheRowsValues() throws Exception {
        CssiSolarGeophysicalData data = CssiSolarGeophysicalData.readFromFile(path());
        // At the observation time (20:00 UTC) a day's own OBS value; the 81-day value is the centred OBS.
        assertEquals(160.0, data.computeSolarRadioFlux(utc(2, 20)), 1e-9);
        assertEquals(141.0, data.computeAverageSolarRadioFlux(utc(2, 20)), 1e-9);
        // Before the observation time the value blends from the previous day's observation:
        // 10:00 lies 14 h after 20:00 of day 1.
        assertEquals(150.0 + 10.0 * 14.0 / 24.0, data.computeSolarRadioFlux(utc(2, 10)), 1e-9);
        // The daily predicted block follows the observed one.
        assertEquals(180.0, data.computeSolarRadioFlux(utc(4, 20)), 1e-9);

        // Ap is the row's daily Ap, Kp comes from it; three-hour values are the row's, Kp snapped to thirds.
        assertEquals(15.0, data.computeApValue(utc(1, 12)), 1e-12);
        assertEquals(3.0, data.computeKpValue(utc(1, 12)), 1e-9);
        assertArrayEquals(new double[] {15, 15, 12, 18, 27, 7, 4, 2}, data.computeThreeHourApValues(utc(1, 12)), 1e-12);
        assertArrayEquals(new double[] {3, 3, 2 + 2 / 3.0, 3 + 1 / 3.0, 4, 2, 1, 1 / 3.0},
                data.computeThreeHourKpValues(utc(1, 12)), 1e-7);
    }

    @Test
    void streamHonoursTheCallersObservationTime() {
        CssiSolarGeophysicalData data = CssiSolarGeophysicalData.readFromStream(lines("DATATYPE CssiSpaceWeather", "VERSION 1.2",
                "NUM_OBSERVED_POINTS 2", "BEGIN OBSERVED", ROW_DAY1, ROW_DAY2, "END OBSERVED"), 0.0, true, false);
        // With observations at midnight, 12:00 of day 1 lies half way from day 1's to day 2's value.
        assertEquals(155.0, data.computeSolarRadioFlux(utc(1, 12)), 1e-9);
    }

    @Test
    void oneRecordFileGivesItsGeomagneticValues() {
        CssiSolarGeophysicalData data = CssiSolarGeophysicalData.readFromStream(lines("DATATYPE CssiSpaceWeather", "VERSION 1.2",
                "NUM_OBSERVED_POINTS 1", "BEGIN OBSERVED", ROW_DAY1, "END OBSERVED"));
        assertEquals(15.0, data.computeApValue(utc(1, 12)), 1e-12);
        assertEquals(2.0, data.computeThreeHourApValues(utc(1, 12))[7], 1e-12);
    }

    @Test
    void cubicSplineBlendsTheThreeHourApValuesBetweenTheirBlockMidpoints() {
        GeomagneticFluxParameters spline = new GeomagneticFluxParameters();
        spline.m_GeoFluxSrc = GeomagneticFluxSource.AG_EAS_GEO_FLUX_AP;
        spline.m_GeoFluxType = GeomagneticFluxType.AG_EAS_GEO_FLUX3HOURLY_CUBIC_SPLINE;
        SolarGeoFluxTable table = SolarGeoFluxCssiFile.readFluxTableFromStream(lines("DATATYPE CssiSpaceWeather", "VERSION 1.2",
                "NUM_OBSERVED_POINTS 2", "BEGIN OBSERVED", ROW_DAY1, ROW_DAY2, "END OBSERVED"), CssiSolarGeophysicalData.DefaultObservationTimeOfDay, true);
        table.setGeoFluxParams(spline);
        // Smoothstep s = t^2 (3 - 2t) between block midpoints: day 2 at 13:00 lies 5/6 of the way from 10:30 (Ap 7)
        // to 13:30 (Ap 9); at 00:30 it lies 2/3 of the way from day 1's 22:30 (Ap 2) to day 2's 01:30 (Ap 4).
        assertEquals(7.0 + 2.0 * 25.0 / 36.0 * (3.0 - 10.0 / 6.0), table.getAp(new AgTDayCount(utc(2, 13), TimeStandard.getCoordinatedUniversalTime())), 1e-9);
        assertEquals(2.0 + 2.0 * 4.0 / 9.0 * (3.0 - 4.0 / 3.0), table.getAp(new AgTDayCount(utc(2, 0).addSeconds(1800.0), TimeStandard.getCoordinatedUniversalTime())), 1e-9);

        // With one record the cursor stays unset: the day's first value, at any time of the day.
        SolarGeoFluxTable oneRecord = SolarGeoFluxCssiFile.readFluxTableFromStream(lines("DATATYPE CssiSpaceWeather", "VERSION 1.2",
                "NUM_OBSERVED_POINTS 1", "BEGIN OBSERVED", ROW_DAY1, "END OBSERVED"), CssiSolarGeophysicalData.DefaultObservationTimeOfDay, true);
        oneRecord.setGeoFluxParams(spline);
        assertEquals(15.0, oneRecord.getAp(new AgTDayCount(utc(1, 1), TimeStandard.getCoordinatedUniversalTime())), 1e-12);
    }

    @Test
    void malformedFileAndWrongVersionAreRefused() {
        NumberFormatException format = assertThrows(NumberFormatException.class, () -> CssiSolarGeophysicalData.readFromStream(
                lines("VERSION 1.2", "NUM_OBSERVED_POINTS 1", "BEGIN OBSERVED", ROW_DAY1, "END OBSERVED")));
        assertEquals(Localization.getCssiGeoFluxFileBadFormat(), format.getMessage());
        NumberFormatException version = assertThrows(NumberFormatException.class, () -> CssiSolarGeophysicalData.readFromStream(
                lines("DATATYPE CssiSpaceWeather", "VERSION 1.0")));
        assertEquals(Localization.getCssiGeoFluxFileBadVersion(), version.getMessage());
        NumberFormatException shortBlock = assertThrows(NumberFormatException.class, () -> CssiSolarGeophysicalData.readFromStream(
                lines("DATATYPE CssiSpaceWeather", "VERSION 1.2", "NUM_OBSERVED_POINTS 2", "BEGIN OBSERVED", ROW_DAY1)));
        assertEquals(Localization.getCssiGeoFluxFileBadFormat(), shortBlock.getMessage());
        // A file without daily rows (none at all, or monthly predictions alone) is refused on reading.
        NumberFormatException empty = assertThrows(NumberFormatException.class, () -> CssiSolarGeophysicalData.readFromStream(
                lines("DATATYPE CssiSpaceWeather", "VERSION 1.2", "NUM_OBSERVED_POINTS 0", "BEGIN OBSERVED", "END OBSERVED")));
        assertEquals(Localization.getGeoFluxDataNoContent(), empty.getMessage());
        NumberFormatException monthlyOnly = assertThrows(NumberFormatException.class, () -> CssiSolarGeophysicalData.readFromStream(
                lines("DATATYPE CssiSpaceWeather", "VERSION 1.2", "NUM_MONTHLY_PREDICTED_POINTS 1", "BEGIN MONTHLY_PREDICTED", ROW_DAY1,
                        "END MONTHLY_PREDICTED")));
        assertEquals(Localization.getGeoFluxDataNoContent(), monthlyOnly.getMessage());
    }
}
