/*
 * Parses a date or date-time string written in one of several loosely separated layouts into text
 * fields, leaving the time and zone fields null when they are absent. Accessors build compact
 * digit forms, a Calendar, or a canonical "YYYY-MM-DD hh:mm:ss.frac+zone" string. convertTo,
 * convertFrom and calcOffset rewrite the stored fields in place using Calendar arithmetic, so
 * later output depends on which of them ran before, and getCanonic itself may call two of them.
 */
package mellevex.types.date;

import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This is a extension of DA,TM,DA_TM and mixed form... 
 * Format 0: YYYY-MM-DD
 * Format 1: YYYYMMDD
 * Format 2: YYYY-MM-DD hh:mm:ss.frac+/-zone
 * Format 3: YYYY-MM-DD hh:mm:ss.frac
 * where:
 * 	- is optional
 * 	- : is optional
 * 	- space or _ are optional
 * 	- minutes, seconds and fraction of second are optional
 * 	- zone is optional
 * 	
 * called canonic form: YYYY-MM-DD hh:mm:ss.frac+/-zone (similar form to MySQL)
 */

public class TimeStamp {

	/* original values */
	static Pattern REGEX_PATTERN = Pattern.compile("(\\p{Digit}{4})[-]?(\\p{Digit}{2})[-]?(\\p{Digit}{2})[_ ]?((\\p{Digit}{2})([:]?(\\p{Digit}{2})?([:]?(\\p{Digit}{2})?(\\.\\p{Digit}{1,})?)?)?)?([+-]\\p{Digit}{4})?");
	/**
	 * The fields hold the matched text as given and all stay null for null or non-matching input.
	 * The regex groups map as follows: 1 to 3 are the date, 4 is the whole time part, 5 hour, 7
	 * minute, 9 second, 10 the fraction with its dot, and 11 the signed four-digit offset.
	 */
	String m_year = null;
	String m_month = null;
	String m_day = null;
	String m_hour = null;
	String m_minute = null;
	String m_second = null;
	String m_fragment = null;
	String m_offset = null;
	
	public TimeStamp(String d) {
		parse(d);
	}
	
	private void parse(String date) {
		if (date == null) {
			return;
		}
		Matcher m = REGEX_PATTERN.matcher(date);
		if (! m.matches()) {
			return;
		}
		MatchResult mr = m.toMatchResult();
		m_year = mr.group(1);
		m_month = mr.group(2);
		m_day = mr.group(3);
		// Without a time part, hour through offset stay null and hasTime is false. With a time
		// part, missing minutes or seconds become "00", so input that stops at hour "10" gives
		// time digits "100000".
		if (mr.group(4) == null) {
			return;
		}
		
		m_hour = mr.group(5);
		m_minute = mr.group(7) == null ? "00" : mr.group(7);
		m_second = mr.group(9) == null ? "00" : mr.group(9);
		m_fragment = mr.group(10) == null ? "" : mr.group(10);
		m_offset = mr.group(11);
	}
	
	String getYear() {
		return m_year;
	}
	
	String getMonth() {
		return m_month;
	}
	
	String getDay() {
		return m_day;
	}
	
	String getHour() {
		return m_hour;
	}
	
	String getMinute() {
		return m_minute;
	}
	
	String getSecond() {
		return m_second;
	}

	public String getDA() {
		if (m_year == null) {
			return null;
		} else {
			return m_year + m_month + m_day;
		}
	}
	
	public String getTM() {
		if (m_hour == null) {
			return null;
		} else {
			return m_hour + m_minute + m_second;
		}
	}

	public String getDA_TM() {
		String da = getDA();
		String tm = getTM(); 
		if (da == null || tm == null) {
			return da;
		} else {
			return da + "_" + tm;
		}
	}
	
	String getOffset() {
		if (m_offset != null) {
			return m_offset;
		} else {
			return calcOffset();
		}
	}
	
	public boolean isValid() {
		if (m_year == null) {
			return false;
		} else {
			return true;
		}
	}
	
	public boolean hasTime() {
		if (m_hour == null) {
			return false;
		} else {
			return true;
		}
	}
	
	/**
	 * An all-zero time is dropped so the value behaves as date-only; the fraction and offset are
	 * left unchanged.
	 */
	void clearEmptyTime() {
		if ("000000".equals(getTM())) {
			m_hour = null;
			m_minute = null;
			m_second = null;			
		}
	}
	
