/*
 * Combines two or more booleans with one operator. Subclasses change only m_name, m_operator and
 * combine: And and Xor. getSQL joins the operands with the operator inside one pair of
 * parentheses. getValue folds combine from left to right over the "1"/"0" values.
 */
package mellevex.expression;

import mellevex.exception.IMException;

/**
 * a | b: true when any of two or more booleans is true. And and Xor differ only in their operator.
 */
public class IMExpressionFunctionOr extends IMExpressionFunction {

	/**
	 * Used in error messages only. Subclasses overwrite it in their constructors.
	 */
	protected String m_name = "Or";
	protected String m_operator = "OR";

	public IMExpressionFunctionOr() { }

	public IMExpression getResult(IMExpressionContext ctx, IMExpression[] parms) throws IMException {
		// At least two operands are required, so a single operand fails instead of passing
		// through.
		if (parms.length < 2)
			throw new IMException("Function '" + m_name + "' called with " + parms.length + " parameters");
		for (int i = 0; i < parms.length; i++) {
			if (!"boolean".equals(parms[i].getType()))
				throw new IMException("Function '" + m_name + "' called with illegal type: " + parms[i].getType());
		}
		return new IMExpression("boolean");
	}

	public IMExpression getSQL(IMExpressionContext ctx, IMExpression[] parms) throws IMException {
		IMExpression res = getResult(ctx, parms);
		// Three operands give " ( a OR b OR c ) ". The outer parentheses keep the chain together
		// inside larger SQL.
		String sql = " ( " + parms[0].getSQL();
		for (int i = 1; i < parms.length; i++) {
			sql += " " + m_operator + " " + parms[i].getSQL();
		}
		return new IMExpression(res.getType(), sql + " ) ");
	}

	/**
	 * For Xor with three true values the fold gives true!=true = false, then false!=true = true,
	 * which marks an odd count.
	 */
	protected boolean combine(boolean a, boolean b) {
		return a || b;
	}

	public IMExpression getValue(IMExpressionContext ctx, IMExpression[] parms) throws IMException {
		IMExpression res = getResult(ctx, parms);
		boolean b = "1".equals(parms[0].getValue());
		for (int i = 1; i < parms.length; i++) {
			b = combine(b, "1".equals(parms[i].getValue()));
		}
		return new IMExpression(res.getType(), "", null, b ? "1" : "0");
	}
}
