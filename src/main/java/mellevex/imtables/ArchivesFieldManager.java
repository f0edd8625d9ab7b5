/*
 * Works out which tables and which archive ids a field manager uses, from a MODE and ISSUER fixed
 * at construction. The static table list is built before the superclass constructor runs.
 * listArchives later resolves the same mode through addArchives against the current DotcomConfig.
 * hasNonReadonlyEPArchive scans that list for "@"-prefixed entries.
 */
package mellevex.imtables;

import mellevex.dotcom.DotcomConfig;
import mellevex.imsession.IMEnvBase;
import mellevex.util.IMProperties;

import java.util.Properties;
import java.util.Vector;

public class ArchivesFieldManager extends IMFieldManager {

    MODE m_mode;
    ISSUER m_issuer;
    
	/**
	 * Old-style and enterprise-only modes each return one table. Other modes build a list: non-QR
	 * modes add the archive table, and the study table only when the issuer has enterprise
	 * archives. Non-EP modes then append "QR". For example, ALL_ARCHIVES with no enterprise
	 * archives gives the archive table, then "QR".
	 */
	static String [] getArchiveTables(MODE mode, ISSUER issuer)
	{
	    DotcomConfig dc = DotcomConfig.getConfig();
	    
	    if (mode == MODE.OLD_STYLE_ONLY)
	        return new String [] {IMEnvBase.getEnv("ARCHIVETBL")};
	    
        if (mode == MODE.ENTERPRISE_ONLY)
            return new String [] {IMEnvBase.getEnv("STUDYTBL")}; 
        
        Vector<String> vtTables = new Vector<>();
        if (mode != MODE.QR_ARCHIVES)
        {
            vtTables.add(IMEnvBase.getEnv("ARCHIVETBL"));
            if (!dc.getEnterpriseArchives(issuer == ISSUER.REMOTE).isEmpty())
                vtTables.add(IMEnvBase.getEnv("STUDYTBL"));
        }
        
        if (mode != MODE.EP_ARCHIVES)
            vtTables.add("QR");
		
		return vtTables.toArray(new String[0]);
	}
	
	public ArchivesFieldManager(MODE mode, ISSUER issuer)
	{
		// The table list comes from a static helper because no instance method can run before
		// super; mode and issuer are stored only afterwards.
		super(IMEnvBase.getEnv("FIELDSTBL"),IMEnvBase.getEnv("TYPESTBL"),
				getArchiveTables(mode, issuer),
				new String [] {"RSRC"});
		m_filterMode = -10;
		
		m_mode = mode;
		m_issuer = issuer;
	}

	/**
	* Subclasses may override to guarantee stable sorting order amount rows
	*/
	public boolean isSortable(String name)
	{
		return !"RSRC".equals(name);
	}
	
	/**
	* Adds default ARCS and STDE filters when missing, for the duration
	* of building the clause only.
	*/
	@Override
	public String createFilterClause(Properties props, String [] sorts)
	{
		// Only keys absent on entry are recorded, so ARCS or STDE values the caller supplied are
		// left in place.
		Vector<String> vtRemoved = new Vector<>();
		if (!props.containsKey("ARCS"))
		{
			vtRemoved.add("ARCS");
			props.setProperty("ARCS", "0:");
		}
		if (!props.containsKey("STDE"))
		{
			vtRemoved.add("STDE");
			props.setProperty("STDE", "no");
		}
		String clause = super.createFilterClause(props, sorts);
		// remove previously inserted properties
		for (String name: vtRemoved) props.remove(name);
		return clause;
	}	

    public MODE getMode()
    {
        return m_mode;
    }
    
    public ISSUER getIssuer()
    {
        return m_issuer;
    }
    
	/**
	 * EP lists enterprise archives, then archive servers. QR lists QR devices. ALL_ARCHIVES and
	 * AUTORETRIEVES combine both, passing true to getQRDevices only for AUTORETRIEVES. Any other
	 * mode adds nothing.
	 */
	static void addArchives(Vector <String> vt, MODE mode, ISSUER issuer)
	{
	    DotcomConfig dc = DotcomConfig.getConfig();
	    if (mode == MODE.EP_ARCHIVES)
	    {
    	    vt.addAll(dc.getEnterpriseArchives(issuer == ISSUER.REMOTE));      
            vt.addAll(dc.getArchiveServers());	        
            return;
	    }
	    
	    if (mode == MODE.QR_ARCHIVES)
	    {
            vt.addAll(dc.getQRDevices(false));
            return;
	    }
	    
        if (mode == MODE.ALL_ARCHIVES || mode == MODE.AUTORETRIEVES)
        {
            addArchives(vt, MODE.EP_ARCHIVES, issuer);
            vt.addAll(dc.getQRDevices(mode == MODE.AUTORETRIEVES));
        }
	}
	
    public Vector<String> listArchives()
    {
        // Null rather than an empty list signals that no configuration is loaded.
        if (DotcomConfig.getConfig() == null) return null;
        
        Vector<String> vt = new Vector<>();
        
        addArchives(vt, m_mode, m_issuer);
        
        return vt;
    }
    
	/**
	 * Returns true if any "@"-prefixed archive has archiving enabled in its settings.
	 */
	public boolean hasNonReadonlyEPArchive()
	{
		Vector <String> vt = listArchives();
		if (vt == null) return false;
		
		for (String qid: vt)
		{
			if (qid.startsWith("@"))
			{
				// The marker is stripped so the remainder can be looked up as a device id.
				qid = qid.substring(1);
				IMProperties settings = DotcomConfig.getConfig().getDevice(qid).getArchiveSettings();
				if (settings != null && "yes".equals(settings.getProperty("Archive")))
					return true;
			}
		}
		return false;
	}

}
