/*
 * Implements Substr(string, start[, length]) with a zero-based start, in three forms that share
 * one check. getResult accepts two or three arguments: a string, then one or two numbers. getSQL
 * and getValue call it before reading any argument. getSQL moves the floored start up by one for
 * the one-based SQL SUBSTRING, and getValue copies that SQL behaviour in Java for negative or
 * out-of-range starts and lengths.
 */
package mellevex.expression;

import mellevex.exception.IMException;
import mellevex.util.Helper;

/**
 * Extracts a substring 
 */

public class IMExpressionFunctionSubstr extends IMExpressionFunction {

    @Override
    public IMExpression getResult(IMExpressionContext aContext,
            IMExpression[] aExps) throws IMException {
        // check the parameters
        int num = aExps.length;
        if (num != 2 && num != 3) {
            throw new IMException(
                    "Function \'Substr\' called with " + num + " parameters");
        }
        String term1 = aExps[0].getType(), term2 = aExps[1].getType();
        String term3 = null;
        if (num == 3) {
            term3 = aExps[2].getType();
        }
        // term3 is null when there are two arguments, so the third type is checked only when it is
        // given.
        if (!term1.equals("string") || !term2.equals("number")
                || term3 != null && !term3.equals("number")) {
            throw new IMException(
                    "Function \'Substr\' called with illegal types: " + term1
                    + " and " + term2 + (term3 == null ? "" : " and " + term3));
        }
        String rsType = "string";
        return new IMExpression(rsType);
    }

    @Override
    public IMExpression getSQL(IMExpressionContext aContext,
            IMExpression[] aExps) throws IMException {
        IMExpression result = getResult(aContext, aExps);
        int num = aExps.length;
        String term1 = aExps[0].getSQL();
        String term2 = aExps[1].getSQL();
        String sqlStr = "";
        if (num == 3) {
            String term3 = aExps[2].getSQL();
            // A start of 1.7 floors to 1 and becomes SQL position 2, the second character; the
            // length is floored as well.
            sqlStr = " SUBSTRING( " + term1 + " , FLOOR( " + term2
                    + " ) + 1 " + ", FLOOR( " + term3 + " ) ) ";
        } else {
            sqlStr = " SUBSTRING( " + term1 + " , FLOOR( " + term2
                    + " ) + 1 " + " ) ";
        }
        Helper.DEBUG("substring sql:" + sqlStr);
        return new IMExpression(result.getType(), sqlStr);
    }

    @Override
    public IMExpression getValue(IMExpressionContext aContext,
            IMExpression[] aExps) throws IMException {
        IMExpression retval = getResult(aContext, aExps);
        String term1 = aExps[0].getValue();
        String term2 = aExps[1].getValue();
        String result = null;
        // floatToInt floors, so 1.7 gives 1 and -2.5 gives -3.
        int i1 = IMExpressionHelper.floatToInt(term2);
        // as in the SQL form, a start below -1 counts from the end and one outside the string gives ""
        if (i1 < -1)
            i1 += term1.length() + 1;
        if (i1 < 0 || i1 > term1.length())
            i1 = term1.length();
        if (aExps.length > 2) {
            String term3 = aExps[2].getValue();
            int i2 = IMExpressionHelper.floatToInt(term3);
            // the third argument is a length, as in the SQL form; it ends at the string's end
            result = term1.substring(i1, Math.max(i1, Math.min(term1.length(), i1 + i2)));
        } else {
            result = term1.substring(i1);
        }
        return new IMExpression(retval.getType(), "", null, result);
    }

}
