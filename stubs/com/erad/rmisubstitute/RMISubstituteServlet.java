package com.erad.rmisubstitute;

import com.erad.rmisubstitute.call.RmiSubstituteCall;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Replacement (stubs/) of the maker's RMI-substitute library: receives the calls of other hubs
 * at RMISubstituteCore.SERVLET_PATH and answers with the serialized result, or with the
 * exception as an RMIException.
 */
public class RMISubstituteServlet extends HttpServlet {
    private static final long serialVersionUID = 1L;

    protected void doPost(HttpServletRequest req, HttpServletResponse res)
            throws ServletException, IOException {
        Object answer;
        boolean ok = false;
        try (ObjectInputStream in = new ObjectInputStream(req.getInputStream())) {
            String target = in.readUTF();
            String caller = in.readUTF();
            RMIContext ctx = (RMIContext) in.readObject();
            RmiSubstituteCall<?> call = (RmiSubstituteCall<?>) in.readObject();
            answer = RMISubstituteCore.receive(target, caller, req.getRemoteAddr(), ctx, call);
            ok = true;
        } catch (RMIException e) {
            answer = e;
        } catch (Throwable t) {
            RMIException.RemoteCauseType type = RMIException.RemoteCauseType.UNKNOWNEXCEPTION;
            try {
                RMISubstituteCore.getHelper().ERRORLOG("RMISubstituteServlet", t.toString());
                if (t instanceof Exception) {
                    type = RMISubstituteCore.getHelper().getCauseType((Exception) t);
                }
            } catch (LocalException e) {
                // no helper to log with
            }
            answer = new RMIException(t.toString(), type, t);
        }
        byte[] bytes;
        try {
            bytes = serialize(ok, answer);
        } catch (IOException e) {
            // the result or the cause can't travel: its text does
            bytes = serialize(false, new RMIException(ok ? e.toString() : ((Exception) answer).getMessage(),
                    RMIException.RemoteCauseType.UNKNOWNEXCEPTION, null));
        }
        res.setContentType("application/x-java-serialized-object");
        res.setContentLength(bytes.length);
        res.getOutputStream().write(bytes);
    }

    private static byte[] serialize(boolean ok, Object answer) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeBoolean(ok);
            out.writeObject((Serializable) answer);
        }
        return bytes.toByteArray();
    }
}
