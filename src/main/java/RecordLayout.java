/**
 * Byte offsets of the blocks in record 1 of the "F5" store that saveState writes and loadState
 * reads. Bytes 0 to 6 and the medal rows at 7 are fixed by those methods; the blocks follow one
 * another in the order saveState writes them, sized for 7 worlds of 5 events and 11 cars.
 */
final class RecordLayout {
	/** objectiveTicks: 7 worlds x 5 events x 2 bytes */
	static final int objectiveTicksOffset = 7 + 7 * 5;
	/** records: 7 worlds x 5 events, big-endian ints */
	static final int recordsOffset = objectiveTicksOffset + 7 * 5 * 2;
	/** chosenOptions: 11 cars x 8 bytes */
	static final int optionsOffset = recordsOffset + 7 * 5 * 4;
	/** achievedFlags: 11 cars x 8 x 4 bytes */
	static final int achievedOffset = optionsOffset + 11 * 8;
	/** availability: 7 worlds x 5 events */
	static final int availabilityOffset = achievedOffset + 11 * 8 * 4;
	static final int flagsOffset = availabilityOffset + 7 * 5;
	/** flagArray: one byte per car */
	static final int flagsLength = 11;
	static final int frameIndexOffset = flagsOffset + flagsLength;
	static final int coinsOffset = frameIndexOffset + 4;
	static final int coinsSpentOffset = coinsOffset + 4;
	static final int stagesClearedOffset = coinsSpentOffset + 4;
	static final int raceSelectionOffset = stagesClearedOffset + 4;
	static final int cheatTrackOffset = raceSelectionOffset + 6;
	static final int tutorialAskedOffset = cheatTrackOffset + 1;
	static final int hasPlayedOffset = tutorialAskedOffset + 1;
	static final int recordLength = hasPlayedOffset + 1;
}
