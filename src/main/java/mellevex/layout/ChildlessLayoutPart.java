package mellevex.layout;

import mellevex.exception.IMException;
import mellevex.imsession.IMSession;
import mellevex.util.Helper;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * A layout part without children. Its valid properties map each name to "" (any value) or to the
 * list of its values. In XML it is its tag with a line per property: <name>value</name>.
 */
public class ChildlessLayoutPart extends LayoutPart {
	protected Map<String,Object> m_validProps;
	public ChildlessLayoutPart(LayoutPart parent, Map<String,Object> validProps) {
		super(parent);
		m_validProps= validProps;
	}
	/** each property is a valid one, and one with a list of values holds one of them */
	public void check() throws IMException {
		for (String name : m_properties.stringPropertyNames()) {
			Object valid= m_validProps.get(name);
			if (valid== null)
				throw new IMException("Unknown property: "+name);
			if (valid instanceof List && !((List)valid).contains(getProperty(name)))
				throw new IMException("Invalid value of "+name+": "+getProperty(name));
		}
	}
	public String generateXML(String dataPrefix, String tag) {
		StringBuilder s= new StringBuilder(dataPrefix+"<"+tag+">\n");
		for (String name : new TreeSet<String>(m_properties.stringPropertyNames()))
			s.append(dataPrefix+"\t<"+name+">"+Helper.htmlEncode(getProperty(name))+"</"+name+">\n");
		s.append(dataPrefix+"</"+tag+">\n");
		return s.toString();
	}
	/** reads the property lines that follow the start tag tagName, up to the end tag */
	public void parseXML(String tagName, BufferedReader in, String tag) throws IMException {
		if (!tag.equals(tagName))
			throw new IMException("Unexpected tag "+tagName+" instead of "+tag);
		try {
			for (String line; (line= in.readLine())!= null; ) {
				line= line.trim();
				if (line.equals("</"+tag+">"))
					return;
				int gt= line.indexOf('>');
				String name= gt> 1? line.substring(1, gt): "";
				if (!line.startsWith("<") || !line.endsWith("</"+name+">") || line.length()< 2*name.length()+5)
					throw new IMException("Invalid line in "+tag+": "+line);
				if (!m_validProps.containsKey(name))
					throw new IMException("Unknown property: "+name);
				m_properties.setProperty(name, line.substring(gt+1, line.length()-name.length()-3).replace("&lt;", "<").replace("&gt;", ">")
					.replace("&quot;", "\"").replace("&#39;", "'").replace("&amp;", "&"));
			}
		} catch (IOException e) {
			throw new IMException("Cannot read "+tag+": "+e.getMessage());
		}
		throw new IMException("Missing </"+tag+">");
	}
	/** a row per property, named parentName_property, with a choice for a property with a list of values */
	public String getPropertiesForm(String parentName, IMSession ses, Map<String,Object> validProps, List<String> propsList, String extraRows) {
		StringBuilder s= new StringBuilder("<table class='propertiesForm'>\n");
		for (String name : propsList) {
			String field= Helper.htmlEncode(parentName+"_"+name);
			String value= getProperty(name, "");
			s.append("<tr><td>"+name+"</td><td>");
			Object valid= validProps.get(name);
			if (valid instanceof List) {
				s.append("<select name='"+field+"'>");
				for (Object v : (List)valid)
					s.append("<option"+(v.equals(value)?" selected":"")+">"+Helper.htmlEncode((String)v)+"</option>");
				s.append("</select>");
			}
			else
				s.append("<input name='"+field+"' value='"+Helper.htmlEncode(value)+"'>");
			s.append("</td></tr>\n");
		}
		if (extraRows!= null)
			s.append(extraRows);
		s.append("</table>\n");
		return s.toString();
	}
}
