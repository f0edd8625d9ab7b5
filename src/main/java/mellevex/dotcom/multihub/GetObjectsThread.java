package mellevex.dotcom.multihub;

import java.io.File;

// runs og.getObjects(wd) beside the page, which keeps its connection alive meanwhile
public class GetObjectsThread extends Thread {
    ObjectGetter og;
    File wd;
    boolean result = false;
    Exception exception = null;

    public GetObjectsThread(ObjectGetter og, File wd) {
	this.og = og;
	this.wd = wd;
    }

    // the remote calls of getObjects go as the page's user, whose session this thread keeps
    public void run() {
	try {
	    og.getObjects(wd);
	    result = true;
	}
	catch (Exception e) {
	    exception = e;
	}
    }

    // true once the objects are in wd
    public boolean getResult() {
	return result;
    }

    // why they are not, or null
    public Exception getException() {
	return exception;
    }
}
