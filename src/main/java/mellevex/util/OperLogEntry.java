package mellevex.util;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.EnumMap;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;

/**
 * An entry of the operation log: an action (e.g. "fwd") on a study or an object with its fields.
 * Each log() call writes it as a line to the given syslog and as a row, with its time, to the
 * operation-log table OPERLOGTBL (a column per FIELD), from which each hub answers its lines.
 */
public class OperLogEntry
{
    public enum LEVEL { STUDY, OBJECT }

    public enum FIELD { USER, STUDY, PNAME, MODALITY, HOST, FNAME, PARTIAL, MESSAGE, ACTIONS_SPECIFICINFO }

    private LEVEL m_level;
    private final String m_action;
    private final EnumMap<FIELD, String> m_fields = new EnumMap<FIELD, String>(FIELD.class);

    public OperLogEntry(LEVEL level, String action)
    {
        m_level = level;
        m_action = action;
    }

    public void setLevel(LEVEL level)
    {
        m_level = level;
    }

    public void setField(FIELD field, String value)
    {
        m_fields.put(field, value);
    }

    /**
     * Sets the session's user, the study and the study's patient name and modality from the
     * study table.
     */
    public void setBasicStudyFields(IMSession sess, String study)
    {
        setField(FIELD.USER, sess.regID);
        setField(FIELD.STUDY, study);
        try
        {
            PreparedStatement ps = IMEnv.getDB().prepareStatement("select PNAME, MODALITY from " + IMEnvBase.getEnv("STUDYTBL") + " where STYIUID=?");
            ps.setString(1, study);
            ResultSet rs = ps.executeQuery();
            if (rs.next())
            {
                setField(FIELD.PNAME, rs.getString("PNAME"));
                setField(FIELD.MODALITY, rs.getString("MODALITY"));
            }
            ps.close();
        }
        catch (SQLException e)
        {
            Helper.ERRORLOG("OperLogEntry", Helper.throwable2String(e));
        }
    }

    /**
     * Logs the entry through a syslog of the ident and options to the operation log's facility
     * (the setting LOG_OPER_FACILITY).
     */
    public void log(String ident, int options, int priority)
    {
        log(new Syslog(ident, options, IMEnvBase.getEnv("LOG_OPER_FACILITY")), priority);
    }

    /**
     * Logs the entry with the syslog priority (3 error, 6 info).
     */
    public void log(Syslog syslog, int priority)
    {
        StringBuilder line = new StringBuilder(m_action + " " + m_level);
        for (FIELD f : m_fields.keySet())
            if (m_fields.get(f) != null)
                line.append("; ").append(f).append("=").append(m_fields.get(f));
        syslog.syslog(priority, line.toString());

        StringBuilder cols = new StringBuilder("LOGTIME, PRIORITY, LOGLEVEL, ACTION");
        StringBuilder marks = new StringBuilder("?,?,?,?");
        for (FIELD f : FIELD.values())
        {
            cols.append(", ").append(f);
            marks.append(",?");
        }
        try
        {
            PreparedStatement ps = IMEnv.getDB().prepareStatement("insert into " + IMEnvBase.getEnv("OPERLOGTBL")
                    + " (" + cols + ") values (" + marks + ")");
            ps.setTimestamp(1, new Timestamp(System.currentTimeMillis()));
            ps.setInt(2, priority);
            ps.setString(3, m_level.toString());
            ps.setString(4, m_action);
            for (FIELD f : FIELD.values())
                ps.setString(5 + f.ordinal(), m_fields.get(f));
            ps.executeUpdate();
            ps.close();
        }
        catch (SQLException e)
        {
            Helper.ERRORLOG("OperLogEntry", Helper.throwable2String(e));
        }
    }
}
