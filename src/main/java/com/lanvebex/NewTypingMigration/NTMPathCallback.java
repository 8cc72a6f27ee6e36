/*
 * Receives how a named task ended: normal completion, or the exception it threw.
 */
package com.lanvebex.NewTypingMigration;

interface NTMPathCallback 
{

	public void notifyCompletion(String threadName);

	public void notifyException(String threadName, Exception e);

}
