/*
 * Implements the '+' operator and the add() call over any number of operands, with one type rule
 * shared by three modes. getResult folds the operand types left to right: equal types stay, number
 * with string becomes string, datetime with interval becomes datetime, and two datetimes are
 * refused. getSQL and getValue call getResult first to validate and pick the result type, then
 * build CONCAT, a plain sum or a date shift in SQL, or compute the same in Java.
 */
package mellevex.expression;

import mellevex.exception.IMException;
import mellevex.util.Helper;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class IMExpressionFunctionAdd extends IMExpressionFunction {


	public IMExpression getResult(IMExpressionContext context,
			IMExpression[] expressions) throws IMException {
		int length = expressions.length;
		if (length == 0) {
			throw new IMException("Function 'Add' called with 0 parameters");
		}
		// The fold is cumulative: number, string, number turns string at the second operand and
		// stays string; interval, datetime, interval gives datetime. A datetime meeting a second
		// datetime throws, so a datetime result comes from exactly one datetime operand.
		String currentType = expressions[0].getType();
		if (length == 1) {
			// A single operand passes its type through unchanged, even datetime.
			return new IMExpression(currentType);
		}
		for (int i = 1; i < length; i++) {
			String newType = expressions[i].getType();
			if (currentType.equals(newType)) {
				if (newType.equals("datetime")) {
					throw new IMException(
							"Function 'Add' called with illegal types: "
									+ currentType + " and " + newType);
				}
				continue;
			}
			if (newType.equals("string") && currentType.equals("number")
					|| newType.equals("number") && currentType.equals("string")) {
				currentType = "string";
				continue;
			}
			if (newType.equals("datetime") && currentType.equals("interval")
					|| newType.equals("interval") && currentType.equals("datetime")) {
				currentType = "datetime";
				continue;
			}
			throw new IMException(
					"Function 'Add' called with illegal types: "
							+ currentType + " and " + newType);
		}
		return new IMExpression(currentType);
	}

	/**
	 * Wraps an interval operand as a MySQL INTERVAL in seconds only when the sum is a datetime; in
	 * an interval-only sum the operands are added as plain numbers. Example: datetime d plus
	 * interval 90 becomes ( d + interval ( 90 ) second ).
	 */
	protected String convertDateTime(String currentType,String newType, String newSQL){
		if (currentType.equals("datetime") && newType.equals("interval")){
			newSQL=" interval ( "+newSQL +" ) second ";
		}
		return newSQL;
	}
	
	public IMExpression getSQL(IMExpressionContext context,
			IMExpression[] expressions) throws IMException {

		int length = expressions.length;
		if (length == 0) {
			throw new IMException("Function 'Add' called with 0 parameters");
		}
		if (length == 1) {
			// One operand is returned as is, keeping its formula, with no type check.
			return new IMExpression(expressions[0].getType(), expressions[0]
					.getSQL(), expressions[0].getFormula());
		}
		IMExpression result = getResult(context, expressions);
		String t = result.getType();
		String newSQL = null;
		String oldSQL = expressions[0].getSQL();
		String oldType = expressions[0].getType();
		// A string result uses CONCAT, so number operands mixed with strings are joined as text
		// rather than added.
		if (t.equals("string")) {
			newSQL = " CONCAT( " + oldSQL;
		} else if (t.equals("number")) {
			newSQL = " ( " + oldSQL;
		} else if (t.equals("datetime") || t.equals("interval")) {
			newSQL = " ( " + convertDateTime(t, oldType, oldSQL);
		}
		for (int i = 1; i < length; i++) {
			String newValue = expressions[i].getSQL();
			String newType=expressions[i].getType();
			if (t.equals("string")) {
				newSQL = newSQL + "," + newValue;
			} else if (t.equals("number")) {
				newSQL = newSQL + " + " + newValue;
			} else if (t.equals("datetime") || t.equals("interval")) {
				newSQL = newSQL + " + " + convertDateTime(t, newType, newValue);
			}
		}
		newSQL = newSQL + " ) ";
		return new IMExpression(result.getType(), newSQL);
	}

	public IMExpression getValue(IMExpressionContext context,
			IMExpression[] expressions) throws IMException {

		int length = expressions.length;
		if (length == 0) {
			throw new IMException("Function 'Add' called with 0 parameters");
		}
		if (length == 1) {
			return new IMExpression(expressions[0].getType(), "",
					expressions[0].getFormula(), expressions[0].getValue());
		}
		IMExpression result = getResult(context, expressions);
		String currentType = result.getType();
		String currentValue = expressions[0].getValue();
		String currentValueType = expressions[0].getType();
		String result1 = null;
		// Numbers and intervals are summed as float and printed by Float's toString, so 1 + 2
		// yields "3.0".
		Float f_result = new Float(0);
		float seconds = 0;
		GregorianCalendar cal = null;
		if (currentType.equals("string")) {
			result1 = currentValue;
		} else if (currentType.equals("datetime")) {
			if (currentValueType.equals("datetime")) {
				// The calendar comes from whichever operand is the datetime; getResult allows only
				// one, so it is set exactly once, and intervals before or after it are collected
				// as seconds.
				cal = Helper.getCalendarFromDate(currentValue);
			} else if (currentValueType.equals("interval")) {
				try {
					seconds = Float.parseFloat(currentValue);
				} catch (NumberFormatException nfe) {
					throw new IMException(
							"Strange Interval in Add method: " + currentValue);
				}
			}
		} else {
			f_result = Float.parseFloat(currentValue);
		}
		for (int i = 1; i < length; i++) {
			String newValue = expressions[i].getValue();
			String newValueType = expressions[i].getType();
			if (currentType.equals("string")) {
				result1 = result1 + newValue;
			} else if (currentType.equals("datetime")) {
				if (newValueType.equals("datetime")) {
					cal = Helper.getCalendarFromDate(newValue);
				} else if (newValueType.equals("interval")) {
					try {
						// An interval of Mul or Sub is float text; as in the SQL form the
						// fraction of the sum is dropped from the result.
						seconds = seconds+Float.parseFloat(newValue);
					} catch (NumberFormatException nfe) {
						throw new IMException(
								"Strange Interval in Add method: " + newValue);
					}
				}
				
			} else {
				f_result = f_result + Float.parseFloat(newValue);
			}
		}
		if (currentType.equals("number") || currentType.equals("interval")) {
			result1 = "" + f_result;
		}else if (currentType.equals("datetime")){
			// Example: intervals 1.5 and 2.7 sum to 4.2, so the calendar moves by 4 seconds.
			cal.add(Calendar.SECOND,(int) Math.floor(seconds));
			result1 = Helper.calcDayTimeStr(cal);
		}
		return new IMExpression(result.getType(), "", null, result1);
	}
}
