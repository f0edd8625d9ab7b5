/*
 * Manages named locks as lock files on disk, and routes study and database-item lock operations
 * either to those local locks or to remote batch study calls. A lock's ID is passed in or looked
 * up from the request context, a header, a URL parameter or session variables. lock writes a
 * properties file holding id, user, counter and session while holding the shared sm_locker
 * monitor. A lock file older than SYSTEM_LOCK_TIMEOUT minutes from system.rec is treated as
 * expired. Each operation returns an RmiLockResult, which can be turned into IMLock* header
 * properties.
 */
package mellevex.util;

import com.erad.rmisubstitute.call.studybatch.StudyGetLockInfoExecutable;
import com.erad.rmisubstitute.call.studybatch.StudyLockerExecutable;
import com.erad.rmisubstitute.call.studybatch.StudyUnlockerExecutable;
import com.erad.rmisubstitute.param.RmiLockDescriptor;
import com.erad.rmisubstitute.param.RmiLockResult;

import mellevex.dotcom.Dotcom;
import mellevex.exception.IMException;
import mellevex.http.rmi.BatchStudyCallerFacade;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.jsputil.ReportToolbox;
import mellevex.jsputil.StudyToolbox;
import mellevex.types.string.IMTypePN;

import java.sql.SQLException;
import java.text.Format;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletResponse;

public class IMLock extends Lock
{
  IMSession m_is;
  /**
   * Session ID taken from the sessionid cookie and written into the lock file.
   */
  String m_session;

  /**
   * Path of the configuration read by isWithinTimeout on every call.
   */
  static String ms_confFileName = IMEnvBase.getEnv( "CONF" ) + "/system.rec";

  /**
   * Lock operations keyed by their text labels; fromStr maps null to LOCK and any unknown label to
   * null.
   */
  static public enum StudyLockOper { LOCK("Lock"),
                              BREAK("Break"),
                              UNLOCK("Unlock"),
                              CHECKLOCK("CheckLock"),
                              ISLOCKED("IsLocked"),
                              GETDESCRIPTOR("GetDescriptor") ;

    private static Map<String, StudyLockOper> LABELMAP = new HashMap<String, StudyLockOper>();
    static { for ( StudyLockOper slo : values() ) { LABELMAP.put( slo.m_label, slo ); } }
  
    public final String m_label;

    StudyLockOper( String label ) { m_label = label; }
    public static StudyLockOper fromStr( final String s ) { return null == s ? LOCK : LABELMAP.get( s ); }
  } ;

  /**
   * The superclass gets the name, the session's regID and the ID. If m_id is still null
   * afterwards, it is looked up from the session under this lock name.
   */
  public IMLock(String name, IMSession is, String id)
  {
     super(name, is.regID, id);
     m_is = is;
     m_session = is.COOKIE.getProperty("sessionid");

     // The placeholder makes sure createLockFile always has a session value to write.
     if (m_session == null)
        m_session = "AutoTestSessionJustInCase...";

     if ( m_id == null )
       {
         m_id = getLockIDFromIS( is, name );
       }
  }

  public IMLock(String name, IMSession is)
  {
    this( name, is, null );
  }

