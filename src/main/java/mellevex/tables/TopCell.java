package mellevex.tables;

/**
 * A cell above the header row of a table, spanning its columns.
 */
public abstract class TopCell
{
	/**
	 * The cell, spanning the given number of columns.
	 */
	public abstract String getPrintable(int columns);
}
