package com.lanvebex.NewTypingMigration;

/**
 * Starts _mChildTaskNum child threads and returns without joining them. The callbacks below may
 * run concurrently.
 */
class NTMPathParentThread implements Runnable, NTMPathCallback 
{
	private Runnable[] _mChildTask;

	private int _mChildTaskNum = 10;

	public void run() 
	{
		NTMPathChildThread t[] = new NTMPathChildThread[_mChildTaskNum];
		_mChildTask = t;
		int i = 0;
		while (i < _mChildTaskNum) 
		{
			String S = "thread" + i;
			_mChildTask[i] = new NTMPathChildThread(S, this);
			// Each child gets this object as its callback. Its name, "thread0" to "thread9", is
			// what the callbacks receive.
			new Thread(_mChildTask[i]).start();
			i++;
		}
	}

	public void notifyCompletion(String Sobj) 
	{
		System.out.println("Thread " + Sobj + " completed at time " + System.currentTimeMillis());
	}

	public void notifyException(String Sobj, Exception e) 
	{
		System.out.println("Exception in thread " + Sobj + " at time " + System.currentTimeMillis());
	}
}
