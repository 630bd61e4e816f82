// Four integer constants that nothing reads
interface SoundKeys {

	/**
	 * No class refers to SoundKeys or these values.
	 */
	int[] keys = { -64, 75, 64, 118 };
}
