package mellevex.dotcom.multihub;

import mellevex.dotcom.DotcomConfig;
import mellevex.dotcom.LockStudyTraversal;
import mellevex.exception.IMException;
import mellevex.imsession.IMSession;
import mellevex.util.Helper;
import mellevex.util.IMLock;
import mellevex.util.StoreState;

import java.io.IOException;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

// the copies of a study on the hubs that hold it
public class StudyComparator {
    String study;

    public StudyComparator(String study) {
	this.study = study;
    }

    /**
     * Runs the lock operation as the system on every hub that holds the study (LockStudyTraversal)
     * and returns true when each of them answered OK. Each hub that did not, or did not answer,
     * goes into out as a Properties with its DEVICE; verbose adds the IMLock answers it gave
     * (IMLock, IMLockOwner, IMLockAge, ...).
     */
    public boolean lock(IMLock.StudyLockOper oper,
			String lockId,
			boolean verbose,
			IMSession sess,
			Vector<Properties> out) 
	throws IOException, SQLException, IMException {
	StoreState ss = new StoreState(study);
	ss.load();
	// the hubs that must answer: those holding the study, this one too if it holds files
	Map<String, Properties> answers = new LinkedHashMap<String, Properties>();
	String[] devices = ss.getDotcomDevices(false);
	if(devices!=null) {
	    for(String d : devices)
		answers.put(d, null);
	}
	if(!DotcomConfig.selfDevice().isDbOnly())
	    answers.put(DotcomConfig.selfId(), null);

	String res = new LockStudyTraversal(study, oper, lockId, true, sess.regID)
	    .doAndCall(sess);
	// each hub answers OWNERD=id or DEVICE=id, then its IMLock lines
	Properties cur = null;
	for(StringTokenizer t = new StringTokenizer(res, "\n"); t.hasMoreTokens();) {
	    String line = t.nextToken();
	    int eq = line.indexOf('=');
	    if(eq<0)
		continue;
	    String key = line.substring(0, eq);
	    if("OWNERD".equals(key) || "DEVICE".equals(key)) {
		cur = new Properties();
		cur.setProperty("DEVICE", line.substring(eq+1));
		answers.put(line.substring(eq+1), cur);
	    }
	    else if(cur!=null && key.startsWith("IMLock")) {
		cur.setProperty(key, line.substring(eq+1));
	    }
	}

	boolean ok = true;
	for(Map.Entry<String, Properties> e : answers.entrySet()) {
	    Properties p = e.getValue();
	    if(p!=null && "OK".equals(p.getProperty("IMLock")))
		continue;
	    ok = false;
	    Properties refusal = new Properties();
	    if(verbose && p!=null)
		refusal.putAll(p);
	    refusal.setProperty("DEVICE", e.getKey());
	    out.add(refusal);
	    Helper.ERRORLOG("StudyComparator.lock", study+" "+oper+" refused by "+e.getKey());
	}
	return ok;
    }
}
