/*
 * Checks whether a set of studies, given by their UIDs, can be merged, shows the merge selection
 * table and a shortcut prompt, and starts the merge. The constructor builds a worklist table
 * filtered to exactly these studies. checkMerge collects problem keys per study in m_studyProblem
 * and registers matching hover messages, which printTable then hands to the merge action column.
 * doMerge takes system locks on every study, copies the request's primary study and keep-reports
 * choice into the parameters, and calls rmiMerge, which forwards to the first study's owner device
 * unless that is "NULL". The session's regID is switched to "#SYSTEM#" around locking and then
 * restored.
 */
package mellevex.jsputil;

import com.erad.rmisubstitute.RMIContext;
import com.erad.rmisubstitute.RMIException;
import com.erad.rmisubstitute.param.RmiLockResult;

import mellevex.exception.IMException;
import mellevex.exception.IMGeneralException;
import mellevex.http.RMISubstitute;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.imtables.IMSQLFieldManager;
import mellevex.imtables.MergeAction;
import mellevex.imtables.WorklistProperties;
import mellevex.imtables.WorklistResult;
import mellevex.imtables.WorklistTableParams;
import mellevex.tables.Action;
import mellevex.tables.ActionCell;
import mellevex.tables.Column;
import mellevex.tables.FieldManager;
import mellevex.tables.SimpleHeader;
import mellevex.tables.Table;
import mellevex.tables.TableDescriptor;
import mellevex.tables.TitleTopCell;
import mellevex.tables.TopCell;
import mellevex.types.string.IMTypePN;
import mellevex.util.Button;
import mellevex.util.Helper;
import mellevex.util.HoverTable;
import mellevex.util.IMLock;
import mellevex.util.IMProperties;
import mellevex.util.LocalizedMessage;
import mellevex.util.MessageBox;
import mellevex.util.StoreState;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.Format;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

public class MergeStudies
{
    static IMTypePN        m_typePN             = new IMTypePN();
    IMSession              m_imSession          ;
    FieldManager           m_fieldManager       ;
    Vector<String>         m_studies            ;
    WorklistResult         m_result             ;
    TableDescriptor        m_tableDescriptor    ;
    /**
     * Stays empty until checkAccessList or doMerge sets a message; getErrorMessage returns it as
     * is.
     */
    String                 m_errorMessage       = "";
    /**
     * Maps a study UID to the keys of its problems, each key naming a message in m_hoverTable;
     * checkMerge reports success only while this map is empty.
     */
    Hashtable<String, Vector<String>> m_studyProblem = new Hashtable<String, Vector<String>>(); 
    /**
     * Null until checkMerge runs, then holds, in study order, each study itself or, for an
     * accessible shortcut, its source study.
     */
    Vector<String>         m_sourceStudies      ;
    boolean                m_hasOrders          ;
    boolean                m_hasShortcuts       ;
    /**
     * Starts true and is cleared by any shortcut whose source study is outside the access list,
     * which turns off the redirect form in printShortcutMessage.
     */
    boolean                m_canRedirectShortcuts;
    HoverTable             m_hoverTable         ;
    
