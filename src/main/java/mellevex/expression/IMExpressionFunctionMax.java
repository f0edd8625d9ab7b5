package mellevex.expression;

/**
 * max(field): the greatest of a number or datetime field's values in the record's rows.
 */
public class IMExpressionFunctionMax extends IMExpressionFunctionMin {

	public IMExpressionFunctionMax() {
		m_name = "Max";
		m_bMax = true;
	}
}
