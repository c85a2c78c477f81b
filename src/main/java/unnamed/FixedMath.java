package unnamed;

/**
 * 16.16 fixed-point arithmetic. Angles are radians in 16.16.
 */
public final class FixedMath {

    private static final int PI = 205887;
    private static final int HALF_PI = 102944;

    private FixedMath() {}

    public static int mul(int a, int b) {
        // The long product keeps all 32 fractional bits: mul(98304, 131072) is 1.5 * 2.0 = 196608.
        return (int)(((long)a * b) >> 16);
    }

    /**
     * The 16.16 quotient a / b.
     */
    public static int div(int a, int b) {
        if(b == 0) {
            // Results are clamped to ±Integer.MAX_VALUE and never MIN_VALUE, so they negate
            // without overflow. 0 / 0 gives MAX_VALUE.
            return a < 0 ? -Integer.MAX_VALUE : Integer.MAX_VALUE;
        }
        long q = ((long)a << 16) / b;
        if(q > Integer.MAX_VALUE) {
            return Integer.MAX_VALUE;
        }
        return q < -Integer.MAX_VALUE ? -Integer.MAX_VALUE : (int)q;
    }

    /**
     * a at t = 0, b at t = 1.0 (65536).
     */
    public static int lerp(int a, int b, int t) {
        return a + mul(b - a, t);
    }

    public static int sqrt(int a) {
        if(a <= 0) {
            return 0;
        }
        // Shifting in 16 more bits makes the integer root a 16.16 value: 4.0 (262144) gives
        // 131072, which is 2.0.
        long n = (long)a << 16;
        long r = (long)Math.sqrt(n);
        // These loops bring the double root to the exact floor.
        while(r * r > n) {
            r--;
        }
        while((r + 1) * (r + 1) <= n) {
            r++;
        }
        return (int)r;
    }

    public static int sin(int angle) {
        // Java's % keeps the dividend's sign, hence the add below.
        angle %= PI << 1;
        if(angle < 0) {
            angle += PI << 1;
        }
        if(angle > PI) {
            return -sin(angle - PI);
        }
        if(angle > HALF_PI) {
            angle = PI - angle;
        }
        // Taylor series to x^7 on 0..pi/2.
        int x2 = mul(angle, angle);
        int term = angle;
        int sum = angle;
        for(int k = 2; k <= 6; k += 2) {
            // The divisors 6, 20 and 42 build 3!, 5! and 7!.
            term = -mul(term, x2) / (k * (k + 1));
            sum += term;
        }
        return sum;
    }

    public static int cos(int angle) {
        return sin(angle + HALF_PI);
    }

    /**
     * Scales the 2D vector v[0], v[1] to length 1.0.
     */
    public static void normalize(int[] v) {
        int len = sqrt(mul(v[0], v[0]) + mul(v[1], v[1]));
        if(len != 0) {
            v[0] = div(v[0], len);
            v[1] = div(v[1], len);
        }
    }

    /**
     * Writes into out the vector v turned a quarter turn, its right-hand perpendicular.
     */
    public static void rotate(int[] v, int[] out) {
        // Saving x first lets out be v itself.
        int x = v[0];
        out[0] = v[1];
        out[1] = -x;
    }
}
