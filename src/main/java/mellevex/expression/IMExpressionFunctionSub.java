/*
 * Implements two-argument subtraction for the expression language in three forms that share one
 * type check. getResult checks the argument count and maps the pair of types to a result type:
 * number minus number gives a number, interval minus interval and datetime minus datetime give an
 * interval, and datetime minus interval gives a datetime. getSQL and getValue each call getResult
 * first, so bad input fails before either reads aExps[1]. They then build SQL text or compute the
 * literal value for the same type pair, with intervals counted in seconds in both forms.
 */
package mellevex.expression;

import mellevex.exception.IMException;
import mellevex.util.Helper;

import java.math.BigInteger;
import java.util.GregorianCalendar;

/**
 * Subtraction function.
 */

public class IMExpressionFunctionSub extends IMExpressionFunction {

    @Override
    public IMExpression getResult(IMExpressionContext aContext,
            IMExpression[] aExps) throws IMException {
        // check the parameters first
        int num = aExps.length;
        // The two tests together accept exactly two arguments; any other count, including none, is
        // rejected before any index is read.
        if (num < 2 || num > 2) {
            throw new IMException(
                    "Function \'Sub\' called with " + num + " parameters");
        }
        String term1 = aExps[0].getType();
        String term2 = aExps[1].getType();
        String rsType = null;
        // Only these four pairs are accepted; interval minus datetime, or any mix of number with
        // another type, falls to the exception.
        if (term1.equals("number") && term2.equals("number")) {
            rsType = "number";
        } else if (term1.equals("interval") && term2.equals("interval")) {
            rsType = "interval";
        } else if (term1.equals("datetime") && term2.equals("datetime")) {
            rsType = "interval";
        } else if (term1.equals("datetime") && term2.equals("interval")) {
            rsType = "datetime";
        } else {
            throw new IMException(
                    "Function \'Sub\' called with illegal types: " + term1
                    + " and " + term2);
        }
        return new IMExpression(rsType);
    }

    /**
     * For a datetime-interval pair, wraps the value as SQL text for an interval of that many
     * seconds; every other pair returns the value unchanged.
     */
    protected String convertDateTime(String aType1, String aType2,
            String value) {
        String retVal = value;
        if (aType1.equals("datetime") && aType2.equals("interval")) {
            retVal = " interval ( " + value + " ) second ";
        }
        return retVal;
    }

    @Override
    public IMExpression getSQL(IMExpressionContext aContext,
            IMExpression[] aExps) throws IMException {
        String rsType = getResult(aContext, aExps).getType();
        String term1Type = aExps[0].getType();
        String term1 = aExps[0].getSQL();
        String term2Type = aExps[1].getType();
        String term2 = aExps[1].getSQL();
        String sqlStr = null;
        if (rsType.equals("number")) {
            sqlStr = " ( " + term1 + " - " + term2 + " ) ";
        } else if (term1Type.equals("interval") && term2Type.equals("interval")) {
            sqlStr = " ( " + term1 + " - " + term2 + " ) ";
        } else if (term1Type.equals("datetime")
                && term2Type.equals("datetime")) {
            // TIMESTAMPDIFF takes the start first, so term2 comes before term1 to give term1 minus
            // term2 in seconds; swapping them would flip the sign.
            sqlStr = " TIMESTAMPDIFF( SECOND, " + term2 + ", " + term1 + " ) ";
        } else if (term1Type.equals("datetime")
                && term2Type.equals("interval")) {
            sqlStr = " ( " + term1 + " - INTERVAL " + term2 + " SECOND ) ";
        }
        return new IMExpression(rsType, sqlStr);
    }

    @Override
    public IMExpression getValue(IMExpressionContext aContext,
            IMExpression[] aExps) throws IMException {
        String result = null;
        IMExpression retval = getResult(aContext, aExps);
        String rsType = retval.getType();
        String term1Type = aExps[0].getType();
        String term1 = aExps[0].getValue();
        String term2Type = aExps[1].getType();
        String term2 = aExps[1].getValue();
        // && binds tighter than ||, so this branch means a number result or an interval pair, and
        // both are plain differences of parsed floats.
        if (rsType.equals("number") || term1Type.equals("interval")
                && term2Type.equals("interval")) {
            try {
                Float num1 = Float.parseFloat(term1), num2 = Float
                        .parseFloat(term2);
                // The result is Float text: "3" and "1" give "2.0", and "5" and "2.5" give "2.5".
                result = "" + (num1 - num2);
            } catch (NumberFormatException e) {
                throw new IMException(
                        "Strange numbers or intervals in function Sub: " + term1
                        + " , " + term2);
            }
        } else if (term1Type.equals("datetime")
                && term2Type.equals("datetime")) {
            // Both datetimes become whole seconds, so the difference is an interval in seconds,
            // matching the SQL form.
            BigInteger i1 = IMExpressionContext
                    .getSecondsFromCalendar(Helper.getCalendarFromDate(term1));
            BigInteger i2 = IMExpressionContext
                    .getSecondsFromCalendar(Helper.getCalendarFromDate(term2));
            result = "" + i1.subtract(i2);
        } else if (term1Type.equals("datetime")
                && term2Type.equals("interval")) {
            GregorianCalendar gc = Helper.getCalendarFromDate(term1);
            try {
                // an interval of Mul or Sub is float text; the SQL form drops the fraction
                // of its result, so a fraction of a second is subtracted as a whole one
                gc.add(GregorianCalendar.SECOND,
                        0 - (int) Math.ceil(Float.parseFloat(term2)));
                // A negative interval works the other way: "-2.5" rounds up to -2, so 2 seconds
                // are added, while "2.5" subtracts 3.
                result = Helper.calcDayTimeStr(gc);
            } catch (NumberFormatException e) {
                throw new IMException(
                        "Strange interval in function Sub: " + term2);
            }
        }
        return new IMExpression(retval.getType(), "", null, result);
    }

}
