/*
 * Carries a request to copy one study's objects from a source hub to this hub; being Serializable,
 * it travels whole as an RMISubstitute argument. On the requesting hub, getObjects has the source
 * start packing through rmiPrepareObjects and polls rmiAreObjectsPrepared every 200 ms until it
 * gets an answer. It then downloads the result over HTTP. On the source, runPrepare creates
 * TMP/getobjects.<cmhSession> and starts a thread in which prepareObjects lists files, writes
 * CONTENT and runs tar. The thread records true or false in a done file, which the polling reads.
 * Database-only hubs forward both calls one hop toward the source.
 */
package mellevex.dotcom.multihub;

import com.erad.rmisubstitute.RMIContext;
import com.erad.rmisubstitute.RMIException;

import mellevex.dotcom.Dotcom;
import mellevex.dotcom.DotcomConfig;
import mellevex.exception.IMException;
import mellevex.http.RMISubstitute;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.util.Helper;
import mellevex.util.OperLogEntry;
import mellevex.util.RepositoryHandler;
import mellevex.util.Syslog;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

// gets the objects of a study from another hub and puts
// them here
public class ObjectGetter implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Entries are logged at syslog severity 6 for progress and 3 (error) for failures.
     */
    static final Syslog OPER_LOGGER = 
	new Syslog("cmh_getobjects", 
		   0, 
		   IMEnvBase.getEnv("LOG_OPER_FACILITY"));
    String study;
    String user;
    String cmhSession;
    String sourceHub;
    String targetHub;
    /**
     * Bare file names to leave out of the archive, filled by addExcept.
     */
    List<String> except;

    /**
     * Boxed flags set to FALSE by the constructor. prepareObjects unboxes them, so a setter given
     * null leads to a NullPointerException there.
     */
    Boolean addReports;
    Boolean addImages;
    Boolean addShortcuts;

    /**
     * user and targetHub start null; in this class only the log entry's USER and HOST fields read
     * them.
     */
    public ObjectGetter(String study,
			String cmhSession,
			String sourceHub) {
	this.sourceHub = sourceHub;
	this.study = study;
	this.cmhSession = cmhSession;
	user = null;
	targetHub = null;
	except = new LinkedList<String>();
	addReports = Boolean.FALSE;
	addImages = Boolean.FALSE;
	addShortcuts = Boolean.FALSE;
    }

    /**
     * Creates the working directory and starts packing on a background thread. It returns TRUE as
     * soon as the thread starts, and the outcome is reported only through the done file. FALSE
     * means mkdir failed, which includes the directory already existing from an earlier run with
     * the same cmhSession.
     */
    Boolean runPrepare(IMSession sess) {
	OperLogEntry oe = 
	    new OperLogEntry(OperLogEntry.LEVEL.STUDY, "cmhmove");
        oe.setBasicStudyFields(sess, study);
        oe.setField(OperLogEntry.FIELD.USER, user);
        oe.setField(OperLogEntry.FIELD.HOST, targetHub);
	// create a temporary dir where this will be worked out
	File wd =
	    new File(
	    IMEnvBase.getEnv("TMP")+
	       "/getobjects."+cmhSession
		);
	if(!wd.mkdir()) {
	    Helper.ERRORLOG("GetObjects",
			    "working directory "+
			    wd.getAbsolutePath()+
			    " could not be created");
	    oe.setLevel(OperLogEntry.LEVEL.STUDY);
	    oe.setField(OperLogEntry.FIELD.FNAME, "");
	    oe.setField(OperLogEntry.FIELD.MESSAGE, 
			"Temporary directory could not be created");
	    oe.log(OPER_LOGGER, 
		   3); //err
	    return Boolean.FALSE; // fail
	}
	// start a new thread - prepare the tar and write
	// the result to the "done" file when finished
	Thread pth = 
	    new Thread(new Runnable() {
		    public void run() {
			try {
			    // Each path writes done as true or false, so pollers get an answer; nothing is
			    // written only if writing the file itself fails.
			    if(!prepareObjects(sess, wd, oe)) {
				FileWriter fw = 
				    new FileWriter(new File(wd, "done"));
				fw.write("false");
				fw.close();
				return;
			    }
			    FileWriter fw = 
				new FileWriter(new File(wd, "done"));
			    fw.write("true");
			    fw.close();
			}
			catch (Exception ex) {
			    try {
				Helper.ERRORLOG("GetObjects",
						Helper.throwable2String(ex));
				oe.setLevel(OperLogEntry.LEVEL.STUDY);
				oe.setField(OperLogEntry.FIELD.FNAME, "");
				oe.setField(OperLogEntry.FIELD.MESSAGE, 
					    "An error occured while moving the images");
				oe.log(OPER_LOGGER, 
				       3);		
				FileWriter fw = 
				    new FileWriter(new File(wd, "done"));
				fw.write("false");
				fw.close();				
			    }
			    catch (Exception e) {
				Helper.ERRORLOG("GetObjects",
						"Could not create result file");
			    }
			}
		    }
		});
	pth.start();
	return Boolean.TRUE;
    }

    /**
     * Walks the study directory and picks files by prefix. Names starting with SRt. or PbD. are
     * packed only when reports are requested, and all others only when images are. Dot files are
     * skipped. A name in the exception set is listed in objects.all.ls but not packed.
     */
    boolean prepareObjects(IMSession sess, File wd,
			   OperLogEntry oe) 
	throws IOException, SQLException {
	// The exceptions go into a set, so duplicates collapse, and each match is removed once it has
	// been used.
	Set set = new TreeSet();
	if(!except.isEmpty())
	    set.addAll(except);
        StringBuffer sb = new StringBuffer();
        sb.append("move ");
	if(addImages) {
	    sb.append("images");
	    // Example: images with 3 exceptions plus reports gives "move images [except: 3] and
	    // report(s)".
	    if(set.size()>0)
		sb.append(" [except: "+set.size()+"]");
	}
	if(addReports) {
	    if(addImages)
		sb.append(" and ");
	    sb.append("report(s)");
	}
        oe.setField(OperLogEntry.FIELD.MESSAGE, sb.toString());
	oe.log(OPER_LOGGER, 6);
	String chmStudyDir = RepositoryHandler.getLocation(
	    RepositoryHandler.DATA, study);
	if(chmStudyDir==null) {
	    Helper.ERRORLOG("GetObjects",
			    "Getting study directory for "+study+
			    " failed");
	    return false;
	}
	// listFiles returns null when the path is not a readable directory, which is treated as
	// failure.
	File[] files = new File(chmStudyDir).listFiles();
	if(files==null) {
	    Helper.ERRORLOG("GetObjects",
			    "Listing study directory "+chmStudyDir+
			    " failed");
	    return false;
	}
	// open the output file list and catalog
	File fTar = new File(wd, "objects.tar.gz");
	// objects.tar.ls holds the absolute paths to pack, objects.all.ls every non-dot name plus the
	// shortcut directories, and CONTENT holds NAME="value" lines describing the layout.
	File flistTar = new File(wd, "objects.tar.ls");
	File flistAll = new File(wd, "objects.all.ls");
	File fContent = new File(wd, "CONTENT");
	BufferedWriter brContent =
	    new BufferedWriter(
		new FileWriter(fContent)
		);
	BufferedWriter brfl = 
	    new BufferedWriter(
		new FileWriter(flistTar));
	BufferedWriter brfa = 
	    new BufferedWriter(
		new FileWriter(flistAll));
	try {
	    brContent.append("chmStudyDir=\"")
		.append(chmStudyDir)
		.append("\"\n");
	    // loop through files
	    oe.setLevel(OperLogEntry.LEVEL.OBJECT); // on the object level
	    oe.setField(OperLogEntry.FIELD.MESSAGE, "");
	    for(File file : files) {
		String filename = file.getName();
		// do not consider the dot files
		if(filename.startsWith("."))
		    continue;
		// add it to the all list
		brfa.write(file.getName());
		brfa.newLine();
		// check if it has to be moved - part of the except list?
		if(set.remove(filename))
		    continue;
		// check if moving images or reports
		boolean doIt=false;
		// Reports are recognised only by these two name prefixes; every other file counts as an
		// image.
		if(filename.startsWith("SRt.") ||
		   filename.startsWith("PbD.")) {
		    if(addReports) {
			doIt = true;
		    }
		}
		else {
		    if(addImages) {
			doIt = true;
		    }
		}
		if(doIt) { 
		    oe.setField(OperLogEntry.FIELD.FNAME, filename);
		    oe.log(OPER_LOGGER, 6);
		    brfl.write(file.getAbsolutePath());
		    brfl.newLine();
		}
	    }

	    // Each row whose SRCSTUDY is this study, other than the study itself, adds
	    // chmShortcutN_DIR and chmShortcutN_FOLDER to CONTENT, numbered from 0. chmNumShortcuts
	    // then gives the count, for example 2 for two rows. Shortcut directories go into
	    // objects.all.ls only, and their files are not packed.
	    if(addShortcuts) {
		int scn = 0;
		// are there shortcuts?
		PreparedStatement stmt = IMEnv.getDB().prepareStatement(
			 "select STYIUID, FOLDER from "+
			 IMEnvBase.getEnv("STUDYTBL")+
			 " where SRCSTUDY=? AND STYIUID!=SRCSTUDY");
		stmt.setString(1, study);
		ResultSet rs = 
		    stmt.executeQuery();
		while(rs.next()) {
		    String chmShDir = "chmShortcut"+scn;
		    String shDir = 
			RepositoryHandler.getLocation(
				RepositoryHandler.DATA,
				rs.getString("STYIUID"));
		    brfa.write(shDir);
		    brfa.newLine();
		    // write the shortcut data
		    brContent.append(chmShDir)
			.append("_DIR=\"").append(shDir).append("\"\n");
		    brContent.append(chmShDir).append("_FOLDER=\"")
			.append(rs.getString("FOLDER")).append("\"\n");
		    scn++;
		}
		rs.close();
		stmt.close();
		brContent.append("chmNumShortcuts=\"")
		    .append(Integer.toString(scn))
		    .append("\"\n");
	    }
	}
	finally {
	    // All writers must be closed, and so flushed, before tar runs, also when an error ends the
	    // listing. Otherwise CONTENT or the file list could be read incomplete.
	    brfa.close();

	    brContent.close();

	    // CONTENT is listed by bare name, so tar finds it through -C in wd, while the study files
	    // carry absolute paths.
	    brfl.append(fContent.getName());
	    brfl.newLine();
	    brfl.close();
	}
	
	// create a tar from the listed files
	String[] tarCmd = 
	{"tar",
	 "czf", fTar.getAbsolutePath(),
	 "-C", wd.getAbsolutePath(), /* from directory */
	 "--files-from",
	 flistTar.getAbsolutePath(),
	};
	// A nonzero exit code from tar is logged at study level and reported as failure.
	if(Helper.runCommandEx(tarCmd, null).getExitCode()!=0) {
	    oe.setLevel(OperLogEntry.LEVEL.STUDY);
	    oe.setField(OperLogEntry.FIELD.FNAME, "");
	    oe.setField(OperLogEntry.FIELD.MESSAGE, 
			"An error occured while moving the images");
	    oe.log(OPER_LOGGER, 
		   3);		
	    return false;
	}
	return true;
    }

    /**
     * Reads TMP/getobjects.<cmhSession>/done and returns null while the file is missing, TRUE for
     * the text true and FALSE otherwise. A missing directory throws, because runPrepare must have
     * created it first.
     */
    Boolean checkFile() throws IMException {
	// the directory MUST exist
	File wd =
	    new File(
	    IMEnvBase.getEnv("TMP")+
               "/getobjects."+cmhSession
                );
	if(!wd.exists()) {
	    Helper.ERRORLOG(
		    "GetObjects.check",
		    "working directory "+
		    wd.getAbsolutePath()+
		    " does not exist");
	    throw new IMException(
		     	    "Working directory does not exist"
		    );
	}
	File fRes = new File(wd, "done");
	if(!fRes.exists()) {
	    return null;
	}
	else {
	    String result = Helper.readTextFile(
		     fRes.getAbsolutePath()).trim();
	    if("true".equals(result)) {
		return Boolean.TRUE;
	    }
	}
	return Boolean.FALSE;
    }	

    // run on this hub: get objects from sourceHub
    public void getObjects(File wd) 
        throws IMException, SQLException, IOException, ClassNotFoundException, InterruptedException, RMIException {


        // get to the sourceHub please
        String fwdTo = DotcomConfig.getConfig().getServerNameTowards(sourceHub);
        // The route must exist and the next hop must be a child of this hub, so objects are
        // fetched only from hubs below this one.
        if( fwdTo==null )
            throw new IMException("Invalid source hub "+sourceHub+": no route to hub in dotcom configuration");
        if( !DotcomConfig.selfDevice().isChild(fwdTo) )
            throw new IMException("Invalid source hub "+sourceHub+": invalid route to hub; "+fwdTo+" is not \'downward\'");
         
        // this is sent as the argument, carrying study, session, flags and exception names toward
        // the source.
        if( !(Boolean)RMISubstitute.invokeThere(null,
                                                fwdTo,
                                                ObjectGetter.class,
                                                "rmiPrepareObjects",
                                                new Object[]{this}) ) {
            throw new IMException("Could not start preparing study at "+sourceHub);
        } 

        // the file must be prepared at the sourceHub. Ask if ready
        Boolean ready=null;
        // Polls every 200 ms with no limit; either a TRUE or a FALSE answer ends the loop.
        do {
	    // wait
            Thread.sleep(200);
            ready=(Boolean)RMISubstitute.invokeThere(null,
                                                     fwdTo,
                                                     ObjectGetter.class,
                                                     "rmiAreObjectsPrepared",
                                                     new Object[]{sourceHub, cmhSession});

        } while( ready==null );


        // The download request goes to the next hop, not straight to the source, and names the
        // session and source hub.
        String formData = 
	    "cSession="+Helper.URLEncodeUTF8(cmhSession)+
	    "&cSourceHub="+Helper.URLEncodeUTF8(sourceHub);
        Properties hdrs = new Properties();
        Dotcom.getHttpPage(
               wd,
               fwdTo,
	       "/dotcom/getObjects.jsp",
               formData,
	       null,
               hdrs);

        // Success needs response code 200 and no IM_INTERRUPTED header equal to true. Anything
        // else is logged with all headers and thrown.
        if( !("200".equals(hdrs.getProperty("HTTP_RESPONSE_CODE")) && 
                !"true".equals(hdrs.getProperty("IM_INTERRUPTED")) ) ) {
            Helper.ERRORLOG("ObjectGetter", 
                            "/dotcom/getObjects.jsp failed. Response headers: "+Helper.toString(hdrs));
            throw new IMException("Downloading object files from "+
		    sourceHub+" failed");
        }
    }


    // static methods
    public static Boolean rmiPrepareObjects(RMIContext ctx, ObjectGetter goGetter) 
	throws IMException, SQLException, IOException, ClassNotFoundException, RMIException {
        // A database-only hub passes the call one hop toward the source after the same route
        // checks as getObjects; any other hub must be the source itself.
        if( DotcomConfig.selfDevice().isDbOnly() ) {
            // get to the sourceHub please
            String fwdTo = DotcomConfig.getConfig().getServerNameTowards(goGetter.sourceHub);
            if( fwdTo==null )
                throw new IMException("Invalid source hub "+goGetter.sourceHub+": no route to hub in dotcom configuration");
            if( !DotcomConfig.selfDevice().isChild(fwdTo) )
                throw new IMException("Invalid source hub "+goGetter.sourceHub+": invalid route to hub; "+fwdTo+" is not 'downward'");
            return (Boolean)RMISubstitute.invokeThere(ctx,
                                                      fwdTo,
                                                      ObjectGetter.class,
                                                      "rmiPrepareObjects",
                                                      new Object[]{goGetter});

        }
        if( !DotcomConfig.selfId().equals(goGetter.sourceHub) )
            throw new IMException("Called at the wrong hub - \'"+DotcomConfig.selfId()+"\' != \'"+goGetter.sourceHub+"\'");

	// Returns once packing has started, not when it ends.
	return goGetter.runPrepare(IMSession.getSession());
    }



    // any hub
    public static Boolean rmiAreObjectsPrepared(RMIContext ctx, String sourceHub, String cmhSession) 
	throws IMException, SQLException, IOException, ClassNotFoundException, RMIException {
        // Same forwarding rule as rmiPrepareObjects, followed by the same done-file check as
        // checkFile.
        if( DotcomConfig.selfDevice().isDbOnly() ) {
            // get to the sourceHub please
            String fwdTo = DotcomConfig.getConfig().getServerNameTowards(sourceHub);
            if( fwdTo==null )
                throw new IMException("Invalid source hub "+sourceHub+": no route to hub in dotcom configuration");
            if( !DotcomConfig.selfDevice().isChild(fwdTo) )
                throw new IMException("Invalid source hub "+sourceHub+": invalid route to hub; "+fwdTo+" is not 'downward'");
            return (Boolean)RMISubstitute.invokeThere(ctx,
                                                      fwdTo,
                                                      ObjectGetter.class,
                                                      "rmiAreObjectsPrepared",
                                                      new Object[]{sourceHub, cmhSession});

        }
	// the directory MUST exist
	File wd =
	    new File(
	    IMEnvBase.getEnv("TMP")+
               "/getobjects."+cmhSession
                );
	if(!wd.exists()) {
	    Helper.ERRORLOG(
		    "GetObjects.check",
		    "working directory "+
		    wd.getAbsolutePath()+
		    " does not exist");
	    throw new IMException(
		     	    "Working directory does not exist"
		    );
	}
	File fRes = new File(wd, "done");
	if(!fRes.exists()) {
	    return null;
	}
	else {
	    String result = Helper.readTextFile(
		     fRes.getAbsolutePath()).trim();
	    if("true".equals(result)) {
		return Boolean.TRUE;
	    }
	}
	return Boolean.FALSE;
    }	



    // OTHER METHODS
    public void setUser(String user) {
	this.user = user;
    }

    public void setTargetHub(String tHub) {
	this.targetHub = tHub;
    }

    /**
     * Names are matched against file names in the study directory, so they must be bare names
     * without a path.
     */
    public void addExcept(String except) {
	this.except.add(except);
    }

    public void setAddReports(Boolean addReports) {
	this.addReports = addReports;
    }

    public void setAddImages(Boolean addImages) {
	this.addImages = addImages;
    }

    public void setAddShortcuts(Boolean addShortcuts) {
	this.addShortcuts = addShortcuts;
    }    
}
