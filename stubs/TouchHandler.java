/*
 * Stand-in for the touch half of the promotion module (see Dialog): with no promotion shown,
 * touches sent to it are ignored.
 */
final class TouchHandler {
	static void pointerPressed(int x, int y) {
	}

	static void pointerReleased(int x, int y) {
	}

	static void pointerDragged(int x, int y) {
	}
}
