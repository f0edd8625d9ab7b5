/*
 * Implements the "Purge" datacall action, which removes data for each study on a user's list in
 * one of three ways. It can delete only the objects that match per-field filters, drop the stored
 * file references (mark only), or delete the whole study, optionally keeping reports.
 * printParamInput, printScripts, printMisc and printExtraButtons render the settings form, the
 * JavaScript that keeps its checkboxes consistent and a preview overlay. processParamInput saves
 * the choices into m_prop, which printParamInput, getLogInfo and runAction1 later read. Object
 * purging and previewing run locally when this device has an object table; otherwise they are
 * forwarded through RMISubstitute to the study's OwnerDevice.
 */
package mellevex.actions;

import com.erad.rmisubstitute.RMIContext;
import com.erad.rmisubstitute.RMIException;

import mellevex.dcprocessing.StudyRemover;
import mellevex.dotcom.DotcomConfig;
import mellevex.exception.IMException;
import mellevex.http.RMISubstitute;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.jsputil.QuickViewImages;
import mellevex.jsputil.StudyToolbox;
import mellevex.util.Helper;
import mellevex.util.JSHelper;
import mellevex.util.LocalizedMessage;
import mellevex.util.OperLogEntry;
import mellevex.util.ReferenceCounter;
import mellevex.util.RepositoryHandler;
import mellevex.util.StoreState;
import mellevex.util.Syslog;

import java.io.File;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.Format;
import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

public class DcDelete extends DcAction
{
    /**
     * Field codes offered as object filters, both in the form and when request parameters are
     * turned into filters; being a TreeSet, it is iterated in sorted code order.
     */
    static Set<String> OBJECT_FIELDS= new TreeSet<String>();
    static
    {
        OBJECT_FIELDS.add("CVTP");
        OBJECT_FIELDS.add("DOCT");
        OBJECT_FIELDS.add("MODA");
        OBJECT_FIELDS.add("SRDS");
        OBJECT_FIELDS.add("SPID");
    }

    public DcDelete()
    {
        super();
    }