  /**
   * Returns the first non-empty lock ID found, checking in this order: cLocks context entries
   * (only when a lock name and imRequest exist), the IMLockID header, the cIMLockID parameter,
   * then the IMLockID session variable. Returns null if none is found.
   */
  public static String getLockIDFromIS( IMSession is, String lname )
  {
    if ( null != is.imRequest && lname != null )
      {
        // Taking away an initial "r_" prefix ...
        String ln = lname;
        // Context entries use the bare name, so lock "r_DB1" is matched against the entry "DB1".
        if ( lname.startsWith( "r_" ) )
          ln = lname.substring( 2 );

        // Trying to test context first
        String[] ctxCL = is.imRequest.getVals("cLocks");

        if ( null == ctxCL )
          try
            {
              // If the request carries no cLocks values, they are read from the context file; any
              // failure is ignored and the header checks follow.
              ctxCL = IMProperties.readValuesFromFile(is.imRequest.getContextFileName(is.imRequest.m_context), "cLocks");
            }
          catch ( Throwable t ) {}

        if ( null != ctxCL )
          {
            for ( int i = 0; i < ctxCL.length; ++i )
              {
                // Each entry decodes to a list of lock name and lock ID. For example, an entry
                // decoding to [DB1, abc] gives "abc" for lock r_DB1.
                List<String> sl = Helper.decomposeEncodedList( ctxCL[i] );
                if ( ln.equals( sl.get( 0 ) ) )
                  return sl.get( 1 );
              }
          }
      }

    // Checking the request header
    if ( null != is.request && is.request.getHeader( "IMLockID" ) != null && is.request.getHeader( "IMLockID" ).length() > 0 )
      return is.request.getHeader( "IMLockID" );

    // Checking URL parameters
    if ( null != is.request && is.request.getParameter( "cIMLockID" ) != null && is.request.getParameter( "cIMLockID" ).length() > 0 )
      return is.request.getParameter( "cIMLockID" );

    // Checking IS attributes
    if ( null != is.sessionVariables && is.sessionVariables.getProperty( "IMLockID" ) != null && is.sessionVariables.getProperty( "IMLockID" ).length()>0 )
      return is.sessionVariables.getProperty( "IMLockID" );

    return null;
  }

  /**
   * With a null name the context step is skipped, so only the header, the parameter and the
   * session variables are consulted.
   */
  public static String getLockIDFromIS( IMSession is )
  {
    return getLockIDFromIS( is, null );
  }

  /**
   * Copies the found ID into h under IMLockID and returns it as a URL query fragment. Returns
   * null, leaving h untouched, when there is no ID.
   */
  public static String getPassLockID( IMSession is, Properties h )
  {
    String lid = getLockIDFromIS( is );
    if ( lid == null )
      return null;
    else
      { if ( null != h )
          h.setProperty( "IMLockID", lid );
        return "cIMLockID=" + Helper.URLEncode( lid );
      }
  }

  /** check if the lock is still within the configured timeout
  */
  private boolean isWithinTimeout()
  {
    // A timeout of 0 means locks never expire. Otherwise minutes become milliseconds, so 30 gives
    // 1,800,000, and the lock is expired only when the file's age exceeds that.
    long lockTimeout = 0, lockAge = 0;
    try
      {
        IMProperties confProps = new IMProperties();

        confProps.recRead(ms_confFileName);

        String lt = confProps.getProperty("SYSTEM_LOCK_TIMEOUT", "0");

        lockTimeout = Integer.parseInt(lt);

        if (lockTimeout == 0)
          return true;
        else
          // Timeouts are stored as minutes
          lockTimeout *= 60000L;

        long lockTime = m_lockFile.lastModified();
        lockAge = System.currentTimeMillis() - lockTime;
      }
    catch (Throwable e)
      {
        // After an exception the comparison below uses whatever values were reached; if it came
        // before the timeout was parsed, both are 0 and the lock counts as within timeout.
        log( e.toString() + " [" + lockTimeout + " " + lockAge + "]" );
      }

    if (lockAge > lockTimeout)
      return false;
    else
      return true;
  }


  /**
   * Rewrites the file from scratch. lock calls this while holding sm_locker.
   */
  void createLockFile()
  {
    if ( m_lockFile.exists() )
      m_lockFile.delete();

    IMProperties props = new IMProperties();
    props.setProperty("id", m_id);
    props.setProperty("userid", m_user);
    props.setProperty("counter", "" + m_counter);
    props.setProperty("session", m_session);
    props.recWrite(m_lockFile.getAbsolutePath());
  }

  /**
   * Returns the lock ID on success, or null when another holder's unexpired lock file exists.
   */
  public String lock()
  {

    log( "lock " + m_name + " " + m_user + " " + m_id, 7 );
    if (m_id == null)
      {
        m_id = generateID();
        log( "lock ID created: " + m_id, 7 );
      }
      String id = null;

      synchronized( sm_locker )
      {
         boolean doLock = true;
         if (m_lockFile.exists() )
            {
              // An existing file may be taken over only when checkLockID accepts it, or when it
              // has timed out.
              doLock = checkLockID();

              // be careful not to lock me out...
              if ( !doLock && !isWithinTimeout())
                {
                  doLock = true;
                  // Resets the counter on takeover, so the increment below restarts it at 1.
                  m_counter = 0;
                }
            }

         if (doLock)
           {
             ++ m_counter;
             createLockFile();
             id = m_id;
           }
      }

      if ( id != null )
        log( "lock " + m_name + " succeed [" + m_user +"/" + m_id + "/" + m_counter + "]" );
      else
        log( "lock " + m_name + " failed [" + m_user +"/" + m_id + "/" + m_counter + "]" );
      return id;
   }


