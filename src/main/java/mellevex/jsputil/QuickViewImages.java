package mellevex.jsputil;

import mellevex.util.Helper;
import mellevex.util.LocalizedMessage;

import java.io.IOException;
import java.io.Serializable;
import java.io.Writer;
import java.text.Format;
import java.util.Vector;

/**
 * A quick view of objects of a study, series by series, e.g. those that a purge would remove.
 * It is made on the hub holding the study's objects and shown by another, so it is Serializable.
 */
public class QuickViewImages implements Serializable
{
    private static final long serialVersionUID = 1L;

    private String m_study;
    private String m_user;
    private boolean m_showUids;
    private Vector<QuickViewSeries> m_series= new Vector<QuickViewSeries>();

    /**
     * @param showUids whether the objects' SOP instance UIDs are shown
     */
    public QuickViewImages(String study, String user, boolean showUids)
    {
        m_study= study;
        m_user= user;
        m_showUids= showUids;
    }

    public void addSeries(QuickViewSeries series)
    {
        m_series.add(series);
    }

    /**
     * Prints the view as HTML: a caption, then a table row per series and per object.
     */
    public void print(Writer out) throws IOException
    {
        out.write("<P>" + LocalizedMessage.getCompoundMessage("JSPUTIL_QUICKVIEW_CAPTION", new Format[] {null, null},
                new Object[] {m_study, m_user}, false) + "</P>\n");
        if (m_series.isEmpty()) {
            out.write("<P>" + LocalizedMessage.getSimpleMessage("JSPUTIL_QUICKVIEW_NO_OBJECTS") + "</P>\n");
            return;
        }
        out.write("<TABLE border=1 cellpadding=2 style=\"border-collapse: collapse;\">\n");
        for (QuickViewSeries series : m_series) {
            out.write("<TR class=BgShadow><TD colspan=3><B>" + Helper.htmlEncode(series.getTitle()) + "</B> ("
                    + series.m_objects.size() + ")</TD></TR>\n");
            for (QuickViewObject obj : series.m_objects) {
                out.write("<TR><TD>" + Helper.htmlEncode(obj.m_fname)
                        + "</TD><TD>" + Helper.htmlEncode(obj.m_imNumber == null ? "" : obj.m_imNumber)
                        + "</TD><TD>" + Helper.htmlEncode(obj.getInfo() + (m_showUids ? ", " + obj.m_sopUid : "")) + "</TD></TR>\n");
            }
        }
        out.write("</TABLE>\n");
    }

    /**
     * A series, or a group of non-image objects of one SOP class, with its objects.
     */
    public static class QuickViewSeries implements Serializable
    {
        private static final long serialVersionUID = 1L;

        private String m_seriesUid;
        private String m_number;
        private String m_descr;
        private String m_modality;
        private String m_date;
        private int m_columns;
        private int m_rows;
        private Vector<QuickViewObject> m_objects= new Vector<QuickViewObject>();

        /**
         * Empty texts and a size of 0 are left out of the series' title.
         */
        public QuickViewSeries(String seriesUid, String number, String descr, String modality, String date, int columns, int rows)
        {
            m_seriesUid= seriesUid;
            m_number= number;
            m_descr= descr;
            m_modality= modality;
            m_date= date;
            m_columns= columns;
            m_rows= rows;
        }

        public String getSeriesUid()
        {
            return m_seriesUid;
        }

        public void addObject(QuickViewObject obj)
        {
            m_objects.add(obj);
        }

        String getTitle()
        {
            String title= LocalizedMessage.getSimpleMessage("termSERIES");
            for (String s : new String[] {m_number, m_descr, m_modality, m_date}) {
                if (s != null && s.length() > 0) {
                    title += " " + s;
                }
            }
            title += " " + m_seriesUid;
            return (m_columns > 0 && m_rows > 0) ? title + " " + m_columns + "x" + m_rows : title;
        }
    }

    /**
     * An object of the view: its file in the study's folder, SOP class, SOP instance and number.
     */
    public static abstract class QuickViewObject implements Serializable
    {
        private static final long serialVersionUID = 1L;

        protected String m_fname;
        protected String m_classUid;
        protected String m_sopUid;
        protected String m_imNumber;

        QuickViewObject(String fname, String classUid, String sopUid, String imNumber)
        {
            m_fname= fname;
            m_classUid= classUid;
            m_sopUid= sopUid;
            m_imNumber= imNumber;
        }

        abstract String getInfo();
    }

    public static class QuickViewImageObject extends QuickViewObject
    {
        private static final long serialVersionUID = 1L;

        private int m_frames;
        private int m_columns;
        private int m_rows;

        public QuickViewImageObject(String fname, String classUid, String sopUid, String imNumber, int frames, int columns, int rows)
        {
            super(fname, classUid, sopUid, imNumber);
            m_frames= frames;
            m_columns= columns;
            m_rows= rows;
        }

        String getInfo()
        {
            return m_columns + "x" + m_rows + ", " + m_frames + " " + LocalizedMessage.getSimpleMessage(m_frames == 1 ? "termFRAME" : "termFRAME_PLURAL");
        }
    }

    public static class QuickViewNonImageObject extends QuickViewObject
    {
        private static final long serialVersionUID = 1L;

        public QuickViewNonImageObject(String fname, String classUid, String sopUid, String imNumber)
        {
            super(fname, classUid, sopUid, imNumber);
        }

        String getInfo()
        {
            return m_classUid;
        }
    }
}
