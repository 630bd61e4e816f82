/**
 * Tables of the garage hub and the one-on-one race. ids are the labels of the hub's entries
 * (cars, upgrades, race), which also head the two-row garage menu; rewards is the cash a won
 * one-on-one race adds, by reward index.
 */
final class Levels {
	static int[] ids = {139, 142, 140};
	static int[] rewards = {500};
}
