package app.media;

/**
 * The five vibration patterns picked by the preference "nVibrateVal" (0 to 4), and the alert pattern.
 * Each caller names the slots its own way; the aliases below point at the same five patterns.
 * Arrays are off/on times in milliseconds; slot 3 is one shot of that many milliseconds.
 */
public class VibrationPatterns {
    /** Slot 0: short pulses. */
    public static final long[] DEFAULT_PATTERN = {0, 200, 800};
    /** Slot 1: medium pulses. */
    public static final long[] ALTERNATE_PATTERN = {0, 500, 500};
    /** Slot 3: one long buzz. */
    public static final long ONE_SHOT = 1500;

    public static final long[] defaultPattern = DEFAULT_PATTERN;
    public static final long[] PATTERN_SHORT = DEFAULT_PATTERN;
    public static final long[] SHORT = DEFAULT_PATTERN;

    public static final long[] shortPattern = ALTERNATE_PATTERN;
    public static final long[] PATTERN_MEDIUM = ALTERNATE_PATTERN;
    public static final long[] MEDIUM = ALTERNATE_PATTERN;

    public static final long longPattern = ONE_SHOT;
    public static final long PATTERN_LONG = ONE_SHOT;
    public static final long LONG = ONE_SHOT;

    /** Slot 2: two quick pulses, then a pause. */
    public static long[] buildAlternatePattern() {
        return new long[] {0, 150, 150, 150, 1000};
    }

    /** Slot 4: three quick pulses, then a pause. */
    public static long[] buildPattern() {
        return new long[] {0, 150, 150, 150, 150, 150, 1000};
    }

    public static long[] createPatternB() {
        return buildAlternatePattern();
    }

    public static long[] getCustomPattern() {
        return buildAlternatePattern();
    }

    public static long[] doublePulse() {
        return buildAlternatePattern();
    }

    public static long[] createPatternA() {
        return buildPattern();
    }

    public static long[] getAlternatePattern() {
        return buildPattern();
    }

    public static long[] triplePulse() {
        return buildPattern();
    }

    /** The battery health alert: long, urgent pulses. */
    public static long[] alertPattern() {
        return new long[] {0, 1000, 300, 1000, 300};
    }
}
