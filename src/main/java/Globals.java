/**
 * Eight coordinate pairs that loadLevel allocates, zeroed, for each level it loads; nothing reads them.
 */
final class Globals {
	static int[][] slotCoords;
}
