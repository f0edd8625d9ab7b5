/*
 * Implements concat() for two or more string operands: getResult rejects any other count and every
 * non-string type. getSQL and getValue call it first, so expressions[0] exists when they read it.
 */
package mellevex.expression;

import mellevex.exception.IMException;

public class IMExpressionFunctionConcat extends IMExpressionFunction {

	public IMExpressionFunctionConcat() {}
	
	
	public IMExpression getResult(IMExpressionContext context,IMExpression[] expressions) throws IMException {
		
		int length = expressions.length;
		if (length < 2) {
			throw new IMException("Function 'Concat' called with " + length + " parameters");
		}
		String newType = "string";
		for (int i = 0; i < length; i++) {
			String p = expressions[i].getType();
			// Unlike Add, a number operand is not promoted to string; concat(a, 1) throws when 1
			// is typed number.
			if (!"string".equals(p)) {
				throw new IMException("Function 'Concat' called with illegal type: " + p);
			}
		}
		return new IMExpression(newType);
	}

	public IMExpression getSQL(IMExpressionContext context,IMExpression[] expressions) throws IMException {

		
		int length = expressions.length;
		IMExpression result = getResult(context, expressions);
		
		String newSQL=null;
		// all values have string type here
		String oldSQL = expressions[0].getSQL();
		newSQL = " CONCAT( " + oldSQL ;
		for (int i = 1; i < length; i++) {
			String newValue = expressions[i].getSQL();
			newSQL =newSQL+","+newValue;
		}
		newSQL =  newSQL + " ) ";
		return new IMExpression(result.getType(),newSQL);
	}

	public IMExpression getValue(IMExpressionContext context,IMExpression[] expressions) throws IMException {

		
		int length = expressions.length;
		IMExpression result = getResult(context, expressions);
		String newValue = expressions[0].getValue();
		for (int i = 1; i < length; i++) {
			String newValue2 = expressions[i].getValue();
			// Values are joined with no separator, so "ab" and "c" give "abc".
			newValue +=newValue2;
		}
		return new IMExpression(result.getType(), "", null, newValue);
	}
}