    /*************************************************
    * Method public void printScripts:
    *     Prints scripts used for this action
    * Parameters:
    *     IMSession session
    * Returns:
    *     none
    *************************************************/
    @Override
    public void printScripts(IMSession session) throws IOException
    {
        // The base action's scripts are printed first, and these functions are appended after them
        // in the same page.
        super.printScripts(session);

        session.out.println("<SCRIPT language=\"JavaScript\">");
        // Page-level globals: showPreview saves the form's action and target here before
        // redirecting the form, and hidePreview restores them, so hidePreview only restores
        // correctly after showPreview has run.
        session.out.println("var origAction;");
        session.out.println("var origTarget;");

        session.out.println("function showPreview() {");
        session.out.println(" var listopForm = getelementbyid( 'listopForm' );");
        session.out.println(" var previewDiv = getelementbyid( 'previewDiv' );");
        session.out.println(" var transparentDiv = getelementbyid( 'transparency' );");
        session.out.println(" transparentDiv.style.display = \"block\";");

        session.out.println(" previewDiv.style.display = \"block\";");
        session.out.println(" previewDiv.style.zIndex = 39;");
        //for IE
        session.out.println(" var wleft = (document.all)?document.body.scrollLeft:window.pageXOffset;");
        session.out.println(" var wtop = (document.all)?document.body.scrollTop:window.pageYOffset;");
        //for NN
        session.out.println(" var winWidth = document.body.clientWidth;");
        session.out.println(" var winHeight = document.body.clientHeight;");
        session.out.println(" if ( typeof( window.innerWidth ) == 'number' ) {");
        session.out.println("  winWidth = window.innerWidth;");
        session.out.println("  winHeight = window.innerHeight;");
        session.out.println(" }");
        // The preview box is inset 20px from the current scroll position and made 40px smaller
        // than the window, leaving 20px on each side; for example, a 1000px-wide window gives a
        // 960px-wide box.
        session.out.println(" previewDiv.style.left = wleft + 20;");
        session.out.println(" previewDiv.style.top = wtop + 20;");
        session.out.println(" previewDiv.style.width = (winWidth - 40);");
        session.out.println(" previewDiv.style.height = (winHeight - 40);");

        session.out.println(" origAction = listopForm.action;");
        session.out.println(" origTarget = listopForm.target;");
        // The form is reposted with the current filter values to the object-list page in a named
        // frame, so the user can see what would be purged without leaving this page.
        session.out.println(" listopForm.action = \'/cases/viewobjs0.jsp\';");
        session.out.println(" listopForm.target = \'previewFrame\';");
        session.out.println(" listopForm.submit();");

        session.out.println("}");

        session.out.println("function hidePreview() {");
        session.out.println("\tvar previewDiv = getelementbyid( 'previewDiv' );");
        session.out.println(" var transparentDiv = getelementbyid( 'transparency' );");
        session.out.println(" var listopForm = getelementbyid( 'listopForm' );");
        session.out.println(" listopForm.action = origAction;");
        session.out.println(" listopForm.target = origTarget;");
        session.out.println(" transparentDiv.style.display = \"none\";");
        session.out.println(" previewDiv.style.display = \"none\";");
        session.out.println("}");

        session.out.println("function showObjFilters() {");
        session.out.println(" var trObjFilters = getelementbyid( 'objfilters' );");
        session.out.println(" var chMarkOnly = getelementbyid( 'markonly' );");
        session.out.println(" var spanPreviewButton = getelementbyid( 'previewButton' );");
        // The MSIE branch toggles display while other browsers toggle visibility; this must match
        // the initial style written by printParamInput, or show and hide would act on different
        // properties.
        if (session.bIsMSIE) {
            session.out.println(" trObjFilters.style.display = 'inline';");
        } else {
            session.out.println(" trObjFilters.style.visibility = 'visible';");
        }
        session.out.println(" spanPreviewButton.style.display = 'inline';");
        // The mark-only checkbox is printed only under the rights and archive condition in
        // printParamInput, so it may be absent from the page.
        session.out.println(" if ( chMarkOnly != undefined ) {");
        session.out.println("  chMarkOnly.disabled = true;");
        session.out.println(" }");
        session.out.println("}");

        session.out.println("function hideObjFilters() {");
        session.out.println(" var trObjFilters = getelementbyid( 'objfilters' );");
        session.out.println(" var chMarkOnly = getelementbyid( 'markonly' );");
        session.out.println(" var spanPreviewButton = getelementbyid( 'previewButton' );");
        if (session.bIsMSIE) {
            session.out.println(" trObjFilters.style.display = 'none';");
        } else {
            session.out.println(" trObjFilters.style.visibility = 'collapse';");
        }
        session.out.println(" spanPreviewButton.style.display = 'none';");
        session.out.println(" if ( chMarkOnly != undefined ) {");
        session.out.println("  chMarkOnly.disabled = false;");
        session.out.println(" }");
        session.out.println("}");

        //JS functions for enabling/disabling checkboxes
        session.out.println("function toggleObjects() {");
        session.out.println(" var chPurgeObjs = getelementbyid( 'purgeobjects' );");
        session.out.println(" var chKeepReport = getelementbyid( 'keepreport' );");
        session.out.println(" if (chKeepReport.checked) {");
        session.out.println("  chPurgeObjs.checked = false;");
        session.out.println("  hideObjFilters();");
        session.out.println(" }");
        session.out.println("}");

        session.out.println("function onClickKeepReport() {");
        session.out.println(" var chPurgeObjs = getelementbyid( 'purgeobjects' );");
        session.out.println(" var chKeepReport = getelementbyid( 'keepreport' );");
        session.out.println(" if (chKeepReport.checked) {");
        session.out.println("  chPurgeObjs.checked = false;");
        session.out.println("  hideObjFilters();");
        session.out.println(" }");
        session.out.println("}");

        // Checking purge-objects clears keep-report and shows the filters and the preview button;
        // unchecking it hides them again.
        session.out.println("function onClickPurgeObjects() {");
        session.out.println(" var chPurgeObjs = getelementbyid( 'purgeobjects' );");
        session.out.println(" var chKeepReport = getelementbyid( 'keepreport' );");
        session.out.println(" if (chPurgeObjs.checked) {");
        session.out.println("  chKeepReport.checked = false;");
        session.out.println("  showObjFilters();");
        session.out.println(" } else {");
        session.out.println("  hideObjFilters();");
        session.out.println(" }");
        session.out.println("}");

        session.out.println("</SCRIPT>");
    }

