/*
 * Runs one step of an operation that spreads over a tree of devices. Each node may run its own
 * job, forward the request to its children over HTTP, and join the text results. It also copies
 * any collected response headers onto its own response. createTraversal rebuilds the concrete
 * subclass on the receiving node from the cTraversalType parameter, and subclasses move their
 * fields through addParams and readParams. doAndCall calls the hooks in a fixed order: preDoJob,
 * then doJob and the child calls, then doPostJob.
 */
package mellevex.dotcom;

import mellevex.exception.IMException;
import mellevex.imsession.IMSession;
import mellevex.util.Helper;
import mellevex.util.MultipartRequest;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public abstract class DotcomTraversal {
    /**
     * Starting capacity, in chars, of every result buffer; buffers still grow past it when results
     * are larger.
     */
    public static final int STRINGBUILDERMEM = 1024 * 256;
    
    /**
     * Set only by setParallel and never cleared, so every later doAndCall on this instance calls
     * its children concurrently.
     */
    private boolean m_isParallel = false;

    /**
     * Loads the class named by cTraversalType, checks that it extends DotcomTraversal and builds
     * it through its no-argument constructor. A read error, a missing parameter, an unknown class,
     * a class of the wrong type or a failed construction is logged and gives null, so callers must
     * check the result.
     */
    public static final DotcomTraversal createTraversal(IMSession imSession) {
        String type;
        try {
            MultipartRequest mpRequest = imSession.getMpRequest();
            type = mpRequest.getParameter("cTraversalType");
        } catch (IOException e) {
            Helper.ERRORLOG("DotcomTraversal.createTraversal", "EXCEPTION: "
                    + Helper.throwable2String(e));
            return null;
        }
        if (type != null) {
            try {
                // Passing false defers the class's static initialisation until newInstance runs.
                Class<? extends DotcomTraversal> cls = Class.forName(type, false,
                        DotcomTraversal.class.getClassLoader()).asSubclass(DotcomTraversal.class);
                return cls.newInstance();
            } catch (Exception e) {
                Helper.ERRORLOG("DotcomTraversal.createTraversal",
                        "Couldn't instantiate type: " + type);
                return null;
            }
        } else {
            Helper.ERRORLOG("DotcomTraversal.createTraversal", "Couldn't find type parameter");
            return null;
        }
    }

    public final String doAndCall(IMSession imSession) throws java.io.IOException,
            SQLException, IMException {
        return doAndCall(imSession, true);
    }

    /**
     * The result is the local doJob text followed by each child's text, in the order getChildren
     * returns them, in both modes. doPostJob may then replace the whole text.
     */
    public final String doAndCall(IMSession imSession, boolean doThisDevice)
            throws java.io.IOException, SQLException, IMException {
        MultipartRequest mpRequestForIssue = imSession.getMpRequestForIssue();
        // Evaluated once and passed to doJob, so the leaf decision can't change within one call.
        boolean amiLeaf = amILeaf();
        StringBuilder resultBuffer = new StringBuilder(STRINGBUILDERMEM);
        String result;
        // The base hooks return null, so rspHeaders stays null and no headers are copied unless a
        // subclass overrides both getResponseHeaders and concatResponseHeaders.
        Properties rspHeaders = getResponseHeaders();

        // Runs before any local or remote work on every path, including leaves.
        preDoJob(imSession, doThisDevice);

        Helper.DEBUG("DotcomTraversal doAndCall runs");
        if (!amiLeaf) {
            String[] children = getChildren();
            // A null child list is handled like a leaf; an empty array skips both loops and leaves
            // only the local result.
            if (children != null) {
                Helper.DEBUG("DotcomTraversal childs: " + Helper.toString(children));
                if (m_isParallel) {
                	// Start all the remote calls in parallel, run doJob while they're running, and join them at the end
                	IMSession origSession = imSession;
                	// Parameters are written before any RemoteTask starts, so every thread
                	// forwards a complete request.
                	addParams(imSession);
					// store the traversal type class
					String tt = getClass().getName();
					// The runtime class name is what lets createTraversal on the child build this
					// same subclass.
					mpRequestForIssue.addOrReplaceParam("cTraversalType", tt, 0);
					Helper.DEBUG("DotcomTraversal cTraversalType defined: " + tt);
                	Map<String,RemoteTask> tasks = new HashMap<String,RemoteTask>();
                	for (int i=0;i<children.length;i++) {
                		String child = children[i];
                		RemoteTask rt = new RemoteTask(imSession,child,getRequestHeaders());
                		tasks.put(child,rt);
                		rt.start();
                	}
                	imSession = origSession;
                    // The local job runs while the remote calls are in flight.
                    result = doJob(imSession, amiLeaf, doThisDevice);
                    if (result != null)
						resultBuffer.append(result);
                	// Joining in array order keeps the output order fixed whatever order the
                	// threads finish in.
                	for (int i=0;i<children.length;i++) {
                		RemoteTask rt = tasks.get(children[i]);
                		if (rt != null) try {
                			rt.join();
                			StringBuilder lResultBuffer = new StringBuilder(STRINGBUILDERMEM);
                			result = rt.getResult();
                			if (result != null) {
                				lResultBuffer.append(result);
                			}
                			resultBuffer = concat(resultBuffer, lResultBuffer);
                			rspHeaders = concatResponseHeaders(rspHeaders, rt.getRspHeaders());
                			
						} catch (InterruptedException e) {
							Helper.ERRORLOG("DotcomTraversal Parallel: ", Helper
									.throwable2String(e));
						}
                	}
                } else { // serial
                    // In serial mode the local job runs before addParams, unlike the parallel
                    // branch.
                    result = doJob(imSession, amiLeaf, doThisDevice);
                    if (result != null)
						resultBuffer.append(result);
                    addParams(imSession);
                    // store the traversal type class
                    String tt = getClass().getName();
                    mpRequestForIssue.addOrReplaceParam("cTraversalType", tt,
                            0);
                    Helper.DEBUG("DotcomTraversal cTraversalType defined: " + tt);
                    for (int i = 0; i < children.length; i++) {
                        String child = children[i];
                        StringBuilder lResultBuffer = new StringBuilder(STRINGBUILDERMEM);
                        // Each child gets its own header set, merged after the call.
                        Properties lRspHeaders = new Properties();
                        try {
                            result = Dotcom.getMultipartHttpPage(child, "/dotcom/traverse.jsp",
                                    mpRequestForIssue, getRequestHeaders(), lRspHeaders);
                        } catch (Exception e) {
                            result = "PROBLEM: Couldn't reach " + child
                                    + " via http, exception is:"
                                    + Helper.throwable2String(e);

                            Helper.ERRORLOG(result);
                        }
                        if (null != result)
							lResultBuffer.append(result);
                        resultBuffer = concat(resultBuffer, lResultBuffer);
                        rspHeaders = concatResponseHeaders(rspHeaders, lRspHeaders);
                    }
                }
            } else {
                result = doJob(imSession, amiLeaf, doThisDevice);
                if (result != null)
					resultBuffer.append(result);
            }
        } else {
            result = doJob(imSession, amiLeaf, doThisDevice);
            if (result != null)
				resultBuffer.append(result);
        }
        if (rspHeaders != null) {
        	Enumeration rpNames = rspHeaders.propertyNames();
        	while (rpNames.hasMoreElements()) {
        		String name = (String)rpNames.nextElement();
        		imSession.response.setHeader(name, rspHeaders.getProperty(name));
        	}
        }
        // doPostJob sees the full joined text; a non-null return replaces it, while the base null
        // keeps it.
        String pjResult = doPostJob(imSession, amiLeaf, resultBuffer.toString());
        if (pjResult != null)
			resultBuffer = new StringBuilder(pjResult);
        Helper.DEBUG("DotcomTraversal result: " + resultBuffer);
        return resultBuffer.toString();
    }

    protected abstract boolean amILeaf();

    protected abstract String[] getChildren();

    protected abstract String doJob(IMSession imSession, boolean amiLeaf,
            boolean doThisDevice);

    protected String doPostJob(IMSession imSession, boolean amiLeaf, String dtResult) {
        return null;
    }
    
    /**
     * Appends param into res and returns that same builder, so the caller's buffer is changed in
     * place.
     */
    protected StringBuilder concat(StringBuilder res, StringBuilder param) {
        StringBuilder sb = res;
        sb.append(param);
        return sb;
    }

    protected void addParams(IMSession imSession) {
    }

    protected void preDoJob(IMSession imSession, boolean doThisDevice) {
    }

    public abstract void readParams(IMSession imSession) throws IOException;

    public void setParallel() {
    	m_isParallel = true;
    }
    
    protected Properties getRequestHeaders() {
    	return null;
    }
    protected Properties getResponseHeaders() {
    	return null;
    }
    /**
     * The base drops both sets; subclasses that keep headers must override this.
     */
    protected Properties concatResponseHeaders(Properties rh1, Properties rh2) {
    	return null;
    }
}
