/*
 * Implements day() on one datetime operand, returning a number: SQL mode wraps the operand in
 * DAY(), and value mode reads the day from fixed positions of the datetime text.
 */
package mellevex.expression;

import mellevex.exception.IMException;

public class IMExpressionFunctionDay extends IMExpressionFunction {
	public IMExpressionFunctionDay(){
	}

	public IMExpression getResult(IMExpressionContext context,IMExpression[] expressions) throws IMException {
		
		int length = expressions.length;
		if (length != 1) {
			throw new IMException("Function 'Day' called with " + length + " parameters");
		}
		String newType = "number";
		if (!"datetime".equals(expressions[0].getType())) {
			throw new IMException("Function 'Day' called with illegal type: " + expressions[0].getType());
		}
		return new IMExpression(newType);
	}

	public IMExpression getSQL(IMExpressionContext context, IMExpression[] expressions) throws IMException {

		IMExpression result = getResult(context, expressions);
		String newSQL = null;
		String p = expressions[0].getSQL();
		newSQL = " DAY( "  + p +  " ) ";
		return new IMExpression(result.getType(), newSQL);
	}
	
	public IMExpression getValue(IMExpressionContext context,IMExpression[] expressions) throws IMException {

		
		IMExpression result = getResult(context, expressions);
		String dt = expressions[0].getValue();
		
		int day;
		try {
			// The day is the two characters at indices 6 and 7 of the value text; a null value,
			// one shorter than 8 characters or one not numeric there is caught as any Throwable
			// and rethrown as IMException.
			day = Integer.parseInt(dt.substring(6,8));
		} catch (Throwable t){
			throw new IMException("Invalid day value in:"+dt);
		}
		String value = ""+day;
		return new IMExpression(result.getType(), "", null, value);
	}
}