    /*************************************************
    * Method public void printParamInput:
    *     Prints FORM for configuring this action
    * Parameters:
    *     IMSession session
    * Returns:
    *     none
    *************************************************/
    @Override
    public void printParamInput(IMSession session) throws IOException
    {
        // Only the exact string "true" counts, so a missing property renders as unchecked.
        boolean markOnly = "true".equals(m_prop.getProperty("MarkOnly"));
        boolean keepReport = "true".equals(m_prop.getProperty("KeepReport"));
        boolean purgeObjects = "true".equals(m_prop.getProperty("PurgeObjects"));

        String styleObjFilter = null;

        // The mark-only option appears only when regRights contains 65 and the archive
        // configuration's Archive property is "external".
        if ((session.regRights.indexOf(65)>-1) && "external".equals(IMEnv.getConfigProperty(IMEnv.ARCHIVE_CONF, "Archive"))) {
            session.out.print("<TR class=BgShadow>");
            session.out.print("<TD align=right>" + LocalizedMessage.getSimpleMessage("ACTIONS_PURGE_MARK_AS_DELETABLE_ONLY") + ":</TD>" +
                    "<TD><INPUT id=\"markonly\" type=\"checkbox\" name=\"cMarkOnly\" value=\"true\"");
            if(markOnly) {
                session.out.print(" CHECKED");
            }
            session.out.println("></TD></TR>");
        }

        session.out.print("<TR class=BgShadow>");
        session.out.print("<TD align=right>" + LocalizedMessage.getSimpleMessage("ACTIONS_PURGE_KEEP_REPORT") + ":</TD>" +
                "<TD><INPUT id=\"keepreport\" type=\"checkbox\" name=\"cKeepReport\" value=\"true\" onClick=\"onClickKeepReport()\"");
        // Keep-report takes precedence, so both boxes are never rendered checked together,
        // matching the client-side rule.
        if(keepReport) {
            purgeObjects = false;
            session.out.print(" CHECKED");
        }
        session.out.println("></TD></TR>");

        session.out.print("<TR class=BgShadow>");
        session.out.print("<TD align=right>" + LocalizedMessage.getSimpleMessage("ACTIONS_PURGE_MATCHING_OBJ") + "</TD>" +
                "<TD><INPUT id=\"purgeobjects\" type=\"checkbox\" name=\"cPurgeObjects\" value=\"true\" onClick=\"onClickPurgeObjects()\"");
        // When purging is off, the filter row starts hidden, using the same style property the
        // scripts later toggle for each browser.
        if (purgeObjects) {
            session.out.print(" CHECKED");
        } else {
            styleObjFilter = "visibility: collapse;";
            if (session.bIsMSIE) {
                styleObjFilter= "display: none";
            }
        }
        session.out.println("></TD></TR>");

        session.out.print("<TR id=\"objfilters\"");
        if (styleObjFilter != null) {
            session.out.print(" style=\"" + styleObjFilter + ";\"");
        }
        session.out.println("><TD colspan=2><TABLE cellpadding=0 cellspacing=0 border=1 style=\"border-collapse: collapse;\">");

        // Fields are displayed in UI-name order, which can differ from the code order of
        // OBJECT_FIELDS.
        IMBaseFieldManager fm= new PurgeSelectorFieldManager(this);
        String[] fieldNames= IMBaseFieldManager.sortFieldsByUiName(OBJECT_FIELDS);

        for (int i=0; i< fieldNames.length; i++) {
            String fname= fieldNames[i];
            // Current values come from the "Filter_" keys written by processParamInput; a field
            // with no saved value shows an empty filter.
            String curVal= m_prop.getProperty("Filter_" + fname, "");
            Properties props= new Properties();
            props.setProperty("OptLimit", "0");
            String inputFilterHtml= "";
            // If one field's input fails, that field is left out and the rest of the form is still
            // printed.
            try {
                inputFilterHtml= fm.inputFilter(session, fname, curVal, props);
            } catch (IMException imex) {
                // the filter input is left out
            }
            session.out.print(inputFilterHtml);

        }

        session.out.println("</TABLE></TD></TR>");

    }

