package mellevex.tables;

/**
 * Knows the fields (colids) of the tables a table result shows.
 */
public abstract class FieldManager
{
	/**
	 * The table of this manager that holds the field, or null when it holds none.
	 */
	public abstract String getTableName(String colid);
}
