package mellevex.util;

import mellevex.imsession.IMEnvBase;

import java.io.File;
import java.util.Properties;

/**
 * A named lock held in a lock file, $TMP/locks/<name>.lock: the id of the holder, its user and a
 * counter of how many times that id has taken the lock. The file's age is the lock's age.
 */
public class Lock
{
  protected static final Object sm_locker = new Object();

  private static final Syslog sm_log = new Syslog( "Lock", Syslog.LOG_PID, "lock" );

  protected String m_name;
  protected String m_user;
  protected String m_id;
  protected int m_counter = 0;
  protected File m_lockFile;

  public Lock(String name, String user, String id)
  {
    m_name = name;
    m_user = user;
    m_id = id;
    File dir = new File( IMEnvBase.getEnv( "TMP" ), "locks" );
    dir.mkdirs();
    m_lockFile = new File( dir, name + ".lock" );
  }

  static void log( String msg )
  {
    log( msg, 6 );
  }

  static void log( String msg, int priority )
  {
    if ( priority < 7 || Syslog.debugLogEnabled() )
      sm_log.syslog( priority, msg );
  }

  String generateID()
  {
    return m_user + "." + System.currentTimeMillis() + "." + Helper.getCounter();
  }

  private IMProperties readLockFile()
  {
    IMProperties props = new IMProperties();
    try
      {
        props.recRead( m_lockFile.getAbsolutePath() );
      }
    catch ( Exception e ) {}
    return props;
  }

  /** true if the lock file holds this lock's id; then its counter is taken over. A lock without
      an id of its own is its user's: it takes over the id of its user's lock file
  */
  boolean checkLockID()
  {
    IMProperties props = readLockFile();
    if ( m_id == null && m_user != null && m_user.equals( props.getProperty( "userid" ) ) )
      m_id = props.getProperty( "id" );
    if ( m_id == null || !m_id.equals( props.getProperty( "id" ) ) )
      return false;
    m_counter = Integer.parseInt( props.getProperty( "counter", "0" ) );
    return true;
  }

  void createLockFile()
  {
    IMProperties props = new IMProperties();
    props.setProperty( "id", m_id );
    props.setProperty( "userid", m_user );
    props.setProperty( "counter", "" + m_counter );
    props.recWrite( m_lockFile.getAbsolutePath() );
  }

  public String lock()
  {
    if ( m_id == null )
      m_id = generateID();
    synchronized ( sm_locker )
      {
        if ( m_lockFile.exists() && !checkLockID() )
          return null;
        ++ m_counter;
        createLockFile();
        return m_id;
      }
  }

  /** tries to take the lock until it succeeds or the timeout (ms) is over
  */
  public String lock( long timeout )
  {
    long end = System.currentTimeMillis() + timeout;
    String id = lock();
    while ( id == null && System.currentTimeMillis() < end )
      {
        try
          {
            Thread.sleep( 20 );
          }
        catch ( InterruptedException e )
          {
            break;
          }
        id = lock();
      }
    return id;
  }

  /** takes the lock away from whoever holds it
  */
  public String breakLock()
  {
    synchronized ( sm_locker )
      {
        log( "break " + m_name + " held by " + getLockOwner() + " for " + m_user );
        m_lockFile.delete();
        m_counter = 0;
        return lock();
      }
  }

  /** true if this lock's id holds the lock
  */
  public boolean checkLock()
  {
    synchronized ( sm_locker )
      {
        return m_lockFile.exists() && checkLockID();
      }
  }

  public boolean unlock()
  {
    return unlock( false );
  }

  /** gives back one hold of the lock; the file goes with the last one, or at once with force
  */
  public boolean unlock( boolean force )
  {
    synchronized ( sm_locker )
      {
        if ( force )
          {
            m_counter = 0;
            return m_lockFile.delete() || !m_lockFile.exists();
          }
        if ( !m_lockFile.exists() || !checkLockID() )
          return false;
        if ( -- m_counter > 0 )
          createLockFile();
        else
          m_lockFile.delete();
        return true;
      }
  }

  public String getLockID()
  {
    return m_id;
  }

  public String getLockIDFromFile()
  {
    return readLockFile().getProperty( "id" );
  }

  public String getLockOwner()
  {
    return readLockFile().getProperty( "userid" );
  }

  /** the age of the lock in ms, null when it is not held
  */
  public Long getLockAgeLong()
  {
    long lm = m_lockFile.lastModified();
    return lm == 0L ? null : Long.valueOf( System.currentTimeMillis() - lm );
  }

  public void getLockInfo( Properties props )
  {
    IMProperties lp = readLockFile();
    Long age = getLockAgeLong();
    if ( lp.getProperty( "userid" ) != null )
      props.setProperty( "IMLockOwner", lp.getProperty( "userid" ) );
    if ( lp.getProperty( "id" ) != null )
      props.setProperty( "IMLockID", lp.getProperty( "id" ) );
    if ( age != null )
      props.setProperty( "IMLockAge", "" + age );
  }
}