    /**
     * Each field in OBJECT_FIELDS is passed to the default field manager's processFilter with the
     * request parameters, and only non-empty results are kept; with no filters filled in, the
     * result is empty, which the purge paths treat as "skip".
     */
    public static Properties getObjectFilters(Map<String, String []> params)
    {
        Properties res= new Properties();
        for(String fsrc : OBJECT_FIELDS) {
            String flt= IMBaseFieldManager.DEFAULTFIELDMANAGER.processFilter(fsrc, params);
            if (flt.length() > 0) {
                res.setProperty(fsrc, flt);
            }
        }
        return res;
    }

    /**
     * Builds the select for a study's objects, excluding three SOP classes and then appending one
     * clause per filter. For example, a study UID of a'b is written as 'a''b'. A null UID produces
     * the literal 'null'.
     */
    public static String getObjectPurgeQuery(Properties objFilters, String styuid)
    {
        // quotes are doubled so the study UID cannot end the SQL literal
        String safeStyuid= (styuid == null) ? null : styuid.replace("'", "''");
        StringBuilder buf= new StringBuilder();
        buf.append("select * from " ).append(IMEnvBase.getEnv("OBJECTTBL"));
        buf.append(" where STYIUID='").append(safeStyuid).append("'");

        //selecting only those objects which are not reports
        buf.append(" and SOPCLUID NOT IN ('").append(IMEnvBase.getEnv("PBREPORT_SOPCLASS"));
        buf.append("', '").append(IMEnvBase.getEnv("PBDICTATION_SOPCLASS")).append("', '").append("1.2.840.10008.5.1.4.1.1.88.11");
        buf.append("' )");

        // Each stored filter is turned into an appended clause by the default field manager, keyed
        // by its field code.
        for(Enumeration e= objFilters.propertyNames(); e.hasMoreElements(); ) {
            String ffield= (String) e.nextElement();
            String filter= objFilters.getProperty(ffield);
            buf.append(IMBaseFieldManager.DEFAULTFIELDMANAGER.getFilterAndClause(filter, ffield));
        }
        return buf.toString();
    }

    /*************************************************
    * Method public void processParamInput:
    *     Reads parameter values from the request
    *     parameter map
    *     Saves them into Properties
    * Parameters:
    *     Map<String, String[]> params
    *     IMSession session
    * Returns:
    *     none
    *************************************************/
    @Override
    public void processParamInput(Map<String, String []> params, IMSession session)
    {
        // When purge-objects is checked, only PurgeObjects and the "Filter_" keys are saved, and
        // mark-only and keep-report are ignored. Otherwise those two flags are saved, and only
        // when their value is "true".
        String param[]= params.get("cPurgeObjects");
        if ( param != null && param.length > 0 && "true".equals(param[0]) ) {
            m_prop.setProperty("PurgeObjects", "true");

            Properties objFilters= getObjectFilters(params);

            for(Enumeration e= objFilters.propertyNames(); e.hasMoreElements(); ) {
                String ffield= (String) e.nextElement();
                String filter= objFilters.getProperty(ffield);
                m_prop.setProperty("Filter_" + ffield, filter);
            }
        }  else {

            param = params.get("cMarkOnly");
            if ( param != null && param.length > 0 && "true".equals(param[0]) ) {
               m_prop.setProperty("MarkOnly", "true");
            }

            param = params.get("cKeepReport");
            if ( param != null && param.length > 0 && "true".equals(param[0]) ) {
               m_prop.setProperty("KeepReport", "true");
            }
        }
    }

