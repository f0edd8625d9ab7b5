package mellevex.util;

/**
 * The configuration that an IMPropsConfigReader loaded: the properties of one file.
 */
public class IMPropsConfiguration
{
    private final IMProperties m_props;

    public IMPropsConfiguration(IMProperties props)
    {
        m_props = props;
    }

    public IMProperties getProperties()
    {
        return m_props;
    }
}
