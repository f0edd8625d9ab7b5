/*
 * Works out the whole years from a datetime expression until now. Both getSQL and getValue call
 * getResult first, so a wrong argument count or type fails before any SQL or value is built.
 * getSQL leaves the count to the database as TIMESTAMPDIFF against NOW(). getValue counts in Java
 * against the JVM clock.
 */
package mellevex.expression;

import mellevex.exception.IMException;
import mellevex.util.Helper;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * age(datetime): the whole years from the datetime (e.g. a birth date) until now.
 */
public class IMExpressionFunctionAge extends IMExpressionFunction {

	public IMExpressionFunctionAge() { }

	public IMExpression getResult(IMExpressionContext ctx, IMExpression[] parms) throws IMException {
		if (parms.length != 1)
			throw new IMException("Function 'Age' called with " + parms.length + " parameters");
		if (!"datetime".equals(parms[0].getType()))
			throw new IMException("Function 'Age' called with illegal type: " + parms[0].getType());
		return new IMExpression("number");
	}

	public IMExpression getSQL(IMExpressionContext ctx, IMExpression[] parms) throws IMException {
		IMExpression res = getResult(ctx, parms);
		return new IMExpression(res.getType(), " TIMESTAMPDIFF( YEAR, " + parms[0].getSQL() + ", NOW() ) ");
	}

	public IMExpression getValue(IMExpressionContext ctx, IMExpression[] parms) throws IMException {
		IMExpression res = getResult(ctx, parms);
		// A null calendar means the text could not be read as a datetime, so it is reported rather
		// than counted.
		GregorianCalendar cal = Helper.getCalendarFromDate(parms[0].getValue());
		if (cal == null)
			throw new IMException("Invalid datetime in function Age: " + parms[0].getValue());
		GregorianCalendar now = new GregorianCalendar();
		// For a birth in August, checked in March 24 calendar years later: 24 here, then the
		// anniversary moved to this August is after now, so 23.
		int years = now.get(Calendar.YEAR) - cal.get(Calendar.YEAR);
		// a year counts only when its anniversary has passed
		cal.add(Calendar.YEAR, years);
		if (cal.after(now))
			years--;
		// The result type comes from getResult, so it is always "number".
		return new IMExpression(res.getType(), "", null, "" + years);
	}
}