    /*************************************************
    * Method public void printMisc:
    *     Prints miscellaneous HTML for action
    * Parameters:
    *     IMSession session
    * Returns:
    *     none
    *************************************************/
    @Override
    public void printMisc(IMSession session) throws IOException
    {
        // MSIE receives fixed pixel sizes for the overlay, and other browsers receive 100%.
        String wdth= session.bIsMSIE ? "3000px" : "100%";
        String hght= session.bIsMSIE ? "5000px" : "100%";

        // The dark overlay sits at z-index 20, and showPreview raises the preview box to 39 so it
        // appears above the overlay.
        session.out.println("<div id=\"transparency\" style=\"display:none; position:absolute; " +
                "left:0; top:0; width: " + wdth + "; height: " + hght + "; background:#2e2e2e; " +
                "filter:alpha(opacity=80); opacity:0.8; z-index:20;\">&nbsp;</div>");

        session.out.println("<div id=\"previewDiv\" style=\"display: none; position: absolute; left: 25px; top: 25px; border: 1px; border-style: outset; border-color: gray; " + "width: 500px; height: 350px; background-color: #e0e0e0;\">");
        // User and list names are URL-encoded so they remain single query-string values.
        session.out.println("<iframe id=\"pvIFrame\" name=\"pvIFrame\" src=\"/cases/viewobjs.jsp?cUser=" + Helper.URLEncode(m_user) + "&cList=" + Helper.URLEncode(m_list) + "\" width=\"100%\" height=\"100%\" frameborder=\"0\" scrolling=\"no\"></iframe>");
        session.out.println("</div>");
    }

    /*************************************************
    * Method public void printExtraButtons:
    *     Prints additional buttons for this action
    * Parameters:
    *     IMSession session
    * Returns:
    *     none
    *************************************************/
    @Override
    public void printExtraButtons(IMSession session) throws IOException
    {
        // The preview button is initially visible only when object purging was saved; the scripts
        // toggle it afterwards.
        String dsplPrv= "true".equals(m_prop.getProperty("PurgeObjects")) ? "inline" : "none";

        session.out.println("<span id=\"previewButton\" style=\"display: " + dsplPrv + ";\">" +
                "<A HREF=\"javascript:showPreview();\">" + JSHelper.getJsLocalizedButton("BUTTON_PREVIEW",
                "BUTTON_PREVIEW_DCDELETE_TITLE", false) + "</A>" +
                "</SPAN>");
    }

    /*************************************************
    * Method public String getExtension
    *     Returns file extension type for this Datacall
    *     action. Derived classes define this.
    * Parameters:
    *     none
    * Returns:
    *     String file extension type
    *************************************************/
    @Override
    public String getExtension()
    {
        return "del";
    }

    /*************************************************
    * Method public String getName
    *     Returns name of this Datacall action. Derived
    *     classes define this.
    * Parameters:
    *     none
    * Returns:
    *     String name of action
    *************************************************/
    @Override
    public String getName()
    {
        return "Purge";
    }

    /*************************************************
    * Method public String getReqRights
    *     Returns required rights to use this action.
    *     Derived classes should define this.
    * Parameters:
    *     none
    * Returns:
    *     String rights
    *************************************************/
    @Override
    public String getReqRights()
    {
        return "D";
    }

