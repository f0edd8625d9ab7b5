package mellevex.util;

/**
 * Splits a value at a delimiter. Unlike StringTokenizer it keeps empty tokens: "a,,b" gives "a",
 * "" and "b"; an empty value gives no token.
 */
public class ValTokenizer
{
    private final String m_value;
    private final char m_delimiter;
    private int m_pos;

    public ValTokenizer(String value, char delimiter)
    {
        m_value = value;
        m_delimiter = delimiter;
        m_pos = value.length() == 0 ? 1 : 0;
    }

    public boolean hasMoreTokens()
    {
        return m_pos <= m_value.length();
    }

    public String nextToken()
    {
        int end = m_value.indexOf(m_delimiter, m_pos);
        if (end < 0)
            end = m_value.length();
        String token = m_value.substring(m_pos, end);
        m_pos = end + 1;
        return token;
    }
}
