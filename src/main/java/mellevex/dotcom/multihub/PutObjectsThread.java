package mellevex.dotcom.multihub;

import mellevex.dotcom.Dotcom;
import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.util.Helper;
import mellevex.util.IMProperties;
import mellevex.util.MultipartRequest;
import mellevex.util.RepositoryHandler;
import mellevex.util.RunCommandResult;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.PreparedStatement;
import java.util.Base64;
import java.util.Properties;

/**
 * Sends the objects of a study (cObjects: the prepared tar.gz in Base64, cStudy, cSession) with a
 * POST to /dotcom/putObjects.jsp of the next hub toward the target, whose page stores them with
 * storeObjects.
 */
public class PutObjectsThread extends Thread {
    static final String PAGE = "/dotcom/putObjects.jsp";
    String hub;
    MultipartRequest mr;

    public PutObjectsThread(String hub, MultipartRequest mr) {
	this.hub = hub;
	this.mr = mr;
    }

    // the sender learns the result from rmiCheckPutStatus, not from here
    public void run() {
	try {
	    Properties hdrs = new Properties();
	    String answer = Dotcom.getMultipartHttpPage(hub, PAGE, mr, null, hdrs);
	    if(!"200".equals(hdrs.getProperty("HTTP_RESPONSE_CODE")))
		Helper.ERRORLOG("PutObjectsThread", PAGE+" of "+hub+" failed: "+
				hdrs.getProperty("HTTP_RESPONSE_CODE")+" "+answer);
	}
	catch (Exception e) {
	    Helper.ERRORLOG("PutObjectsThread", Helper.throwable2String(e));
	}
    }

    /**
     * On the target hub: unpacks the objects into the study's directory, makes the shortcut rows
     * that CONTENT names, and writes the result to TMP/chmput.<cSession>/done: DONE, or the error.
     */
    public static String storeObjects(MultipartRequest mr) throws java.io.IOException {
	String study = mr.getParameter("cStudy");
	File wd = new File(IMEnvBase.getEnv("TMP")+"/chmput."+mr.getParameter("cSession"));
	File x = new File(wd, "x");
	File fTar = new File(wd, "objects.tar.gz");
	String result;
	try {
	    x.mkdirs();
	    Files.write(fTar.toPath(), Base64.getDecoder().decode(mr.getParameter("cObjects")));
	    RunCommandResult rc = Helper.runCommandEx(new String[] {
		    "tar", "xzf", fTar.getAbsolutePath(), "-C", x.getAbsolutePath()}, null);
	    if(rc.getExitCode()!=0)
		throw new IMException("tar failed: "+rc.getError());
	    // CONTENT holds KEY="VALUE" lines
	    IMProperties content = new IMProperties();
	    content.recRead(new File(x, "CONTENT").getAbsolutePath());
	    for(String key : content.stringPropertyNames())
		content.setProperty(key, content.getProperty(key).replace("\"", ""));

	    // the objects lie under the source's study directory, its leading "/" taken by tar
	    File[] objects = new File(x, content.getProperty("chmStudyDir")).listFiles();
	    String dest = RepositoryHandler.createLocation(RepositoryHandler.DATA, study, false);
	    for(int i = 0; objects!=null && i<objects.length; i++)
		Files.move(objects[i].toPath(), new File(dest, objects[i].getName()).toPath(),
			   StandardCopyOption.REPLACE_EXISTING);

	    int n = Integer.parseInt(content.getProperty("chmNumShortcuts", "0"));
	    for(int i = 0; i<n; i++) {
		PreparedStatement stmt = IMEnv.getDB().prepareStatement(
		    "insert ignore into "+IMEnvBase.getEnv("STUDYTBL")+
		    " (STYIUID, SRCSTUDY, FOLDER) values (?,?,?)");
		stmt.setString(1, new File(content.getProperty("chmShortcut"+i+"_DIR")).getName());
		stmt.setString(2, study);
		stmt.setString(3, content.getProperty("chmShortcut"+i+"_FOLDER"));
		stmt.executeUpdate();
		stmt.close();
	    }
	    Helper.INFOLOG("PutObjectsThread: "+(objects==null ? 0 : objects.length)+
			   " objects and "+n+" shortcuts of "+study+" stored");
	    result = "DONE";
	}
	catch (Exception e) {
	    Helper.ERRORLOG("PutObjectsThread", Helper.throwable2String(e));
	    result = "ERROR "+e;
	}
	Helper.removeDirectoryRecursively(x.getAbsolutePath());
	fTar.delete();
	Helper.writeTextFile(new File(wd, "done").getAbsolutePath(), result);
	return result;
    }
}