    /*************************************************
    * Method public OperLogEntry getLogInfo:
    *     Used by DcServer to set unique specific
    *     action information for log file.
    * Parameters:
    *     log entry that needs completion
    * Returns:
    *     log entry
    *************************************************/
    @Override
    public OperLogEntry getLogInfo(OperLogEntry logEntry)
    {
        // Example: with PurgeObjects true and Filter_MODA set to CT, info becomes "Purge objects:
        // true; filters for objects:" followed by a line reading "Filter_MODA: CT". Otherwise both
        // flags are logged, defaulting to false.
        String info= "";
        if ("true".equals(m_prop.getProperty("PurgeObjects", "false"))) {
            info += "Purge objects: true; filters for objects:";
            for(Enumeration e= m_prop.propertyNames(); e.hasMoreElements(); ) {
                String ff= (String) e.nextElement();
                if (!ff.startsWith("Filter_")) {
                    continue;
                }
                info += "\n" + ff + ": " + m_prop.getProperty(ff, "");
            }
        } else {
            info += "Mark only: " + m_prop.getProperty("MarkOnly", "false");
            info += "\nKeep reports: " + m_prop.getProperty("KeepReport", "false");
        }
        logEntry.setField(OperLogEntry.FIELD.ACTIONS_SPECIFICINFO, info);
        return logEntry;
    }

    @Override
    public String getEnableWarning() {
        // The action name is upper-cased into a message key, so "Purge" becomes ACTIONS_PURGE, and
        // its localized text fills the warning's single parameter.
        return LocalizedMessage.getCompoundMessage("ACTIONS_PURGE_ENABLE_WARNING", new Format[]{null},new Object[]{LocalizedMessage.getSimpleMessage("ACTIONS_"+getName().toUpperCase())},true);
    }

    /*************************************************
    * Method public boolean runAction1:
    *     Runs the Datacall action for a single study
    * Parameters:
    *     IMSession session
    *     String study to work on
    * Returns:
    *     result of the action
    *************************************************/
    @Override
    public boolean runAction1(IMSession session, String newStudy) throws IOException, SQLException, IMException, RMIException
    {
        m_infolog.syslog(6, "running " + getName() + " for " + m_user + "'s \"" + m_list + "\" list with new study: " + newStudy);

        // Object purging takes priority over mark-only and delete, and when it runs, neither of
        // those paths is reached.
        if ("true".equals(m_prop.getProperty("PurgeObjects"))) {
            Syslog.debugLog("DcDelete", "Purge Objects in " + newStudy);

            Properties objFilters= new Properties();
            for(Enumeration e = m_prop.propertyNames(); e.hasMoreElements(); ) {
                String key= (String) e.nextElement();
                if (!key.startsWith("Filter_")) {
                    continue;
                }
                // Strips the prefix so that, for example, Filter_MODA becomes MODA, giving the
                // same keys getObjectFilters produced.
                objFilters.setProperty(key.substring("Filter_".length()), m_prop.getProperty(key));
            }

            // An empty filter set would match every non-report object, so the study is skipped,
            // yet it is still reported as handled by returning true.
            if (objFilters.isEmpty()) {
                Helper.ERRORLOG("DeleteAction.purgeObjects", "Empty filter is set for " + m_user + "/" + m_list + " [skipping]" );
                return true;
            }

            try {
                // Passing a null context leaves rmiPurgeMatchingObjects to choose local or remote
                // execution; ClassNotFoundException is wrapped because this method does not
                // declare it.
                return rmiPurgeMatchingObjects(null, objFilters, m_user, m_list, newStudy);
            } catch (ClassNotFoundException cnfex) {
                throw new IMException(cnfex.getMessage());
            }
        }

        Syslog.debugLog("DcDelete", "Purge " + newStudy +
                                    " Mark Only: " + m_prop.getProperty("MarkOnly") +
                                    "; Keep report: " + m_prop.getProperty("KeepReport"));
        // Mark-only removes the study files' references under a name built from the configured
        // external store, without deleting the study here.
        if ("true".equals(m_prop.getProperty("MarkOnly"))) {
            String dirname= RepositoryHandler.getLocation(RepositoryHandler.DATA, newStudy);
            // File.list returns null when the directory is missing or unreadable, in which case
            // nothing is changed and the method still returns true.
            String[] flst= new File(dirname).list();
            if (flst !=null) {
                String actname= "commit_dev_" + IMEnv.getConfigProperty(IMEnv.ARCHIVE_CONF,"ExternalStore");
                for(int i=0; i<flst.length; i++) {
                    // Entries beginning with a dot are not treated as study objects.
                    if (flst[i].startsWith(".")) {
                        continue;
                    }
                    ReferenceCounter.removeReference("OBJECTFILE", newStudy + "/" + flst[i], actname);
                }
            }

        } else {
            Vector<String> exFlags= null;
            // With keep-report set, the deletion is given a single "!report" flag; otherwise the
            // flag list is null.
            if ("true".equals(m_prop.getProperty("KeepReport"))) {
                exFlags= new Vector<String>();
                exFlags.add("!report");
            }
            StudyToolbox.deleteStudies(new String [] { newStudy }, m_user, false, exFlags, false);
        }
        // Both the mark-only and delete paths return true, so their failures surface only as
        // exceptions.
        return true;
    }

