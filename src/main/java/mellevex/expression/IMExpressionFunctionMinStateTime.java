package mellevex.expression;

import mellevex.exception.IMException;

/**
 * minstatetime(state): the first time the record (a study) entered the state. The times a study
 * entered its states are the rows of its state table: the fields SSTA (the state, a number such as
 * the study's MAINST) and SSDT (the datetime it was entered). MaxStateTime takes the last such
 * time; AtLeastStateMinTime the first time of any state at least the given one, AtMostStateMaxTime
 * the last time of any state at most the given one. Without such a time the SQL gives NULL and the
 * value is an error.
 */
public class IMExpressionFunctionMinStateTime extends IMExpressionFunction {

	public static final String STATE = "SSTA";
	public static final String STATETIME = "SSDT";

	protected String m_name = "minstatetime";
	protected String m_operator = "=";
	protected boolean m_bMax = false;

	public IMExpressionFunctionMinStateTime() {
		m_involvedColids = new String[] {STATE, STATETIME};
	}

	public IMExpression getResult(IMExpressionContext ctx, IMExpression[] parms) throws IMException {
		if (parms.length != 1)
			throw new IMException("Function '" + m_name + "' called with " + parms.length + " parameters");
		if (!"number".equals(parms[0].getType()))
			throw new IMException("Function '" + m_name + "' called with illegal type: " + parms[0].getType());
		return new IMExpression("datetime");
	}

	public IMExpression getSQL(IMExpressionContext ctx, IMExpression[] parms) throws IMException {
		IMExpression res = getResult(ctx, parms);
		String sql = " ( SELECT " + (m_bMax ? "MAX" : "MIN") + "( " + ctx.getSQL(STATETIME) + " ) "
				+ ctx.getAggregateInnerSelectTail(STATE, " " + m_operator + " " + parms[0].getSQL()) + " ) ";
		return new IMExpression(res.getType(), sql);
	}

	protected boolean matches(float state, float wanted) {
		return state == wanted;
	}

	public IMExpression getValue(IMExpressionContext ctx, IMExpression[] parms) throws IMException {
		IMExpression res = getResult(ctx, parms);
		float wanted = toNumber(m_name, parms[0].getValue());
		// both lists come from the same select on the state table, so their rows are in one order
		String[] states = getFieldValues(ctx, STATE);
		String[] times = getFieldValues(ctx, STATETIME);
		if (states.length != times.length)
			throw new IMException("Function '" + m_name + "': incomplete state rows");
		String result = null;
		for (int i = 0; i < states.length; i++) {
			if (!matches(toNumber(m_name, states[i]), wanted))
				continue;
			if (result == null || (m_bMax ? times[i].compareTo(result) > 0 : times[i].compareTo(result) < 0))
				result = times[i];
		}
		if (result == null)
			throw new IMException("Function '" + m_name + "': no time for state " + parms[0].getValue());
		return new IMExpression(res.getType(), "", null, result);
	}
}
