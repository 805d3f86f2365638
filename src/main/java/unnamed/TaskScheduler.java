/*
 * Runs one delayed job on a static Timer. schedule cancels any pending run and starts a new timer
 * that fires after 700 ms. The job dispatches the sync task through the dispatcher and then calls
 * the client's onTimerElapsed. The setters should be called before the timer fires.
 */
package unnamed;

import com.seven.j2me.client.midlet.AomClient;

import java.util.Timer;
import java.util.TimerTask;

public abstract class TaskScheduler {
    private static Timer timer = new Timer();
    private static AomClient client = AomClient.getInstance();
    private static AppContext dispatcher;
    private static PersistenceNotifier syncTask;

    public static void setSyncTask(PersistenceNotifier newTask) {
        syncTask = newTask;
    }

    public static void setDispatcher(AppContext newDispatcher) {
        dispatcher = newDispatcher;
    }

    public static void schedule() {
        // A cancelled java.util.Timer can't take new tasks, so each schedule call builds a new
        // one.
        cancel();
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override // java.lang.Runnable
            public void run() {
                try {
                    // A missing dispatcher raises a NullPointerException that is swallowed, so the
                    // client is still told the timer elapsed.
                    TaskScheduler.getDispatcher().dispatch(TaskScheduler.getSyncTask());
                } catch (NullPointerException e) {
                }
                TaskScheduler.getClient().onTimerElapsed();
            }
        }, 700L);
    }

    public static void cancel() {
        if (timer != null) {
            // Clearing the reference lets repeated cancel calls do nothing.
            timer.cancel();
            timer = null;
        }
    }

    public static PersistenceNotifier getSyncTask() {
        return syncTask;
    }

    public static AppContext getDispatcher() {
        return dispatcher;
    }

    public static AomClient getClient() {
        return client;
    }
}
