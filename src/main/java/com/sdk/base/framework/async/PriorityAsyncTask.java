/*
 * Runs doInBackground once on a shared executor and sends progress and results back through one
 * static handler as messages. A TaskWorker does the work inside a TaskFuture, and whichever of
 * them finishes posts the result. The mTaskInvoked flag stops TaskFuture from posting a second
 * time once the worker has run. Cancellation sets mCancelled before cancelling the future, so any
 * later progress is dropped.
 */
package com.sdk.base.framework.async;

import android.os.Message;

import com.sdk.base.framework.config.DefaultValues;

import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class PriorityAsyncTask<Params, Progress, Result> {
	/**
	 * Shared by every task instance; each message carries a ResultMessage holding the task and its
	 * payload.
	 */
	private static final MainThreadHandler sHandler;
	private static Executor sExecutor;
	static {
		sHandler = new MainThreadHandler((byte) 0);
		sExecutor = new DefaultExecutor();
	}

	final AtomicBoolean mCancelled;

	final AtomicBoolean mTaskInvoked;

	private volatile boolean mExecuted;

	protected Boolean mDefaultValue;

	private final WorkerCallable<Params, Result> mWorker;

	private final FutureTask<Result> mFuture;

	public PriorityAsyncTask()
	{
		mCancelled = new AtomicBoolean();
		mTaskInvoked = new AtomicBoolean();
		mExecuted = false;
		mDefaultValue = DefaultValues.DEBUG;
		mWorker = new TaskWorker<Params, Result>(this);
		mFuture = new TaskFuture<Result>(this, mWorker);
	}

	public void cancel()
	{
		cancel(true);
	}

	protected abstract Result doInBackground(Params... params);

	protected void onProgressUpdate(Progress... progress)
	{
	}

	public final boolean cancel(boolean mayInterruptIfRunning)
	{
		mCancelled.set(true);
		return mFuture.cancel(mayInterruptIfRunning);
	}

	public final boolean isCancelled()
	{
		return mCancelled.get();
	}

	public final PriorityAsyncTask<Params, Progress, Result> execute(
			Params... params)
	{
		Executor exec = sExecutor;
		// A task runs at most once; a second execute throws even after cancellation or completion.
		if (mExecuted)
		{
			throw new IllegalStateException(
					"Cannot execute task: the task is already executed.");
		} else
		{
			mExecuted = true;
			// Params are stored on the worker before submission so that its call method sees them.
			mWorker.mParams = params;
			FutureRunnable runnable = new FutureRunnable(0, mFuture);
			exec.execute(runnable);
			return this;
		}
	}

	protected final void publishProgress(Progress... progress)
	{
		if (!mCancelled.get())
		{
			ResultMessage<Progress> resMsg = new ResultMessage<Progress>(this, progress);
			// Progress uses message code 2 and postResult uses code 1, so the handler can tell
			// them apart.
			Message msg = sHandler.obtainMessage(2, resMsg);
			msg.sendToTarget();
		}
	}

	Result postResult(Result result)
	{
		ResultMessage resMsg = new ResultMessage(this, result);
		Message message = sHandler.obtainMessage(1, resMsg);
		message.sendToTarget();
		return result;
	}
}
