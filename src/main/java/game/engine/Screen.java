package game.engine;

import java.util.ArrayList;

/**
 * Delayed tasks: each runs once, on the thread that calls advance (the game thread), after its
 * delay in seconds has passed. Tasks may be posted from any thread, and a running task may
 * schedule, remove or cancel tasks; removed or cancelled tasks never run.
 */
public class Screen {

    private static class Task {
        Object owner;
        Runnable task;
        float delay;
        boolean due;
    }

    private final ArrayList<Task> tasks = new ArrayList<Task>();

    /**
     * Runs task once after delaySec seconds of advance; owner groups tasks for remove.
     */
    public void schedule(Object owner, Runnable task, float delaySec) {
        Task t = new Task();
        t.owner = owner;
        t.task = task;
        t.delay = delaySec;
        synchronized (tasks) {
            tasks.add(t);
        }
    }

    public void postWithDelay(Object owner, Runnable task, float delaySec) {
        schedule(owner, task, delaySec);
    }

    /**
     * Drops the pending tasks of owner.
     */
    public void remove(Object owner) {
        synchronized (tasks) {
            for (int i = tasks.size() - 1; i >= 0; i--) {
                if (tasks.get(i).owner == owner) {
                    tasks.remove(i);
                }
            }
        }
    }

    /**
     * Drops every pending task.
     */
    public void cancel() {
        synchronized (tasks) {
            tasks.clear();
        }
    }

    /**
     * Counts the delays down and runs the tasks that are due, earliest first. Tasks scheduled
     * while this runs wait for the next call, and a task dropped by a running one does not run.
     */
    public void advance(float seconds) {
        synchronized (tasks) {
            for (int i = 0; i < tasks.size(); i++) {
                Task t = tasks.get(i);
                t.delay -= seconds;
                t.due = t.delay <= 0.0f;
            }
        }
        while (true) {
            Task next = null;
            synchronized (tasks) {
                int found = -1;
                for (int i = 0; i < tasks.size(); i++) {
                    Task t = tasks.get(i);
                    if (t.due && (found == -1 || t.delay < tasks.get(found).delay)) {
                        found = i;
                    }
                }
                if (found != -1) {
                    next = tasks.remove(found);
                }
            }
            if (next == null) {
                return;
            }
            next.task.run();
        }
    }
}