    /**
     * Precondition: p_studies must not be empty, because substring(1) on the empty filter buffer
     * would throw StringIndexOutOfBoundsException.
     */
    public MergeStudies( Vector<String> p_studies, IMSession session )
    {
        m_studies     = p_studies;
        m_imSession   = session;
        m_sourceStudies = null   ;
        m_hasOrders   = false;
        m_hasShortcuts  = false;
        m_canRedirectShortcuts = true;
        m_tableDescriptor = new TableDescriptor( "/cases/index.jsp", false, false, false, false );
        
        String columnNamespace[] = {IMEnvBase.getEnv( "STUDYTBL" ) , IMEnvBase.getEnv( "OBJECTTBL" )};

        m_fieldManager = new IMSQLFieldManager( IMEnvBase.getEnv( "FIELDSTBL" ),
                                                IMEnvBase.getEnv( "TYPESTBL" ),
                                                columnNamespace );
        m_tableDescriptor.setFieldManager( m_fieldManager );

        //  disply filters (default initial check)
        StringBuffer newSyui = new StringBuffer();
        // Joins the UIDs into one SYUI filter; for studies A and B the buffer is ";A;B" and the
        // filter is "A;B".
        for( int ctr = 0; ctr < m_studies.size(); ctr++ )
        {
            String syui = m_studies.elementAt( ctr );
            newSyui.append( ';').append( syui );
        }

        Properties filters = new Properties();
        filters.setProperty( "SYUI", newSyui.substring( 1 ) );

        WorklistTableParams worklistTableParams = new WorklistTableParams( m_imSession, m_imSession.regID, false );
        worklistTableParams.setDefaults("/cases/index.jsp", m_imSession);
        worklistTableParams.setFilters( filters );
        m_tableDescriptor.setTableParams( worklistTableParams );
        //  WorklistResult
        m_result = new WorklistResult( m_imSession, m_tableDescriptor, true, true );
        m_tableDescriptor.setResult(  m_result );

        // Registers the fixed problem messages; the shortcut-redirect entry reuses the
        // MERGE_PROBLEM_SHORTCUT text but has the title "Warning" instead of "Error".
        m_hoverTable = new HoverTable( "mergeHover", new HoverTable.Position( HoverTable.OffsetType.ABSOLUTE, 50, HoverTable.OffsetType.ELEMENT_BOTTOMRIGHT, 5  ) );
        m_hoverTable.add( new HoverTable.Message( "MERGE_PROBLEM_READONLY", "warning", "Error", LocalizedMessage.getSimpleMessage( "MERGE_PROBLEM_READONLY"  ) ) );
        m_hoverTable.add( new HoverTable.Message( "MERGE_PROBLEM_SHORTCUT" , "warning", "Error", LocalizedMessage.getSimpleMessage( "MERGE_PROBLEM_SHORTCUT"  ) ) );
        m_hoverTable.add( new HoverTable.Message( "MERGE_PROBLEM_SHORTCUT_REDIRECT" , "warning", "Warning", LocalizedMessage.getSimpleMessage( "MERGE_PROBLEM_SHORTCUT"  ) ) );
    }
    public String getErrorMessage()
    {
        return m_errorMessage;
    }

    /**
     * Creates a study's list on first use; keys are appended without checking for duplicates, so a
     * key added twice is stored twice.
     */
    void addProblemMessage( String syui, String key )
    {
        Vector problems = m_studyProblem.get( syui );
        if( problems == null )
        {
            problems = new Vector<String>();
            m_studyProblem.put( syui, problems );
        }
        problems.add( key );
    }

    /**
     * Asks each study's lock state with ISLOCKED; every study whose result is OK gets its own
     * hover key, MERGE_PROBLEM_LOCKED_0, _1 and so on, holding the lock owner and lock age, so
     * each message shows its own data.
     */
    void checkLockedStudies() throws SQLException, IMException
    {
        int i = 0;
        String key;
        for( String syui : m_studies )
        {
            RmiLockResult result = IMLock.lockStudy(m_imSession, syui, IMLock.StudyLockOper.ISLOCKED);
            if( result.isOK() )
            {
                String usrN = result.m_descriptor.getLockOwner () ;
                String lage = result.m_descriptor.getLockAge()+"" ;
                // A missing lock owner is shown as "unknown user"; the name is HTML-encoded below
                // before it goes into the message.
                usrN = ( null == usrN ) ? "unknown user" : IMTypePN.displayOrdinaryText(usrN);
                String time = ReportToolbox.getLockAgeMessage(lage);
                // Only a lock-age message longer than four characters loses its first four
                // characters; shorter ones are used unchanged.
                if( time.length() > 4 )
                {
                    time = time.substring( 4 ).trim();
                }
                Format[] format = { null, null };
                Object[] args = { Helper.htmlEncode(usrN), time };
                key = "MERGE_PROBLEM_LOCKED_"+(i++);
                m_hoverTable.add( new HoverTable.Message( key, "warning", "Error", LocalizedMessage.getCompoundMessage( "MERGE_PROBLEM_LOCKED", format, args, true ) ) );
                addProblemMessage( syui, key );
            }
        }
    }
    /**
     * Uses &= so every study is checked without stopping early; the result is true only if all are
     * in the access list, and true for an empty list.
     */
    public boolean checkAccessList( )
    {
        boolean ret = true;
        for( String syui : m_studies )
        {
             ret &= m_result.isInAccessList( syui );
        }
        m_errorMessage = ( ret ) ? "" : "You have no right to merge some studies";
        return ret;
    }

