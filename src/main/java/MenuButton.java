import java.util.Vector;

/**
 * One touch area in GameCanvas's button queues. A plain button (type 0) covers its own rectangle;
 * a parent (type 1, made by addParentButton) covers nothing itself and holds the rows that
 * addChildItem adds, each a plain button with the parent's id, highlight id, key and style.
 */
final class MenuButton {
	/**
	 * Index, inside its parent's children, of the row hit by the last contains call on a parent;
	 * -1 when no row is hit. applyTouchSelection copies it into the screen's cursor.
	 */
	static int selectedIndex = -1;

	int id;
	int type;
	int highlightId;
	int keyCode;
	int style;
	/** left, top, right, bottom; -1 while a parent has no row yet */
	int[] bounds;
	Vector children;

	MenuButton(int unused, int unused2, int id, int x, int y, int w, int h, int highlightId, int keyCode, int style) {
		this.id = id;
		this.highlightId = highlightId;
		this.keyCode = keyCode;
		this.style = style;
		bounds = new int[] {x, y, x + w, y + h};
	}

	MenuButton(int unused, int id, int highlightId, int keyCode, int style) {
		this.id = id;
		type = 1;
		this.highlightId = highlightId;
		this.keyCode = keyCode;
		this.style = style;
		bounds = new int[] {-1, -1, -1, -1};
		children = new Vector();
	}

	boolean contains(int x, int y) {
		if (type == 1) {
			// Screens that register their rows again on every frame add them again to the same
			// parent, so the first row that holds the point is the one that counts.
			for (int i = 0; i < children.size(); i++) {
				if (((MenuButton) children.elementAt(i)).contains(x, y)) {
					selectedIndex = i;
					return true;
				}
			}
			return false;
		}
		return x >= bounds[0] && x < bounds[2] && y >= bounds[1] && y < bounds[3];
	}
}
