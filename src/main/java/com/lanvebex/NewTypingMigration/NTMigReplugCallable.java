package com.lanvebex.NewTypingMigration;

import com.matrixone.apps.domain.util.MqlUtil;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.Callable;

import matrix.db.Context;

/**
 * Worker for orphan paths. For each element whose stored type is still unmigrated, it asks the
 * server for the element's current type. It retypes the element if that type is migrated, and
 * otherwise records the object as not migrated.
 */
public class NTMigReplugCallable implements Callable<StringBuilder> {
	
	protected String mName = "";
	protected Map<String, ArrayList<NTMigSQLResult>> mMapPathIDtoList = new HashMap<String, ArrayList<NTMigSQLResult>>();
	protected Map<String, ArrayList<NTMigSQLResult>> mMapDanglingExchangeStatus = new HashMap<String, ArrayList<NTMigSQLResult>>();
	Map<String, String> mMapPhysIDtoNotMigrated = new HashMap<String, String>(); 
	protected NTMigManager mManager = null;
	
	NTMigScanner mScanner = null;
	boolean mCommitTransaction = false;
	boolean mRunCommand = false;
	int mNumModXchSt = 0;
	int mNumModXchStAll = 0;
	int mNumModPath = 0;
	int mNumModPathAll = 0;
	protected String newline = System.getProperty("line.separator");
	protected long mTimeToBuild = 0;
	protected long mTimeToRun = 0;
	protected long mTimeToBuildAll = 0;
	protected long mTimeToRunAll = 0;
	protected DecimalFormat mFormatter = new DecimalFormat("00000");
	protected StringBuilder mMqlCmd = new StringBuilder();
	protected StringBuilder mMqlCmdElems = new StringBuilder();
	protected boolean mOrphanPaths = false;
	
	public NTMigReplugCallable(String iName, NTMigManager iManager, boolean iOrphanPaths) {
		mName = iName;
		mManager = iManager;
		mOrphanPaths = iOrphanPaths;
		mScanner = mManager.getScanner();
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
			ctx.start( true ); 
		}