    /**
     * Sorts the studies by the sign of MAINST: a negative value goes to positiveOrders, zero or
     * above to negativeOrders. Both vectors are appended to, not cleared, and studies not found in
     * the table land in neither. Returns true when positiveOrders holds any entry.
     */
    boolean hasOrders( Vector<String> positiveOrders, Vector<String> negativeOrders ) throws SQLException
    {
        StringBuffer condition = new StringBuffer();
        for( String syui : m_studies )
        {
            condition.append( ",?" );
        }

        // With no studies no query is built, since an empty IN list would be invalid SQL.
        if( condition.length() == 0 )
        {
            return false;
        }
        String query = "select STYIUID, MAINST from " + IMEnvBase.getEnv( "STUDYTBL" );
        // For three studies the buffer is ",?,?,?", giving "IN (?,?,?)", filled below in the same
        // order as m_studies.
        query += " where STYIUID IN (" + condition.substring( 1 ) + ")";

        PreparedStatement ps = IMEnv.getDB().prepareStatement( query );
        int index = 1;
        for( String syui : m_studies )
        {
            ps.setString( index++, syui );
        }
        ResultSet rs = ps.executeQuery();

        while ( rs.next() )
        {
            String syui = rs.getString( "STYIUID" ) ;
            int status  = rs.getInt ( "MAINST"  )    ;
            if( status < 0 )
            {
                positiveOrders.add( syui );
            }
            else
            {
                negativeOrders.add( syui );
            }
        }
        rs.close();
        ps.close();

        return ! positiveOrders.isEmpty();
    }

    /**
     * Runs the lock check first, then each study's editability and shortcut test, then the order
     * lookup. Returns true only when no study got a problem key; orders set m_hasOrders but do not
     * count as a problem.
     */
    public boolean checkMerge(  Vector<String> positiveOrders, Vector<String> negativeOrders ) throws SQLException, IMException
    {
        //  check readonly and shortcut studies
        checkLockedStudies();
        m_sourceStudies = new Vector<String>();
        for( String syui : m_studies )
        {
            try
            {
                // A study that cannot be edited is signalled by IMGeneralException, which becomes
                // a read-only problem instead of aborting the loop.
                EditToolbox.isStudyEditable( m_imSession, syui,"","");
            }
            catch( IMGeneralException ime )
            {
                addProblemMessage( syui, "MERGE_PROBLEM_READONLY" );
            }

            // A study whose source differs from its own UID is a shortcut; an accessible source is
            // queued for a redirected merge with a warning, while an inaccessible one blocks
            // redirection for the whole set.
            String source = StudyToolbox.getSourceStudyDB( syui );
            if( ! syui.equals( source ) )
            {
                m_hasShortcuts = true;
                if( m_result.isInAccessList( source ) )
                {
                    m_sourceStudies.add( source );
                    addProblemMessage( syui, "MERGE_PROBLEM_SHORTCUT_REDIRECT" );
                }
                else
                {
                    m_canRedirectShortcuts = false;
                    addProblemMessage( syui, "MERGE_PROBLEM_SHORTCUT" );
                }
            }
            else
            {
                m_sourceStudies.add( syui );
            }

        }

        if( hasOrders( positiveOrders, negativeOrders ) )
        {
            m_hasOrders = true;
        }

        return m_studyProblem.isEmpty();
    }

