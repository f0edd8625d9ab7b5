package mellevex.layout;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * A part of a layout: a tree of parts, each with its properties; the root's "layoutType" names
 * the layout type whose data the layout shows.
 */
public class LayoutPart
{
	protected LayoutPart m_parent;
	protected List<LayoutPart> m_children = new ArrayList<LayoutPart>();
	protected Properties m_properties = new Properties();

	public LayoutPart(LayoutPart parent)
	{
		m_parent = parent;
		if (parent != null)
			parent.m_children.add(this);
	}

	public LayoutPart getRoot()
	{
		LayoutPart lp = this;
		while (lp.m_parent != null)
			lp = lp.m_parent;
		return lp;
	}

	/**
	 * The part below this one whose property "id" is the given id, or null.
	 */
	public LayoutPart getDescendant(String id)
	{
		for (LayoutPart child : m_children)
		{
			if (id.equals(child.getProperty("id")))
				return child;
			LayoutPart lp = child.getDescendant(id);
			if (lp != null)
				return lp;
		}
		return null;
	}

	public String getProperty(String name)
	{
		return m_properties.getProperty(name);
	}

	public String getProperty(String name, String defaultValue)
	{
		return m_properties.getProperty(name, defaultValue);
	}

	public String getID()
	{
		return getProperty("id");
	}

	public String getLayoutType()
	{
		return getRoot().getProperty("layoutType");
	}
}
