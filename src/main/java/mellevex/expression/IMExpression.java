package mellevex.expression;

/**
 * A node of an evaluated formula: its type (number, string, datetime, interval, boolean), the SQL
 * text, the formula text of a leaf and the value, as far as the mode builds them.
 */
public class IMExpression {

	protected String m_type = null;
	protected String m_sql = null;
	protected String m_formula = null;
	protected String m_value = null;

	public IMExpression(String type) {
		m_type = type;
	}

	public IMExpression(String type, String sql) {
		m_type = type;
		m_sql = sql;
	}

	public IMExpression(String type, String sql, String formula) {
		m_type = type;
		m_sql = sql;
		m_formula = formula;
	}

	public IMExpression(String type, String sql, String formula, String value) {
		m_type = type;
		m_sql = sql;
		m_formula = formula;
		m_value = value;
	}

	public String getType() {
		return m_type;
	}

	public String getSQL() {
		return m_sql;
	}

	public void setSQL(String sql) {
		m_sql = sql;
	}

	public String getFormula() {
		return m_formula;
	}

	public String getValue() {
		return m_value;
	}
}
