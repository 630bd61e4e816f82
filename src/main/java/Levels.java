/**
 * Tables of the garage hub and the one-on-one race. hubLabels are the text ids of the hub's
 * entries (cars, upgrades, race); the first two also label the rows of the two-row garage menu;
 * rewards is the cash a won one-on-one race adds, by reward index.
 */
final class Levels {
	static int[] hubLabels = {139, 142, 140};
	static int[] rewards = {500};
}
