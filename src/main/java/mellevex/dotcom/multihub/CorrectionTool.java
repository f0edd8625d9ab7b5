/*
 * Static helpers that drive the steps of moving a study between hubs from a JSP page. Each step
 * method returns null on success and an error MessageBox otherwise, so a page can pass the result
 * to checkResult. checkResult marks the step's cell OK or FAILED and, on failure, prints the box
 * and ends the HTML. Long steps run on a separate thread while a space is written to the response
 * now and then to keep the connection open. putObjectsTo polls the target hub through
 * rmiCheckPutStatus, which forwards itself hop by hop until it reaches the target.
 */
package mellevex.dotcom.multihub;

import com.erad.rmisubstitute.RMIContext;
import com.erad.rmisubstitute.RMIException;

import mellevex.dotcom.DotcomConfig;
import mellevex.dotcom.ObsoleteStudyTraversal;
import mellevex.dotcom.SetOwnerTraversal;
import mellevex.exception.IMException;
import mellevex.http.RMISubstitute;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.util.Button;
import mellevex.util.Helper;
import mellevex.util.IMLock;
import mellevex.util.LocalizedMessage;
import mellevex.util.MessageBox;
import mellevex.util.MultipartRequest;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.text.Format;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

import javax.servlet.jsp.JspWriter;

public class CorrectionTool {
    
    /**
     * The flush makes the browser receive and run the script while the page is still loading, not
     * only when the response ends.
     */
    public static void printJS(JspWriter out, String s) throws IOException {
	out.println("<script language=\"JavaScript\">");
	out.println(s);
	out.println("</script>");
	out.flush();
    }

    public static void nextStep(JspWriter out, String elementID) 
	throws IOException {
	// Relies on a changeStyleColor function in the page; elementID is placed between single quotes
	// as it is.
	printJS(out, "changeStyleColor('"+elementID+"', 'black');");    
    }

    /**
     * Returns true when the step succeeded, which means messageBox is null. On failure the
     * document is closed here, so the caller must write nothing more after a false return.
     */
    public static boolean checkResult(JspWriter out, 
					 MessageBox messageBox, 
					 String backLink, 
					 String elementID  // change the cell to some text
					 ) 
	throws IOException {
	if(messageBox==null) {
	    printJS(out, "writeTD('"+elementID+"',"+
		    "'<span class=FontOK>OK</span>');");
	    return true;
	}

	printJS(out, "writeTD('"+elementID+"',"+
		"'<font color=red>FAILED</font>');");
	
	messageBox.addButton(new Button(backLink, 
					"BUTTON_BACK",
					"BUTTON_BACK_TITLE"));
	messageBox.print(out);
	out.println("</CENTER></BODY></HTML>");
	return false;
    }


    /**
     * Locks the study through comp in BREAK mode with verbose output and returns null on success.
     * Any throwable gives a generic lock error. A plain false result gives a listing built from
     * the entries the lock call put into out.
     */
    public static MessageBox systemLock(StudyComparator comp, IMSession sess) {
	// Try to lock
	Vector out = new Vector();
	String op = LocalizedMessage.getSimpleMessage(
	    "CORRECTION_TOOL_LOCK_ERROR_TITLE");
	// Each entry added to out is read below as Properties with a DEVICE key, one line per device.
	try {
	    if(comp.lock(IMLock.StudyLockOper.BREAK, 
			 sess._sid, 
			 true, //be verbose
			 sess, 
			 out)) {
		return null;
	    }
	}
	catch (Throwable t) {
	    MessageBox lockError = new MessageBox(op, "60%");
	    lockError.setMessage("<H2><BR>"+
			    LocalizedMessage.getSimpleMessage(
			 "CORRECTION_TOOL_LOCK_ERROR_MSG")+
			 "<BR><BR></H2>");
	    return lockError;
	}
	// generate the failure listing
	StringBuffer sb = new StringBuffer();
	sb.append("<H2>");
	Iterator it = out.iterator();
	while(it.hasNext()) {
	    Properties lockinfo = (Properties)it.next();
	    String dname = lockinfo.getProperty("DEVICE");
	    sb.append("<BR>"+
		      LocalizedMessage.getCompoundMessage(
			 "CORRECTION_TOOL_LOCK_ERROR_DEVICE",
			 new Format[] {null},
			 new Object[] {dname},
			 false) +
		      "<P>\n");
	}
	sb.append("</H2>");
	MessageBox displayError = new MessageBox(op, "60%");
	displayError.setMessage(sb.toString());
	return displayError;
    }


