/*
 * Stand-in for the pause menu's link thread of the promotion module (see Dialog): with no
 * promotion available it has no link to open and ends at once.
 */
final class GameThread implements Runnable {
	public void run() {
	}
}
