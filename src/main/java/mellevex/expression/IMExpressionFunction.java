package mellevex.expression;

import mellevex.exception.IMException;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.types.IMType;
import mellevex.types.date.IMTypeDA;
import mellevex.types.date.IMTypeTM;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * A function or operator of a formula. The evaluator makes one per node by its public
 * no-argument constructor. getResult checks the parameters and gives the result type; getSQL and
 * getValue call it first.
 */
public abstract class IMExpressionFunction {

	// the colids the function reads beside its parameters
	protected String[] m_involvedColids = new String[0];

	public IMExpressionFunction() {
	}

	public abstract IMExpression getResult(IMExpressionContext context,
			IMExpression[] expressions) throws IMException;

	public abstract IMExpression getSQL(IMExpressionContext context,
			IMExpression[] expressions) throws IMException;

	public abstract IMExpression getValue(IMExpressionContext context,
			IMExpression[] expressions) throws IMException;

	public void addInvolvedColids(IMExpressionContextLayout context) {
		for (int i = 0; i < m_involvedColids.length; i++) {
			context.m_colids.add(m_involvedColids[i]);
		}
	}

	/**
	 * The colid that an aggregate's parameter names; the parameter must be a field.
	 */
	protected static String getColid(String function, IMExpression e) throws IMException {
		String colid = e.getFormula();
		if (colid == null || IMBaseFieldManager.staticGetDbName(colid.trim()) == null)
			throw new IMException("Function '" + function + "' needs a field, not: " + (colid == null ? "an expression" : colid));
		return colid.trim();
	}

	/**
	 * The field's stored values for the context's record, nulls left out, dates and times in the
	 * datetime form yyyyMMdd_HHmmss.
	 */
	protected static String[] getFieldValues(IMExpressionContext context, String colid) throws IMException {
		String[] values;
		try {
			values = context.getActualValues(colid);
		} catch (SQLException e) {
			throw new IMException("Cannot read the values of " + colid + ": " + e.getMessage());
		}
		IMType type = IMType.getTypeForColid(colid);
		List<String> l = new ArrayList<String>();
		for (int i = 0; i < values.length; i++) {
			if (values[i] == null)
				continue;
			if (type instanceof IMTypeDA)
				l.add(values[i] + "_000000");
			else if (type instanceof IMTypeTM)
				l.add("00000000_" + values[i]);
			else
				l.add(values[i]);
		}
		return l.toArray(new String[l.size()]);
	}

	protected static float toNumber(String function, String value) throws IMException {
		try {
			return Float.parseFloat(value);
		} catch (NumberFormatException nfe) {
			throw new IMException("Strange number in function " + function + ": " + value);
		}
	}
}
