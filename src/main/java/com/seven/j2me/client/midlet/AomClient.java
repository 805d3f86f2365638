package com.seven.j2me.client.midlet;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.ActivationInfo;
import unnamed.AppContext;
import unnamed.CommunicationException;
import unnamed.DownloadHandler;
import unnamed.FileStorage;
import unnamed.Folder;
import unnamed.Logger;
import unnamed.MailboxCanvas;
import unnamed.MailboxConnection;
import unnamed.MessageComposer;
import unnamed.PecMessage;
import unnamed.PecProperty;
import unnamed.PermissionAlert;
import unnamed.PropertiesMessage;
import unnamed.PropertyList;
import unnamed.ProvisioningScreen;
import unnamed.TaskScheduler;

/**
 * The MIDlet: starts the client, owns the application context and its timers.
 */
public class AomClient extends MIDlet {
    private static AomClient instance;

    /** How long an OTAP connection waits for the provisioning message, and between attempts. */
    private static final int PROVISIONING_WAIT = 10000;

    /** True while the client runs; false when it is paused or shutting down. */
    public boolean running = true;

    private final Logger log = Logger.getInstance();
    private AppContext context;
    private MailboxCanvas mailboxCanvas;
    private MessageComposer activeComposer;
    private boolean pausedByUser;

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
            Folder.setMessageStore(context);
            DownloadHandler.init(context);
            TaskScheduler.setDispatcher(context);
            log.setLevel(context.getPreferences().getLogLevel());
            if (!context.getSessionInfo().isActivated()) {
                getDisplay().setCurrent(new ProvisioningScreen(this, context));
            } else {
                getDisplay().setCurrent(new MailboxCanvas(this, context));
                connect();
            }
        } catch (Exception e) {
            log.errorWithTrace("Startup failed", e);
            throw new MIDletStateChangeException(e.toString());
        }
    }

    protected void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        running = false;
        TaskScheduler.cancel();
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

    public void restart() {
    }

    public void pause() {
    }

    public void resume() {
    }

    public void setPausedByUser(boolean paused) {
        pausedByUser = paused;
    }

    public void switchToPhone() {
    }

    public void setMailboxCanvas(MailboxCanvas canvas) {
        mailboxCanvas = canvas;
    }

    public void setActiveComposer(MessageComposer composer) {
        activeComposer = composer;
    }

    public void processOutbox() {
    }

    public void updateTimers(boolean keepalive, boolean polling) {
    }

    public void setTimersEnabled(boolean enabled) {
    }

    public void notifyAuthError(byte reason) {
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
                connection.reconnect();
                PecMessage message = connection.receive(PROVISIONING_WAIT);
                if (message != null && message.getType() == 44) {
                    info.applyProperties(((PropertiesMessage) message).getProperties().getProperties());
                    info.markActivated();
                    context.setServerSettings(info);
                    connection.send(new PropertiesMessage((byte) 45, message.getId(),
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
                    return;
                }
            }
        }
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
     * Opens the session with the relay key on a thread of its own.
     */
    private void connect() {
        new Thread(new Runnable() {
            public void run() {
                try {
                    context.getConnection().reconnect();
                } catch (CommunicationException e) {
                    log.warning("Cannot connect: " + e.getCause());
                }
            }
        }).start();
    }

    public void onTimerElapsed() {
    }
}
