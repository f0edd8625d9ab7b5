/*
 * Implements Year on a single datetime argument and returns a number. getResult checks the count
 * and type, getSQL wraps the argument's SQL in YEAR(), and getValue reads the year from the
 * leading characters of the value text.
 */
package mellevex.expression;

import mellevex.exception.IMException;

/**
 * Obtains the year from a datetime value.
 */
public class IMExpressionFunctionYear extends IMExpressionFunction {

    @Override
    public IMExpression getResult(IMExpressionContext aContext,
            IMExpression[] aExps) throws IMException {
        // check the parameters
        int num = aExps.length;
        if (num != 1) {
            throw new IMException(
                    "Function \'Year\' called with " + num + " parameters");
        }
        String rsType = "number";
        if (!"datetime".equals(aExps[0].getType())) {
            throw new IMException(
                    "Function \'Year\' called with illegal type: "
                            + aExps[0].getType());
        }
        return new IMExpression(rsType);
    }

    @Override
    public IMExpression getSQL(IMExpressionContext aContext,
            IMExpression[] aExps) throws IMException {
        IMExpression result = getResult(aContext, aExps);
        String term1 = aExps[0].getSQL();
        String sqlStr = " YEAR( " + term1 + " ) ";
        return new IMExpression(result.getType(), sqlStr);
    }

    @Override
    public IMExpression getValue(IMExpressionContext aContext,
            IMExpression[] aExps) throws IMException {
        IMExpression retval = getResult(aContext, aExps);
        String term1 = aExps[0].getValue();
        int result = 0;
        try {
            // The value must begin with four digits. Text shorter than four characters, null, or
            // non-digits all end in the IMException below. Parsing drops leading zeros, so
            // "0099..." gives 99.
            result = Integer.parseInt(term1.substring(0, 4));
        } catch (Throwable t) {
            throw new IMException("Invalid year value in:" + term1);
        }
        return new IMExpression(retval.getType(), "", null, "" + result);
    }
}
