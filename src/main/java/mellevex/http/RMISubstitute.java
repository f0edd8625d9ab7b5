/*
 * Adapts the remote-call framework to this server's sessions. getContext builds an RMIContext from
 * an IMSession, falling back to the current session, and genContext supplies that context when a
 * caller passes none. Each invokeThere overload goes through genContext into
 * RMISubstituteCore.invokeThere and turns LocalException into IMException, keeping only its
 * message. redirectCall forwards the calling method, named by its class and method name, to
 * another host.
 */
package mellevex.http;

import com.erad.rmisubstitute.LocalException;
import com.erad.rmisubstitute.RMIContext;
import com.erad.rmisubstitute.RMIException;
import com.erad.rmisubstitute.RMISubstituteCore;
import com.erad.rmisubstitute.call.AbstractSingleCall;
import com.erad.rmisubstitute.iface.RmiExecutable;

import mellevex.exception.IMException;
import mellevex.imsession.IMSession;

import java.io.IOException;
import java.io.Serializable;
import java.sql.SQLException;

/**
 * Some glues between this RmiSubstitute Framework and the HUGE IMS Java web server.
 *  
 */

public class RMISubstitute {

    public static RMIContext getContext(IMSession sess) throws IMException {
        if (sess == null) {
            sess = IMSession.getSession();
        }
        // The current session may also be absent; the context is then built with null session info
        // instead of failing.
        RMIContext rc = new RMIContext(sess == null ? null : sess.getRmiSessionInfo());
        rc.setSession(sess);
        return rc;
    }

    public static RMIContext getContext() throws IMException {
        return getContext(null);
    }

    /**
     * Returns the given context, or the current session's context if it is null.
     */
    public static RMIContext genContext(RMIContext ctx) throws IMException {
        return ctx == null ? getContext() : ctx;
    }

    public static Serializable invokeThere(RMIContext ctx,
            String targetIP, Class<?> cls, String method, Object[] args) throws SQLException,
            IMException, IOException, ClassNotFoundException, RMIException {
        try {
            return RMISubstituteCore.invokeThere(genContext(ctx), targetIP, cls, method, args);
        } catch (LocalException ex) {
            throw new IMException(ex.getMessage());
        }
    }

    /**
     * The cast is unchecked, so a result of another type only fails with ClassCastException where
     * the caller uses it as Ret.
     */
    @SuppressWarnings("unchecked")
    public static <Ret extends Serializable> Ret invokeThere(RMIContext ctx,
            String targetIP, AbstractSingleCall<Ret> sc) throws IMException, IOException, ClassNotFoundException, RMIException {
        try {
            return (Ret) RMISubstituteCore.invokeThere(genContext(ctx), targetIP, sc);
        } catch (LocalException ex) {
            throw new IMException(ex.getMessage());
        }
    }

    public static Serializable invokeThere(RMIContext ctx,
            String targetIP, RmiExecutable exec) throws SQLException, IMException, IOException, ClassNotFoundException, RMIException {
        try {
            return RMISubstituteCore.invokeThere(genContext(ctx), targetIP, exec);
        } catch (LocalException ex) {
            throw new IMException(ex.getMessage());
        }
    }

    public static Serializable redirectCall(RMIContext ctx,
            String targetIP, Object[] args) throws SQLException, IMException, IOException, ClassNotFoundException, RMIException {
        // index 2 is the method that called redirectCall
        StackTraceElement ste = Thread.currentThread().getStackTrace()[2];

        String methodName = ste.getMethodName();

        // Only the class name and method name are taken from the frame, not parameter types, so
        // overloads sharing one name are not told apart here.
        return invokeThere(ctx, targetIP, Class.forName(ste.getClassName()), methodName, args);

    }
}
