/*
 * Asks the mailbox connection to reconnect on each timer tick and turns failures into reactions. A
 * CommunicationException is sorted by its cause: a permission refusal shows an alert, an
 * authentication failure is passed to the client with its type, and any other cause is logged.
 */
package unnamed;

import com.seven.j2me.client.midlet.AomClient;

import java.util.TimerTask;

/**
 * performs polling.
 */
public class PollingTask extends TimerTask
{
    private final Logger log = Logger.getInstance();

    private final MailboxConnection connection;

    public PollingTask(MailboxConnection connection)
    {
        this.connection = connection;
    }

    public void run()
    {
        log.finest("Polling timer task running");

        try
        {
            connection.reconnect();
        }
        catch (CommunicationException e)
        {
            // Only the wrapped cause decides the reaction; the CommunicationException itself is
            // not logged.
            Throwable t = e.getCause();

            if (t instanceof SecurityException)
            {
                // Get a reference to the instance of the MIDlet
                AomClient app = AomClient.getInstance();

                // checkPermission returns 0 when the permission is denied
                if (app.checkPermission(
                            "javax.microedition.io.Connector.http") == 0)
                {
                    // Without HTTP permission polling cannot succeed, so timers stop before the
                    // alert; a file permission refusal below shows an alert but leaves timers
                    // running.
                    app.setTimersEnabled(false); // stop the timers
                    ErrorAlert alert =
                        new ErrorAlert(LocalizedStrings.getString(
                                "connectionNotFound"));
                    app.getDisplay().setCurrent(alert);
                }
                else if ((app.checkPermission(
                                "javax.microedition.io.Connector.file.read") == 0) ||
                        (app.checkPermission(
                             "javax.microedition.io.Connector.file.write") == 0))
                {
                    ErrorAlert alert =
                        new ErrorAlert(LocalizedStrings.getString(
                                "notAllowedtoRead"));
                    app.getDisplay().setCurrent(alert);
                }
            }
            else if (t instanceof UtAuthException)
            {
                log.warn("UtAuthException while polling, notifying user");
                AomClient.getInstance().notifyAuthError(((UtAuthException) t).getType());
            }
            else
            {
                log.errorWithTrace("Error while polling: ", e.getCause());
            }
        }
        catch (Throwable t)
        {
            log.errorWithTrace("Error while polling: ", t);
        }
    }
}
