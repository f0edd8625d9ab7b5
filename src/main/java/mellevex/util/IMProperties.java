package mellevex.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.TreeSet;

/**
 * Properties kept in the product's .rec and .conf files: one key=value a line, written as they
 * are, without escapes; lines starting with # are comments.
 */
public class IMProperties extends Properties
{
    /**
     * Adds the keys of the file to these properties. Its callers read it unchecked, so a file
     * that cannot be read throws an UncheckedIOException.
     */
    public void recRead(String fileName)
    {
        try
        {
            for (String[] kv : readPairs(fileName))
                setProperty(kv[0], kv[1]);
        }
        catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Writes these properties into the file, sorted by key, through a temporary file that takes
     * the file's place. Like recRead, a failure throws an UncheckedIOException.
     */
    public synchronized void recWrite(String fileName)
    {
        File f = new File(fileName);
        File tmp = new File(fileName + ".tmp" + Helper.getCounter());
        try (PrintWriter w = new PrintWriter(tmp, "UTF-8"))
        {
            for (String key : new TreeSet<String>(stringPropertyNames()))
                w.println(key + "=" + getProperty(key));
        }
        catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }
        if (!tmp.renameTo(f))
        {
            tmp.delete();
            throw new UncheckedIOException(new IOException("cannot write " + fileName));
        }
    }

    /**
     * Every value that the key has in the file, in the file's order: a key may stand on several
     * lines.
     */
    public static String[] readValuesFromFile(String fileName, String key) throws IOException
    {
        List<String> values = new ArrayList<String>();
        for (String[] kv : readPairs(fileName))
            if (kv[0].equals(key))
                values.add(kv[1]);
        return values.toArray(new String[values.size()]);
    }

    private static List<String[]> readPairs(String fileName) throws IOException
    {
        List<String[]> pairs = new ArrayList<String[]>();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(fileName), StandardCharsets.UTF_8)))
        {
            String line;
            while ((line = r.readLine()) != null)
            {
                int eq = line.indexOf('=');
                if (line.startsWith("#") || eq <= 0)
                    continue;
                pairs.add(new String[] { line.substring(0, eq).trim(), line.substring(eq + 1) });
            }
        }
        return pairs;
    }
}
