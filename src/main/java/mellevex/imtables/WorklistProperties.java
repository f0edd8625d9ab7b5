package mellevex.imtables;

import mellevex.imsession.IMEnvBase;
import mellevex.util.IMProperties;

import java.io.File;

/**
 * The settings of the worklist tables: the shipped $CASES_HOME/cfg/worklist.conf, with the keys
 * of the hub's $CONF/worklist.conf, when there is one, in their place. Fields (Fields.PAGE for a
 * page, Fields.USER for a user) are the colids a worklist shows; TitleClass, HeaderClass and
 * ProblemClass the CSS classes of the title, the header row and of a row's problem marks.
 */
public class WorklistProperties extends IMProperties
{
	public WorklistProperties()
	{
		recRead(IMEnvBase.getEnv("CASES_HOME") + "/cfg/worklist.conf");
		String own = IMEnvBase.getEnv("CONF") + "/worklist.conf";
		if (new File(own).exists())
			recRead(own);
	}

	/**
	 * The fields the page shows for the user: Fields.USER, else Fields.PAGE, else Fields.
	 */
	public String[] getFields(String page, String user)
	{
		return getProperty("Fields." + user, getProperty("Fields." + page, getProperty("Fields"))).split(",");
	}
}
