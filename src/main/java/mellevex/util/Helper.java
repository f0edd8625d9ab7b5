package mellevex.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.jsputil.StudyToolbox;

/**
 * Logging, text, file, command and date helpers used all over the program.
 */
public class Helper
{
    private static final AtomicInteger ms_counter = new AtomicInteger();

    /* ---------------------------------------------------------------- logging */

    /**
     * Debug lines are written only when the setting DEBUG is "yes".
     */
    public static void DEBUG(String message)
    {
        if (Syslog.debugLogEnabled())
            log("DEBUG", message);
    }

    public static void DEBUG(String where, String message)
    {
        DEBUG(where + ": " + message);
    }

    public static void INFOLOG(String message)
    {
        log("INFO", message);
    }

    public static void ERRORLOG(String message)
    {
        log("ERROR", message);
    }

    public static void ERRORLOG(String where, String message)
    {
        ERRORLOG(where + ": " + message);
    }

    public static void defaultCatch(Throwable t)
    {
        ERRORLOG(throwable2String(t));
    }

    private static void log(String level, String message)
    {
        System.err.println(longToDateTime(System.currentTimeMillis()) + " " + level + " " + message);
    }

    public static String throwable2String(Throwable t)
    {
        StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }

    /**
     * A readable form of any object: the stack of a throwable, the items of an array.
     */
    public static String toString(Object o)
    {
        if (o instanceof Throwable)
            return throwable2String((Throwable) o);
        if (o instanceof Object[])
            return Arrays.deepToString((Object[]) o);
        return String.valueOf(o);
    }

    /* ---------------------------------------------------------------- text */

