/*
 * Carries the job identity of a running script and lets it create child tasks that inherit that
 * identity. A context gets its job ID in one of three ways: freshly generated, read from incoming
 * HTTP headers, or copied from an RmiScriptContext. It can be turned back into that RMI form or
 * written into request properties for an outgoing call. createChildTask builds a child's sub-job
 * ID and job info from this state and from per-task-type child numbers kept in m_childMap, then
 * passes everything to the native task file writer.
 */
package mellevex.taskd;

import com.erad.rmisubstitute.param.RmiScriptContext;

import mellevex.util.CreateTaskFile;
import mellevex.util.Helper;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

public class IMScriptContext implements Serializable {

	private static final long serialVersionUID = -5995023731015434664L;
	
	/*for root script, filled in constructor */
	private String m_jobID = null;

	/**
	 * This is null for a root context. Otherwise it holds a number followed by "_"-separated child
	 * segments, as taken apart in createChildTask.
	 */
	private String m_subJobID = null;
	
	/*for root script, it's null here */
	private final String m_peerJobInfo; /* a canonical form of jobInfo of the whole job tree*/

	private final int m_peerRelativePriority;
	
	/* jobInfo is user:displayName */
	private JobInfo m_jobInfo;

    public static class JobInfo implements Serializable
    {

		private static final long serialVersionUID = 1L;

		final String m_user;

		final String m_displayName;

		public JobInfo(String user, String displayName) {
			m_user = user;
			m_displayName = displayName;
		}

		String getJobInfo() {
			return m_user + ":" + m_displayName;
		}
	}
	
    private static class ChildType implements Serializable
    {

		private static final long serialVersionUID = 612304645756040229L;
		
		private final int m_childNum;

		ChildType(int childNum) {
			m_childNum = childNum;
		}
		
		int getChildNum() {
			return m_childNum;
		}		
	}
	
    /* key : task type, value : ChildType */
	private final HashMap<String, ChildType> m_childMap;
	
	/**
	 * Creates the entry on first use with the map size plus one, so distinct types get 1, 2, 3 in
	 * the order they are first seen. Types added by setChildID count toward that size as well.
	 */
	ChildType getChildType(String taskType) {
		
		ChildType childType = m_childMap.get(taskType);
		
		if (childType == null) {
			childType = new ChildType(m_childMap.size() + 1);
			m_childMap.put(taskType, childType);
		}
		
		return childType;
	}

    /**
     * Records childID only when taskType has no entry yet; an existing number is kept.
     */
    public void setChildID(String taskType, int childID) {

		ChildType childType = m_childMap.get(taskType);
		
		if (childType == null) {
			childType = new ChildType(childID);
			m_childMap.put(taskType, childType);
		}
		
		return;
	}

	public IMScriptContext() {
        this(0);
	}

    /**
     * The root-script constructor asks the native generator for a fresh job ID and starts with no
     * sub-job, no job info and no peer info.
     */
    public IMScriptContext(int peerRelativePriority) {

    	m_childMap = new HashMap<String, ChildType>();
    	generateNewJobID();
		m_subJobID = null;

		m_jobInfo = null;
		m_peerJobInfo = null;
		
		m_peerRelativePriority = peerRelativePriority;

	}
	
	
    public IMScriptContext(String jobID, String subJobID) {
        m_jobID = jobID;
        m_subJobID = subJobID;

        m_childMap = new HashMap<String, ChildType>();
        m_peerJobInfo = null;
        m_peerRelativePriority = 0;
    }

    public IMScriptContext(JobInfo jobInfo) {
        this();

        m_jobInfo = jobInfo;
    }
    
    /**
     * Used for contexts rebuilt from HTTP headers; the sub-job ID and the context's own job info
     * stay null.
     */
    IMScriptContext(String jobID, String peerJobInfo, int peerRelativePriority) {

		m_jobID = jobID;

		m_peerJobInfo = peerJobInfo;
		
		m_peerRelativePriority = peerRelativePriority;
		
		m_childMap = new HashMap<String, ChildType>();
	}


    /**
     * With no IMJobID header, a brand-new root context is returned. A missing or non-numeric
     * priority header makes parseInt throw; the exception is swallowed and the priority stays 0.
     */
    public static IMScriptContext readJobContextFrom(HttpServletRequest request) {
    	Helper.DEBUG("jobcontext", "Reading JOB context from HTTP request");

        String JobID = request.getHeader("IMJobID");        
        if (JobID == null) {
        	Helper.DEBUG("jobcontext", "There is no JOB context in the HTTP request");
            return new IMScriptContext();
        } else {   

	        String JobInfo = request.getHeader("IMJobInfo");
	        
	        int peerRelativePriority = 0;
	        try {
	            String s = request.getHeader("IMJobRelativePriority");
	            peerRelativePriority = Integer.parseInt(s);
            } catch (Throwable e) {

            }
	        	     
	        Helper.DEBUG("jobcontext", "JOB context read from HTTP request : " + JobID + " [" + JobInfo + "; " + peerRelativePriority + "] ");
	        return new IMScriptContext(JobID, JobInfo, peerRelativePriority); 
	    
        }
    }
  
