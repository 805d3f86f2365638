package com.seven.j2me.client.midlet;

import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.ActivationInfo;
import unnamed.AppContext;
import unnamed.DownloadHandler;
import unnamed.EmailMessage;
import unnamed.ErrorAlert;
import unnamed.FileStorage;
import unnamed.FragmentInfo;
import unnamed.FragmentMessage;
import unnamed.KeepaliveTask;
import unnamed.Logger;
import unnamed.MailboxCanvas;
import unnamed.MailboxConnection;
import unnamed.MessageComposer;
import unnamed.MessageHeader;
import unnamed.PecMessage;
import unnamed.PecProperty;
import unnamed.PermissionAlert;
import unnamed.PollingTask;
import unnamed.PropertiesMessage;
import unnamed.PropertyList;
import unnamed.ProvisioningScreen;
import unnamed.TaskScheduler;
import unnamed.UiHelper;
import unnamed.UtAuthException;

/**
 * The MIDlet: starts the client, owns the application context and its timers.
 */
public class AomClient extends MIDlet {
    /**
     * Set by each constructor call; null until the platform has built the MIDlet.
     */
    private static AomClient instance;

    /** How long an OTAP connection waits for the provisioning message, and between attempts. */
    private static final int PROVISIONING_WAIT = 10000;
    /** How long the receiver waits for a message at a time, holding the session meanwhile. */
    private static final int RECEIVE_WAIT = 1000;
    /** How long the receiver leaves the session free between waits, for a send to take it. */
    private static final int HANDOVER = 20;
    /** How often the keepalive task looks whether the session needs a keepalive. */
    private static final long KEEPALIVE_CHECK = 30000;

    /** True while the client runs; false when it is paused or shutting down. */
    public boolean running = true;

    private final Logger log = Logger.getInstance();
    private AppContext context;
    private MailboxCanvas mailboxCanvas;
    private MessageComposer activeComposer;
    private boolean pausedByUser;
    private boolean timersEnabled = true;
    private Timer timer;
    private KeepaliveTask keepaliveTask;
    private PollingTask pollingTask;
    /**
     * The thread that takes in what the relay sends, also while paused, on a session that a mark
     * or a send opens; another one ends it by taking its place, and so does the MIDlet's end.
     */
    private Thread receiver;

    public AomClient() {
        instance = this;
    }

    public static AomClient getInstance() {
        return instance;
    }

    public Display getDisplay() {
        return Display.getDisplay(this);
    }

    public AppContext getContext() {
        return context;
    }

    /**
     * startApp runs again after every pause; once continueStartup has built the context it does
     * nothing, so the permission check happens only on the first start.
     */
    protected void startApp() throws MIDletStateChangeException {
        if (context == null) {
            new PermissionAlert(this).ensureFileAccess();
        }
    }

    /**
     * Runs once file access is settled: opens the stores and shows the first screen.
     */
    public void continueStartup() throws MIDletStateChangeException {
        try {
            FileStorage.init();
            context = new AppContext();
            MessageHeader.setMessageStore(context);
            // DownloadHandler is set up before connect, whose receiver hands fragments and
            // downloads to DownloadHandler.getInstance().
            DownloadHandler.init(context);
            TaskScheduler.setDispatcher(context);
            log.setLevel(context.getPreferences().getLogLevel());
            // An unactivated device gets no session here; provision calls connect once the relay
            // has activated it.
            if (!context.getSessionInfo().isActivated()) {
                getDisplay().setCurrent(new ProvisioningScreen(this, context));
            } else {
                getDisplay().setCurrent(new MailboxCanvas(this, context));
                connect();
            }
        } catch (Exception e) {
            log.errorWithTrace("Startup failed", e);
            // Any startup failure is logged and turned into a MIDletStateChangeException carrying
            // the cause's text.
            throw new MIDletStateChangeException(e.toString());
        }
    }

