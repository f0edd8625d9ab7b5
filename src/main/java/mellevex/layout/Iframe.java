/*
 * Describes an iframe layout part with three free-valued properties, id, src and styleClass; the
 * inherited check, XML and form code test them against VALIDPROPS, and the one-argument parseXML
 * here fixes the expected tag to "iframe".
 */
package mellevex.layout;

import mellevex.exception.IMException;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.util.Helper;

import java.io.BufferedReader;
import java.util.HashMap;
import java.util.Map;

/**
 * An iframe of a layout, where other parts show what the user picks.
 */
public class Iframe extends ChildlessLayoutPart {
	public static final String TAG= "iframe";
	private static final Map<String,Object> VALIDPROPS= new HashMap<String,Object>();
	static {
		VALIDPROPS.put("id", "");
		VALIDPROPS.put("src", "");
		VALIDPROPS.put("styleClass", "");
	}
	public Iframe(LayoutPart parent) {
		super(parent, VALIDPROPS);
	}
	public String getNonXmlEditingHtml(String prefix, OperatingMode mode, LayoutDataSource data, String parentID) {
		String id= Helper.htmlEncode(getID());
		// The id fills both the id and the name attribute, so a link's target can name the frame;
		// with no src set the frame opens about:blank.
		return "<iframe id='"+id+"' name='"+id+"' src='"+Helper.htmlEncode(getProperty("src", "about:blank"))+
			"' class='"+Helper.htmlEncode(getProperty("styleClass", ""))+"'></iframe>\n";
	}
	public void parseXML(String tagName, BufferedReader in) throws IMException {
		parseXML(tagName, in, TAG);
	}
}