  /**
   * True only when a lock file exists, checkLockID rejects it, and it has not timed out.
   */
  public boolean isLocked() {
    synchronized(sm_locker) {
      if (!m_lockFile.exists()) {
        return false;
      }
      if (checkLockID()) {
        return false;
      }
      if (!isWithinTimeout()) {  // be careful not to lock us out...
        return false;
      }
    }
    return true;
  }

  /**
   * Same as isLocked but skips checkLockID, so a lock held under this lock's own ID also counts.
   */
  public boolean isLockedEvenMe() {
    synchronized(sm_locker) {
      if (!m_lockFile.exists()) {
        return false;
      }
      if (!isWithinTimeout()) {  // be careful not to lock us out...
        return false;
      }
    }
    return true;
  }

  /**
   * After the superclass fills props, IMLockerID gets the raw owner ID and IMLockOwner is replaced
   * by the user name when one resolves. Any error leaves props as far as it got.
   */
  public void getLockInfo( Properties props )
  {
    super.getLockInfo( props );
    try
      {
        String owner = props.getProperty( "IMLockOwner" );
        props.setProperty( "IMLockerID", owner );
        if ( null != owner )
          {
            String oname = Helper.getUserName( owner );
            if ( null != oname )
              props.setProperty( "IMLockOwner", oname );
          }
      }
    catch ( Throwable t ) {}
  }

 /**
  * Runs an operation on this local lock. LOCK passes 100L to the superclass lock. BREAK requires
  * right "1" or "A", and every result carries this lock's descriptor.
  */
 public RmiLockResult localLock( StudyLockOper slo )
  {
    switch ( slo )
      {
      case LOCK:
        String lid1 = lock( 100L );
        return null != lid1 ? getLSR( lid1 ) : getLSR( RmiLockResult.ResultStatus.FAILED );
      case BREAK:
        String lid2 = m_is.hasRight( "1" ) || m_is.hasRight( "A" ) ? breakLock() : null;
        return null != lid2 ? getLSR( lid2 ) : getLSR( RmiLockResult.ResultStatus.FAILED );
      case CHECKLOCK:
        return checkLock() ? getLSR( RmiLockResult.ResultStatus.OK ) : getLSR( RmiLockResult.ResultStatus.FAILED );
      case GETDESCRIPTOR:
        return getLSR( RmiLockResult.ResultStatus.OK );
      case UNLOCK:
        return getLSR( unlock() ? RmiLockResult.ResultStatus.OK : RmiLockResult.ResultStatus.FAILED );
      case ISLOCKED:
        return getLSR( isLocked() ? RmiLockResult.ResultStatus.OK : RmiLockResult.ResultStatus.FAILED );
      }

    throw new RuntimeException( "Invalid StudyLockOper: " + slo );
  }

  /**
   * A lock ID result is always reported with OK status.
   */
  private RmiLockResult getLSR( String lid )
  {
    return new RmiLockResult( RmiLockResult.ResultStatus.OK, lid, getRmiLockDescriptor() );
  }

  private RmiLockResult getLSR( RmiLockResult.ResultStatus rs )
  {
    return new RmiLockResult( rs, getRmiLockDescriptor() );
  }

  public static RmiLockResult lock( IMSession is, String lockName, StudyLockOper sop, String lid )
  {
    return new IMLock( lockName, is, lid ).localLock( sop );
  }

  /**
   * The label is converted with fromStr; an unknown label becomes null, which the next overloads
   * turn into LOCK. Header properties are filled only when props is non-null.
   */
  public static String lockStudy( IMSession is, String studyID, String slo, Properties props )
  {
    RmiLockResult slr = lockStudy( is, studyID, StudyLockOper.fromStr( slo ) );

    if ( props != null )
      lockResToHeaders( slr, props );

    return slr.m_lockID;
  }

