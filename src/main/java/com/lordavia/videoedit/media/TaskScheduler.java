/*
 * Runs Task objects on a shared executor, each optionally delayed. Tasks that share a key run one
 * at a time: a task submitted while another with its key is scheduled waits unscheduled in
 * pendingTasks. It is submitted when the running one finishes, keeping what is left of its
 * original delay. Named or keyed tasks stay in pendingTasks until they finish. Both the list and
 * the hand-over are guarded by the TaskScheduler class lock.
 */
package com.lordavia.videoedit.media;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public final class TaskScheduler {

    private TaskScheduler(){

    }

    /**
     * A scheduled pool, so delayed tasks work; its size is twice the processor count, e.g. 16
     * threads on 8 cores.
     */
    public static final Executor defaultExecutor = Executors.newScheduledThreadPool(2 * Runtime.getRuntime().availableProcessors());

    private static Executor executor = defaultExecutor;

    /**
     * A positive delay needs a ScheduledExecutorService; otherwise the task is submitted, or run
     * through execute with a null future when the executor cannot return one.
     */
    private static Future<?> schedule(Runnable task,long delay){
        Future<?> future = null;
        if (delay > 0){
            if (!(executor instanceof ScheduledExecutorService)){
                throw new IllegalArgumentException("The executor set does not support scheduling");
            }
            future = ((ScheduledExecutorService)executor).schedule(task,delay, TimeUnit.MILLISECONDS);
        }else {
            if (executor instanceof ExecutorService){
                future = ((ExecutorService)executor).submit(task);
            }else {
                executor.execute(task);
            }
        }
        return future;
    }

    private static final List<Task> pendingTasks = new ArrayList<>();

    public static synchronized void submit(Task task){
        Future<?> future = null;
        // A keyed task is scheduled only when no scheduled pending task holds the same key;
        // otherwise it is only recorded and waits.
        if (task.key == null || !isKeyActive(task.key)){
            task.scheduled = true;
            future = schedule(task,task.delay);
        }
        if (task.name != null || task.key != null){
            // A task that has already started by this point is not recorded, so finish never sees
            // it in the list.
            if (!task.started.get()){
                task.future = future;
                pendingTasks.add(task);
            }
        }
    }

    private static boolean isKeyActive(String key){
        for (Task task:pendingTasks){
            // Only scheduled entries count, so tasks waiting on a key never block each other.
            if (task.scheduled && key.equals(task.key)){
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the earliest-added pending task with this key, in list order.
     */
    private static Task removeTaskByKey(String key){
        for (int i = 0,size = pendingTasks.size(); i < size; i++) {
            if (key.equals(pendingTasks.get(i).key)){
                return pendingTasks.remove(i);
            }
        }
        return null;
    }

    public abstract static class Task implements Runnable{

        private long runAtMillis;
        private String name;
        private long delay;
        private String key;
        private Future<?> future;
        private boolean scheduled;
        private AtomicBoolean started = new AtomicBoolean();

        public Task(String name,long delay,String key){
            // An empty name or key counts as none, leaving the field null; a delay of zero or less
            // leaves delay and runAtMillis at 0.
            if (!("".equals(name))){
                this.name = name;
            }
            if (delay > 0){
                this.delay = delay;
                this.runAtMillis = System.currentTimeMillis() + delay;
            }
            if (!"".equals(key)){
                this.key = key;
            }
        }

        @Override
        public void run(){
            // getAndSet makes execute run at most once, even if the same task is run twice.
            if (!started.getAndSet(true)){
                try {
                    currentKey.set(key);
                    execute();
                }finally {
                    finish();
                }
            }
        }

        private void finish(){
            if (name != null || key != null){
                currentKey.set(null);
                // Takes the same lock as the static synchronized submit, so the pending list is
                // only changed under that lock.
                synchronized (TaskScheduler.class){
                    pendingTasks.remove(this);
                    if (key != null){
                        Task task = removeTaskByKey(key);
                        if (task != null){
                            if (task.delay != 0){
                                // Keeps the original deadline, e.g. created at 1000 with delay
                                // 5000 gives runAtMillis 6000; a hand-over at 4000 gives delay
                                // 2000, and one at 7000 gives 0.
                                task.delay = Math.max(0,task.runAtMillis - System.currentTimeMillis());
                            }
                            // The class lock is re-entrant, so submit can be called here while it
                            // is held; the key is no longer active since this task left the list.
                            submit(task);
                        }
                    }
                }
            }
        }

        public abstract void execute();
    }

    /**
     * Holds the key of the task executing on the current thread from just before execute until
     * finish clears it for named or keyed tasks.
     */
    private static final ThreadLocal<String> currentKey = new ThreadLocal<>();
}
