/*
 * Tests two expressions of one type for equality and yields a boolean. The type decides the test.
 * Strings get a byte-wise SQL comparison and textual Java equality. Datetimes are textual in Java
 * but plain = in SQL. Other types compare as parsed floats in Java.
 */
package mellevex.expression;

import mellevex.exception.IMException;

/**
 * a = b for two parameters of one type. Numbers, intervals and booleans compare as numbers,
 * strings and datetimes as they are written (in SQL byte by byte, so case counts as in Java).
 */
public class IMExpressionFunctionEquals extends IMExpressionFunction {

	public IMExpressionFunctionEquals() { }

	public IMExpression getResult(IMExpressionContext ctx, IMExpression[] parms) throws IMException {
		if (parms.length != 2)
			throw new IMException("Function 'equals' called with " + parms.length + " parameters");
		// Mixed types such as number and string are rejected here, so the later branches need only
		// look at parms[0]'s type.
		if (!parms[0].getType().equals(parms[1].getType()))
			throw new IMException("Function 'equals' called with illegal types: " + parms[0].getType() + " and " + parms[1].getType());
		return new IMExpression("boolean");
	}

	public IMExpression getSQL(IMExpressionContext ctx, IMExpression[] parms) throws IMException {
		IMExpression res = getResult(ctx, parms);
		String sql;
		// BINARY on both sides makes case count, as with String.equals.
		if ("string".equals(parms[0].getType()))
			sql = " ( BINARY " + parms[0].getSQL() + " = BINARY " + parms[1].getSQL() + " ) ";
		else
			sql = " ( " + parms[0].getSQL() + " = " + parms[1].getSQL() + " ) ";
		return new IMExpression(res.getType(), sql);
	}

	public IMExpression getValue(IMExpressionContext ctx, IMExpression[] parms) throws IMException {
		IMExpression res = getResult(ctx, parms);
		String t = parms[0].getType();
		String v1 = parms[0].getValue();
		String v2 = parms[1].getValue();
		boolean b;
		// Datetimes compare as text, so two spellings of one moment would not be equal.
		if ("string".equals(t) || "datetime".equals(t)) {
			b = v1.equals(v2);
		} else {
			try {
				// Parsing makes "1.0" equal "1". Float precision also applies, so values close
				// enough to share a float compare equal.
				b = Float.parseFloat(v1) == Float.parseFloat(v2);
			} catch (NumberFormatException nfe) {
				throw new IMException("Strange numbers in function equals: " + v1 + " , " + v2);
			}
		}
		// Booleans are carried as "1" and "0".
		return new IMExpression(res.getType(), "", null, b ? "1" : "0");
	}
}