	/**
	 * A date-only value uses the default zone and keeps the current time of day from getInstance,
	 * because set(year, month, date) changes only those fields. When a time is present, the stored
	 * offset chooses a GMT zone. Months are shifted by one because Calendar months start at 0.
	 */
	public Calendar getCalendar() {
		int d_year;
		int d_month;
		int d_date;
		int t_hour;
		int t_minute;
		int t_second;
		
		if (! isValid()) {
			return null;
		}
		d_year = Integer.parseInt(m_year);
		d_month = Integer.parseInt(m_month);
		d_date = Integer.parseInt(m_day);
		
		if (! hasTime()) {
			Calendar cal = Calendar.getInstance();
			cal.set(d_year, d_month - 1, d_date);
			return cal;
		}

		t_hour = Integer.parseInt(m_hour);
		t_minute = Integer.parseInt(m_minute);
		t_second = Integer.parseInt(m_second);

		Calendar cal = Calendar.getInstance(m_offset == null ?
				TimeZone.getDefault() : 
				TimeZone.getTimeZone("GMT" + m_offset));
		cal.set(d_year, d_month - 1, d_date, t_hour, t_minute, t_second);

		return cal;
	}

	/**
	 * 
	 * @return true if no change is made
	 */
	public boolean isCorrect(StringBuilder sb) {

		// Expects a valid value, since the year is parsed without a check. The fields are pushed
		// into a lenient Calendar and read back, so an out-of-range field rolls over; day 30 of
		// month 02, for example, moves into the next month. Such a value returns false and, when
		// sb is given, appends "'given' vs 'rolled'".
		Calendar cal = Calendar.getInstance();
		int d_year;
		int d_month;
		int d_date;
		int t_hour;
		int t_minute;
		int t_second;
		
		String src_date;
		String dst_date;
		String format;
		
		d_year = Integer.parseInt(m_year);
		d_month = Integer.parseInt(m_month);
		d_date = Integer.parseInt(m_day);
		
		if (! hasTime()) {
			cal.set(d_year, d_month - 1, d_date);
			if (d_year != cal.get(Calendar.YEAR)
				|| d_month != cal.get(Calendar.MONTH) + 1
				|| d_date != cal.get(Calendar.DATE)) {				
				if (sb != null) {
					format = "%1$tY-%1$tm-%1$td";
					src_date = String.format("'%04d-%02d-%02d'", d_year, d_month, d_date);
					dst_date = String.format(format, cal);	
					sb.append(src_date).append(" vs '").append(dst_date).append("'");
				}	
				return false;
			} else {
				return true;
			}
		}

		t_hour = Integer.parseInt(m_hour);
		t_minute = Integer.parseInt(m_minute);
		t_second = Integer.parseInt(m_second);
	
		cal.set(d_year, d_month - 1, d_date, t_hour, t_minute, t_second);
		if (d_year != cal.get(Calendar.YEAR)
				|| d_month != cal.get(Calendar.MONTH) + 1
				|| d_date != cal.get(Calendar.DATE)
				|| t_hour != cal.get(Calendar.HOUR_OF_DAY)
				|| t_minute != cal.get(Calendar.MINUTE)
				|| t_second != cal.get(Calendar.SECOND)) {
			if (sb != null) {
				format = "%1$tY-%1$tm-%1$td %1$tH:%1$tM:%1$tS";
				src_date = String.format("'%04d-%02d-%02d %2d:%2d:%2d'", 
						d_year, d_month, d_date,
						t_hour, t_minute, t_second);
				dst_date = String.format(format, cal);	
				sb.append(src_date).append(" vs '").append(dst_date).append("'");
			}	
			return false;
		} else {
			return true;
		}
			
	}
	
	/**
	 * Convert to the given time zone (default time zone when null) if needed... <br>
	 * not change if do not have time
	 * @param toTimeZone target time zone, or null for the default one
	 */
	public void convertTo(String toTimeZone) {
		if (! hasTime()) {
			return ;
		}
		// With no target, a value that has no offset is taken as already in the default zone. With
		// a target, a matching "GMT"+offset ID skips the work. A null offset never matches, so
		// such a value is converted from the default zone.
		if (toTimeZone == null) {
			if (m_offset == null) {
				return;
			} 
		} else {
			if (toTimeZone.equals("GMT" + m_offset)) {
				return;
			}
		}
		
		int d_year;
		int d_month;
		int d_date;
		int t_hour;
		int t_minute;
		int t_second;
		
		d_year = Integer.parseInt(m_year);
		d_month = Integer.parseInt(m_month);
		d_date = Integer.parseInt(m_day);
		t_hour = Integer.parseInt(m_hour);
		t_minute = Integer.parseInt(m_minute);
		t_second = Integer.parseInt(m_second);

		// The wall time is read in the source zone and the same instant is read back in the target
		// zone. For example, 10:00 at +0200 converted to "GMT+0000" becomes 08:00 with offset
		// "+0000", and the date changes too when the shift crosses midnight.
		Calendar calD = Calendar.getInstance(m_offset == null ?
				TimeZone.getDefault() : 
				TimeZone.getTimeZone("GMT" + m_offset));
		Calendar calT = Calendar.getInstance(toTimeZone == null ? TimeZone.getDefault() : TimeZone.getTimeZone(toTimeZone));

		calD.set(d_year, d_month - 1, d_date, t_hour, t_minute, t_second);
		
		calT.setTimeInMillis(calD.getTimeInMillis());
		
		m_year = String.format("%1$tY", calT);
		m_month = String.format("%1$tm", calT);
		m_day = String.format("%1$td", calT);
		m_hour = String.format("%1$tH", calT);
		m_minute = String.format("%1$tM", calT);
		m_second = String.format("%1$tS", calT);
		/* fragment remains as before */
		
		m_offset = String.format("%1$tz", calT);
		
		return;
	}

