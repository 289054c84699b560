/*
 * Callable run by the task's future; it executes doInBackground at background thread priority and
 * posts the result.
 */
package com.sdk.base.framework.async;

import android.os.Process;

final class TaskWorker<Params, Result> extends WorkerCallable<Params, Result>
{

	private PriorityAsyncTask<Params, ?, Result> mTask;

	TaskWorker(PriorityAsyncTask<Params, ?, Result> task)
	{
		super((byte) 0);
		mTask = task;
	}

	@Override
	public final Result call()
	{
		// Set first so that TaskFuture.done, which runs after call returns, skips a second post.
		mTask.mTaskInvoked.set(true);
		Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
		Result res = mTask.doInBackground(mParams);
		return mTask.postResult(res);
	}
}