  public static RmiLockResult lockStudy( IMSession is, String studyID, StudyLockOper sop )
  {
    return lockStudy( is, studyID, sop, null );
  }

  public static RmiLockResult lockStudy( IMSession is, String studyID, StudyLockOper sop, String lid )
  {
    sop = sop != null ? sop : StudyLockOper.LOCK;

    String sdb = null;
    String proxyID = null;

    try
      {
        // Failing to resolve the source database or its proxy yields a FAILED result.
        sdb = StudyToolbox.getSourceStudyDB( studyID );
        proxyID = Dotcom.getProxyID( is, sdb, false );
      }
    catch ( IMException e )
      {
        return new RmiLockResult( RmiLockResult.ResultStatus.FAILED );
      }
    catch ( SQLException e )
      {
        return new RmiLockResult( RmiLockResult.ResultStatus.FAILED );
      }

    log( "lockStudy " + studyID + " [" + sdb + "] proxyID:" + proxyID, 7 );

    // Do it locally if there is no proxy
    if ( proxyID == null )
    {
      // The "r_" + sdb name is shared with createLocalStudyLock and with the context lookup.
      String lockName = "r_" + sdb;

      boolean editable = false;

      StoreState ssf = new StoreState( sdb );
      try {
        ssf.load( );
      } catch ( IMException e) {}
      // DontEdit defaults to "no", so only an explicit "yes" makes the study uneditable.
      String dont_edit = ssf.getAttribute( "DontEdit", "no" );
      if( ! "yes".equals(dont_edit) ) editable = true;

      if ( editable )
        {
          log( "lockStudy " + sdb + " EDITABLE", 7 );
          return lock( is, lockName, sop, lid );
        }
      else
        {
          log( "lockStudy " + sdb + " UNEDITABLE", 7 );
          return new RmiLockResult( RmiLockResult.ResultStatus.UNEDITABLE );
        }
    }

    // On the proxy path, a missing ID is looked up from the session under the study lock name.
    if ( null == lid )
      lid = getLockIDFromIS( is, "r_" + sdb );

    // Applying instant return
    if ( lid == null )
      {
        // These operations need a lock ID, so they fail without making a remote call.
        if ( sop == StudyLockOper.CHECKLOCK || sop == StudyLockOper.UNLOCK )
          return new RmiLockResult( RmiLockResult.ResultStatus.FAILED );
      }

    switch( sop )
      {
      case LOCK:
      case BREAK:
        try
          {
            // BREAK maps to BREAKANDLOCK mode; the combined call's result is picked out for this
            // study.
            return BatchStudyCallerFacade.makeCallCombined( new String[] { studyID }, new StudyLockerExecutable( sop == StudyLockOper.BREAK ? StudyLockerExecutable.StudyLockMode.BREAKANDLOCK : StudyLockerExecutable.StudyLockMode.LOCK ) ).get( studyID );
          }
        catch ( Exception e )
          {
            Helper.defaultCatch( e );
            return new RmiLockResult( RmiLockResult.ResultStatus.FAILED );
          }
      case CHECKLOCK:
      case GETDESCRIPTOR:
      case ISLOCKED:
        RmiLockDescriptor rld = null;

        try
          {
            rld = BatchStudyCallerFacade.makeCallCombined( new String[] { studyID }, new StudyGetLockInfoExecutable() ).get( studyID );
          }
        catch ( Exception e )
          {
            Helper.defaultCatch( e );
            return new RmiLockResult( RmiLockResult.ResultStatus.FAILED );
          }

        if ( sop == StudyLockOper.ISLOCKED )
          return new RmiLockResult( rld.isLocked() ? RmiLockResult.ResultStatus.OK : RmiLockResult.ResultStatus.FAILED, rld );
        else
          {
            if ( sop == StudyLockOper.GETDESCRIPTOR )
              return new RmiLockResult( RmiLockResult.ResultStatus.OK, rld );
            else
              return new RmiLockResult( rld != null && rld.isLockedEvenMe() && lid.equals( rld.getLockId() ) ? RmiLockResult.ResultStatus.OK : RmiLockResult.ResultStatus.FAILED );
          }
      case UNLOCK:
        // The unlocker takes a map from study ID to the lock ID to release.
        Map <String, String> selst = new HashMap<>();
        selst.put( studyID, lid );
        try
          {
            return BatchStudyCallerFacade.makeCallCombined( new String[] { studyID }, new StudyUnlockerExecutable( selst, false ) ).get( studyID );
          }
        catch ( Exception e )
          {
            Helper.defaultCatch( e );
            return new RmiLockResult( RmiLockResult.ResultStatus.FAILED );
          }
      default:
        return null;
      }
  }

