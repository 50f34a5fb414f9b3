/*
 * Mutable column and row pair; Icons also creates one to locate resources.
 */
package unnamed;

public class Point {
	public int column = 0;
	public int row = 0;

	public Point(int column, int row) {
		this.column = column;
		this.row = row;

	}

	public Point() {
		column = 0;
		row = 0;
	}

}
