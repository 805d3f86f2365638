/*
 * Keeps the mailbox session alive by the keep-alive setting: mode 0 syncs after two minutes idle,
 * mode 1 does nothing, mode 2 learns an interval from observed disconnects. run reads the setting
 * on each tick; in mode 2 it first calls adjustAutoKeepalive, which updates intervalHistory,
 * autoEnabled and autoIntervalMillis, then syncs when idle longer than autoIntervalMillis.
 * lastActivityTime is static, reset after each successful keep-alive, and public through
 * resetLastActivity so other code can restart the idle clock.
 */
package unnamed;

import com.seven.j2me.client.midlet.AomClient;

import java.io.IOException;
import java.util.TimerTask;

/**
 * Keep-Alive management task.
 */
public class KeepaliveTask extends TimerTask
{
    private Settings settings;
    private static Logger log;
    /**
     * Static and volatile: shared by all instances and read by run without locking; the
     * constructor sets these static fields through this.
     */
    private static volatile long lastActivityTime;
    private static ConnectionState connectivity;
    private static MailboxConnection session;
    private int disconnectCount;
    /**
     * Time of the last recorded disconnect, or of construction; the base for each new disconnect
     * interval and for the 24-hour check.
     */
    private long lastRunTime;
    private long autoIntervalMillis;
    private boolean autoEnabled;
    /**
     * Ensures one continuous disconnected spell is recorded only once, on its first disconnected
     * tick.
     */
    private boolean disconnectedLastRun;
    /**
     * The three latest disconnect intervals in milliseconds, newest at index 0; entries are null
     * until that many disconnects are seen.
     */
    private Long[] intervalHistory = new Long[3];

    public KeepaliveTask(AppContext appContext, MailboxConnection session)
    {
        // get all the different components
        this.log = Logger.getInstance();
        this.settings = appContext.getSettings();
        this.lastActivityTime = System.currentTimeMillis();
        log.finest("KeepaliveTimerTask initialized");
        this.connectivity = ConnectionState.getInstance();
        this.session = session;
        this.lastRunTime = System.currentTimeMillis();
        this.disconnectCount = 0;
        this.autoIntervalMillis = 0L;
        this.autoEnabled = false;
        this.disconnectedLastRun = false;
    }

    public synchronized static void resetLastActivity()
    {
        lastActivityTime = System.currentTimeMillis();
    }