	/**
	 * Uses the default zone's offset at the stored wall time, so daylight saving is applied, and
	 * stores the result in m_offset.
	 */
	String calcOffset() {
		if (! hasTime()) {
			return "";
		}
	
		int y = Integer.parseInt(m_year);
		int M = Integer.parseInt(m_month);
		int d = Integer.parseInt(m_day);
		int h = Integer.parseInt(m_hour);
		int m = Integer.parseInt(m_minute);
		int s = Integer.parseInt(m_second);
		
		Calendar cal = Calendar.getInstance();
		cal.set(y, M - 1, d, h, m, s);
		m_offset = String.format("%1$tz", cal);
		
		return m_offset;
	}
	
	/**
	 * Reads the stored wall time as being in fromTimeZone, whatever offset is stored, and rewrites
	 * it in the default zone. Nothing changes when there is no time, no zone, or when both zones
	 * share the same rules.
	 */
	public void convertFrom(String fromTimeZone) {
		if (! hasTime()) {
			return ;
		}
		if (fromTimeZone == null) {
			return;
		}
		
		TimeZone tz = TimeZone.getTimeZone(fromTimeZone);
		TimeZone defTZ = TimeZone.getDefault();
		
		if (defTZ.hasSameRules(tz)) {
			//If they have same rule, then no need for change
			return;
		}
		
		int d_year;
		int d_month;
		int d_date;
		int t_hour;
		int t_minute;
		int t_second;
		
		d_year = Integer.parseInt(m_year);
		d_month = Integer.parseInt(m_month);
		d_date = Integer.parseInt(m_day);
		t_hour = Integer.parseInt(m_hour);
		t_minute = Integer.parseInt(m_minute);
		t_second = Integer.parseInt(m_second);

		Calendar calT = Calendar.getInstance(tz);
		Calendar calD = Calendar.getInstance(defTZ);

		calT.set(d_year, d_month - 1, d_date, t_hour, t_minute, t_second);
		
		calD.setTimeInMillis(calT.getTimeInMillis());
		
		m_year = String.format("%1$tY", calD);
		m_month = String.format("%1$tm", calD);
		m_day = String.format("%1$td", calD);
		m_hour = String.format("%1$tH", calD);
		m_minute = String.format("%1$tM", calD);
		m_second = String.format("%1$tS", calD);
		/* fragment remains as before */
		
		m_offset = String.format("%1$tz", calD);
		
		return;
	}

	public String getCanonic(boolean canBeNull) {
		return getCanonic(canBeNull, false);
	}
	
	public String getCanonic(boolean canBeNull, boolean canBeZero) {
		return getCanonic(canBeNull, canBeZero, false);
	}

	/**
	 * Normalises the fraction through a double formatted to at most six decimals. A zero,
	 * unparsable or dot-less fraction produces no fraction text, and a result formatted as "0" is
	 * written as ".000000".
	 */
	String getCanonicFragment() {
		Double f;
		String s;
		String r = "";
		String zero = "";
		
		if (m_fragment != null && m_fragment.startsWith(".")) {
			try {
				f = Double.parseDouble(m_fragment);
				if (f == 0) {
					return "";
				}
				s = new DecimalFormat("#.######").format(f);
				if ("0".equals(s)) {
					return ".000000";
				} else {
					return s.substring(1);
				}
			} catch (Throwable t) {
				return "";
			}
		} else {
			return r + zero;
		}
	}
	
	/**
	 * When canBeNull is set and an offset is stored, the fields are first converted in place to
	 * the default zone. withOffset appends the stored offset, or one computed and stored by
	 * calcOffset.
	 */
	public String getCanonic(boolean canBeNull, boolean canBeZero, boolean withOffset) {
		if (! isValid() ) {
			return "";
		}
		if (! hasTime() ) {
			return m_year + "-" + m_month + "-" + m_day;
		}

		if (canBeNull && m_offset != null) {
			convertTo(null);			
		}
		
		String zoneOffset = "";
		if (withOffset) {
			zoneOffset = (m_offset == null ? calcOffset() : m_offset);
		}
		
		return m_year + "-" + m_month + "-" + m_day + " " + m_hour + ":" + m_minute + ":" + m_second + getCanonicFragment() + zoneOffset;
	}
}
