package mellevex.imsession;

import com.erad.rmisubstitute.RMIContext;
import com.erad.rmisubstitute.param.RmiSessionInfo;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspWriter;

import mellevex.exception.IMException;
import mellevex.util.Helper;
import mellevex.util.MultipartRequest;

/**
 * The session of one page or remote call: who the user is, with the user's rights, and the
 * page's request, response and output. Sign-in is a service that is not rebuilt: this stand-in
 * takes the user id from the request parameter cUser and the user's name and rights from the
 * users table (USERTBL). getSession() answers the current thread's session, which the threads
 * that it starts keep.
 */
public class IMSession
{
    private static final InheritableThreadLocal<IMSession> ms_current = new InheritableThreadLocal<IMSession>();

    public String regID;

    public String regRights = "";

    public String _sid;

    public final Properties COOKIE = new Properties();

    public final Properties sessionVariables = new Properties();

    public IMRequest imRequest;

    public HttpServletRequest request;

    public HttpServletResponse response;

    public JspWriter out;

    public boolean bIsMSIE;

    /** How the user reached this hub ("http://host:port" or "https://..."), and its https form. */
    public String httpx_host;

    public String https_host;

    private String m_userName;

    private MultipartRequest m_mpRequest;

    private MultipartRequest m_mpRequestForIssue;

    /** The session of a page. */
    public IMSession(HttpServletRequest request, HttpServletResponse response, JspWriter out)
    {
        this.request = request;
        this.response = response;
        this.out = out;
        imRequest = new IMRequest(request);
        if (request.getCookies() != null)
            for (Cookie c : request.getCookies())
                COOKIE.setProperty(c.getName(), c.getValue());
        String ua = request.getHeader("User-Agent");
        bIsMSIE = ua != null && (ua.indexOf("MSIE") >= 0 || ua.indexOf("Trident") >= 0);
        httpx_host = request.getScheme() + "://" + request.getServerName() + ":" + request.getServerPort();
        https_host = "https".equals(request.getScheme()) ? httpx_host : "https://" + request.getServerName();
        // a hub's multipart POST (a traversal) carries cUser in its body
        String userId = request.getParameter("cUser");
        try
        {
            if (userId == null)
                userId = getMpRequest().getParameter("cUser");
        }
        catch (IOException e)
        {
            Helper.ERRORLOG("IMSession", "request parameters: " + e.getMessage());
        }
        signIn(userId);
    }

    /** The session of a call from another hub, for the user. */
    public IMSession(String userId)
    {
        signIn(userId);
    }

    private void signIn(String userId)
    {
        _sid = COOKIE.getProperty("sessionid", Long.toHexString(System.currentTimeMillis()) + "_" + Helper.getCounter());
        if (userId != null)
        {
            try
            {
                readUser(userId);
            }
            catch (SQLException e)
            {
                Helper.ERRORLOG("IMSession", "user " + userId + ": " + e.getMessage());
            }
        }
        ms_current.set(this);
    }

    private void readUser(String userId) throws SQLException
    {
        PreparedStatement ps = IMEnv.getDB().prepareStatement("select NAME, RIGHTS from " + IMEnvBase.getEnv("USERTBL") + " where USERID=?");
        try
        {
            ps.setString(1, userId);
            ResultSet rs = ps.executeQuery();
            if (rs.next())
            {
                regID = userId;
                m_userName = rs.getString("NAME");
                regRights = rs.getString("RIGHTS") == null ? "" : rs.getString("RIGHTS");
            }
        }
        finally
        {
            ps.close();
        }
    }

    /** The current thread's session, null when there is none. */
    public static IMSession getSession()
    {
        return ms_current.get();
    }

    public void setRegID(String id)
    {
        regID = id;
    }

    public boolean hasRight(String right)
    {
        return regRights.indexOf(right) >= 0;
    }

    /** Gives the session the right; true when it did not have it. */
    public boolean grantRight(String right)
    {
        if (hasRight(right))
            return false;
        regRights += right;
        return true;
    }

    public void revokeRight(String right)
    {
        regRights = regRights.replace(right, "");
    }

    /** The parameters of the request, also of a multipart/form-data one. */
    public MultipartRequest getMpRequest() throws IOException
    {
        if (m_mpRequest == null)
            m_mpRequest = request == null ? new MultipartRequest() : new MultipartRequest(request);
        return m_mpRequest;
    }

    /** The parameters to send on to other hubs: at first those of this request. */
    public MultipartRequest getMpRequestForIssue()
    {
        if (m_mpRequestForIssue == null)
        {
            try
            {
                m_mpRequestForIssue = new MultipartRequest(getMpRequest());
            }
            catch (IOException e)
            {
                Helper.ERRORLOG("IMSession.getMpRequestForIssue", e.toString());
                m_mpRequestForIssue = new MultipartRequest();
            }
        }
        return m_mpRequestForIssue;
    }

    /** What a remote call carries of this session. */
    public RmiSessionInfo getRmiSessionInfo()
    {
        return new RmiSessionInfo(regID, m_userName, regRights);
    }

    /**
     * The session info of the calling user on this hub. The sign-in stand-in keeps no passwords:
     * a user of the users table is known.
     */
    public static RmiSessionInfo getSessionInfo(RMIContext ctx, String password) throws Exception
    {
        String userId = ctx.getSessionInfo() == null ? null : ctx.getSessionInfo().m_userId;
        IMSession sess = new IMSession(userId);
        if (sess.regID == null)
            throw new IMException("Unknown user: " + userId);
        return sess.getRmiSessionInfo();
    }
}
