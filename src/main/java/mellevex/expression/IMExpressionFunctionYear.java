package mellevex.expression;

import mellevex.exception.IMException;

/**
 * Obtains the year from a datetime value.
 */
public class IMExpressionFunctionYear extends IMExpressionFunction {

    @Override
    public IMExpression getResult(IMExpressionContext aContext,
            IMExpression[] aExps) throws IMException {
        IMExpression result = null;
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
        result = new IMExpression(rsType);
        return result;
    }

    @Override
    public IMExpression getSQL(IMExpressionContext aContext,
            IMExpression[] aExps) throws IMException {
        IMExpression result = getResult(aContext, aExps);
        String term1 = aExps[0].getSQL();
        String sqlStr = " YEAR( " + term1 + " ) ";
        IMExpression retResult = new IMExpression(result.getType(), sqlStr);
        return retResult;
    }

    @Override
    public IMExpression getValue(IMExpressionContext aContext,
            IMExpression[] aExps) throws IMException {
        IMExpression retval = getResult(aContext, aExps);
        String term1 = aExps[0].getValue();
        int result = 0;
        try {
            result = Integer.parseInt(term1.substring(0, 4));
        } catch (Throwable t) {
            throw new IMException("Invalid year value in:" + term1);
        }
        return new IMExpression(retval.getType(), "", null, "" + result);
    }
}
