package agi.foundation.celestial.internals;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import agi.foundation.Localization;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import org.junit.jupiter.api.Test;

/**
 * The errors MsisCommon raises for invalid input, with its own messages. (The spline values are checked through the
 * published MSIS-90 outputs in AtmosphericDensityTest, which run through them.)
 */
@SuppressWarnings("deprecation")
class MsisCommonTest {
    private static final Class<?>[] SPLINE = { double[].class, double[].class, int.class, double.class, double.class };
    private static final Class<?>[] SPLINT = { double[].class, double[].class, double[].class, int.class, double.class };

    /** Each spline routine refuses nodes that do not strictly increase; tselec refuses a short switch list. */
    @Test
    void nodesNotInOrderAndShortSwitchListsAreRefused() throws Exception {
        String message = Localization.getMsisCommonSplineNotInOrder();
        double[] y = new double[ArraySizes.MAX_SPLINE.getValue()];
        double[] repeatedFirst = { 0.0, 1.0, 1.0, 2.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0 };
        double[] decreasingInside = { 0.0, 1.0, 2.0, 1.5, 3.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0 };
        double[] repeatedLast = { 0.0, 0.0, 1.0, 1.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0 };
        assertRefused(message, "spline", SPLINE, repeatedFirst, y, 3, 0.0, 0.0);
        assertRefused(message, "spline", SPLINE, decreasingInside, y, 4, 0.0, 0.0);
        assertRefused(message, "splint", SPLINT, repeatedLast, y, y, 3, 1.0);
        assertRefused(message, "splini", SPLINT, repeatedFirst, y, y, 3, 1.5);

        IllegalStateException size = assertThrows(IllegalStateException.class,
                () -> MsisCommon.tselec(new Cswtype(1), new int[ArraySizes.SETTINGS.getValue() - 1]));
        assertEquals(Localization.getMsisCommonArraySize(), size.getMessage());
    }

    // The spline routines are private: they are reached by reflection and their exception unwrapped.
    private static void assertRefused(String message, String routine, Class<?>[] types, Object... args) throws Exception {
        Method method = MsisCommon.class.getDeclaredMethod(routine, types);
        method.setAccessible(true);
        Throwable refused = assertThrows(InvocationTargetException.class, () -> method.invoke(null, args)).getCause();
        assertEquals(IllegalStateException.class, refused.getClass());
        assertEquals(message, refused.getMessage());
    }
}
