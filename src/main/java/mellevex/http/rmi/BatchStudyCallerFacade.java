/*
 * Offers two static entry points into BatchStudyCaller, both using the current session's context
 * from RMISubstitute.getContext. makeCallCombined returns the single result of
 * BatchStudyCaller.makeCallCombined cast to Ret, and makeCallWithSession returns the map from
 * BatchStudyCaller.makeCall as it comes.
 */
package mellevex.http.rmi;

import com.erad.rmisubstitute.call.studybatch.AbstractStudyExecutable;
import com.erad.rmisubstitute.call.studybatch.BatchStudyCaller;

import mellevex.http.RMISubstitute;

import java.io.Serializable;
import java.util.Map;

/**
 * This is a simple facade to simplify access to 
 * {@link BatchStudyCaller} in BAmazon RmiSubstitute framework.
 */
public class BatchStudyCallerFacade {

    @SuppressWarnings("unchecked")
    public static <Ret extends Serializable> Ret makeCallCombined( final String[] studyUids, final AbstractStudyExecutable<Ret> exec) throws Exception{
        return (Ret) BatchStudyCaller.makeCallCombined(RMISubstitute.getContext(),
                studyUids, exec);
    }

    
    public static <Ret extends Serializable> Map<String, Ret> makeCallWithSession(final String[] studyUids, final AbstractStudyExecutable<Ret> exec) throws Exception{
        return BatchStudyCaller.makeCall(RMISubstitute.getContext(), studyUids, exec);
    }

}
