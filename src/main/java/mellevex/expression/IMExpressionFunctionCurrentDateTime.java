/*
 * Yields the present date and time, as NOW() in SQL or as the JVM's current calendar formatted by
 * Helper in Java. It takes no parameters.
 */
package mellevex.expression;

import mellevex.exception.IMException;
import mellevex.util.Helper;

import java.util.GregorianCalendar;

/**
 * curdatetime(): the present date and time.
 */
public class IMExpressionFunctionCurrentDateTime extends IMExpressionFunction {

	public IMExpressionFunctionCurrentDateTime() { }

	public IMExpression getResult(IMExpressionContext ctx, IMExpression[] parms) throws IMException {
		if (parms.length != 0)
			throw new IMException("Function 'curdatetime' called with " + parms.length + " parameters");
		return new IMExpression("datetime");
	}

	public IMExpression getSQL(IMExpressionContext ctx, IMExpression[] parms) throws IMException {
		IMExpression res = getResult(ctx, parms);
		// NOW() reads the database server's clock, while getValue reads the JVM's, so the two
		// forms can differ when the clocks differ.
		return new IMExpression(res.getType(), " NOW() ");
	}

	public IMExpression getValue(IMExpressionContext ctx, IMExpression[] parms) throws IMException {
		IMExpression res = getResult(ctx, parms);
		return new IMExpression(res.getType(), "", null, Helper.calcDayTimeStr(new GregorianCalendar()));
	}
}
