package mellevex.expression;

/**
 * maxstatetime(state): the last time the study entered the state.
 */
public class IMExpressionFunctionMaxStateTime extends IMExpressionFunctionMinStateTime {

	public IMExpressionFunctionMaxStateTime() {
		m_name = "maxstatetime";
		m_bMax = true;
	}
}
