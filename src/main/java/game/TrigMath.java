package game;

import java.util.Random;

public final class TrigMath {
  private static Random random =
    new Random(System.currentTimeMillis());

  /**
   * 16.16 fixed point, e.g. toFixed(3) = 196608.
   */
  public static int toFixed(int a) {
    return (a << 16);
  }

  /**
   * Rounds toward negative infinity: -98304 (-1.5) gives -2.
   */
  public static int fromFixed(int a) {
    return (a >> 16);
  }

  /**
   * Inclusive of both ends: for (2, 5) the remainder lies in -3..3, abs gives 0..3, plus 2 gives
   * 2..5. max must be at least min; max == min - 1 divides by zero.
   */
  public static final int randomRange(int min, int max) {
    return Math.abs(random.nextInt() % (max - min + 1)) + min;
  }

  // Trigonometric tables for 16.16 fixed-point arithmetic

  public static final int[] sinTable = new int[] {
    0, 1143, 2287, 3429, 4571, 5711, 6850, 7986, 9120,
    10252, 11380, 12504, 13625, 14742, 15854, 16961,
    18064, 19160, 20251, 21336, 22414, 23486, 24550,
    25606, 26655, 27696, 28729, 29752, 30767, 31772,
    32767, 33753, 34728, 35693, 36647, 37589, 38521,
    39440, 40347, 41243, 42125, 42995, 43852, 44695,
    45525, 46340, 47142, 47929, 48702, 49460, 50203,
    50931, 51643, 52339, 53019, 53683, 54331, 54963,
    55577, 56175, 56755, 57319, 57864, 58393, 58903,
    59395, 59870, 60326, 60763, 61183, 61583, 61965,
    62328, 62672, 62997, 63302, 63589, 63856, 64103,
    64331, 64540, 64729, 64898, 65047, 65176, 65286,
    65376, 65446, 65496, 65526, 65536 };

  public static final int[] cosTable = new int[] {
    65536, 65526, 65496, 65446, 65376, 65286, 65176, 65047,
    64898, 64729, 64540, 64331, 64103, 63856, 63589, 63302,
    62997, 62672, 62328, 61965, 61583, 61183, 60763, 60326,
    59870, 59395, 58903, 58393, 57864, 57319, 56755, 56175,
    55577, 54963, 54331, 53683, 53019, 52339, 51643, 50931,
    50203, 49460, 48702, 47929, 47142, 46340, 45525, 44695,
    43852, 42995, 42125, 41243, 40347, 39440, 38521, 37589,
    36647, 35693, 34728, 33753, 32768, 31772, 30767, 29752,
    28729, 27696, 26655, 25606, 24550, 23486, 22414, 21336,
    20251, 19160, 18064, 16961, 15854, 14742, 13625, 12504,
    11380, 10252, 9120, 7986, 6850, 5711, 4571, 3429, 2287,
    1143, 0 };

  /**
   * Indexed by whole degree with values scaled by 65536; the final -1 is a marker that
   * findTanIndex never reads.
   */
  public static final int[] tanTable = new int[] {
    0, 1143, 2288, 3434, 4582, 5733, 6888, 8046, 9210,
    10379, 11555, 12738, 13930, 15130, 16339, 17560, 18792,
    20036, 21293, 22565, 23853, 25156, 26478, 27818, 29178,
    30559, 31964, 33392, 34846, 36327, 37837, 39378, 40951,
    42559, 44204, 45888, 47614, 49384, 51202, 53070, 54991,
    56969, 59008, 61113, 63287, 65535, 67864, 70278, 72785,
    75390, 78102, 80930, 83882, 86969, 90202, 93595, 97161,
    100916, 104879, 109070, 113511, 118230, 123255, 128621,
    134368, 140542, 147196, 154393, 162207, 170727, 180058,
    190330, 201699, 214358, 228551, 244583, 262850, 283867,
    308322, 337153, 371673, 413778, 466312, 533747, 623533,
    749079, 937208, 1250501, 1876705, 3754554, -1 };

  /**
   * Returns the sine of the given angle in degrees. The
   * result is a fixed-point number.
   */
  public static int sin(int degrees) {
    // Normalize `degrees' to the range [0; 360)
    degrees = degrees % 360;
    // Java's % keeps the dividend's sign, so -30 becomes 330 and degrees ends in 0..359; sin(-30)
    // gives -sinTable[30] = -32767.
    if (degrees < 0) degrees = 360 + degrees;

    int coeff = 1;

    if (degrees > 90 && degrees <= 180) {
      coeff = 1;
      // sin(180 - angle) = sin(angle)
      degrees = 180 - degrees;
    }
    else if (degrees > 180 && degrees <= 270) {
      coeff = -1;
      // sin(180 + angle) = -sin(angle)
      degrees = degrees - 180;
    }
    else if (degrees > 270 && degrees <= 360) {
      coeff = -1;
      // sin(360 - angle) = -sin(angle)
      degrees = 360 - degrees;
    }

    return (coeff * sinTable[degrees]);
  }

