package mellevex.expression;

/**
 * atmoststatemaxtime(state): the last time the study entered the state or a lower one.
 */
public class IMExpressionFunctionAtMostStateMaxTime extends IMExpressionFunctionMinStateTime {

	public IMExpressionFunctionAtMostStateMaxTime() {
		m_name = "atmoststatemaxtime";
		m_operator = "<=";
		m_bMax = true;
	}

	protected boolean matches(float state, float wanted) {
		return state <= wanted;
	}
}