		return isCommited;
	}
	
	@Override
	public StringBuilder call() throws Exception {
		StringBuilder status = new StringBuilder();
		
		// Only orphan-path mode is accepted; any other construction makes call() throw.
		if(mOrphanPaths) {
			status.append(callOrphanPaths());
		}
		else {
			throw new Exception("NTMigReplugCallable: <<ERROR>> Replug not autorized!");
		}
		
		return status;
	}
	
	
	private StringBuilder callOrphanPaths() throws Exception {
		StringBuilder status = new StringBuilder();
		
		if(mManager != null) {
			int loop = 0;
			Context ctx = mManager.getThreadContext(mName);
			String loopName = null;
			
			while (mManager.getOrphanPathToUpdate(mMapPathIDtoList)) {
				
				mMqlCmd.delete(0, mMqlCmd.length());
				// Cleared per batch because the finally block reports this map to the manager
				// after every batch.
				mMapPhysIDtoNotMigrated.clear();
				mNumModPath = 0;
				mNumModXchSt = 0;
				++loop;				
				loopName = mName + "_loop_" + mFormatter.format( loop );
				NTMigAccessUtil.trace(10, loopName + " begins ...");
				
				try {
					long eStartTime = System.currentTimeMillis();
					
					Set<Entry<String, ArrayList<NTMigSQLResult>>> setOrphanPath = mMapPathIDtoList.entrySet();
					Iterator<Entry<String, ArrayList<NTMigSQLResult>>> iterOrphanPath = setOrphanPath.iterator();
					
					NTMigSQLResult migSQL = null;
					Map.Entry<String, ArrayList<NTMigSQLResult>> me = null;
					ArrayList<NTMigSQLResult> listSQL = null;
					
					String pathID = "";
					String type = "";
					String typeNotMigrated = "";
					String query = "";
		        	String result = "";
		        	String[] arrResult = null;
		        	
					while (iterOrphanPath.hasNext()) { // This is the outer loop over orphan paths
						
						me = iterOrphanPath.next();
						listSQL = me.getValue();						

						// build mql command
						mMqlCmdElems.delete(0, mMqlCmdElems.length());
						pathID = me.getKey();
						for (Iterator<NTMigSQLResult> iterator = listSQL.iterator(); iterator.hasNext();) { // This is the inner loop over types of elements of orphan paths
							migSQL = iterator.next();
				
							type = migSQL.getType();
							// Elements whose stored type is absent from mMapNotMigratedTypes get
							// no clause, so a path whose elements are all absent is left
							// unchanged.
							typeNotMigrated = NTMigManager.mMapNotMigratedTypes.get(type);
							
							// Type not migrated yet: ask the server for the element's current type
							if(typeNotMigrated != null ) {
								
								String boType = migSQL.getBoType();
								String physID = migSQL.getPhysID();
								
								// Query server with physical ID of element to get its type
				        		// A "connection" element is looked up as a relationship; any other
				        		// value of boType is looked up as a business object.
				        		if( boType.equalsIgnoreCase("connection") ) {
				        			query = "query connection type * where 'physicalid==\"" + physID + "\"' select type dump;";
						    	}
				        		else {
				        			query = "temp query bus * * * where 'physicalid==\"" + physID + "\"' select type dump;";
				        		}
								
								result = MqlUtil.mqlCommand(ctx, false, query, true);
							
								if(result != null && !result.isEmpty()) {
									// The dump output is comma-separated, and only the first
									// field, the type, is used. A null or empty result skips the
									// element without recording it.
									arrResult = result.split(","); // arrResult[0] is the type
									type = arrResult[0]; // Update type
									
									// If the server's type is also unmigrated, the object is
									// recorded under the key "<boType> physicalid: <physID>" with
									// that type, instead of being retyped.
									typeNotMigrated = NTMigManager.mMapNotMigratedTypes.get(type);
									if(typeNotMigrated == null) {
										mMqlCmdElems.append(" element ").append(migSQL.getElemNum()).append(" type ").append(type);
									} else {
										mMapPhysIDtoNotMigrated.put(boType + " physicalid: " + physID, type);
									}
								}
							}
						} // END - This is the inner loop over types of elements of orphan paths
						
						if(mMqlCmdElems.length()> 0) {
							mMqlCmd.append("modify path ").append(pathID).append(mMqlCmdElems).append(";").append(newline); 
							++mNumModPath;
						}						
					} // END - This is the outer loop over orphan paths
					
					// Update log: Nb of paths and Nb of end items
					mNumModPathAll += mNumModPath;
					mNumModXchStAll += mNumModXchSt;
					
					long eCurrentTime = System.currentTimeMillis();
					mTimeToBuild = eCurrentTime - eStartTime;
					mTimeToBuildAll += mTimeToBuild;
					
					NTMigAccessUtil.trace(10, ">> " + loopName + ": Time to build request : " + mTimeToBuild +" ms");
					
					// Modify paths: run MQL request for updating orphan paths
					long updateStartTime = System.currentTimeMillis() ;
					
					if(mMqlCmd.length()> 0) {
						mManager.runCommand(ctx, loopName, "", mMqlCmd.toString(), null);
						commitTransaction(ctx);
					}
					
					long updateEndTime = System.currentTimeMillis();
					mTimeToRun = updateEndTime - updateStartTime;
					NTMigAccessUtil.trace(10, ">> " + loopName + ": Time to run request : " + mTimeToRun + " ms");
					mTimeToRunAll += mTimeToRun;
					
					//Display migration information
					int totalNumberUpdated = mNumModPath + mNumModXchSt;
					// totalTime includes the build time, which contains all per-element server
					// queries, so the rates cover both building and running.
					long totalTime = mTimeToBuild + mTimeToRun;
					if (totalNumberUpdated > 0 && totalTime > 0) { 
						 
						// Integer division happens before the 0.5 is added. For example, 10
						// elements in 25 ms gives 2 ms each and 1000*10/25 = 400 per second.
						long lTimeToMigrateState = (long) ( 0.5 + ( totalTime / totalNumberUpdated ) ); 
						long lNumMigPerSec = (long) ( 0.5 + ( ( 1000 * totalNumberUpdated ) / totalTime ) );
						NTMigAccessUtil.trace(10, ">> " + loopName + ": Time to update " + totalNumberUpdated + " elements (" + mNumModPath + " orphan paths): " + totalTime + " ms");
						NTMigAccessUtil.trace(10, ">> " + loopName + ": Mean time to update one element: " + lTimeToMigrateState + " ms"); 
						NTMigAccessUtil.trace(10, ">> " + loopName + ": Number of updated elements per second: " + lNumMigPerSec + " paths/s");
                    }
                    else{
                    	NTMigAccessUtil.trace(10, ">> " + loopName + ": Time to update " + totalNumberUpdated + " elements (" + mNumModPath + " orphan paths): " + totalTime + " ms");
                    	NTMigAccessUtil.trace(10, ">> " + loopName + ": Mean time to update one element: --");
                    	NTMigAccessUtil.trace(10, ">> " + loopName + ": Number of updated elements per second: --");                    	
                    }
                    
                    NTMigAccessUtil.trace(10, loopName + " ended");
				} // END - try
				catch (Exception e) {
					// On failure the batch is returned to the manager as not updated.
					mManager.setOrphanPathNotUpdated(mMapPathIDtoList);
					NTMigAccessUtil.trace(10, loopName + " threw an exception !!!");
					e.printStackTrace();
				} // END - catchException e
				finally {
					// Runs even when the batch failed, so objects already found to be unmigrated
					// are still reported.
					mManager.setReplugForbiddenPhysID(mMapPhysIDtoNotMigrated);
				} // END - finally
				
			}// END - while (mManager.getOrphanPathToUpdate(mMapPathIDtoList))
			
			status.append(mName).append(" finished:").append(mNumModPathAll).append(":").append(mNumModXchStAll).append(":")
			.append(mTimeToBuildAll).append(":").append(mTimeToRunAll);
		}
		
		return status;
	}

}