    /**
     * Releases only the studies that have a recorded lock ID, acting as "#SYSTEM#" and then
     * restoring the session user.
     */
    void systemUnlockStudies( Properties studyIUID2LockID )
    {
        String sessionuser = m_imSession.regID;
        m_imSession.regID = "#SYSTEM#";
        
        for( String syui : m_studies )
        {
            if( studyIUID2LockID.containsKey( syui ) )
            {
                IMLock.lockStudy(m_imSession, syui, IMLock.StudyLockOper.UNLOCK, studyIUID2LockID.getProperty( syui ) );
            }
        }         
        
        m_imSession.regID = sessionuser;
    }

    /**
     * Breaks and takes a lock on each study in turn as "#SYSTEM#". On the first failure the locks
     * taken so far are released and a Throwable is thrown, so the caller gets either all locks or
     * none. The finally block restores regID and revokes right "1" only when grantRight returned
     * true.
     */
    Properties systemLockStudies( ) throws Throwable
    {
        Properties studyIUID2LockID = new Properties();
        String sessionuser = m_imSession.regID;
        m_imSession.regID = "#SYSTEM#";
        boolean hasSystemAccess = m_imSession.grantRight( "1" );
        try
        {
            for( String syui : m_studies )
            {
                RmiLockResult result = IMLock.lockStudy(m_imSession, syui, IMLock.StudyLockOper.BREAK);
                if( ! result.isOK() )
                {
                    systemUnlockStudies( studyIUID2LockID );
                    throw new Throwable( "One of the studies could not be locked" );
                }
                studyIUID2LockID.setProperty( syui, result.m_lockID );
            }
        }
        finally
        {
            // The session's own user and rights come back also when a lock fails or throws.
            m_imSession.regID = sessionuser;
            if( hasSystemAccess )
            {
                m_imSession.revokeRight( "1" );
            }
        }
        return studyIUID2LockID;
    }
    
    /**
     * On success the locks are kept and the merge script is started; only a failure releases the
     * locks and stores the exception message, e.g. "One of the studies could not be locked".
     */
    public boolean doMerge()
    {
        Properties studyIUID2LockID = null;
        try
        {
            IMProperties cParams = new IMProperties();
            String studies = "";
            // Builds a space-separated list, e.g. " A B", and substring(1) below trims it to "A
            // B".
            for( String syui : m_studies )
            {
                studies += " " + syui;
            }
            
            studyIUID2LockID = systemLockStudies();
            
            cParams.setProperty("Studies", studies.substring( 1 ) );
            cParams.setProperty("PrimaryStudy", m_imSession.request.getParameter( "cPrimary") );
            String ps = m_imSession.request.getParameter( "cKeepReports") ;
            // Only the exact value "true" keeps reports; a missing or different parameter gives
            // "false".
            boolean keepReports = "true".equals( ps );
            cParams.setProperty("KeepReports", keepReports+"" );
            
            // regID was restored by systemLockStudies, so the session's user is logged, not
            // "#SYSTEM#".
            MergeStudies.rmiMerge( null, m_studies, cParams, m_imSession.regID );
            return true;
        }
        catch( Throwable ime )
        {
            if( studyIUID2LockID != null )
            {
                 systemUnlockStudies( studyIUID2LockID );
            }
            m_errorMessage = ime.getMessage();
            return false;
        }
    }

