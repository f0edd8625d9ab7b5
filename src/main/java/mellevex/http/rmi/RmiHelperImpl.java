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

    public void ERRORLOG(final String arg0) {
        Helper.ERRORLOG(arg0);
    }

    public void ERRORLOG(final String arg0, final String arg1) {
        Helper.ERRORLOG(arg0, arg1);
    }

    public void defaultCatch(final Throwable arg0) {
        Helper.defaultCatch(arg0);
    }

    public String base64EncodeToString(final byte[] arg0) {
        return DatatypeConverter.printBase64Binary(arg0);
    }

    public byte[] parseBase64Binary(final String arg0) {
        return DatatypeConverter.parseBase64Binary(arg0);
    }

    public <Ret extends Serializable> String createSession(RmiSubstituteCall<Ret> call, RMIContext ctx) {
        if (ctx.getSessionInfo() == null){
            if (call != null && call.sessionless()) return null;
            return "Remote sessioninfo missing from context";
        }
        final IMSession sess = new IMSession(ctx.getSessionInfo().m_userId);
        ctx.setSession(sess);
        return null;
    }

    public RMIException.RemoteCauseType getCauseType(final Exception arg0) {
        return RMIException.RemoteCauseType.UNKNOWNEXCEPTION;
    }

    public PrivateKey getPrivateKey() {
        return null;
    }

    public PublicKey getPublicKey(final String arg0) {
        return null;
    }

}