  /**
   * Returns the cosine of the given angle in degrees. The
   * result is a fixed-point number.
   */
  public static int cos(int degrees) {
    // Normalize `degrees' to the range [0; 360)
    degrees = degrees % 360;
    if (degrees < 0) degrees = 360 + degrees;

    int coeff = 1;

    if (degrees > 90 && degrees <= 180) {
      coeff = -1;
      // cos(180 - angle) = -cos(angle)
      degrees = 180 - degrees;
    }
    else if (degrees > 180 && degrees <= 270) {
      coeff = -1;
      // cos(180 + angle) = -cos(angle)
      degrees = degrees - 180;
    }
    else if (degrees > 270 && degrees <= 360) {
      coeff = 1;
      // cos(360 - angle) = cos(angle)
      degrees = 360 - degrees;
    }

    return (coeff * cosTable[degrees]);
  }

  /**
   * Returns the tangent of the given angle in degrees. The
   * result is a fixed-point number.
   */
  public static int tan(int degrees) {
    // Normalize `degrees' to the range [0; 360)
    degrees = degrees % 360;
    if (degrees < 0) degrees = 360 + degrees;

    int coeff = 1;

    if (degrees > 90 && degrees <= 180) {
      coeff = -1;
      // tan(180 - angle) = -tan(angle)
      degrees = 180 - degrees;
    }
    else if (degrees > 180 && degrees <= 270) {
      coeff = 1;
      // tan(180 + angle) = tan(angle)
      degrees = degrees - 180;
    }
    else if (degrees > 270 && degrees <= 360) {
      coeff = -1;
      // tan(360 - angle) = -tan(angle)
      degrees = 360 - degrees;
    }

    // Covers 89, 90, 91, 269, 271 and the like. -1 cannot be a real result, since the smallest
    // nonzero entry is 1143.
    if (degrees > 88) // angles above 88 degrees are not supported
      return -1;

    return (coeff * tanTable[degrees]);
  }

  /**
   * Returns the angle (in degrees) of the 2-D vector (x, y),
   * measured from the ``y'' direction.
   */
  public static int angleOf(long x, long y) {
    int deg = 0;

    if (x == 0)
      deg = 0;
    else if (y == 0)
      deg = 90;
    else {
      // The ratio is the tangent in 16.16; shifting the long avoids int overflow. The lookup
      // floors to a whole degree, e.g. (1, 1) gives 65536 and index 45.
      deg = findTanIndex((Math.abs(x) << 16) /
                               Math.abs(y));
    }

    // Angles run clockwise from +y toward +x: (1,1) 45, (1,-1) 135, (-1,-1) 225, (-1,1) 315. With
    // x == 0, y > 0 gives 0 and y <= 0, including the zero vector, gives 180.
    if (x > 0) {
      if (y > 0)
        return deg;
      else
        return 180 - deg;
    } else {
      if (y > 0)
        return (360 - deg) % 360;
      else
        return 180 + deg;
    }
  }

  /**
   * The fallback 45 is reached only for negative input, which angleOf never passes.
   */
  private static int findTanIndex(long tan) {
    // Search the table intervals
    for (int i = 0; i < 89; i++) {
      if (tan >= tanTable[i] && tan < tanTable[i + 1])
        return i;
    }

    // Last index
    if (tan >= tanTable[89])
      return 89;

    // Fallback
    return 45;
  }

  /**
   * Computes the integer square root of the given number.
   */
  public static final long sqrt(long n) {
    // Returns floor(sqrt(n)) for 0 <= n < 2^62, e.g. sqrt(10) = 3; negative n gives 0.
    long t = 0; // temporary variable
    long q = 0; // result
    long r = n; // remainder
    long h = 0x40000000L;
    long b = 30; // highest bit number

    do {
      // Since h == 2^b, t is 2qh + h², so the test means (q + h)² <= n.
      if (r >= (t = ((q << 1) + h << b--))) {
        r -= t;
        q += h;
      }
    } while ((h >>= 1)>0);

    return (int)q;
  }
}
