package mellevex.tables;

/**
 * What an ActionCell offers for the value of its field in a row (e.g. a link or a button).
 */
public abstract class Action
{
	/**
	 * The action as HTML for the row whose field has the value.
	 */
	public abstract String getPrintable(String value);
}
