/**
 * Colour the stage screen sets, by world, before drawing the world's picture; nothing is filled with it.
 */
final class Palette {
	static int[] colors = {0x3A6EA5, 0xC2873A, 0x4E8F3A, 0x8A3A3A, 0x6A4E8F, 0x3A8A8A, 0x8F8F3A};
}
