package mellevex.tables;

import mellevex.imtables.WorklistProperties;
import mellevex.imtables.WorklistTableParams;

import java.util.LinkedHashMap;

/**
 * What a Table shows and how: the result, its field manager and parameters, extra columns, top
 * cells and the look of the table.
 */
public class TableDescriptor
{
	String m_url;
	boolean m_sortable;
	boolean m_numbered;
	boolean m_bordered;
	boolean m_striped;
	FieldManager m_fieldManager;
	WorklistTableParams m_tableParams;
	Result m_result;
	WorklistProperties m_tableProperties;
	LinkedHashMap<String, Column> m_extraColumns = new LinkedHashMap<String, Column>();
	TopCell[] m_topCells = new TopCell[0];

	/**
	 * @param url the page of the table, which the sort links of the headers call
	 * @param sortable whether the field headers link to url?cSort=a_COLID
	 * @param numbered whether a first column numbers the rows
	 * @param bordered whether the cells have borders
	 * @param striped whether every second row has the class BgLight
	 */
	public TableDescriptor(String url, boolean sortable, boolean numbered, boolean bordered, boolean striped)
	{
		m_url = url;
		m_sortable = sortable;
		m_numbered = numbered;
		m_bordered = bordered;
		m_striped = striped;
	}

	public void setFieldManager(FieldManager fm)
	{
		m_fieldManager = fm;
	}

	public FieldManager getFieldManager()
	{
		return m_fieldManager;
	}

	public void setTableParams(WorklistTableParams params)
	{
		m_tableParams = params;
	}

	public WorklistTableParams getTableParams()
	{
		return m_tableParams;
	}

	public void setResult(Result result)
	{
		m_result = result;
	}

	public void setTableProperties(WorklistProperties properties)
	{
		m_tableProperties = properties;
	}

	/**
	 * A column besides the result's fields: one named "_FIRST" comes before them, the others
	 * after them.
	 */
	public void addExtraColumn(String name, Column column)
	{
		m_extraColumns.put(name, column);
	}

	public void setTopCells(TopCell[] topCells)
	{
		m_topCells = topCells;
	}
}