    /**
     * Writes the job ID under the same key that readJobContextFrom reads. Info and priority are
     * looked up in Taskd only inside the task daemon VM. An empty info string and a priority of
     * "0" are left out, and the reader then falls back to null info and priority 0.
     */
    public static void addJobContextTo(String jobID, Properties params) {

        if (jobID == null)
            return;

        params.setProperty("IMJobID", jobID);

        if (! TaskToolbox.isInTaskdVM())
            return;

        String JobInfo = Taskd.getJobInfo(jobID);
        
        String peerRelativePriority = Taskd.getRelPriority(jobID);

        Helper.DEBUG("jobcontext", "Adding JOB context to HTTP request: " + jobID + " [" + JobInfo + "; " + peerRelativePriority + "] ");
           
        if (! "".equals(JobInfo))
        	params.setProperty("IMJobInfo", JobInfo);
        
        if (! "0".equals(peerRelativePriority))
        	params.setProperty("IMJobRelativePriority", peerRelativePriority);
        
    }
    
    public void addJobContextTo(Properties params) {
        addJobContextTo(m_jobID, params);
    }

    public String getJobId() {
        return m_jobID;
    }

    /**
     * Returns true only when the native writer reports 0. A null jobInfo falls back first to the
     * peer info, then to this context's own user:displayName, and otherwise stays null.
     */
    public boolean createChildTask(String taskType, String command, String param1, String param2, String jobInfo, String childID) {

       	if (taskType == null || command == null) {
    		Helper.ERRORLOG("IMScript.createChildScript", "No priorityType or command!");
    		return false;
    	}
    	
    	String subJobID = null;
    	
    	/*handle child ID */
    	if (childID == null) {
    		ChildType childType = getChildType(taskType);
    	
    		childID =  "" + childType.getChildNum();
    	}
    	

    	// The leading number goes up by one and the child's segment is appended: "2_1" with child
    	// "3" becomes "3_1_3", and "4" with child "1" becomes "5_1". A non-numeric leading part
    	// counts as 0 and so becomes 1. A context with no sub-job passes null.
    	if (m_subJobID != null) {
    		int i = m_subJobID.indexOf('_');
    		String l; //lowest ancestor
    		String u = "";
    		if (i == -1) {
    			l = m_subJobID;
    		} else {
    			l = m_subJobID.substring(0, i);
    			u = m_subJobID.substring(i);
    		}
    		int i_l = 0;
    		try {
    			i_l = Integer.parseInt(l);
    		} catch (Throwable t) {
    		}
    		i_l++;
    		
    		if (childID != null) {
    			u = u + "_" + childID;
    		}
    		subJobID = i_l + u;
    	}
    	
    	if (jobInfo == null) {
    		if (m_peerJobInfo != null) {
    			jobInfo = m_peerJobInfo;
    		} else if (m_jobInfo != null) {
    			jobInfo = m_jobInfo.getJobInfo();
    		}
    	} 

    	//createChildFile
    	int ok = CreateTaskFile.createTaskFileNative(taskType, command, param1, param2, 
    			m_jobID,
            	subJobID, jobInfo, m_peerRelativePriority);

		return ok == 0;
	
    }
    
    public boolean createChildTask(String taskType, String command) {
    	return createChildTask(taskType, command, null, null, null, null);
    }
    
    public boolean createChildTask(String taskType, String command, String param1) {
    	return createChildTask(taskType, command, param1, null, null, null);
    }

    public boolean createChildTask(String taskType, String command, String param1, String param2) {
    	return createChildTask(taskType, command, param1, param2, null, null);
    }
    
    public boolean createChildTask(String taskType, String command, String param1, String param2, String jobInfo) {
    	return createChildTask(taskType, command, param1, param2, jobInfo, null);
    }
    
     /**
      * When the generator returns null, the error is logged and m_jobID keeps its previous value,
      * which is null for a new context.
      */
     public void generateNewJobID() {
        String jobid = CreateTaskFile.generateJobIDNative();

        if (jobid == null) {
            Helper.ERRORLOG("IMScriptContext", "Job ID generated is null");
        }
        else
            m_jobID = jobid;
    }

    /**
     * Job info is created only if the user or the display name is set. Each Integer child number
     * is wrapped back into a ChildType, and a null child map stays null.
     */
    public IMScriptContext(RmiScriptContext rmiSC) {
    	if (rmiSC.m_user == null && rmiSC.m_displayName == null) {
    		m_jobInfo = null;
    	} else {
    		m_jobInfo = new JobInfo(rmiSC.m_user, rmiSC.m_displayName);
    	}
    	
    	if (rmiSC.m_childMap != null) {
    		m_childMap = new HashMap<String, ChildType>();
    		for (String key : rmiSC.m_childMap.keySet()) {
    			m_childMap.put(key, new ChildType(rmiSC.m_childMap.get(key)));
    		}
    	} else {
    		m_childMap = null;
    	}
    	
    	m_jobID = rmiSC.m_jobID;
    	m_subJobID = rmiSC.m_subJobID;
    	m_peerJobInfo = rmiSC.m_peerJobInfo;
    	m_peerRelativePriority = rmiSC.m_peerRelativePriority;
    }
    
    /**
     * Does the reverse of the RMI constructor: job info is split into user and display name, and
     * each ChildType is reduced to its child number.
     */
    public RmiScriptContext toRmiSC() {
    	String user = null;
    	String displayName = null;
    	HashMap<String,Integer> child = null; /* <taskType, Integer(curChildID)> */
    	
    	if (m_jobInfo != null) {
    		user = m_jobInfo.m_user;
    		displayName = m_jobInfo.m_displayName;
    	}

    	if (m_childMap != null) {
    		child = new HashMap<String,Integer>();
    		for (String key : m_childMap.keySet()) {
    			child.put(key, m_childMap.get(key).getChildNum());
    		}
    	}
    	return new RmiScriptContext(
				m_jobID, 
				m_subJobID, 
				m_peerJobInfo, 
				m_peerRelativePriority, 
				user, 
				displayName,
				child);
    }
    
}
