/*
 * Fixed-point arithmetic in 16.16 form; products and quotients are widened to long before
 * shifting.
 */
package unnamed;

// 16.16 fixed point helpers, 65536 = 1.0; angles for rotate and wrapAngle are in radians
public final class MathUtil {

    public static final int FULL_TURN = 411775;

    public static float toFloat(int x) {
        return x / 65536f;
    }

    public static int toFixed(float f) {
        return (int) (f * 65536f);
    }

    public static int multiply(int a, int b) {
        // Example: 3.0 (196608) times 0.5 (32768) is 6442450944 >> 16 = 98304, which is 1.5.
        return (int) (((long) a * b) >> 16);
    }

    public static int div(int a, int b) {
        return (int) (((long) a << 16) / b);
    }

    // fraction of v between lo and hi, clamped to 0..1
    public static int ratio(int lo, int hi, int v) {
        if (v <= lo)
            return 0;
        if (v >= hi)
            return 65536;
        // Plain ints give a 16.16 result: ratio(10, 20, 15) = (5 << 16) / 10 = 32768, one half.
        return div(v - lo, hi - lo);
    }

    public static int sign(int x) {
        return x > 0 ? 1 : x < 0 ? -1 : 0;
    }

    public static int wrapAngle(int a) {
        // Java's % keeps the sign, so -1 stays -1 and is moved up to FULL_TURN - 1.
        a %= FULL_TURN;
        return a < 0 ? a + FULL_TURN : a;
    }

    public static void rotate(int x, int y, int[] out, int angle) {
        double rad = toFloat(angle);
        int cos = toFixed((float) Math.cos(rad));
        int sin = toFixed((float) Math.sin(rad));
        out[0] = multiply(x, cos) - multiply(y, sin);
        out[1] = multiply(x, sin) + multiply(y, cos);
    }

    // whole units of a 16.16 value
    public static int toUnits(int fixed) {
        // The arithmetic shift floors, so -0.5 (-32768) gives -1.
        return fixed >> 16;
    }
}
