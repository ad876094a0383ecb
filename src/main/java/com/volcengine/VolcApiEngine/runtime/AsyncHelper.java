package com.volcengine.VolcApiEngine.runtime;

import java.util.LinkedList;

public class AsyncHelper {

    public interface CallApiResultHandler {
        void onResult(Exception e, Object value);
    }

    public interface TaskHandler {
        /**
         * Hands the task's value on to the next task; an Exception ends the call as failed.
         */
        void next(Object value);
    }

    public interface AsyncTask {
        void run(TaskHandler handler) throws Exception;
    }

    /**
     * Runs the work a call leaves pending, in the order it was added, then reports the last value.
     */
    public static class AsyncExecutionContext {
        private final CallApiResultHandler resultHandler;
        private final LinkedList<AsyncTask> tasks = new LinkedList<>();

        public AsyncExecutionContext(CallApiResultHandler resultHandler) {
            this.resultHandler = resultHandler;
        }

        public synchronized void addAsyncTask(AsyncTask task) {
            tasks.add(task);
        }

        public synchronized boolean hasPendingTask() {
            return !tasks.isEmpty();
        }

        public void execute(Object value) {
            if (value instanceof Exception) {
                resultHandler.onResult((Exception) value, null);
                return;
            }
            AsyncTask task;
            synchronized (this) {
                task = tasks.poll();
            }
            if (task == null) {
                resultHandler.onResult(null, value);
                return;
            }
            try {
                task.run(this::execute);
            } catch (Exception e) {
                resultHandler.onResult(e, null);
            }
        }
    }
}
