/**
 * Text ids of row labels: statsRowLabels for the three statistics rows, gaugeLabels for the four
 * car-stat gauges (the third is the metric speed label; 186 replaces it in imperial units).
 */
final class LabelIds {
	static int[] statsRowLabels = {148, 149, 150};
	static int[] gaugeLabels = {183, 184, 185, 187};
}