    /**
     * The first study's owner device decides where the merge runs; any value other than "NULL"
     * sends the same arguments to that device.
     */
    public static Boolean rmiMerge( RMIContext rmiContext,
                                        Vector<String> studyIUIDs,
                                        IMProperties cParams,
                                        String logUser )
            throws ClassNotFoundException,
            SQLException,
            IMException,
            IOException,
            RMIException
    {
        String firstStudy = studyIUIDs.firstElement();
        StoreState storeState = new StoreState( firstStudy );
        storeState.load();

        String owner = storeState.getOwnerDevice();
        if( ! "NULL".equals( owner ) )
        {
            return (Boolean)RMISubstitute.invokeThere(rmiContext, owner, MergeStudies.class, "rmiMerge", new Object[]{ studyIUIDs, cParams, logUser } );
        }

        // Time in milliseconds plus Helper's counter gives each parameter file its own name in the
        // TMP directory.
        String merge = IMEnvBase.getEnv("TMP") + "/merge." + System.currentTimeMillis() + "." + Helper.getCounter();
        
        cParams.recWrite( merge );

        // The script gets the parameter file as its only argument and an environment holding just
        // HOME and LOG_USER.
        String[] cmd   = new String[2];
        String[] env   = new String[2];
        cmd[0]   = IMEnvBase.getEnv("CASES_HOME") + "/merge.sh";
        cmd[1]   = merge;
        env[0]   = "HOME="     + IMEnvBase.getEnv("HOME");
        env[1]   = "LOG_USER=" + logUser;
        // exec does not wait for the script, so TRUE means it was launched, not that the merge
        // finished.
        Runtime.getRuntime().exec( cmd, env);
        
        return Boolean.TRUE;
    }

    /**
     * Adds a "_FIRST" column whose merge action gets the problem map and hover table so each row
     * can show its problems, sets the title, then prints the hover div before the table.
     */
    public void printTable( String oldFilters, boolean first ) throws IOException, IMException
    {
        WorklistProperties properties = new WorklistProperties();
        m_tableDescriptor.setTableProperties(properties);
        Action[] actions = new Action[1];
        actions[0] = new MergeAction( properties, oldFilters, m_studyProblem, first, m_hoverTable );
        ActionCell actionCell = new ActionCell( "SYUI", actions );
        SimpleHeader header   = new SimpleHeader(LocalizedMessage.getSimpleMessage("MERGESTUDIES_PRIMARY_STUDY"));
        Column column = new Column( header, actionCell, "SYUI" );
        m_tableDescriptor.addExtraColumn( "_FIRST", column );

        TopCell[] topCells = new TopCell[1];
        topCells[0] = new TitleTopCell( properties, LocalizedMessage.getSimpleMessage("CASES_MERGE_MERGE_STUDIES"));
        m_tableDescriptor.setTopCells( topCells );

        m_imSession.out.println();

        m_hoverTable.printHoverDiv( m_imSession );

        Table table = new Table( m_tableDescriptor );
        table.printTableTop( m_imSession );
        table.printTableWithoutPageNavigation( m_imSession );
    }

