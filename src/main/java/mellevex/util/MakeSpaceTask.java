package mellevex.util;

import mellevex.imsession.IMEnvBase;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Properties;

/**
 * Keeps room on the disks of the hub's folders.
 */
public class MakeSpaceTask
{
    static final String[] FOLDERS = { "DATA", "CACHE", "TMP", "LOG" };

    /**
     * For each of the hub's folders (DATA, CACHE, TMP, LOG), its partition as df shows it: the
     * mount point mapped to FILESYSTEM, SIZE, USED, AVAILABLE (1K blocks) and CAPACITY (percent).
     */
    public static HashMap<String, HashMap<String, Properties>> parseDiskInfo() throws IOException
    {
        HashMap<String, HashMap<String, Properties>> maps = new HashMap<String, HashMap<String, Properties>>();
        for (String folder : FOLDERS)
        {
            File dir = new File(IMEnvBase.getEnv(folder));
            dir.mkdirs();
            RunCommandResult r = Helper.runCommandEx(new String[] { "df", "-P", "-k", dir.getPath() }, null);
            String[] lines = r.getOutput().split("\n");
            if (r.getExitCode() != 0 || lines.length < 2)
                throw new IOException("df " + dir + ": " + r.getError());
            String[] f = lines[1].trim().split("\\s+", 6);
            Properties p = new Properties();
            p.setProperty("FILESYSTEM", f[0]);
            p.setProperty("SIZE", f[1]);
            p.setProperty("USED", f[2]);
            p.setProperty("AVAILABLE", f[3]);
            p.setProperty("CAPACITY", f[4].replace("%", ""));
            HashMap<String, Properties> partition = new HashMap<String, Properties>();
            partition.put(f[5], p);
            maps.put(folder, partition);
        }
        return maps;
    }
}
