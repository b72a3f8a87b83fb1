package agi.foundation;

/**
 * Entry point of the library's licensing. No licence can be installed, so every licence check refuses.
 */
public final class ComponentLibrary {
    private ComponentLibrary() {
    }

    private static final LicensedModule s_orbitPropagation = new LicensedModule();

    /**
     * Gets the licensed module for orbit propagation.
     * @return The module whose licence guards the orbit propagation types.
     */
    public static LicensedModule getOrbitPropagation() {
        return s_orbitPropagation;
    }

    /**
     * A part of the library that requires a licence.
     */
    public static final class LicensedModule {
        private LicensedModule() {
        }

        /**
         * Checks that a valid licence for this module is installed. None can be installed, so this
         * always throws.
         * @throws IllegalStateException Always: no valid licence is installed.
         */
        public void validateLicense() {
            throw new IllegalStateException(Localization.getOrbitPropagationLicenseMissing());
        }
    }
}
