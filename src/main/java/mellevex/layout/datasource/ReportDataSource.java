/*
 * Gathers the report texts of a study: parseDRP selects the study's report rows from the object
 * table, parses each file, and lets collectText walk the SR content tree recursively, sorting each
 * result into interpretations or externals. On a database-only device the whole call runs on the
 * study's owner device instead, and the result travels back serialized, which DicomReportParts
 * allows.
 */
package mellevex.layout.datasource;

import com.erad.rmisubstitute.RMIContext;
import com.erad.rmisubstitute.RMIException;

import mellevex.dicom.DicomParser;
import mellevex.dotcom.DotcomConfig;
import mellevex.exception.IMException;
import mellevex.http.RMISubstitute;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.util.RepositoryHandler;
import mellevex.util.StoreState;

import java.io.IOException;
import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;
import java.util.Vector;

/**
 * The reports of a study, read from its report objects.
 */
public class ReportDataSource {
	public static final String BASICTEXTSR_SOPCLASS= "1.2.840.10008.5.1.4.1.1.88.11";

	/**
	 * A study's reports: one interpretation per own report object (PBREPORT_SOPCLASS; intid its
	 * SOP instance UID, text its TEXT content items, figure those named "Figure") and one
	 * external per Basic Text SR (text its TEXT content items).
	 */
	public static class DicomReportParts implements Serializable {
		private static final long serialVersionUID= 1L;
		public Vector<Properties> m_interpretations= new Vector<Properties>();
		public Vector<Properties> m_externals= new Vector<Properties>();
	}

	public static DicomReportParts parseDRP(RMIContext ctx, String study)
	throws IMException, SQLException, IOException, ClassNotFoundException, RMIException {
		// A database-only device runs parseDRP on the device that StoreState names as the study's
		// remote owner and returns that result unchanged.
		if (DotcomConfig.selfDevice().isDbOnly())
			return (DicomReportParts)RMISubstitute.invokeThere(ctx, StoreState.getRemoteOwnerDevice(study),
				ReportDataSource.class, "parseDRP", new Object[] {study});
		DicomReportParts drp= new DicomReportParts();
		String pbReport= IMEnvBase.getEnv("PBREPORT_SOPCLASS");
		// Only own report objects and Basic Text SRs are read, ordered by IMNUMBER then FNAME, so
		// both lists follow that order.
		PreparedStatement ps= IMEnv.getDB().prepareStatement(
			"SELECT FNAME, SOPCLUID from "+IMEnvBase.getEnv("OBJECTTBL")+
				" where STYIUID=? and SOPCLUID IN (?, ?) order by IMNUMBER, FNAME");
		ps.setString(1, study);
		ps.setString(2, pbReport);
		ps.setString(3, BASICTEXTSR_SOPCLASS);
		ResultSet rs= ps.executeQuery();
		while (rs.next()) {
			String fName= rs.getString("FNAME");
			DicomParser p= new DicomParser(RepositoryHandler.getLocation(RepositoryHandler.DATA, study)+"/"+fName);
			p.parse();
			boolean own= pbReport.equals(rs.getString("SOPCLUID"));
			StringBuilder text= new StringBuilder();
			// For an external SR, figure is the same builder as text, so Figure items land in its
			// text; e.g. items A, Figure F, B give "A\nF\nB".
			StringBuilder figure= own? new StringBuilder(): text;
			collectText(p.getDataset(), text, figure);
			Properties part= new Properties();
			part.setProperty("text", text.toString());
			if (own) {
				// (0008,0018) is the SOP Instance UID.
				part.setProperty("intid", p.getDataset().getElementValue(0x0008, 0x0018));
				if (figure.length()> 0)
					part.setProperty("figure", figure.toString());
				drp.m_interpretations.add(part);
			}
			else
				drp.m_externals.add(part);
		}
		rs.close();
		ps.close();
		return drp;
	}
	/** the Text Values of the TEXT content items, one a line, in document order */
	private static void collectText(DicomParser.Dataset ds, StringBuilder text, StringBuilder figure) {
		// (0040,A730) is the Content Sequence, (0040,A040) the Value Type, (0040,A043) the Concept
		// Name Code Sequence with its Code Meaning (0008,0104), and (0040,A160) the Text Value.
		for (DicomParser.Dataset item : ds.getSequence(0x0040, 0xA730)) {
			if ("TEXT".equals(item.getElementValue(0x0040, 0xA040))) {
				Vector<DicomParser.Dataset> name= item.getSequence(0x0040, 0xA043);
				boolean isFigure= name.size()> 0 && "Figure".equals(name.get(0).getElementValue(0x0008, 0x0104));
				StringBuilder sb= isFigure? figure: text;
				sb.append(sb.length()> 0? "\n": "").append(item.getElementValue(0x0040, 0xA160));
			}
			// Every item is descended into, TEXT or not, so text nested in containers is kept in
			// document order, after its parent's own text.
			collectText(item, text, figure);
		}
	}
}
