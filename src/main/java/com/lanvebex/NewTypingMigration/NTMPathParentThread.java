/*
 * Starts ten NTMPathChildThread tasks named thread0 to thread9, each on a new Thread, and serves
 * as their shared callback. The callbacks run concurrently on the child threads and only print a
 * timestamped line.
 */
package com.lanvebex.NewTypingMigration;

class NTMPathParentThread implements Runnable, NTMPathCallback 
{
	private Runnable[] _mChildTask;

	private int _mChildTaskNum = 10;

	public void run() 
	{
		_mChildTask = new NTMPathChildThread[_mChildTaskNum];
		int i = 0;
		while (i < _mChildTaskNum) 
		{
			String name = "thread" + i;
			_mChildTask[i] = new NTMPathChildThread(name, this);
			// run returns right after starting the threads and does not wait for any of them.
			new Thread(_mChildTask[i]).start();
			i++;
		}
	}

	public void notifyCompletion(String threadName) 
	{
		System.out.println("Thread " + threadName + " completed at time " + System.currentTimeMillis());
	}

	public void notifyException(String threadName, Exception e) 
	{
		System.out.println("Exception in thread " + threadName + " at time " + System.currentTimeMillis());
	}
}
