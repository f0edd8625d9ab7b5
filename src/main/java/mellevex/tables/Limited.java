package mellevex.tables;

/**
 * A result that may hold fewer rows than match its filters.
 */
public interface Limited
{
	/**
	 * The fields whose values tell the rows apart.
	 */
	public String[] getIDFields();

	/**
	 * The most rows the result holds, -1 when it sets no limit itself.
	 */
	public int getLimit();

	/**
	 * Whether the result holds every row that matches its filters.
	 */
	public boolean isComplete();

	/**
	 * Whether the limit applies where the rows are collected, not to the rows the result holds.
	 */
	public boolean isPostLimit();
}
