package mellevex.util;

import java.io.File;
import java.io.UncheckedIOException;
import java.util.LinkedHashSet;
import java.util.StringTokenizer;
import java.util.Vector;

import mellevex.dotcom.DotcomConfig;
import mellevex.exception.IMException;

/**
 * A study's attributes (OwnerDevice, DontEdit, ForwardDevices, ...), kept in storestate.rec in
 * the .info folder of the study's folder, beside the study's objects. An OwnerDevice of "NULL"
 * means this hub.
 */
public class StoreState
{
    private final String m_study;
    private final IMProperties m_attributes = new IMProperties();

    public StoreState(String study)
    {
        m_study = study;
    }

    private String getFileName()
    {
        return RepositoryHandler.getLocation(RepositoryHandler.DATA, m_study) + "/.info/storestate.rec";
    }

    public void load() throws IMException
    {
        try
        {
            m_attributes.clear();
            m_attributes.recRead(getFileName());
        }
        catch (UncheckedIOException e)
        {
            throw new IMException("storestate of study " + m_study + " could not be read: " + e.getMessage());
        }
    }

    public String getAttribute(String name)
    {
        return m_attributes.getProperty(name);
    }

    /**
     * The attribute, or the default when it is missing or "NULL", the stored form of no value
     * (an OwnerDevice of "NULL" is this hub).
     */
    public String getAttribute(String name, String defaultValue)
    {
        String value = m_attributes.getProperty(name);
        return value == null || "NULL".equals(value) ? defaultValue : value;
    }

    /**
     * The hub that owns the study, "NULL" for this hub.
     */
    public String getOwnerDevice()
    {
        return getAttribute("OwnerDevice", "NULL");
    }

    /**
     * The other hub that owns the study, which a hub without its files or rows asks; an
     * IMException when the study's storestate names none.
     */
    public static String getRemoteOwnerDevice(String study) throws IMException
    {
        StoreState state = new StoreState(study);
        state.load();
        String server = state.getOwnerDevice();
        if ("NULL".equals(server))
            throw new IMException("Ownerdevice could not be detected for study " + study);
        return server;
    }

    /**
     * The devices that hold the study (DotcomDevices, and the owner); with nextHops, instead the
     * children of this hub through which they are reached, or null when there are none.
     */
    public String[] getDotcomDevices(boolean nextHops)
    {
        LinkedHashSet<String> devices = new LinkedHashSet<String>();
        String owner = getOwnerDevice();
        String self = DotcomConfig.selfId();
        StringTokenizer t = new StringTokenizer(getAttribute("DotcomDevices", "") + ("NULL".equals(owner) ? "" : " " + owner));
        while (t.hasMoreTokens())
        {
            String dev = t.nextToken();
            if (dev.equals(self))
                continue;
            if (!nextHops)
                devices.add(dev);
            else
            {
                try
                {
                    String hop = DotcomConfig.getConfig().getServerNameTowards(dev);
                    if (hop != null && DotcomConfig.selfDevice().isChild(hop))
                        devices.add(hop);
                }
                catch (IMException e)
                {
                    Helper.ERRORLOG("StoreState.getDotcomDevices", e.getMessage());
                }
            }
        }
        return devices.isEmpty() ? null : devices.toArray(new String[devices.size()]);
    }

    /**
     * Changes the study's attributes as the options say and saves them: "--fwddevice DEVICE"
     * adds the device to ForwardDevices, "--owner DEVICE" makes the device the OwnerDevice,
     * "--obsolete yes" marks the study Obsolete and DontEdit.
     */
    public void modify(Vector<String> options) throws IMException
    {
        synchronized (StoreState.class)
        {
            if (new File(getFileName()).exists())
                load();
            for (int i = 0; i + 1 < options.size(); i += 2)
            {
                String value = options.get(i + 1);
                if ("--owner".equals(options.get(i)))
                {
                    m_attributes.setProperty("OwnerDevice", value);
                    continue;
                }
                if ("--obsolete".equals(options.get(i)))
                {
                    m_attributes.setProperty("Obsolete", value);
                    m_attributes.setProperty("DontEdit", value);
                    continue;
                }
                if (!"--fwddevice".equals(options.get(i)))
                    throw new IMException("unknown storestate option " + options.get(i));
                String devices = getAttribute("ForwardDevices", "");
                boolean known = false;
                for (StringTokenizer t = new StringTokenizer(devices); t.hasMoreTokens(); )
                    known |= t.nextToken().equals(value);
                if (!known)
                    m_attributes.setProperty("ForwardDevices", (devices + " " + value).trim());
            }
            try
            {
                new File(getFileName()).getParentFile().mkdirs();
                m_attributes.recWrite(getFileName());
            }
            catch (UncheckedIOException e)
            {
                throw new IMException("storestate of study " + m_study + " could not be written: " + e.getMessage());
            }
        }
    }
}