    /*************************************************
    * Method public String getFID:
    *     Used by DcServer for proper action methods
    * Parameters:
    *     none
    * Returns:
    *     String action id
    *************************************************/
    @Override
    public String getFID()
    {
        return "ADEL";
    }

    public static QuickViewImages getPreviewImages(Properties objFilters, String newStudy, String user) throws SQLException
    {
        QuickViewImages quick = new QuickViewImages(newStudy, user, false);
        // The sort order puts rows of the same series, and within it the same SOP class, next to
        // each other, which the grouping below relies on.
        String query = getObjectPurgeQuery(objFilters, newStudy) + " order by SERNUMBER,SERIUID,SOPCLUID,IMNUMBER,FNAME";

        QuickViewImages.QuickViewSeries currSeries= null;
        PreparedStatement objps= IMEnv.getDB().prepareStatement(query);
        ResultSet objrs= objps.executeQuery();
        while(objrs.next()) {
            String serUid= objrs.getString("SERIUID");
            String fname= objrs.getString("FNAME");
            String clsUid= objrs.getString("SOPCLUID");
            // JDBC getInt returns 0 for SQL NULL, so an object with no frame count is treated as a
            // non-image object.
            int numFrm= objrs.getInt("NOOFFRAMES");

            //non-image objects are grouped by their SOP class UID instead of the series UID
            String serKey= (numFrm == 0) ? clsUid : serUid;

            // A new series is started whenever the key changes from the previous row. For example,
            // rows (series A, 1 frame), (series A, 0 frames, class X) produce a series A and then
            // a series keyed X, and a key that reappears later gets a second series.
            if (currSeries == null || !currSeries.getSeriesUid().equals(serKey)) {
                currSeries= new QuickViewImages.QuickViewSeries(serKey, "", "", "", "", 0, 0);
                quick.addSeries(currSeries);
            }

            if (numFrm == 0) {
                currSeries.addObject(new QuickViewImages.QuickViewNonImageObject(fname, clsUid,
                                                            objrs.getString("SOPIUID"), objrs.getString("IMNUMBER")));
            } else {
                currSeries.addObject(new QuickViewImages.QuickViewImageObject(fname, clsUid,
                                                            objrs.getString("SOPIUID"), objrs.getString("IMNUMBER"),
                                                            numFrm,
                                                            objrs.getInt("ICOLUMNS"), objrs.getInt("IROWS")));
            }
        }
        objrs.close();
        objps.close();
        return quick;
    }

