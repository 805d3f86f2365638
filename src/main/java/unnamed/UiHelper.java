/*
 * Shared UI helpers. A static block fixes the start of today and of the current week, and loads
 * the connection icons that drawBanner uses. Other helpers turn connection state and exceptions
 * into localized text. They also format dates relative to today and run worker and log-saving jobs
 * on background threads while a progress screen is shown. formatDate writes into the one shared
 * calendar field each time it is called.
 */
package unnamed;

import com.seven.j2me.client.midlet.AomClient;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.TimeZone;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class UiHelper
{
	private static final int bannerColor = LocalizedStrings.getColor("BGCOLOR_TOP_BANNER");

	public static final Calendar startOfToday;
	public static final Calendar startOfWeek;
	/**
	 * Scratch calendar that formatDate overwrites on every call.
	 */
	public static final Calendar calendar;

	public static Image connectedIcon;
	public static Image disconnectedIcon;
	/**
	 * Icon width plus 4 pixels of padding, used to keep the logo away from the status icon.
	 */
	public static int iconSpace = 0;

	static
	{
		int startOfDayFlags[] = {Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND, Calendar.MILLISECOND};
		TimeZone tz = TimeZone.getDefault();

		calendar = Calendar.getInstance(tz);
		startOfToday = Calendar.getInstance(tz);
		for (int i = 0; i < startOfDayFlags.length; i++)
			startOfToday.set(startOfDayFlags[i], 0);

		startOfWeek = Calendar.getInstance(tz);
		{
			// Stepping back 12 hours at a time reaches Monday without skipping a whole day; the
			// time fields are then zeroed to give Monday midnight, or today's midnight when today
			// is Monday.
			while(startOfWeek.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY)
				startOfWeek.setTime(new Date(startOfWeek.getTime().getTime() - 43200000)); // 12 hours
		}
		for (int i = 0; i < startOfDayFlags.length; i++)
			startOfWeek.set(startOfDayFlags[i], 0);

		try
		{
			connectedIcon = UiImages.loadImage("connected.png");
			disconnectedIcon = UiImages.loadImage("noconnect.png");
		}
		catch (Exception e)
		{
			Logger.getInstance().warning("Failed to load connected.png or noconnect.png");
			// On failure both icons share one blank 16x16 image, so iconSpace becomes 20.
			connectedIcon = Image.createImage(16, 16);
			disconnectedIcon = connectedIcon;
		}
		finally
		{
			iconSpace = connectedIcon.getWidth() + 4; // including padding
		}
				
	}

	public static int drawBanner(Graphics g, int width, int y)
	{
		return drawBanner(g, width, y, true);
	}

	public static int drawBanner(Graphics g, int width, int y, boolean drawIcons)
	{
		g.setColor(bannerColor);
		g.fillRect(0, y, width, UiImages.topBanner.getHeight());

		// draw logo
		int leftX = Math.max((width - UiImages.topBanner.getWidth()) / 2, 0);
		// When the centred logo would leave less than iconSpace on the left, it moves a further
		// half iconSpace left. For example, width 176, logo 160 and iconSpace 20 give leftX 8,
		// which becomes -2.
		if (leftX < iconSpace)
			leftX -= iconSpace / 2;
		g.drawImage(UiImages.topBanner, leftX, y, Graphics.TOP | Graphics.LEFT);

		if (drawIcons)
		{
			// draw connection status
			if (ConnectionState.getInstance().isConnected())
				g.drawImage(connectedIcon, width - 2, y, Graphics.TOP | Graphics.RIGHT);
			else
				g.drawImage(disconnectedIcon, width - 2, y, Graphics.TOP | Graphics.RIGHT);
		}

		// draw bottom line
		y += UiImages.topBanner.getHeight();
		g.setColor(BoxItem.borderColor);
		g.drawLine(0, y, width, y);
		// Gives the first y below the 1-pixel line. For example, y 0 with a 30-pixel banner draws
		// the line at 30 and returns 31.
		++y;
		return y;
	}

	public static String[] translateAll(String[] strings)
	{
		String[] translated = new String[strings.length];
		for (int i = 0; i < strings.length; i++)
			translated[i] = LocalizedStrings.getString(strings[i]);
		return translated;
	}

	/**
	 * Gives the first index that holds value, or -1 when none does.
	 */
	public static int indexOf(int value, int[] values)
	{
		for (int i = 0; i < values.length; i++)
		{
			if (values[i] == value)
				return i;
		}
		return -1;
	}

	public static String describeConnection(ConnectionState state)
	{
		StringBuffer s = new StringBuffer();
		if (state.isConnected())
		{
			Hashtable substitutions = new Hashtable(1);
			// "estd" and "date" are the keys replaced in the localized templates.
			substitutions.put("estd", formatDate(new Date(state.connectedSince())));
			s.append(LocalizedStrings.getFormattedString("connectedSince", substitutions));
			s.append('\n');
			ConnectionEvent[] events = state.getEvents();
			for (int i = 0; i < events.length; i++)
				s.append(events[i]).append("\n");
		}
		else
		{
			long lastConn = state.getLastConnected();
			s.append(LocalizedStrings.getString("disconnected")).append('\n');
			if (lastConn > 0)
			{
				Hashtable substitutions = new Hashtable(1);
				substitutions.put("date", formatDate(new Date(lastConn)));
				s.append(LocalizedStrings.getFormattedString("lastConnected", substitutions)).append('\n');
			}
			Exception e = state.getLastError();
			if (e != null)
				s.append(errorMessage(e));
		}
		return s.toString();
	}

	/**
	 * UtAuthException is tested first, so an exception matching several branches gets its specific
	 * message. Unknown types return getMessage, which may be null.
	 */
	public static String errorMessage(Exception e)
	{
		// The result is the lookup for "utAuthException_" plus the type name. A result that both
		// starts and ends with '?' is replaced by the general text.
		if (e instanceof UtAuthException)
		{
			UtAuthException af = (UtAuthException)e;

			String msg = LocalizedStrings.getString("utAuthException_" + af.getTypeName());

			if (msg != null && msg.endsWith("?") && msg.startsWith("?"))
			{
				// Fall back to the general message
				msg = LocalizedStrings.getString("utAuthException");
			}

			return msg;
		}
		else if (e instanceof DataException)
		{
			return LocalizedStrings.getString("utException");
		}
		else if (e instanceof ConnectionNotFoundException)
		{
			return LocalizedStrings.getString("connectionNotFound");
		}
		else if (e instanceof IOException)
		{
			return LocalizedStrings.getString("ioException");
		}
		else if (e instanceof SecurityException)
		{
			return LocalizedStrings.getString("securityException");
		}
		else
		{
			return e.getMessage();
		}
	}

	public static String formatDate(final Date date)
	{
		final DateFormatter f = DateFormatter.getInstance();

		calendar.setTime(date);
		// After the start of today the time is shown; after the start of the week the weekday name
		// is shown, indexed by the Calendar DAY_OF_WEEK value; otherwise the full date is shown.
		return (calendar.after(startOfToday))
			? f.formatTime(date)
			: ((calendar.after(startOfWeek))
					? f.getWeekdayNames()[calendar.get(Calendar.DAY_OF_WEEK)]
					: f.formatDate(date));
	}

	public static void startWorker(final Worker worker, final String title, final Object argument)
	{
		final ScrollableTextCanvas screen = new ScrollableTextCanvas(title, 0, Graphics.HCENTER | Graphics.TOP);
		// The progress screen is shown before the thread starts, so the worker writes to a screen
		// that is already visible.
		Display.getDisplay(AomClient.getInstance()).setCurrent(screen);
		
		new Thread(new Runnable()
		{
			public void run()
			{
				try
				{
					worker.execute(screen, argument);
				}
				catch (Throwable e)
				{
					Logger.getInstance().errorWithTrace("Error with worker " + title, e);
				}
			}
		}
		).start();
	}

	public static void saveLog(Display display, Displayable desc)
	{
		// The file is named after the brand when that string is not empty, and is client.log
		// otherwise.
		final String logPath = FileStorage.getFolderUrl() +
			(LocalizedStrings.getString("brand-name").length() > 0 ? LocalizedStrings.getString("brand-name") + ".log" : "client.log");

		final ProgressForm form = new ProgressForm(LocalizedStrings.getString("saving") + " " + logPath,
			LocalizedStrings.getString("failedToSave"), display, desc);

		Displayable alert = new InterruptAlert(display, "", LocalizedStrings.getString("pollingPrompt"), form);
		display.setCurrent(alert);

		// The log is dumped on the calling thread, so the thread saves the contents as they were
		// when saveLog was called.
		final String dump = Logger.getInstance().dumpLog();

		new Thread(new Runnable()
			{
				public void run()
				{
					boolean done;
					try
					{
						done = FileStorage.saveToFile(logPath, dump);
					}
					catch (SecurityException e)
					{
						// A SecurityException from file access counts as a failed save.
						done = false;
					}
					// The result is shown while holding the form's lock.
					synchronized (form)
					{
						form.showResult(done);
					}
				}
			}).start();

		display.setCurrent(form);
	}
}
