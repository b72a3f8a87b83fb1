package agi.foundation.celestial;

/** Which corrections are applied to the vectors from a target point to the radiating and occluding bodies. */
public enum RadiationVectorType {
    /** The apparent direction: corrected for the light-time delay and for aberration. */
    CORRECT_FOR_LIGHT_TIME_DELAY_AND_ABERRATION,
    /** The true (geometric) displacement at the same instant, without corrections. */
    TRUE_POSITION
}
