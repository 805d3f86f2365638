package com.seven.j2me.client.midlet;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.AppContext;
import unnamed.DownloadHandler;
import unnamed.FileStorage;
import unnamed.Folder;
import unnamed.Logger;
import unnamed.MailboxCanvas;
import unnamed.MessageComposer;
import unnamed.PermissionAlert;
import unnamed.ProvisioningScreen;
import unnamed.TaskScheduler;

/**
 * The MIDlet: starts the client, owns the application context and its timers.
 */
public class AomClient extends MIDlet {
    private static AomClient instance;

    /** False once the MIDlet is shutting down. */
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

    public void onProvisioningStarted() {
    }

    public void onTimerElapsed() {
    }
}
