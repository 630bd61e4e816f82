/**
 * Text ids of row labels: values for the three statistics rows, ids for the four car-stat gauges
 * (the third is the metric speed label; 186 replaces it in imperial units).
 */
final class LabelIds {
	static int[] values = {148, 149, 150};
	static int[] ids = {183, 184, 185, 187};
}
