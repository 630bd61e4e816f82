// Shared integer constants
interface SoundKeys {

	/**
	 * The values are used by other classes, not inside this interface.
	 */
	int[] keys = { -64, 75, 64, 118 };
}
