/*
 * Runs a counting task on the caller's thread and reports the result to the callback under the
 * task's name. Completion is reported when the loop ends, and the exception when the task throws.
 */
package com.lanvebex.NewTypingMigration;

class NTMPathChildThread implements Runnable 
{
	private String _mName;

	private final NTMPathCallback _mCallBack;

	private final Runnable _mTask = new Runnable() 
	{

		public void run() 
		{
			int i = 0;
			while (i < 10) 
			{
				// && binds before ||, so thread6 throws at i=0 before printing anything, and
				// thread5 prints 0 to 5 and then throws at i=6.
				if (i == 6 && _mName.equals("thread5") || _mName.equals("thread6")) 
				{
					throw new RuntimeException("RTE");
				}
				System.out.println("name = " + _mName + " and i = " + i);
				i++;
			}
		}
	};

	NTMPathChildThread(String name, NTMPathCallback cb) 
	{
		_mName = name;
		_mCallBack = cb;
	}

	public void run() 
	{
		try 
		{
			_mTask.run();
			_mCallBack.notifyCompletion(_mName);
		} 
		catch (Exception e) 
		{
			_mCallBack.notifyException(_mName, e);
		}

	}

}
