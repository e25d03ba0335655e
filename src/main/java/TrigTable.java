/**
 * Fixed-point trigonometry built on a 91-entry quarter-wave table that the static initializer
 * fills once. sinDegrees and cosDegrees map any whole-degree angle from -720 upward onto the table
 * by symmetry, scaled by 256. sinFixed and cosFixed take angles in 1/128 degree and interpolate
 * between neighbouring whole degrees through those two methods.
 */
public class TrigTable {

	private static int[] sineTable = new int[91];

	// Builds a quarter-wave sine table (scaled by 256) with a rotation recurrence
	static {
		int angle = 0;
		int amplitude = 1 << 15;
		int velocity = amplitude;
		// 65536 * 31415 / 360 / 10000 = 571, about 32768 * pi / 180, which is one degree of
		// rotation in 2^15 fixed point; the product 2,058,813,440 still fits in an int.
		int step = 2 * amplitude * 31415 / 360 / 10000;
		for (int i = 0; i <= 90; i++) {

			// angle is in 2^15 scale, so the shift by 7 stores it in 256 scale; entry 90 is
			// roughly 256.
			sineTable[i] = angle >> 7;

			velocity -= ((angle * step) >> 15);

			angle += ((velocity * step) >> 15);
		}
	}

	public static int sinDegrees(int degrees) {
		// Adding 720 keeps the modulus non-negative for inputs down to -720; e.g. 200 falls in the
		// third quadrant and returns -sineTable[20].
		degrees = (degrees + 720) % 360;
		int result;

		if (degrees < 90) {

			result = sineTable[degrees];
		} else if (degrees < 180) {

			result = sineTable[180 - degrees];
		} else if (degrees < 270) {

			result = -(sineTable[degrees - 180]);
		} else {

			result = -(sineTable[360 - degrees]);
		}

		return result;
	}

	public static int cosDegrees(int degrees) {
		degrees = (degrees + 720) % 360;
		int result;

		if (degrees < 90) {
			// Uses cos d = sin(90 - d) and its quadrant variants; e.g. 100 returns -sineTable[10].
			result = sineTable[90 - degrees];
		} else if (degrees < 180) {
			result = -(sineTable[degrees - 90]);
		} else if (degrees < 270) {
			result = -(sineTable[270 - degrees]);
		} else {
			result = sineTable[degrees - 270];
		}
		return result;
	}

	private static final int FP = 7;

	// Argument in 1/128 degree units; interpolates between whole degrees
	public static int sinFixed(int fp_degrees) {

		if (fp_degrees < 0) {
			fp_degrees += 360 * 128;
		}

		// The low 7 bits are the fraction of a degree; e.g. 11584 gives intHigh 90 and fraction
		// 64, halfway between sin 90 and sin 91.
		int fraction = fp_degrees % (1 << FP);

		int intHigh = (fp_degrees >> FP);

		// Wraps 359 to 0 for the upper neighbour; intHigh itself may exceed 359 because sinDegrees
		// reduces it.
		int intLow = (intHigh + 1) % 360;

		// The weights sum to 128 and the >>1 halves that, so the result is scaled by 128*256/2 =
		// 16384 rather than 256.
		int result = ((((1 << FP) - fraction) * sinDegrees(intHigh) + fraction
				* sinDegrees(intLow)) >> 1);
		return result;
	}

	public static int cosFixed(int fp_degrees) {

		if (fp_degrees < 0) {
			fp_degrees += 360 * 128;
		}

		int fraction = fp_degrees % (1 << FP);

		int intHigh = (fp_degrees >> FP);

		int intLow = (intHigh + 1) % 360;

		int result = ((((1 << FP) - fraction) * cosDegrees(intHigh) + fraction
				* cosDegrees(intLow)) >> 1);
		return result;
	}

}
