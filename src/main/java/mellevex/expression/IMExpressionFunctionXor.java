package mellevex.expression;

/**
 * a ^ b: true when an odd number of two or more booleans are true.
 */
public class IMExpressionFunctionXor extends IMExpressionFunctionOr {

	public IMExpressionFunctionXor() {
		m_name = "Xor";
		m_operator = "XOR";
	}

	protected boolean combine(boolean a, boolean b) {
		return a != b;
	}
}
