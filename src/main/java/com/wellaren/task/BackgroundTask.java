package com.wellaren.task;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs doInBackground off the main thread, with onPreExecute and onPostExecute on it. status is
 * PENDING, RUNNING once executed, and FINISHED after onPostExecute.
 */
public abstract class BackgroundTask {
	public enum BackgroundTaskStatus { PENDING, RUNNING, FINISHED }

	private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	public volatile BackgroundTaskStatus status = BackgroundTaskStatus.PENDING;

	protected abstract void onPreExecute();

	protected abstract Object doInBackground();

	protected abstract void onPostExecute(Object result);

	protected abstract void onCancelled();

	public final void execute(Void... params) {
		status = BackgroundTaskStatus.RUNNING;
		onPreExecute();
		EXECUTOR.execute(() -> {
			final Object result = doInBackground();
			mainHandler.post(() -> {
				onPostExecute(result);
				status = BackgroundTaskStatus.FINISHED;
			});
		});
	}
}