    /**
     * Emits the script part of the hover table, including the per-study lock messages added by
     * checkLockedStudies.
     */
    public void printHoverJS() throws IOException
    {
        m_hoverTable.printJS( m_imSession );
    }
    /**
     * Prints nothing and returns false when checkMerge found no shortcut. Otherwise it picks a
     * back URL (cBack if it passes isWebUrl, else the Referer header, else null) and shows a
     * message box with a cancel button.
     */
    public boolean printShortcutMessage() throws IOException
    {
        if( ! m_hasShortcuts )
        {
            return false;
        }

        String url = m_imSession.request.getParameter( "cBack" );
        if( url == null || ! isWebUrl( url ) )
        {
            //  fall back to the referring page
            url = m_imSession.request.getHeader( "REFERER" );
        }
        if( url != null && ! isWebUrl( url ) )
        {
            url = null;
        }

        StringBuilder message = new StringBuilder();
        MessageBox box = new MessageBox( LocalizedMessage.getSimpleMessage("MERGE_ERROR_TITLE"), "60%" );
        message.append( "<H3>" ).append( "<BR>" );
        message.append( LocalizedMessage.getSimpleMessage("MERGE_PROBLEM_SHORTCUT") );

        // The redirect form is offered only when every shortcut's source was accessible; it posts
        // the source studies as cGr and carries over the back URL, session and field parameters.
        if( m_canRedirectShortcuts )
        {
            message.append( "<BR>" );
            message.append( LocalizedMessage.getSimpleMessage("MERGE_SHORTCUT_REDIRECT_QUESTION") );
            m_imSession.out.println( "<FORM NAME=\"mergeForm\" ACTION=\"merge.jsp\">" );
            for( String source : m_sourceStudies )
            {
                m_imSession.out.println( "<INPUT TYPE=\"HIDDEN\" NAME=\"cGr\" VALUE=\"" + Helper.htmlEncode( source )  + "\">" );
            }
            
            String parentSession = m_imSession.request.getParameter( "ParentSession" );
            String refererHost   = m_imSession.request.getParameter( "RefererHost"   );
            String []fields      = m_imSession.imRequest.digUpVals( "cFields" )       ;

            if( url != null )
            {
                m_imSession.out.println( "<INPUT TYPE=\"HIDDEN\" NAME=\"cBack\" VALUE=\"" + Helper.htmlEncode( url ) + "\">" );
            }
            if( parentSession != null )
            {
                m_imSession.out.println( "<INPUT TYPE=\"HIDDEN\" NAME=\"ParentSession\" VALUE=\"" + Helper.htmlEncode( parentSession ) + "\">" );
            }
            if( refererHost   != null )
            {
                m_imSession.out.println( "<INPUT TYPE=\"HIDDEN\" NAME=\"RefererHost\" VALUE=\"" + Helper.htmlEncode( refererHost )   + "\">" );
            }
            if( fields != null )
            {
                StringBuffer fs = new StringBuffer( 256 );
                for( int ctr = 0; ctr < fields.length; ctr++ )
                {
                    // Joins the values with newlines, e.g. {"a","b"} becomes "\na\nb" and then
                    // "a\nb".
                    fs.append( "\n" ).append( fields[ctr] )      ;
                }
                if( fs.length() > 0 )
                {
                    m_imSession.out.println( "<INPUT TYPE=\"HIDDEN\" NAME=\"cFields\" VALUE=\"" + Helper.htmlEncode( fs.substring( 1 ) ) + "\">" );
                }
            }

            m_imSession.out.println( "</FORM>" );
            box.addButton( new Button( "JavaScript:document.mergeForm.submit();", "BUTTON_CONTINUE", "MERGE_ALT_TEXT_MERGE_ORIGINAL" ) );
        }
        message.append( "<BR></H3>" );
        box.setMessage( message.toString() );
        // Without a usable back URL the cancel button gets a null target.
        box.addButton( new Button( url == null ? null : Helper.htmlEncode( url ), "BUTTON_CANCEL", "ALT_TEXT_CANCEL" ) );
        m_imSession.out.println( "<BR>" );
        box.print( m_imSession.out );
        return true;
    }

    static boolean isWebUrl( String url )
    {
        String compact = url.replaceAll( "[\\x00-\\x20]", "" ).toLowerCase();
        int colon = compact.indexOf( ':' );
        if( colon < 0 )
        {
            return true;
        }
        String head = compact.substring( 0, colon );
        if( head.indexOf( '/' ) >= 0 || head.indexOf( '\\' ) >= 0 || head.indexOf( '?' ) >= 0 || head.indexOf( '#' ) >= 0 )
        {
            return true;
        }
        return head.equals( "http" ) || head.equals( "https" );
    }

    public int getNumberOfProblemStudies()
    {
        return m_studyProblem.size();
    }

    /**
     * Returns FALSE as soon as two studies have different owner devices. If all share the owner
     * "NULL" it returns TRUE locally; otherwise the call is redirected to the shared owner device.
     */
    public static Boolean checkStudyOwners( RMIContext rmiContext, Vector<String> studyIUIDs )
            throws ClassNotFoundException,
                   SQLException, IMException,IOException,RMIException
    {
        String redirectDevice = null;
        for( String uid : studyIUIDs )
        {
            StoreState storeState = new StoreState( uid );
            storeState.load();
            String owner = storeState.getOwnerDevice();
            if( redirectDevice == null )
            {
                redirectDevice = owner;
            }
            else if( ! redirectDevice.equals( owner ) )
            {
                return Boolean.FALSE;
            }
        }
        if( "NULL".equals( redirectDevice ) )
        {
            return Boolean.TRUE;
        }
        return (Boolean)RMISubstitute.redirectCall(rmiContext, redirectDevice, new Object[]{studyIUIDs} );
    }
}