    public static String htmlEncode(String s)
    {
        if (s == null)
            return "";
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray())
        {
            switch (c)
            {
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '&': sb.append("&amp;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * htmlEncode, with spaces as &nbsp; when nbsp is set; with lines set, line ends become <br>
     * and backslashes &#92;, so that the text can stand in a quoted script string.
     */
    public static String htmlEncode(String s, boolean nbsp, boolean lines)
    {
        String h = htmlEncode(s);
        if (nbsp)
            h = h.replace(" ", "&nbsp;");
        if (lines)
            h = h.replace("\\", "&#92;").replace("\r", "").replace("\n", "<br>");
        return h;
    }

    public static String URLEncode(String s)
    {
        return URLEncodeUTF8(s);
    }

    public static String URLEncodeUTF8(String s)
    {
        if (s == null)
            return "";
        try
        {
            return URLEncoder.encode(s, "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            return s;
        }
    }

    /**
     * Every occurrence of from in s replaced by to.
     */
    public static String replace(String s, String from, String to)
    {
        if (s == null || from == null || from.length() == 0)
            return s;
        return s.replace(from, to);
    }

    /**
     * The items of a list encoded as URL-encoded items joined by commas, e.g. the "name,id" pairs
     * of cLocks.
     */
    public static List<String> decomposeEncodedList(String list)
    {
        List<String> items = new ArrayList<String>();
        if (list == null)
            return items;
        for (String item : list.split(",", -1))
            items.add(URLDecoder.decode(item, StandardCharsets.UTF_8));
        return items;
    }

    /**
     * The task daemon names a task class by its package: the folder's last name, e.g. "cases" for
     * "/opt/im/cases".
     */
    public static String convertPathForJavaTask(String path)
    {
        String p = path.replace('\\', '/');
        while (p.endsWith("/"))
            p = p.substring(0, p.length() - 1);
        return p.substring(p.lastIndexOf('/') + 1);
    }

    /* ---------------------------------------------------------------- files */

    /**
     * The file's text; like IMProperties.recRead, a failure is an UncheckedIOException, as its
     * callers (ObjectGetter.checkFile) expect.
     */
    public static String readTextFile(String fileName)
    {
        try
        {
            return new String(Files.readAllBytes(new File(fileName).toPath()), StandardCharsets.UTF_8);
        }
        catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Writes the text into the file, creating its folder when it is missing. A failure throws an
     * UncheckedIOException, as its callers (CollectedLogsResult) expect.
     */
    public static void writeTextFile(String fileName, String text)
    {
        File f = new File(fileName);
        if (f.getParentFile() != null)
            f.getParentFile().mkdirs();
        try
        {
            Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        }
        catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }
    }

    public static boolean removeDirectoryRecursively(String dir)
    {
        File d = new File(dir);
        File[] files = d.listFiles();
        if (files != null)
            for (File f : files)
            {
                if (f.isDirectory() && !Files.isSymbolicLink(f.toPath()))
                    removeDirectoryRecursively(f.getPath());
                else
                    f.delete();
            }
        return d.delete();
    }

    /* ---------------------------------------------------------------- commands */

    /**
     * Runs the command (env null keeps this process's environment) and waits for it. A command
     * that cannot be run gives exit code -1 and the reason as its error.
     */
    public static RunCommandResult runCommandEx(String[] cmd, String[] env)
    {
        Process p;
        try
        {
            p = Runtime.getRuntime().exec(cmd, env);
            p.getOutputStream().close();
        }
        catch (IOException e)
        {
            return new RunCommandResult(-1, "", cmd[0] + ": " + e.getMessage());
        }
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        Thread errReader = new Thread(() -> copy(p.getErrorStream(), err));
        errReader.start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copy(p.getInputStream(), out);
        try
        {
            errReader.join();
            return new RunCommandResult(p.waitFor(), out.toString(StandardCharsets.UTF_8), err.toString(StandardCharsets.UTF_8));
        }
        catch (InterruptedException e)
        {
            p.destroy();
            return new RunCommandResult(-1, out.toString(StandardCharsets.UTF_8), "interrupted while running " + cmd[0]);
        }
    }

    /**
     * The standard output of the command, or null when it could not be run or failed.
     */
    public static String runCommand(String[] cmd, String[] env)
    {
        RunCommandResult r = runCommandEx(cmd, env);
        if (r.getExitCode() == -1)
            ERRORLOG("runCommand", r.getError());
        return r.getExitCode() == 0 ? r.getOutput() : null;
    }

    private static void copy(InputStream in, ByteArrayOutputStream out)
    {
        try
        {
            in.transferTo(out);
        }
        catch (IOException e)
        {
            ERRORLOG("runCommand", e.getMessage());
        }
    }

    /* ---------------------------------------------------------------- dates */

    /**
     * A calendar from a stored date yyyyMMdd or datetime yyyyMMdd_HHmmss; null when it is neither.
     */
    public static GregorianCalendar getCalendarFromDate(String date)
    {
        String pattern = date != null && date.length() > 8 ? "yyyyMMdd_HHmmss" : "yyyyMMdd";
        SimpleDateFormat f = new SimpleDateFormat(pattern);
        f.setLenient(false);
        try
        {
            GregorianCalendar cal = new GregorianCalendar();
            cal.setTime(f.parse(date));
            return cal;
        }
        catch (ParseException | NullPointerException e)
        {
            return null;
        }
    }

    /**
     * The stored datetime yyyyMMdd_HHmmss of a calendar.
     */
    public static String calcDayTimeStr(Calendar cal)
    {
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd_HHmmss");
        f.setTimeZone(cal.getTimeZone());
        return f.format(cal.getTime());
    }

    /**
     * A time filter of the operation log, "(from)(to)(last)": from and to are yyyyMMdd or
     * yyyyMMdd_HHmmss (a date alone stands for the whole day), an empty one is open; last, when
     * given, is a number of minutes up to now and stands for from and to. Answers the filter with
     * both bounds as yyyyMMdd_HHmmss, moved by the seconds, and no last part, so that every hub
     * gets the same time window; a bound that is not a date is left open.
     */
    public static String shiftLogDTFilter(String filter, int seconds)
    {
        String[] parts = (filter + "()()()").substring(1).split("\\)\\(|\\)", -1);
        String from = parts[0].trim();
        String to = parts[1].trim();
        String last = parts[2].trim();
        if (last.length() > 0)
        {
            try
            {
                long now = System.currentTimeMillis();
                from = longToDateTime(now - Long.parseLong(last) * 60000L);
                to = longToDateTime(now);
            }
            catch (NumberFormatException e)
            {
                ERRORLOG("Helper.shiftLogDTFilter", "not a number of minutes: " + last);
            }
        }
        return "(" + shiftDateTime(from, "000000", seconds) + ")(" + shiftDateTime(to, "235959", seconds) + ")()";
    }

    private static String shiftDateTime(String dt, String dayTime, int seconds)
    {
        GregorianCalendar cal = getCalendarFromDate(dt.length() == 8 ? dt + "_" + dayTime : dt);
        if (cal == null)
            return "";
        cal.add(Calendar.SECOND, seconds);
        return calcDayTimeStr(cal);
    }

    public static String longToDate(long ms)
    {
        return new SimpleDateFormat("yyyyMMdd").format(new Date(ms));
    }

    public static String longToTime(long ms)
    {
        return new SimpleDateFormat("HHmmss").format(new Date(ms));
    }

    public static String longToDateTime(long ms)
    {
        return new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date(ms));
    }

    /* ---------------------------------------------------------------- misc */

    /**
     * A number that grows with each call, to make names unique within this process.
     */
    public static int getCounter()
    {
        return ms_counter.incrementAndGet();
    }

    /**
     * Checks, for a merge, each study of this hub given with the lock id the merge holds on it:
     * the answer for each study is OK, NOTFOUND (not in the study table), UNEDITABLE (DontEdit)
     * or NOTLOCKED (its lock is not held by that id).
     */
    public static HashMap<String, String> mergeValidateResult(HashMap<String, String> param)
    {
        HashMap<String, String> result = new HashMap<String, String>();
        for (Map.Entry<String, String> e : param.entrySet())
        {
            String study = e.getKey();
            String sdb;
            try
            {
                sdb = StudyToolbox.getSourceStudyDB(study);
            }
            catch (Exception ex)
            {
                result.put(study, "NOTFOUND");
                continue;
            }
            StoreState ss = new StoreState(sdb);
            try
            {
                ss.load();
            }
            catch (IMException ex) {}
            if ("yes".equals(ss.getAttribute("DontEdit", "no")))
                result.put(study, "UNEDITABLE");
            else if (!new Lock("r_" + sdb, null, e.getValue()).checkLock())
                result.put(study, "NOTLOCKED");
            else
                result.put(study, "OK");
        }
        return result;
    }

    /**
     * The name of a user from the users table, or null when the user is unknown.
     */
    public static String getUserName(String userID)
    {
        try
        {
            PreparedStatement ps = IMEnv.getDB().prepareStatement("select NAME from " + IMEnvBase.getEnv("USERTBL") + " where USERID=?");
            ps.setString(1, userID);
            try (ResultSet rs = ps.executeQuery())
            {
                return rs.next() ? rs.getString(1) : null;
            }
            finally
            {
                ps.close();
            }
        }
        catch (Exception e)
        {
            ERRORLOG("getUserName", e.getMessage());
            return null;
        }
    }
}
