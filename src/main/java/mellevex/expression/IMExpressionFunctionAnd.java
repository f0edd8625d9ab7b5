package mellevex.expression;

/**
 * a & b: true when all of two or more booleans are true.
 */
public class IMExpressionFunctionAnd extends IMExpressionFunctionOr {

	public IMExpressionFunctionAnd() {
		m_name = "And";
		m_operator = "AND";
	}

	protected boolean combine(boolean a, boolean b) {
		return a && b;
	}
}