    /**
     * Fetches the study's objects from sourceHub into wd by running the ObjectGetter on a
     * GetObjectsThread and waiting for it to end. Shortcuts are always requested; images and
     * reports follow getImg and getRpt. On failure the MessageBox names sourceHub and hides the
     * stack trace in an HTML comment.
     */
    public static MessageBox getObjectsFrom(File wd,
					    String study,
					    String cmhSid,
					    String sourceHub,
					    boolean getImg,
					    boolean getRpt,
					    Set<ObjectData> alreadyGot, // except list
					    String user,
					    String targetHub
					    ) {
	IMSession sess = IMSession.getSession();

	ObjectGetter og = new ObjectGetter(study,
					   cmhSid,
					   sourceHub);
	og.setAddShortcuts(true); // add shortcuts
	og.setAddReports(getRpt); // add reports
	og.setAddImages(getImg); // add images
	// alreadyGot is applied only when images are requested; each entry's name becomes an
	// exception.
	if(getImg && alreadyGot!=null) {
	    for(Iterator it = alreadyGot.iterator(); it.hasNext();) {
		ObjectData od = (ObjectData)it.next();
		og.addExcept(od.getName());
	    }
	}
	if(user!=null) { // user can be null
	    og.setUser(user);
	}
	if(targetHub!=null) { // targetHub can be null
	    og.setTargetHub(targetHub);
	}
	try {
	    // run the method through a separate thread
	    GetObjectsThread t = new GetObjectsThread(og, wd);
	    t.start();
	    // Without a response writer this simply waits. With one it wakes every 60 seconds (60*1000
	    // ms) and writes a space, so the connection never idles for longer than a minute.
	    if(sess.out==null) 
		t.join(); // wait for the result
	    else {
		do {
		    t.join(60*1000);
		    sess.out.print(" "); // keep the connection alive
		    sess.out.flush();
		} while(t.isAlive());
	    }

	    // A false result without an exception still becomes an IMException, so both cases reach
	    // the same error box.
	    if(!t.getResult()) {
		if(t.getException()==null) {
		    throw new IMException("Getting objects failed");
		}
		throw t.getException();
	    }
	    return null;
	}
	catch (Exception e) {
	    MessageBox displayError = 
		new MessageBox(LocalizedMessage.getSimpleMessage(
		    "CORRECTION_TOOL_GET_OBJECTS_ERROR_TITLE"), "60%");
	    StringBuffer sb = 
		new StringBuffer(512);
	    sb.append(
		      "<H2><BR>"+
		      LocalizedMessage.getCompoundMessage(
		       "CORRECTION_TOOL_GET_OBJECTS_ERROR_MSG",
		       new Format[] {null},
		       new Object[] {sourceHub},
		       false)+
		      "<BR><BR></H2>\n");
	    sb.append("<!-- \n").
		append(Helper.throwable2String(e)).
		append("\n-->\n");
	    displayError.setMessage(sb.toString());
	    return displayError;
	}
    }

    /** set the new owner recursively
     */
    public static MessageBox setOwnerTo(IMSession sess,
					String owner,
					String study) {
	// Any throwable from the traversal, errors included, becomes a MessageBox naming the new
	// owner.
	try {
	    SetOwnerTraversal sot = 
		new SetOwnerTraversal(study, owner);
	    sot.doAndCall(sess);
	    return null;
	}
	catch (Throwable t) {
	    MessageBox displayError = 
		new MessageBox(LocalizedMessage.getSimpleMessage(
		    "CORRECTION_TOOL_SET_OWNER_ERROR_TITLE"), "60%");
	    StringBuffer sb = 
		new StringBuffer(512);
	    sb.append(
		      "<H2><BR>"+
		      LocalizedMessage.getCompoundMessage(
		       "CORRECTION_TOOL_SET_OWNER_ERROR_MSG",
		       new Format[] {null},
		       new Object[] {owner},
		       false)+
		      "<BR><BR></H2>\n");
	    sb.append("<!-- \n").
		append(Helper.throwable2String(t)).
		append("\n-->\n");
	    displayError.setMessage(sb.toString());
	    return displayError;
	}
    }    


