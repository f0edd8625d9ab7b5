package com.erad.rmisubstitute;

import com.erad.rmisubstitute.call.AbstractSingleCall;
import com.erad.rmisubstitute.call.RmiSubstituteCall;
import com.erad.rmisubstitute.call.studybatch.AbstractStudyExecutable;
import com.erad.rmisubstitute.call.studybatch.BatchStudyCaller;
import com.erad.rmisubstitute.iface.RmiDotcomHelper;
import com.erad.rmisubstitute.iface.RmiExecutable;
import com.erad.rmisubstitute.iface.RmiHelper;
import com.erad.rmisubstitute.iface.RmiSubstitutePhoneBook;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.invoke.MethodType;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;

/**
 * Replacement (stubs/) of the maker's RMI-substitute library: a call is Java-serialized and
 * POSTed to RMISubstituteServlet of the next hub on the way to the target device, which passes
 * it on or runs it and answers with the serialized result or exception.
 */
public class RMISubstituteCore {

    /** Where RMISubstituteServlet listens on every hub. */
    public static final String SERVLET_PATH = "/rmisubstitute";

    private static RmiHelper ms_helper;

    private static RmiDotcomHelper ms_dotcomHelper;

    private static RmiSubstitutePhoneBook ms_phoneBook;

    /** The program's implementations, registered at its start. */
    public static void register(RmiHelper helper, RmiDotcomHelper dotcomHelper,
            RmiSubstitutePhoneBook phoneBook) {
        ms_helper = helper;
        ms_dotcomHelper = dotcomHelper;
        ms_phoneBook = phoneBook;
    }

    public static RmiHelper getHelper() throws LocalException {
        if (ms_helper == null) {
            throw new LocalException("No RmiHelper registered");
        }
        return ms_helper;
    }

    public static RmiDotcomHelper getDotcomHelper() throws LocalException {
        if (ms_dotcomHelper == null) {
            throw new LocalException("No RmiDotcomHelper registered");
        }
        return ms_dotcomHelper;
    }

    public static RmiSubstitutePhoneBook getPhoneBook() throws LocalException {
        if (ms_phoneBook == null) {
            throw new LocalException("No RmiSubstitutePhoneBook registered");
        }
        return ms_phoneBook;
    }

    /** Runs the public static method cls.method(ctx, args...) on the target device. */
    public static Serializable invokeThere(RMIContext ctx, String target, Class<?> cls,
            String method, Object[] args) throws LocalException, IOException,
            ClassNotFoundException, RMIException {
        return send(ctx, target, new MethodCall(cls.getName(), method, args == null ? new Object[0] : args));
    }

    public static Serializable invokeThere(RMIContext ctx, String target, AbstractSingleCall<?> sc)
            throws LocalException, IOException, ClassNotFoundException, RMIException {
        return send(ctx, target, sc);
    }

    public static Serializable invokeThere(RMIContext ctx, String target, RmiExecutable exec)
            throws LocalException, IOException, ClassNotFoundException, RMIException {
        return send(ctx, target, new ExecutableCall(exec));
    }

    static Serializable send(RMIContext ctx, String target, RmiSubstituteCall<?> call)
            throws LocalException, IOException, ClassNotFoundException, RMIException {
        RmiDotcomHelper dh = getDotcomHelper();
        String next;
        try {
            next = dh.getServerNameTowards(target);
        } catch (Exception e) {
            throw new LocalException("No way to device " + target + ": " + e);
        }
        if (next == null) {
            throw new LocalException("No way to device " + target);
        }
        HttpURLConnection con = (HttpURLConnection) dh.getUrl(next, SERVLET_PATH).openConnection();
        con.setDoOutput(true);
        con.setRequestMethod("POST");
        con.setRequestProperty("Content-Type", "application/x-java-serialized-object");
        try (ObjectOutputStream out = new ObjectOutputStream(con.getOutputStream())) {
            out.writeUTF(target);
            out.writeUTF(dh.getSelfDeviceID());
            out.writeObject(ctx);
            out.writeObject(call);
        }
        try (ObjectInputStream in = new ObjectInputStream(con.getInputStream())) {
            boolean ok = in.readBoolean();
            Object answer = in.readObject();
            if (!ok) {
                throw (RMIException) answer;
            }
            return (Serializable) answer;
        }
    }

    /**
     * Runs a call that reached this hub: passes it on when it is for another device, else lets
     * the helper build its session and runs it.
     */
    static Serializable receive(String target, String caller, String peer, RMIContext ctx,
            RmiSubstituteCall<?> call) throws Throwable {
        RmiDotcomHelper dh = getDotcomHelper();
        dh.checkPeer(caller, peer);
        ctx.setCallerDevice(caller);
        if (!target.equals(dh.getSelfDeviceID())) {
            return send(ctx, target, call);
        }
        String error = getHelper().createSession(call, ctx);
        if (error != null) {
            throw new LocalException(error);
        }
        // a method called by name needs no phone book
        return call.execute(ctx, call instanceof MethodCall ? null : getPhoneBook());
    }

    /** A public static method called by name, with the context first. */
    static class MethodCall extends RmiSubstituteCall<Serializable> {
        private static final long serialVersionUID = 1L;

        private final String m_class;

        private final String m_method;

        private final Object[] m_args;

        MethodCall(String cls, String method, Object[] args) {
            m_class = cls;
            m_method = method;
            m_args = args;
        }

        public Serializable execute(RMIContext ctx, RmiSubstitutePhoneBook phoneBook) throws Exception {
            Object[] args = new Object[m_args.length + 1];
            args[0] = ctx;
            System.arraycopy(m_args, 0, args, 1, m_args.length);
            for (Method m : Class.forName(m_class).getMethods()) {
                if (m.getName().equals(m_method) && Modifier.isStatic(m.getModifiers())
                        && fits(m.getParameterTypes(), args)) {
                    try {
                        return (Serializable) m.invoke(null, args);
                    } catch (InvocationTargetException e) {
                        if (e.getCause() instanceof Exception) {
                            throw (Exception) e.getCause();
                        }
                        throw e;
                    }
                }
            }
            throw new NoSuchMethodException(m_class + "." + m_method);
        }

        private static boolean fits(Class<?>[] types, Object[] args) {
            if (types.length != args.length) {
                return false;
            }
            for (int i = 0; i < types.length; i++) {
                Class<?> t = MethodType.methodType(types[i]).wrap().returnType();
                if (args[i] == null ? types[i].isPrimitive() : !t.isInstance(args[i])) {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * An executable; a study executable runs again through BatchStudyCaller, so that each study
     * reaches its owner when this hub does not own it.
     */
    static class ExecutableCall extends RmiSubstituteCall<Serializable> {
        private static final long serialVersionUID = 1L;

        private final RmiExecutable m_exec;

        ExecutableCall(RmiExecutable exec) {
            m_exec = exec;
        }

        public Serializable execute(RMIContext ctx, RmiSubstitutePhoneBook phoneBook) throws Exception {
            if (m_exec instanceof AbstractStudyExecutable) {
                AbstractStudyExecutable<?> se = (AbstractStudyExecutable<?>) m_exec;
                return BatchStudyCaller.makeCallCombined(ctx, se.getStudyUids(), se);
            }
            return m_exec.execute(ctx, phoneBook);
        }
    }
}
