/*
 * Wraps the task's worker so that PriorityAsyncTask still posts a result when doInBackground never
 * runs.
 */
package com.sdk.base.framework.async;

import com.sdk.base.framework.utils.log.SdkLogger;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

final class TaskFuture<Result> extends FutureTask<Result>
{

	private PriorityAsyncTask<?, ?, Result> mTask;

	TaskFuture(PriorityAsyncTask<?, ?, Result> task, Callable<Result> callable)
	{
		super(callable);
		mTask = task;
	}

	// Posts a result only when the worker never ran, e.g. after cancellation
	@Override
	protected final void done()
	{
		try
		{
			if (!mTask.mTaskInvoked.get())
				mTask.postResult(get());
			return;
		} catch (Exception ex)
		{
			// After cancel, get throws CancellationException, so this branch posts null and logs
			// the message using the task's debug flag.
			if (!mTask.mTaskInvoked.get())
				mTask.postResult(null);
			SdkLogger.error("PriorityAsyncTask",
					ex.getMessage(),
					mTask.mDefaultValue);
		}
	}
}
