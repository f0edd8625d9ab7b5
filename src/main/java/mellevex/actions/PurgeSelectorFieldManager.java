package mellevex.actions;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.imtables.IMBaseFieldManager;

import java.util.Properties;

/**
 * The fields that can select the objects a purge removes: those of the object table.
 */
public class PurgeSelectorFieldManager extends IMBaseFieldManager
{
    private DcAction m_action;

    public PurgeSelectorFieldManager(DcAction action)
    {
        super(new String[] { IMEnvBase.getEnv("OBJECTTBL") });
        m_action= action;
    }

    /**
     * The filter input of a field of the object table; any other field has none.
     */
    @Override
    public String inputFilter(IMSession session, String colid, String value, Properties props) throws IMException
    {
        if (getTableName(colid) == null) {
            throw new IMException(m_action.getName() + " cannot select objects by the field " + colid);
        }
        return super.inputFilter(session, colid, value, props);
    }
}
