/*
 * Counts the values a field has across the record's rows. getSQL builds a correlated subselect
 * from the context's aggregate tail, and getValue counts the values getFieldValues returns for the
 * same column id.
 */
package mellevex.expression;

import mellevex.exception.IMException;

/**
 * count(field): how many values the field has in the record's rows.
 */
public class IMExpressionFunctionCount extends IMExpressionFunction {

	public IMExpressionFunctionCount() { }

	public IMExpression getResult(IMExpressionContext ctx, IMExpression[] parms) throws IMException {
		if (parms.length != 1)
			throw new IMException("Function 'Count' called with " + parms.length + " parameters");
		return new IMExpression("number");
	}

	public IMExpression getSQL(IMExpressionContext ctx, IMExpression[] parms) throws IMException {
		IMExpression res = getResult(ctx, parms);
		// The column id picks the rows the context's subselect tail aggregates over. getValue uses
		// the same id, so both forms count the same field.
		String colid = getColid("Count", parms[0]);
		// a record without rows gives no group, hence no row: 0
		String sql = " IFNULL( ( SELECT COUNT( " + parms[0].getSQL() + " ) "
				+ ctx.getAggregateInnerSelectTail(colid, null) + " ), 0 ) ";
		return new IMExpression(res.getType(), sql);
	}

	public IMExpression getValue(IMExpressionContext ctx, IMExpression[] parms) throws IMException {
		IMExpression res = getResult(ctx, parms);
		String[] values = getFieldValues(ctx, getColid("Count", parms[0]));
		// An empty array gives "0", the same as the SQL's IFNULL fallback.
		return new IMExpression(res.getType(), "", null, "" + values.length);
	}
}
