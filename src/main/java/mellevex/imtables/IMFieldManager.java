package mellevex.imtables;

import mellevex.types.IMType;
import mellevex.types.date.IMTypeDA_TM;
import mellevex.types.date.IMTypeDate;
import mellevex.types.date.IMTypeTM;
import mellevex.types.string.IMTypePN;
import mellevex.util.Helper;

/**
 * The field manager of the pages: the field metadata of IMBaseFieldManager, with the values of
 * the fields shown for the reader.
 */
public class IMFieldManager extends IMBaseFieldManager
{
	public static final IMFieldManager DEFAULTFIELDMANAGER = new IMFieldManager();

	private IMFieldManager()
	{
		super(null);
	}

	/**
	 * A stored value of the field as HTML for the reader, by the field's type: a date, a time or a
	 * date and time joined by '_' as "2024-01-31 09:30", a person name as it is read, any other
	 * value as it is; null gives "".
	 */
	public String displayText(String value, String colid)
	{
		if (value == null)
			return "";
		IMType type = IMType.getTypeFor(staticGetType(colid));
		String text = value;
		if (type instanceof IMTypeDate)
		{
			int i = value.indexOf('_');
			String date = type instanceof IMTypeTM ? null : i == -1 ? value : value.substring(0, i);
			String time = type instanceof IMTypeTM ? value : i == -1 ? null : value.substring(i + 1);
			text = ((IMTypeDA_TM)IMType.getTypeFor("DA_TM")).displayTextFromTypes(date, time);
		}
		else if (type instanceof IMTypePN)
			text = IMTypePN.displayOrdinaryText(value);
		return Helper.htmlEncode(text);
	}
}
