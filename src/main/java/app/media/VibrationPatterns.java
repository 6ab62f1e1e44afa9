package app.media;

/**
 * The five vibration patterns picked by the preference "nVibrateVal" (0 to 4), and the alert pattern.
 * Arrays are off/on times in milliseconds; slot 3 is one shot of that many milliseconds.
 */
public class VibrationPatterns {
    /** Slot 0: short pulses. */
    public static final long[] PATTERN_SHORT = {0, 200, 800};
    /** Slot 1: medium pulses. */
    public static final long[] PATTERN_MEDIUM = {0, 500, 500};
    /** Slot 3: one long buzz. */
    public static final long PATTERN_LONG = 1500;

    /** Slot 2: two quick pulses, then a pause. */
    public static long[] doublePulse() {
        // Off 0, on 150, off 150, on 150, off 1000: one pass lasts 1450 ms, and the leading 0
        // starts it at once.
        return new long[] {0, 150, 150, 150, 1000};
    }

    /** Slot 4: three quick pulses, then a pause. */
    public static long[] triplePulse() {
        // Three 150 ms pulses with 150 ms gaps, then 1000 ms off: one pass lasts 1750 ms.
        return new long[] {0, 150, 150, 150, 150, 150, 1000};
    }

    /** The battery health alert: long, urgent pulses. */
    public static long[] alertPattern() {
        // Two 1000 ms buzzes, each followed by 300 ms off: one pass lasts 2600 ms.
        return new long[] {0, 1000, 300, 1000, 300};
    }
}
