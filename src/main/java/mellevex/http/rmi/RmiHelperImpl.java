/*
 * Exposes local services to the remote-call framework. Logging and string conversion delegate to
 * Helper, Base64 goes through javax.xml.bind.DatatypeConverter, and createSession attaches an
 * IMSession for the calling user to the RMIContext. Cause typing and keys are fixed: getCauseType
 * always answers UNKNOWNEXCEPTION, and both key getters return null.
 */
package mellevex.http.rmi;

import com.erad.rmisubstitute.RMIContext;
import com.erad.rmisubstitute.RMIException;
import com.erad.rmisubstitute.call.RmiSubstituteCall;
import com.erad.rmisubstitute.iface.RmiHelper;

import mellevex.imsession.IMSession;
import mellevex.util.Helper;

import java.io.Serializable;
import java.security.PrivateKey;
import java.security.PublicKey;

import javax.xml.bind.DatatypeConverter;

/**
 * Implements general {@link RmiHelper} functions so that the Amazon Framework
 * can access local facilities like logger and so on.
 * 
 * 
 */
public class RmiHelperImpl implements RmiHelper {

    public String toString(final Object any) {
        return Helper.toString(any);
    }

    public void ERRORLOG(final String message) {
        Helper.ERRORLOG(message);
    }

    public void ERRORLOG(final String where, final String message) {
        Helper.ERRORLOG(where, message);
    }

    public void defaultCatch(final Throwable t) {
        Helper.defaultCatch(t);
    }

    public String base64EncodeToString(final byte[] bytes) {
        return DatatypeConverter.printBase64Binary(bytes);
    }

    public byte[] parseBase64Binary(final String text) {
        return DatatypeConverter.parseBase64Binary(text);
    }

    /**
     * Returns null on success and an error message otherwise. Without session info, only a call
     * that reports itself sessionless succeeds, and then no session is set; with session info, a
     * new IMSession for the remote user ID is stored in the context.
     */
    public <Ret extends Serializable> String createSession(RmiSubstituteCall<Ret> call, RMIContext ctx) {
        if (ctx.getSessionInfo() == null){
            if (call != null && call.sessionless()) return null;
            return "Remote sessioninfo missing from context";
        }
        final IMSession sess = new IMSession(ctx.getSessionInfo().m_userId);
        ctx.setSession(sess);
        return null;
    }

    public RMIException.RemoteCauseType getCauseType(final Exception e) {
        return RMIException.RemoteCauseType.UNKNOWNEXCEPTION;
    }

    public PrivateKey getPrivateKey() {
        return null;
    }

    public PublicKey getPublicKey(final String arg0) {
        return null;
    }

}