    private void adjustAutoKeepalive()
    {
        long now = System.currentTimeMillis();

        if (!connectivity.isConnected())
        {
            if (disconnectedLastRun)
            {
                return;
            }

            disconnectedLastRun = true;
            intervalHistory[2] = intervalHistory[1];
            intervalHistory[1] = intervalHistory[0];
            intervalHistory[0] = new Long(now - lastRunTime);
            lastRunTime = now;

            // autokeepalive requires 3 disconnects
            if (intervalHistory[2] == null)
            {
                return;
            }

            // only recent statistics count: the last three intervals must sum to under 30 minutes
            boolean timeWithinBounds =
                (intervalHistory[0].longValue() + intervalHistory[1].longValue() +
                 intervalHistory[2].longValue()) < (30L * 60L * 1000L);

            // For intervals 300000, 320000 and 310000 ms the sum 930000 is under 1800000, and
            // every pair lies strictly between 0.8 and 1.2 times the other, so both checks pass.
            if (timeWithinBounds)
            {
                // all three disconnect intervals must lie within 20% of each other
                boolean disconnectIntervalWithinBounds = true;

                for (int i = 0; i < intervalHistory.length; i++)
                {
                    for (int j = 0; j < intervalHistory.length; j++)
                    {
                        // Each interval is also compared with itself; a zero interval fails here,
                        // since 0 >= 0.
                        if (intervalHistory[j] >= (long) (intervalHistory[i].longValue() * 1.2) ||
                                intervalHistory[j] <= (long) (intervalHistory[i].longValue() * 0.8))
                        {
                            disconnectIntervalWithinBounds = false;
                            i = intervalHistory.length; // break outer
                            break;
                        }
                    }
                }

                if (disconnectIntervalWithinBounds)
                {
                    // if autokeepalive is off
                    if (autoEnabled == false)
                    {
                        // turn on autoKeepalive, interval is 90% of the average disconnect interval
                        log.fine("Turning on automatic keepalives");
                        // The sum is divided by 3 in integer arithmetic before scaling; the
                        // example above gives 310000 * 0.9 = 279000 ms, above the 120000 ms floor,
                        // so auto mode turns on.
                        autoIntervalMillis = (long) ((.9 * ( (intervalHistory[0].longValue() + intervalHistory[1].longValue() +
                                                 intervalHistory[2].longValue()) / 3L)));
                        // Restarts the count that turns auto mode off after four more regular
                        // disconnects.
                        disconnectCount = 0;

                        if (autoIntervalMillis < (60L * 1000L * 2L)) // 2m
                        {
                            autoEnabled = false;

                            AomClient.getInstance().updateTimers(true, true);
                            log.fine("Automatic keepalives turned off, too short interval: " +
                                     autoIntervalMillis);
                        }
                        else
                        {
                            log.fine("Automatic keepalives interval " +
                                     autoIntervalMillis);
                            autoEnabled = true;
                        }
                    }
                    else
                    {
                        // still disconnecting regularly while on, count it
                        disconnectCount++;
                        log.fine("Automatic keepalives on, disconnection counter: " +
                                 disconnectCount);

                        // 4 or more disconnects while on
                        if (disconnectCount >= 4)
                        {
                            // auto-disable
                            log.fine("Turning off automatic keepalives, too many disconnects");
                            autoEnabled = false;
                        }
                    }
                }
                else
                {
                    log.fine("Automatic keepalives turned off, intervals not good enough: " +
                             intervalHistory[0] + " " + intervalHistory[1] + " " +
                             intervalHistory[2]);

                    // not within 20% of each other, turn autoKeepAlive off
                    autoEnabled = false;
                }
            }

            // otherwise the statistics are out of date, the state is left unchanged
        }
        else // currently connected, turn automatic off after 24h of connectivity
        {
            // lastRunTime moves only on a disconnect, so this measures time since the last
            // recorded disconnect, not since the last tick.
            if ((System.currentTimeMillis() - this.lastRunTime) > (24L * 60L * 60L * 1000L)) // 24h
            {
                log.fine("Automatic keepalives turned off after 24h of connectivity");
                autoEnabled = false;
            }

            // Re-arms disconnect recording for the next disconnected tick.
            disconnectedLastRun = false;
        }
    }

    private void sendKeepalive()
    {
        try
        {
            log.finest("Sending client keepalive");
            // Success counts as activity, restarting the idle clock both modes compare against.
            session.sync();
            log.finest("Client keepalive sent succesfully");
            resetLastActivity();
        }
        catch (IOException e)
        {
            log.errorWithTrace("Client keepalive failed", e);
            handleFailure();
        }
        catch (DataException e)
        {
            log.errorWithTrace("Client keepalive failed", e);
            handleFailure();
        }
        catch (SecurityException e)
        {
            log.fine("Security exception while trying to send keepalive - stopping timers");
            // A SecurityException stops the timers instead of closing the session.
            AomClient.getInstance().setTimersEnabled(false);
        }
    }

    /**
     * Closing the session is the only reaction to a failed keep-alive; this task does not retry.
     */
    private void handleFailure()
    {
        // Close the connection
        session.close();
    }

    public void run()
    {
        log.finer("KeepaliveTimerTask running");
        long now = System.currentTimeMillis();

        switch (settings.getKeepAlive())
        {
        case 0: // on
            log.finest("KeepAlive ON");

            // Syncs only while connected and after more than 120000 ms since the last activity.
            if ((lastActivityTime != 0) && connectivity.isConnected() &&
                    ((now - lastActivityTime) > (120L * 1000L))) // 2m
            {
                sendKeepalive();
            }

            break;

        case 1: // off
            log.finest("KeepAlive OFF");

            break;

        case 2: // automatic
            log.finest("KeepAlive AUTO");
            adjustAutoKeepalive();

            // and check if keep alive is needed here
            if (((now - lastActivityTime) > autoIntervalMillis) && autoEnabled)
            {
                // Both conditions are needed: autoIntervalMillis keeps its last value after auto
                // mode is turned off.
                sendKeepalive();
            }

            break;

        // Any other setting value only logs a warning; no keep-alive is sent.
        default: // Settings out of range
            log.warn("Keepalive setting not recognized");
        }

        log.finer("KeepaliveTimerTask completed");
    }
}
