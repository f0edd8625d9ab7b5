package mellevex.dicom;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import mellevex.exception.IMException;

/**
 * The program's own reader of DICOM files: a file with the 128-byte preamble and "DICM", its meta
 * group, then a dataset in explicit or implicit VR little endian. Sequences become item datasets;
 * undefined lengths and encapsulated pixel data are followed to their delimiters.
 */
public class DicomParser
{
    private static final int ITEM = 0xFFFEE000;
    private static final int ITEM_END = 0xFFFEE00D;
    private static final int SEQUENCE_END = 0xFFFEE0DD;
    private static final int UNDEFINED = -1;
    private static final String LONG_VRS = " OB OD OF OL OV OW SQ SV UC UN UR UT UV ";

    private final String m_fileName;
    private Dataset m_dataset;
    private ByteBuffer m_buf;
    private boolean m_explicit;

    public DicomParser(String fileName)
    {
        m_fileName = fileName;
    }

    /**
     * Reads the whole file; throws when it is not a DICOM file of a supported transfer syntax.
     */
    public void parse() throws IOException, IMException
    {
        m_buf = ByteBuffer.wrap(Files.readAllBytes(Paths.get(m_fileName))).order(ByteOrder.LITTLE_ENDIAN);
        if (m_buf.limit() < 132 || !"DICM".equals(new String(m_buf.array(), 128, 4, StandardCharsets.ISO_8859_1)))
            throw new IMException("Not a DICOM file: " + m_fileName);
        m_buf.position(132);
        m_explicit = true;
        m_dataset = new Dataset();
        while (m_buf.remaining() >= 8 && m_buf.getShort(m_buf.position()) == 0x0002)
            readElement(m_dataset);
        String syntax = m_dataset.getElementValue(0x0002, 0x0010);
        if (syntax == null || "1.2.840.10008.1.2.2".equals(syntax) || "1.2.840.10008.1.2.1.99".equals(syntax))
            throw new IMException("Unsupported transfer syntax " + syntax + " in " + m_fileName);
        m_explicit = !"1.2.840.10008.1.2".equals(syntax);
        readItems(m_dataset, m_buf.limit());
        if (m_dataset.getElementValue(0x0008, 0x0005) != null && m_dataset.getElementValue(0x0008, 0x0005).contains("ISO_IR 192"))
            m_dataset.setCharset(StandardCharsets.UTF_8);
    }

    public Dataset getDataset()
    {
        return m_dataset;
    }

    /**
     * Reads elements into ds up to the end position, or up to an item delimiter when end is
     * undefined.
     */
    private void readItems(Dataset ds, int end) throws IMException
    {
        while (m_buf.position() < end && m_buf.remaining() >= 8)
        {
            if (end == Integer.MAX_VALUE && m_buf.getInt(m_buf.position()) == Integer.rotateLeft(ITEM_END, 16))
            {
                m_buf.position(m_buf.position() + 8);
                return;
            }
            readElement(ds);
        }
    }

    private int readTag()
    {
        int group = m_buf.getShort() & 0xFFFF;
        return (group << 16) | (m_buf.getShort() & 0xFFFF);
    }

    private void readElement(Dataset ds) throws IMException
    {
        int tag = readTag();
        String vr = null;
        int length;
        if (m_explicit && (tag >>> 16) != 0xFFFE)
        {
            vr = new String(m_buf.array(), m_buf.position(), 2, StandardCharsets.ISO_8859_1);
            m_buf.position(m_buf.position() + 2);
            if (LONG_VRS.contains(" " + vr + " "))
            {
                m_buf.getShort();
                length = m_buf.getInt();
            }
            else
                length = m_buf.getShort() & 0xFFFF;
        }
        else
            length = m_buf.getInt();
        if (length != UNDEFINED && (length < 0 || length > m_buf.remaining()))
            throw new IMException("Element (" + Integer.toHexString(tag) + ") runs past the end of " + m_fileName);
        boolean sequence = "SQ".equals(vr) || (vr == null && length == UNDEFINED)
            || (vr == null && length >= 8 && m_buf.getInt(m_buf.position()) == Integer.rotateLeft(ITEM, 16));
        if (sequence || length == UNDEFINED)
        {
            // a sequence, or encapsulated pixel data whose fragments are items as well
            Vector<Dataset> items = readSequence(length, sequence);
            if (sequence)
                ds.put(tag, items);
            return;
        }
        byte[] value = new byte[length];
        m_buf.get(value);
        ds.put(tag, value);
    }

    private Vector<Dataset> readSequence(int length, boolean datasets) throws IMException
    {
        Vector<Dataset> items = new Vector<Dataset>();
        int end = length == UNDEFINED ? Integer.MAX_VALUE : m_buf.position() + length;
        while (m_buf.position() < end && m_buf.remaining() >= 8)
        {
            int tag = readTag();
            int itemLength = m_buf.getInt();
            if (tag == SEQUENCE_END)
                break;
            if (tag != ITEM)
                throw new IMException("Bad item (" + Integer.toHexString(tag) + ") in " + m_fileName);
            if (!datasets)
            {
                m_buf.position(m_buf.position() + itemLength);
                continue;
            }
            Dataset item = new Dataset();
            readItems(item, itemLength == UNDEFINED ? Integer.MAX_VALUE : m_buf.position() + itemLength);
            items.add(item);
        }
        return items;
    }

    /**
     * The elements of a dataset or a sequence item: byte values and item vectors by tag.
     */
    public static class Dataset
    {
        private final Map<Integer, Object> m_elements = new HashMap<Integer, Object>();
        private Charset m_charset = StandardCharsets.ISO_8859_1;

        void put(int tag, Object value)
        {
            m_elements.put(tag, value);
        }

        void setCharset(Charset charset)
        {
            m_charset = charset;
            for (Object value : m_elements.values())
                if (value instanceof Vector)
                    for (Object item : (Vector<?>) value)
                        ((Dataset) item).setCharset(charset);
        }

        /**
         * The text of an element without its padding, null when the element is missing or a
         * sequence.
         */
        public String getElementValue(int group, int element)
        {
            Object value = m_elements.get((group << 16) | element);
            if (!(value instanceof byte[]))
                return null;
            String s = new String((byte[]) value, m_charset);
            int end = s.length();
            while (end > 0 && (s.charAt(end - 1) == ' ' || s.charAt(end - 1) == '\0'))
                end--;
            return s.substring(0, end);
        }

        /**
         * The items of a sequence element, an empty vector when it is missing.
         */
        @SuppressWarnings("unchecked")
        public Vector<Dataset> getSequence(int group, int element)
        {
            Object value = m_elements.get((group << 16) | element);
            return value instanceof Vector ? (Vector<Dataset>) value : new Vector<Dataset>();
        }
    }
}
