/**
 * Random values for skill damage and the sprite jitter.
 */
public class Rng {
	/** Pixels sprite 66 in room 9 is lifted by; the world rolls it every frame. */
	public static int yOffset = 0;

	/**
	 * Sum of n dice of 5 to 15. roll(1) gives 5..15 and roll(2) gives 10..30.
	 */
	public static int roll(int n) {
		int sum = 0;
		for (int i = 0; i < n; i++) {
			sum += GameUtil.random(5, 16);
		}
		return sum;
	}
}
