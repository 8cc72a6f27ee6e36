/*
 * Worker task that turns batches of path updates into one MQL script per batch and runs that
 * script on a per-thread context. call keeps asking the manager for a batch and reads it from
 * mMapPathInfo. For each path with at least one element it writes one "modify path" statement,
 * runs the script through the manager, then commits or aborts it via commitTransaction. A batch
 * that throws is handed back with setPathNotUpdated and the loop moves on. Counters and timings
 * add up across batches and end up in the returned status string.
 */
package com.lanvebex.NewTypingMigration;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.Callable;

import matrix.db.Context;

public class NTMigPathCallable implements Callable<StringBuilder> {
	
	protected String mName = "";
	/**
	 * Keyed by path ID, each list holding the elements to retype; nothing in this class fills it,
	 * so each batch's contents come from getPathToUpdate.
	 */
	protected volatile Map<String, ArrayList<NTMigPathInfo>> mMapPathInfo = new HashMap<String, ArrayList<NTMigPathInfo>>();
	protected NTMigManager mManager = null;
	boolean mCommitTransaction = false;
	boolean mRunCommand = false;
	int mNumModPath = 0;
	int mNumModPathAll = 0;
	protected String newline = System.getProperty("line.separator");	
	protected long mTimeToBuild = 0;
	protected long mTimeToRun = 0;
	protected long mTimeToBuildAll = 0;
	protected long mTimeToRunAll = 0;
	protected DecimalFormat mFormatter = new DecimalFormat("00000");
	/**
	 * Reused buffers: mMqlCmd is emptied at the start of each batch and mMqlCmdElems at the start
	 * of each path, instead of being reallocated.
	 */
	protected StringBuilder mMqlCmd = new StringBuilder();
	protected StringBuilder mMqlCmdElems = new StringBuilder();
	
	public NTMigPathCallable(String iName, NTMigManager iManager) {
		mName = iName;
		mManager = iManager;
		mCommitTransaction = mManager.getCommit();
		mRunCommand = mManager.getRunCommand();
	}
	
	/**
	 * Commit/Abort transaction
	 *
	 * @param ctx - Context
	 * @return boolean - true if transaction is commited, otherwise aborted 
	 */
	public boolean commitTransaction( Context ctx ) throws Exception {
		boolean isCommited = false; 
		
		// Work is kept only when the manager set both the run-command and commit flags; with
		// either flag off, everything the batch ran is rolled back.
		if ( mRunCommand && mCommitTransaction ) {
			ctx.commit();
			NTMigAccessUtil.trace(10, ">> Migrate: Yes commit done."); 
			isCommited = true; 
		}
		else {
			ctx.abort();
			NTMigAccessUtil.trace(10, ">> Migrate: No commit required"); 
		}
		
		// start transaction 
		if( !ctx.isTransactionActive() ) { 
			// Reopens a transaction after the commit or abort so the next batch's command again
			// runs inside one; the check avoids starting a second.
			ctx.start( true ); 
		}
		
		return isCommited;
	}

