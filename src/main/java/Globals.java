/**
 * Coordinate pairs that loadLevel sets up, one per slot, for each level it loads.
 */
final class Globals {
	static int[][] slotCoords;
}
