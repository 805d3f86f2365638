/*
 * Formats dates and times as strings, using localized settings read once when the class is
 * initialized: a field order, a date separator, a time separator and weekday names. Each format
 * method builds a Calendar in the time zone captured at startup and reads the fields it needs. It
 * passes each number through a padder set to two digits and joins the results with the separators.
 * All callers share the single instance from getInstance.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class DateFormatter
{

	/**
	 * Date format.
	 */
	private final String dateOrder;

	/**
	 * Date separator.
	 */
	private final String dateSeparator;

	/**
	 * Time separator.
	 */
	private final String timeSeparator;

	/**
	 * Names of the weekdays.
	 */
	private static String[] weekdayNames;

	/**
	 * Time zone.
	 */
	private final TimeZone timeZone;

	/**
	 * Number formatter.
	 */
	private final NumberPadder numberFormatter;

	/**
	 * Singleton instance.
	 */
	private final static DateFormatter INSTANCE = new DateFormatter();

	/**
	 * Read the localized settings and initialize various objects.
	 *
	 */
	private DateFormatter()
	{
		// Only the four listed orders are accepted. Anything else, including a missing string that
		// compares unequal, is logged and replaced by mdy, so the final else branches also cover
		// mdy.
		String format = LocalizedStrings.getString("dateFormat");
		if ("mdy".equals(format) || "dmy".equals(format) || "ymd".equals(format) || "ydm".equals(format))
		{
			dateOrder = format;
		}
		else
		{
			Logger.getInstance().warn("Invalid date format in the localization file '" + format + "'. Using default 'mdy'.");
			dateOrder = "mdy";
		}
		dateSeparator = LocalizedStrings.getString("dateSeparator");
		timeSeparator = LocalizedStrings.getString("timeSeparator");

		// The array has 8 slots so the Calendar day constants index it directly: SUNDAY is 1 and
		// SATURDAY is 7, leaving slot 0 unused.
		weekdayNames = new String[8];
		weekdayNames[Calendar.MONDAY] = LocalizedStrings.getString("mon");
		weekdayNames[Calendar.TUESDAY] = LocalizedStrings.getString("tue");
		weekdayNames[Calendar.WEDNESDAY] = LocalizedStrings.getString("wed");
		weekdayNames[Calendar.THURSDAY] = LocalizedStrings.getString("thu");
		weekdayNames[Calendar.FRIDAY] = LocalizedStrings.getString("fri");
		weekdayNames[Calendar.SATURDAY] = LocalizedStrings.getString("sat");
		weekdayNames[Calendar.SUNDAY] = LocalizedStrings.getString("sun");

		// Captured once, so later changes to the default time zone do not affect this formatter.
		timeZone = TimeZone.getDefault();

		numberFormatter = NumberPadder.create();
		numberFormatter.setDigits(2);
	}

	/**
	 * Format the date and time according to the localized settings.
	 *
	 */
	public String formatDateTime(Date date)
	{
		Calendar calendar = Calendar.getInstance(timeZone);
		calendar.setTime(date);

		StringBuffer formatted = new StringBuffer();
		// Time always comes first, using the 0–23 HOUR_OF_DAY field, followed by a space and then
		// the date in the configured order.
		formatted.append(numberFormatter.pad(calendar.get(Calendar.HOUR_OF_DAY)));
		formatted.append(timeSeparator);
		formatted.append(numberFormatter.pad(calendar.get(Calendar.MINUTE)));
		formatted.append(' ');
		if ("dmy".equals(dateOrder))
		{
			formatted.append(numberFormatter.pad(calendar.get(Calendar.DATE)));
			formatted.append(dateSeparator);
			// Calendar.MONTH counts from zero, so March arrives as 2 and is shown as 3.
			formatted.append(numberFormatter.pad(calendar.get(Calendar.MONTH) + 1));
			formatted.append(dateSeparator);
			formatted.append(numberFormatter.pad(calendar.get(Calendar.YEAR)));
		}
		else if ("ymd".equals(dateOrder))
		{
			formatted.append(numberFormatter.pad(calendar.get(Calendar.YEAR)));
			formatted.append(dateSeparator);
			formatted.append(numberFormatter.pad(calendar.get(Calendar.MONTH) + 1));
			formatted.append(dateSeparator);
			formatted.append(numberFormatter.pad(calendar.get(Calendar.DATE)));
		}
		else if ("ydm".equals(dateOrder))
		{
			formatted.append(numberFormatter.pad(calendar.get(Calendar.YEAR)));
			formatted.append(dateSeparator);
			formatted.append(numberFormatter.pad(calendar.get(Calendar.DATE)));
			formatted.append(dateSeparator);
			formatted.append(numberFormatter.pad(calendar.get(Calendar.MONTH) + 1));
		}
		else
		{
			formatted.append(numberFormatter.pad(calendar.get(Calendar.MONTH) + 1));
			formatted.append(dateSeparator);
			formatted.append(numberFormatter.pad(calendar.get(Calendar.DATE)));
			formatted.append(dateSeparator);
			formatted.append(numberFormatter.pad(calendar.get(Calendar.YEAR)));
		}
		return formatted.toString();
	}

	/**
	 * Format the date according to the localized settings.
	 *
	 */
	public String formatDate(Date date)
	{
		Calendar calendar = Calendar.getInstance(timeZone);
		calendar.setTime(date);

		StringBuffer formatted = new StringBuffer();
		// Only day and month are shown. ydm shares the day-first order with dmy, and the year is
		// left out for every order.
		if ("dmy".equals(dateOrder) || "ydm".equals(dateOrder))
		{
			formatted.append(numberFormatter.pad(calendar.get(Calendar.DATE)));
			formatted.append(dateSeparator);
			formatted.append(numberFormatter.pad(calendar.get(Calendar.MONTH) + 1));
		}
		else
		{
			formatted.append(numberFormatter.pad(calendar.get(Calendar.MONTH) + 1));
			formatted.append(dateSeparator);
			formatted.append(numberFormatter.pad(calendar.get(Calendar.DATE)));
		}
		return formatted.toString();
	}

	/**
	 * Format the time according to the localized settings.
	 *
	 */
	public String formatTime(Date date)
	{
		Calendar calendar = Calendar.getInstance(timeZone);
		calendar.setTime(date);

		StringBuffer formatted = new StringBuffer();
		// Same hour and minute layout as the start of formatDateTime, without the date.
		formatted.append(numberFormatter.pad(calendar.get(Calendar.HOUR_OF_DAY)));
		formatted.append(timeSeparator);
		formatted.append(numberFormatter.pad(calendar.get(Calendar.MINUTE)));
		return formatted.toString();
	}

	/**
	 * Return the sole instance of this class.
	 *
	 */
	public static DateFormatter getInstance()
	{
		return INSTANCE;
	}

	/**
	 * Retrieve weekday names.
	 *
	 */
	public String[] getWeekdayNames()
	{
		// Returns the shared array itself; index it with Calendar.SUNDAY through
		// Calendar.SATURDAY.
		return weekdayNames;
	}
}
