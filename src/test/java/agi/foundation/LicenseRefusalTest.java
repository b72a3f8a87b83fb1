/*
 * Runs without LicenseExtension, so the real licence check applies and refuses the
 * orbit-propagation module.
 */
package agi.foundation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import agi.foundation.celestial.SphericalHarmonicGravityModel;
import java.io.BufferedReader;
import java.io.StringReader;
import org.junit.jupiter.api.Test;

/** Without the test extension the licence check stays in force and refuses every job. */
class LicenseRefusalTest {
    @Test
    void jobsAreRefusedWithoutALicence() {
        // The refusal carries the localized missing-licence message.
        IllegalStateException refused = assertThrows(IllegalStateException.class, () -> ComponentLibrary.getOrbitPropagation().validateLicense());
        assertEquals(Localization.getOrbitPropagationLicenseMissing(), refused.getMessage());
        // Reading a gravity model also checks the licence, so it is refused even with empty input.
        assertThrows(IllegalStateException.class, () -> SphericalHarmonicGravityModel.readFrom(new BufferedReader(new StringReader(""))));
    }
}
