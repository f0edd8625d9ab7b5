package mellevex.expression;

/**
 * atleaststatemintime(state): the first time the study entered the state or a higher one.
 */
public class IMExpressionFunctionAtLeastStateMinTime extends IMExpressionFunctionMinStateTime {

	public IMExpressionFunctionAtLeastStateMinTime() {
		m_name = "atleaststatemintime";
		m_operator = ">=";
	}

	protected boolean matches(float state, float wanted) {
		return state >= wanted;
	}
}