    public static QuickViewImages rmiGetPreviewImages(RMIContext rmiContext, Properties objFilters, String newStudy, String user) throws IMException, SQLException, IOException, ClassNotFoundException, RMIException
    {
        // Orders and devices that keep an object table answer locally; otherwise the study's owner
        // device, recorded in its store state, is asked instead.
        if ( StudyToolbox.isOrder(newStudy) || !DotcomConfig.selfDevice().isNoObjectTable()) {
            return getPreviewImages(objFilters, newStudy, user);
        }

        StoreState destState= new StoreState(newStudy);
        destState.load();
        String location= destState.getAttribute("OwnerDevice");
        if (location == null) {
            // Without an owner device there is nowhere to forward the call, so it fails rather
            // than returning an empty preview.
            throw new IMException("No OwnerDevice is set for study");
        }
        // The call names this same method with the same arguments (minus the context), so on the
        // owner device it takes the local branch.
        return (QuickViewImages) RMISubstitute.invokeThere(rmiContext, location, DcDelete.class, "rmiGetPreviewImages", new Object[] {objFilters, newStudy, user});
    }


    /********************************************************
     * Removes the objects of the study that match the filters
     * @return Boolean.TRUE when the filters were applied,
     *         Boolean.FALSE for an empty filter set
     */
    static Boolean purgeMatchingObjects(Properties objFilters, String user, String list, String newStudy) throws SQLException,IMException, IOException, RMIException
    {
        // A second empty-filter guard for calls arriving remotely; runAction1 already skips empty
        // sets before getting here.
        if (objFilters.isEmpty()) {
            Helper.ERRORLOG("DeleteAction.purgeMatchingObjects", "Empty filter was received for " + newStudy + " [skipping]" );
            return Boolean.FALSE;
        }
        Vector<String> objLst= new Vector<String>();

        String query= getObjectPurgeQuery(objFilters, newStudy);
        // File names are all collected first, and the statement is closed by try-with-resources
        // before any files are removed.
        try (PreparedStatement pspurge= IMEnv.getDB().prepareStatement(query)) {
            ResultSet rspurge= pspurge.executeQuery();
            while(rspurge.next()) {
                String obj= rspurge.getString("FNAME");
                Syslog.debugLog("DcDelete", "Purge Objects: " + newStudy + "/" + obj);
                objLst.add(obj);
            }
            rspurge.close();
        }

        // When nothing matches, the remover is not called, and the result is still TRUE.
        if (!objLst.isEmpty()) {
            Syslog.debugLog("DcDelete", "There are objects to purge in study " + newStudy + " calling removeFiles");
            try {
                // The reason string records which user's list triggered the removal.
                StudyRemover.rmiRemoveFiles(null, newStudy, user, objLst, "Purging objects from action " + user +  "/" + list);
            } catch (ClassNotFoundException ex) {
                throw new IMException(ex.getMessage());
            }
        }
        Syslog.debugLog("DcDelete", "Purge returned for " + newStudy);
        return Boolean.TRUE;
    }

    public static Boolean rmiPurgeMatchingObjects(RMIContext rmiContext, Properties objFilters, String user, String list, String newStudy) throws IMException, SQLException, IOException, ClassNotFoundException, RMIException
    {
        // Uses the same local-or-owner-device routing as rmiGetPreviewImages; the Boolean result
        // is cast back after a remote call and unboxed by runAction1.
        if ( StudyToolbox.isOrder(newStudy) || !DotcomConfig.selfDevice().isNoObjectTable()) {
            return purgeMatchingObjects(objFilters, user, list, newStudy);
        }

        StoreState destState= new StoreState(newStudy);
        destState.load();
        String location= destState.getAttribute("OwnerDevice");
        if (location == null) {
            // A study with no recorded owner device fails here instead of being treated as purged.
            throw new IMException("No OwnerDevice is set for study");
        }
        return (Boolean) RMISubstitute.invokeThere(rmiContext, location, DcDelete.class, "rmiPurgeMatchingObjects", new Object[] {objFilters, user, list, newStudy});
    }
}
