/*
 * Runs once as a migration of cdburn.conf. It replaces an "expireddays" setting with an equal
 * "expiredhours" value, writes the file back, and then writes a flag file so that later runs
 * return at once.
 */
package mellevex.runonce;

import mellevex.imsession.IMEnvBase;
import mellevex.util.Helper;
import mellevex.util.IMProperties;
import mellevex.util.IMPropsConfigReader;
import mellevex.util.IMPropsConfiguration;

import java.io.File;

public class ConvertExpired
{
    public static void main(String[] args)
    {
        String flagfile=IMEnvBase.getEnv("DATA") + "/update_flags/ConvertExpired";
        String conffile=IMEnvBase.getEnv("CONF") + "/cdburn.conf";

        // The flag file marks the migration as done, so every later start returns here without
        // reading the config.
        if (new File(flagfile).exists())
            return;

        /*Only process when cdburn.conf exists*/
        if (! new File(conffile).exists())
            return;

        try
        {

            Helper.DEBUG("ConvertExpired before");
            IMPropsConfigReader configReaderCBurn;

            configReaderCBurn = new IMPropsConfigReader(conffile);

            configReaderCBurn.checkAndLoad();
            IMPropsConfiguration cburnConf = (IMPropsConfiguration) configReaderCBurn.getConfiguration();
            IMProperties cburnProps = cburnConf.getProperties();

            /*Convert "expireddays" into "expiredhours"*/
            String expdays = cburnProps.getProperty("expireddays");
            if(expdays != null)
            {
                try {
                    // Days become hours by multiplying by 24, so "7" gives "168". A non-numeric
                    // value leaves the file unchanged but still lets the flag be written.
                    int expd = Integer.parseInt(expdays);
                    cburnProps.setProperty("expiredhours", "" + 24 * expd);
                    cburnProps.remove("expireddays");
                    cburnProps.recWrite(conffile);

                } catch (NumberFormatException e) {
                    Helper.defaultCatch(e);
                }

            }

            // This is reached even when no days setting exists, so the conversion is not tried
            // again. An exception anywhere earlier skips this line, and the next run tries again.
            Helper.writeTextFile(flagfile, "OK");
            Helper.DEBUG("ConvertExpired after");

        } catch(Exception e) {

            Helper.ERRORLOG(Helper.throwable2String(e));

        }

        return;
    }
}
