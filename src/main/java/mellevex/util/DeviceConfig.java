package mellevex.util;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;

/**
 * The configuration of a DICOM device (a forward target), from its row in the target table.
 */
public class DeviceConfig
{
    public enum DcBool { TRUE, FALSE, UNKNOWN }

    private final String m_device;

    public DeviceConfig(String device)
    {
        m_device = device;
    }

    /**
     * TRUE if the device's driver is a CD writer (DRIVER "CDW"), UNKNOWN if the device is not
     * configured.
     */
    public DcBool getCDWriterFlag()
    {
        try
        {
            PreparedStatement ps = IMEnv.getDB().prepareStatement("select DRIVER from " + IMEnvBase.getEnv("TARGETTBL") + " where ID=?");
            ps.setString(1, m_device);
            ResultSet rs = ps.executeQuery();
            DcBool flag = !rs.next() ? DcBool.UNKNOWN : "CDW".equals(rs.getString("DRIVER")) ? DcBool.TRUE : DcBool.FALSE;
            ps.close();
            return flag;
        }
        catch (SQLException e)
        {
            Helper.ERRORLOG("DeviceConfig", Helper.throwable2String(e));
            return DcBool.UNKNOWN;
        }
    }
}