  public static IMLock createLocalStudyLock( String studyID, IMSession is )
  {
    return createLocalStudyLock( studyID, is, null );
  }

  /**
   * Returns null when the study's source database cannot be resolved.
   */
  public static IMLock createLocalStudyLock( String studyID, IMSession is, String lid )
  {
    String sdb = null;

    try
      {
        sdb = StudyToolbox.getSourceStudyDB( studyID );
      }
    catch ( IMException e )
      {
        return null;
      }
    catch ( SQLException e )
      {
        return null;
      }

    return new IMLock( "r_" + sdb, is, lid );
  }

  public static String lockDBItem( IMSession is, String type, String id, String slo, Properties props )
  {
    RmiLockResult slr = lockDBItem( is, type, id, StudyLockOper.fromStr( slo ) );

    if ( props != null )
      lockResToHeaders( slr, props );

    return slr.m_lockID;
  }

  /**
   * Always local, with the name type + "_" + id; for example type "report" and id "42" give
   * "report_42".
   */
  public static RmiLockResult lockDBItem( IMSession is, String type, String id, StudyLockOper sop )
  {
    return lock( is, type + "_" + id, sop == null ? StudyLockOper.LOCK : sop, null );
  }

  /**
   * Builds the STUDY_LOCKED message from the owner's display text, or "unknown user", and the
   * formatted IMLockAge.
   */
  public static String getLockerMessage( Properties props )
  {
    String lid = props.getProperty( "IMLockOwner" );
    String las = props.getProperty( "IMLockAge" );
    String lno = null == lid ? "unknown user" : IMTypePN.displayOrdinaryText( lid );
    String las_d = ReportToolbox.getLockAge( las );
    return LocalizedMessage.getCompoundMessage("STUDY_LOCKED", new Format[] { null, null }, new Object[] { lno, las_d }, true );
  }

  public RmiLockDescriptor getRmiLockDescriptor()
  {
    // Falls back to the ID stored in the file when this lock has no ID of its own.
    return new RmiLockDescriptor( getLockAgeLong(), getLockOwner(), Helper.getUserName( getLockOwner() ), getLockID() == null ? getLockIDFromFile() : getLockID(), isLocked(), isLockedEvenMe() );
  }

  public static Properties lockResToHeaders( RmiLockResult slr, Properties props )
  {
    if ( props == null )
      props = new Properties();

    // The status name is always set. The ID is set when present, and age and owner only when the
    // descriptor reports a lock, including one held by the caller.
    props.setProperty( "IMLock", slr.m_rs.name() );

    if ( slr.m_lockID != null )
      {
        props.setProperty( "IMLockID", slr.m_lockID );
      }

    if ( slr.m_descriptor == null )
      return props;

    if ( slr.m_descriptor.isLockedEvenMe() )
      {
        Long age = slr.m_descriptor.getLockAge();

        if ( age != null )
          props.setProperty( "IMLockAge", "" + age );

        String owner = slr.m_descriptor.getLockOwner();

        if ( owner != null )
          {
            // The system owner is shown as "System"
            if ( "#SYSTEM#".equals( owner ) )
              owner = "System";

            props.setProperty( "IMLockerID", owner );

            String oname = Helper.getUserName( owner );

            // Falls back to the raw owner ID when no user name resolves.
            props.setProperty( "IMLockOwner", null != oname ? oname : owner );
          }
      }

    return props;
  }

  public static void lockResToResponseHeaders( RmiLockResult slr, HttpServletResponse res )
  {
    // Every property built by lockResToHeaders becomes a response header of the same name.
    Properties ph = lockResToHeaders( slr, null );
    Enumeration phe = ph.propertyNames();
    while ( phe.hasMoreElements() )
      {
        String hkey = (String) phe.nextElement();
        res.setHeader( hkey, ph.getProperty( hkey ) );
      }
  }
}
