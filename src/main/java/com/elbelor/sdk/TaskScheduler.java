package com.elbelor.sdk;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * The SDK's task queue: tasks run one after another, in the order scheduled, on one worker thread.
 * While paused, tasks are held and run on resume.
 */
final class TaskScheduler {
    private final ExecutorService worker = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "ElbeLorTasks");
            thread.setDaemon(true);
            return thread;
        }
    });
    private final List<Runnable> held = new ArrayList<>();
    private boolean paused;

    TaskScheduler() {}

    synchronized void pause() {
        paused = true;
    }

    synchronized void resume() {
        paused = false;
        for (Runnable task : held) {
            worker.execute(task);
        }
        held.clear();
    }

    synchronized void schedule(Runnable task) {
        if (paused) {
            held.add(task);
        } else {
            worker.execute(task);
        }
    }
}