	@Override
	public StringBuilder call() throws Exception {
		StringBuilder status = new StringBuilder();
		if(mManager != null) {
			mNumModPath = 0;
			int loop = 0;
			// One context per worker name, reused for every batch of this task.
			Context ctx = mManager.getThreadContext(mName);
			String loopName = null;
			
			// Loops until the manager reports no more batches; each pass handles exactly the map
			// contents left by that call.
			while (mManager.getPathToUpdate(mMapPathInfo)) {
				
				mMqlCmd.delete(0, mMqlCmd.length());
				mNumModPath = 0;
				++loop;				
				loopName = mName + "_loop_" + mFormatter.format( loop );
				NTMigAccessUtil.trace(10, loopName + " begins ...");

				try {
					Date eStartTime = new Date();

                    String pathID = null;
                    
                    Map.Entry<String, ArrayList<NTMigPathInfo>> entry = null;
					ArrayList<NTMigPathInfo> listPathInfo = null;
					for (Iterator<Entry<String, ArrayList<NTMigPathInfo>>> it = mMapPathInfo.entrySet().iterator(); it.hasNext();) {
						entry = it.next();
						listPathInfo = entry.getValue();

						// build mql command
						mMqlCmdElems.delete(0, mMqlCmdElems.length());
						pathID = entry.getKey();
						for (NTMigPathInfo pathInfo : listPathInfo) {
							// Example: path P1 with element e1 of type T1 and element e2 of type
							// T2 gives "modify path P1 element e1 type T1 element e2 type T2;"
							// followed by the line separator.
							mMqlCmdElems.append(" element ").append(pathInfo.getPathElement()).append(" type ").append(pathInfo.getPathElementType()); 
						}

						// A path with an empty element list produces no statement and is not
						// counted.
						if(mMqlCmdElems.length()> 0) {
							mMqlCmd.append("modify path ").append(pathID).append(mMqlCmdElems).append(";").append(newline); 
							++mNumModPath;
						}
					}
					mNumModPathAll += mNumModPath;
					
					Date eCurrentTime = new Date();
					mTimeToBuild = eCurrentTime.getTime() - eStartTime.getTime();
					mTimeToBuildAll += mTimeToBuild;
					
					NTMigAccessUtil.trace(10, ">> " + loopName + ": Time to build request : " + mTimeToBuild +" ms");
					
					// Modify paths
					Date updateStartTime = new Date();
					
					// An empty script skips both the server call and the commit or abort.
					if(mMqlCmd.length()> 0) {
						mManager.runCommand(ctx, loopName, "",
								mMqlCmd.toString(), null);
						commitTransaction(ctx);
					}
					
					Date updateEndTime = new Date();
					mTimeToRun = updateEndTime.getTime() - updateStartTime.getTime();
					mTimeToRunAll += mTimeToRun;
					                    
                    //Display migration information
                    if (mNumModPath > 0 && mTimeToRun > 0) { 
                    	// The enclosing test avoids dividing by zero. Both divisions are on whole
                    	// numbers, so they truncate before 0.5 is added: 250 ms for 3 paths gives
                    	// 250/3 = 83 ms per path and 1000*3/250 = 12 paths per second.
                    	long lTimeToMigrateState = (long) ( 0.5 + ( mTimeToRun / mNumModPath ) ); 
                    	long lNumMigPerSec = (long) ( 0.5 + ( ( 1000 * mNumModPath ) / mTimeToRun ) );
                    	NTMigAccessUtil.trace(10, ">> " + loopName + ": Time to update '" + mNumModPath + "' paths: " + mTimeToRun + " ms");
                    	NTMigAccessUtil.trace(10, ">> " + loopName + ": Mean time to update one path: " + lTimeToMigrateState + " ms"); 
                    	NTMigAccessUtil.trace(10, ">> " + loopName + ": Number of updated paths per second: " + lNumMigPerSec + " paths/s");                    	
                    }
                    else{
                    	NTMigAccessUtil.trace(10, ">> " + loopName + ": Time to update '" + mNumModPath + "' paths: " + mTimeToRun + " ms");
                    	NTMigAccessUtil.trace(10, ">> " + loopName + ": Mean time to update one path: --");
                    	NTMigAccessUtil.trace(10, ">> " + loopName + ": Number of updated paths per second: --");                    	
                    }
                    
                    NTMigAccessUtil.trace(10, loopName + " ended");
				
				} catch (Exception e) {
					// The whole batch goes back to the manager, whether or not some statements
					// already ran, and the loop continues with the next batch instead of ending
					// the task.
					mManager.setPathNotUpdated(mMapPathInfo);
					NTMigAccessUtil.trace(10, loopName + " threw an exception !!!");
					e.printStackTrace();
				}// END - migration
			}// END - while (mManager.getPathToUpdate(mMapPathInfo))
			
			// Status format is name finished:paths:buildMs:runMs, with totals over all batches;
			// with no manager the result is empty.
			status.append(mName).append(" finished:").append(mNumModPathAll).append(":")
			.append(mTimeToBuildAll).append(":").append(mTimeToRunAll);
		}
		
		return status;
	}
}