    /**
     * Sends mr toward targetHub through the next hub on the route, on a PutObjectsThread. It then
     * polls the destination every 200 ms until the status leaves IN_PROGRESS or the sender ends;
     * only COMPLETED counts as success.
     */
    public static MessageBox putObjectsTo(JspWriter out,
					  String targetHub,
					  String cmhSid,
					  MultipartRequest mr) {

	StringBuffer err = new StringBuffer();
	try {
	    String fwdToHub = DotcomConfig.getConfig().getServerNameTowards(targetHub);

            // When the next hop is not the target itself, the target goes in as cEndDevice so the
            // request can travel on.
            if( !targetHub.equals(fwdToHub) ) { // we fwd this request
                mr.addParam("cEndDevice", targetHub, 0);
            }

	    // run the method through a separate thread
	    Thread t = new PutObjectsThread(fwdToHub, mr);
	    t.start();
	    // check the result at the destination periodically
	    int tmout = 60*1000; // one minute
	    Status res = Status.IN_PROGRESS;
	    boolean sending;
	    do {
		if(tmout<=0) { 
		    out.print(" "); // keep the connection alive
		    out.flush();
		    tmout = 60*1000; // refresh timeout
		}
		Thread.sleep(200);
		tmout-=200;
		// the status read after the thread has ended is the last one
		sending = t.isAlive();
		// The status query goes to fwdToHub, which passes it on through rmiCheckPutStatus until it
		// reaches targetHub.
		res = (Status)RMISubstitute.invokeThere(
			null,
			fwdToHub, 
			CorrectionTool.class, "rmiCheckPutStatus", 
			new Object[]{targetHub, cmhSid});

	    } while(res==Status.IN_PROGRESS && sending); 

	    // OK, or ERROR, or still in progress though the sending failed
	    if(res!=Status.COMPLETED) 
		throw new IMException("Result failed");
	    return null;
	}
	catch (Throwable t) {
	    MessageBox displayError = 
		new MessageBox(LocalizedMessage.getSimpleMessage(
		    "CORRECTION_TOOL_PUT_OBJECTS_ERROR_TITLE"), "60%");
	    StringBuffer sb = 
		new StringBuffer(512);
	    sb.append(
		 "<H2><BR>"+
		 LocalizedMessage.getCompoundMessage(
		   "CORRECTION_TOOL_PUT_OBJECTS_ERROR_MSG",
		   new Format[] {null},
		   new Object[] {targetHub},
		   false)+
		 "<BR><BR></H2>").
		append(err);

	    displayError.setMessage(sb.toString());
	    return displayError;
	}
    }

    // any hub
    public static Status rmiCheckPutStatus(RMIContext ctx, String targetHub, String cmhSid) 
        throws IMException, ClassNotFoundException, SQLException, IOException, RMIException {

        // A hub that is not targetHub forwards the same call one hop toward it, so the answer
        // comes from the target hub.
        if( !targetHub.equals(DotcomConfig.selfId()) ) {
            return (Status)RMISubstitute.invokeThere(
                            null,
                            DotcomConfig.getConfig().getServerNameTowards(targetHub),
                            CorrectionTool.class, "rmiCheckPutStatus", 
                            new Object[]{targetHub, cmhSid});

        }

	// The status is read from TMP/chmput.<cmhSid>/done. No file means IN_PROGRESS, the trimmed
	// text DONE means COMPLETED, and anything else means ERROR. A missing directory also reads as
	// IN_PROGRESS, since only the file is checked.
	File wd = new File(IMEnvBase.getEnv("TMP")+"/chmput."+cmhSid);
	File fRes = new File(wd, "done");

	if(!fRes.exists()) {
	    return Status.IN_PROGRESS;
	}
	else {
	    String result = Helper.readTextFile(
		     fRes.getAbsolutePath()).trim();
	    if("DONE".equals(result)) {
		return Status.COMPLETED;
	    }
	}
	return Status.ERROR;
    }	

    // checks the result of the operation
    public static MessageBox obsoleteStudy(IMSession sess,
					   String study,
					   String cmhSession,
					   Set<String> except,
					   String sourceHub,
					   String targetHub) {
	// Declared outside the try so that the traversal output, if any, can go into the error box.
	String out = null;
	try {
	    ObsoleteStudyTraversal ost = 
		new ObsoleteStudyTraversal(study,
					   cmhSession,
					   sess.regID,
					   targetHub,
					   except);
	    out = ost.doAndCall(sess);
	    // A null output, or one containing the marker #RESULT: ERROR, is a failure; any other text
	    // is success.
	    if(out==null || out.indexOf("#RESULT: ERROR")!=-1) {
		throw new IMException("Result failed");
	    }
	    return null;
	}
	catch (Throwable t) {
	    // The trace goes to the error log, while the box carries the traversal output instead.
	    Helper.ERRORLOG("obsoleteStudy exception:"+
			    Helper.throwable2String(t));
	    MessageBox displayError = 
		new MessageBox(LocalizedMessage.getSimpleMessage(
		    "CORRECTION_TOOL_OBSOLETE_ERROR_TITLE"), "60%");
	    StringBuffer sb = 
		new StringBuffer(512);
	    sb.append(
		      "<H2><BR>"+
		      LocalizedMessage.getSimpleMessage(
		       "CORRECTION_TOOL_OBSOLETE_ERROR_MSG")+
		      "<BR><BR></H2>\n");
	    sb.append("<!-- \n").
		append(out).
		append("\n-->\n");
	    displayError.setMessage(sb.toString());
	    return displayError;
	}
    }
}
