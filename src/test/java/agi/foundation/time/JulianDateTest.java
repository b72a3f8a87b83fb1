/*
 * Checks the library's time rules through examples: UTC-to-TAI offsets on either side of a leap
 * second, day and second carry in seconds arithmetic, equality across time standards, and round
 * trips between calendar and Julian dates. The helper turns two split day-plus-seconds values into
 * one seconds offset.
 */
package agi.foundation.time;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The time rules the rest of the library rests on.
 */
public class JulianDateTest {
	private static final TimeStandard UTC = TimeStandard.getCoordinatedUniversalTime();
	private static final TimeStandard TAI = TimeStandard.getInternationalAtomicTime();

	@Test
	public void utcToTaiAcrossTheLastLeapSecond() {
		JulianDate before = new GregorianDate(2016, 12, 31, 23, 59, 59.0).toJulianDate();
		JulianDate after = new GregorianDate(2017, 1, 1, 0, 0, 0.0).toJulianDate();
		// The offset is 36 s just before the leap second and 37 s from midnight on.
		assertEquals(36.0, secondsOfDayDifference(before), 1e-9);
		assertEquals(37.0, secondsOfDayDifference(after), 1e-9);
		// One UTC second on the clock, two seconds of elapsed time.
		assertEquals(2.0, before.secondsDifference(after), 1e-9);
		assertEquals(2451545.0, TimeConstants.J2000.getTotalDays(), 0.0);
	}

	/**
	 * Combines whole days and seconds of day. For example, UTC day D at 86399 s mapped to TAI day
	 * D+1 at 35 s gives 86400 + 35 - 86399 = 36.
	 */
	private static double secondsOfDayDifference(JulianDate utc) {
		JulianDate tai = utc.toTimeStandard(TAI);
		return (tai.getDay() - utc.getDay()) * 86400.0 + tai.getSecondsOfDay() - utc.getSecondsOfDay();
	}

	@Test
	public void secondsDifferenceIsOtherMinusThis() {
		JulianDate date = new JulianDate(2455000, 100.0, TAI);
		JulianDate later = date.addSeconds(90000.0);
		assertEquals(90000.0, date.secondsDifference(later), 1e-9);
		assertEquals(90000.0, JulianDate.subtract(later, date).getTotalSeconds(), 1e-9);
		assertTrue(JulianDate.greaterThan(later, date) && JulianDate.lessThan(date, later));
		// 100 + 90000 = 90100 s, so one full 86400 s day carries into the day number and 3700 s
		// remain.
		assertEquals(2455001, later.getDay());
		assertEquals(3700.0, later.getSecondsOfDay(), 1e-9);
		// equals matches the same instant in different standards, while isIdentical does not.
		assertTrue(JulianDate.equals(date, date.toTimeStandard(UTC)));
		assertTrue(!date.isIdentical(date.toTimeStandard(UTC)));
	}

	@Test
	public void gregorianRoundTripAndDayOfYear() {
		GregorianDate date = new GregorianDate(2024, 3, 1, 6, 30, 15.25);
		// 2024 is a leap year, so 31 + 29 + 1 = 61, against 60 in 2023.
		assertEquals(61, date.getDayOfYear());
		assertEquals(60, new GregorianDate(2023, 3, 1, 0, 0, 0.0).getDayOfYear());
		// 2000 is divisible by 400, so it is a leap year.
		assertEquals(366, new GregorianDate(2000, 12, 31, 0, 0, 0.0).getDayOfYear());
		GregorianDate back = new GregorianDate(date.toJulianDate());
		assertEquals(2024, back.getYear());
		assertEquals(3, back.getMonth());
		assertEquals(1, back.getDay());
		assertEquals(6, back.getHour());
		assertEquals(30, back.getMinute());
		assertEquals(15.25, back.getSecond(), 1e-6);
		// Julian days begin at noon.
		assertEquals(2451544.5, new GregorianDate(2000, 1, 1, 0, 0, 0.0).toJulianDate().getTotalDays(), 0.0);
		// J2000 is noon in Terrestrial Time, since Julian days begin at noon.
		GregorianDate j2000 = TimeConstants.J2000.toGregorianDate(TimeStandard.getTerrestrialTime());
		assertEquals(12, j2000.getHour());
		assertEquals(0.0, j2000.getSecond(), 1e-9);
	}
}
