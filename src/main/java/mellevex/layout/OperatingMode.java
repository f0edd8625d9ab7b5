package mellevex.layout;

/**
 * How a layout is shown: VIEW shows its data.
 */
public enum OperatingMode
{
	VIEW
}