    protected void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        running = false;
        // Clearing receiver ends the receive loop at its next check, within about RECEIVE_WAIT
        // plus one pause.
        receiver = null;
        TaskScheduler.cancel();
        // Nulling the timer lets the next updateTimers build a fresh one.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        // context is still null when startup never got past the permission check or failed.
        if (context != null) {
            context.getConnection().close();
        }
    }

    /** Ends the MIDlet. */
    public void exit() {
        shutdown();
    }

    public void shutdown() {
        destroyApp(true);
        notifyDestroyed();
    }

    /** Starts over on the activation screen, once the account data is wiped. */
    public void restart() {
        receiver = null;
        // With the account wiped, isActivated is false, so this only cancels both tasks and starts
        // none.
        updateTimers(true, true);
        try {
            getDisplay().setCurrent(new ProvisioningScreen(this, context));
        } catch (Exception e) {
            log.errorWithTrace("Cannot open the activation screen", e);
        }
    }

    /** Stops the timers and closes the session until resume. */
    public void pause() {
        // running goes false first, so updateTimers cancels both tasks instead of restarting them;
        // the receiver keeps running.
        running = false;
        updateTimers(true, true);
        context.getConnection().close();
    }

    public void resume() {
        // Both flags are set before connect, because its receiver calls updateTimers, which reads
        // them. The new receiver takes the place of the one still running.
        pausedByUser = false;
        running = true;
        connect();
    }

    /** While the user has paused the client, no timer runs. */
    public void setPausedByUser(boolean paused) {
        // Only stored here; it takes effect at the next updateTimers.
        pausedByUser = paused;
    }

    /** Sends the application to the background; the mailbox refreshes when it shows again. */
    public void switchToPhone() {
        // Null until a canvas has registered itself. Removing its observer stops store changes
        // from reaching it in the background, and refreshPending makes up for them.
        if (mailboxCanvas != null) {
            context.removeObserver(mailboxCanvas.storeObserver);
        }
        MailboxCanvas.refreshPending = true;
        getDisplay().setCurrent(null);
    }

    public void setMailboxCanvas(MailboxCanvas canvas) {
        mailboxCanvas = canvas;
    }

    public void setActiveComposer(MessageComposer composer) {
        activeComposer = composer;
    }

    /**
     * Sends the outbox mail as SendMail on a thread of its own, one over 50 KB as Fragment
     * messages; the relay's SendAck marks each sent.
     */
    public void processOutbox() {
        new Thread(new Runnable() {
            public void run() {
                try {
                    Vector outbox = context.getOutbox();
                    DownloadHandler handler = DownloadHandler.getInstance();
                    // One failure ends the whole pass; the mail left stays unsent until the next
                    // processOutbox.
                    for (int i = 0; i < outbox.size(); i++) {
                        EmailMessage mail = (EmailMessage) outbox.elementAt(i);
                        if (!handler.isLargeBody(mail)) {
                            context.getConnection().send(mail);
                            continue;
                        }
                        FragmentInfo fragment = handler.prepareOutFragment(mail);
                        // createNextRequest gives null once no piece is left.
                        for (FragmentMessage piece; (piece = handler.createNextRequest(fragment)) != null;) {
                            context.getConnection().send(piece);
                            // A piece gets status 2 only after its send returns without an
                            // exception.
                            fragment.setFragmentStatus(piece.getStartOffset(), (byte) 2);
                        }
                    }
                } catch (Exception e) {
                    log.warning("Outbox not sent: " + e);
                }
            }
        }).start();
    }

    /**
     * Starts the keepalive task, the polling task or both again with the settings as they are
     * now; neither runs while the client is paused, not activated or has its timers disabled.
     * Polling reconnects every wakeup interval (minutes), and not at all when it is 0.
     */
    public synchronized void updateTimers(boolean keepalive, boolean polling) {
        // Worked out once for both kinds of task.
        boolean on = running && timersEnabled && !pausedByUser && context.getSessionInfo().isActivated();
        if (timer == null) {
            timer = new Timer();
        }
        if (keepalive) {
            // The old task is cancelled first, so at most one task of each kind is scheduled.
            if (keepaliveTask != null) {
                keepaliveTask.cancel();
            }
            keepaliveTask = null;
            if (on) {
                keepaliveTask = new KeepaliveTask(context, context.getConnection());
                // The first check comes KEEPALIVE_CHECK ms after scheduling, not at once.
                timer.schedule(keepaliveTask, KEEPALIVE_CHECK, KEEPALIVE_CHECK);
            }
        }
        if (polling) {
            if (pollingTask != null) {
                pollingTask.cancel();
            }
            pollingTask = null;
            // The long product avoids int overflow; a wakeup of 15 gives 900000 ms. A value of 0
            // or less schedules no polling.
            long period = context.getPreferences().getWakeup() * 60000L;
            if (on && period > 0) {
                pollingTask = new PollingTask(context.getConnection());
                timer.schedule(pollingTask, period, period);
            }
        }
    }

    public void setTimersEnabled(boolean enabled) {
        timersEnabled = enabled;
        updateTimers(true, true);
    }

    /** Tells the user why the relay refused the login. */
    public void notifyAuthError(byte reason) {
        getDisplay().setCurrent(new ErrorAlert(UiHelper.errorMessage(new UtAuthException(reason))));
    }

    /**
     * Provisions over the air on a thread of its own: connects as OTAP:&lt;imei&gt; until the relay
     * knows the activation code, applies and saves the properties it sends, acknowledges them and
     * opens the mailbox, then logs in with the relay key.
     */
    public void onProvisioningStarted() {
        new Thread(new Runnable() {
            public void run() {
                provision();
            }
        }).start();
    }

    private void provision() {
        ActivationInfo info = context.getSessionInfo();
        MailboxConnection connection = context.getConnection();
        while (running && !info.isActivated()) {
            try {
                // Each attempt uses a fresh session, closed afterwards whether or not it worked.
                connection.reconnect();
                PecMessage message = connection.receive(PROVISIONING_WAIT);
                // Only a type 44 message provisions; any other message, or none within
                // PROVISIONING_WAIT, leaves the device unactivated for another try.
                if (message != null && message.getType() == 44) {
                    info.applyProperties(((PropertiesMessage) message).getProperties().getProperties());
                    // Marked activated before setServerSettings, so the saved state is the
                    // activated one. A failure after this line still ends the loop, since the
                    // device counts as activated.
                    info.markActivated();
                    context.setServerSettings(info);
                    // The acknowledgement carries the version of the message it answers and no
                    // properties.
                    connection.send(new PropertiesMessage((byte) 45, message.getVersion(),
                            new PropertyList(new PecProperty[0])));
                    log.info("Provisioned");
                }
            } catch (Exception e) {
                log.warning("Provisioning attempt failed: " + e);
            }
            connection.close();
            if (!info.isActivated()) {
                try {
                    Thread.sleep(PROVISIONING_WAIT);
                } catch (InterruptedException e) {
                    // An interrupt ends provisioning without opening the mailbox.
                    return;
                }
            }
        }
        // The loop also ends when the client stops running, and then no mailbox opens.
        if (info.isActivated()) {
            try {
                getDisplay().setCurrent(new MailboxCanvas(this, context));
            } catch (Exception e) {
                log.errorWithTrace("Cannot open the mailbox", e);
            }
            connect();
        }
    }

    /**
     * Opens the session with the relay key on a thread of its own, as the polling timer does,
     * starts the timers, and then takes in what the relay sends until another receiver starts or
     * the client ends; while paused, that is what comes on a session a mark or a send opens.
     */
    private void connect() {
        receiver = new Thread(new Runnable() {
            public void run() {
                try { // first what came on a session opened while paused, which the reconnect drops
                    // A 1 ms wait drains only what is already there; the first null or exception
                    // ends the draining.
                    for (PecMessage message; (message = context.getConnection().receive(1)) != null;) {
                        context.receive(message);
                    }
                } catch (Exception e) { // not connected
                }
                // Run directly on this thread, so the timers and the outbox start only once the
                // login attempt is over.
                new PollingTask(context.getConnection()).run();
                updateTimers(true, true);
                processOutbox();
                while (receiver == Thread.currentThread()) {
                    // After a message the session is left free for HANDOVER ms. After a failure
                    // the loop waits RECEIVE_WAIT, so a closed link is not polled without a pause.
                    long pause = HANDOVER;
                    try {
                        PecMessage message = context.getConnection().receive(RECEIVE_WAIT);
                        if (message != null) {
                            context.receive(message);
                        }
                    } catch (Exception e) { // not connected, or the link failed and closed
                        pause = RECEIVE_WAIT;
                    }
                    try {
                        Thread.sleep(pause);
                    } catch (InterruptedException e) {
                        // An interrupt ends this receiver at once.
                        return;
                    }
                }
            }
        });
        receiver.start();
    }

    /** The End key held: the open composer keeps its draft and the application goes to the background. */
    public void onTimerElapsed() {
        if (activeComposer != null) {
            activeComposer.saveDraft();
        }
        switchToPhone();
    }
}
