/*
 * Runs as a Callable worker that keeps asking NTMigManager for batches until the manager returns
 * false. For each batch it builds MQL text, runs it through the manager on this worker's thread
 * context, then commits or aborts. The mode is fixed at construction. For orphan paths it writes
 * one "modify path" command that retypes each path element the scanner maps to a not-migrated
 * type. For dangling exchange status objects it adds the migration interface at step 5 and sets
 * new custo and modeler type attributes. Batch maps, command buffers and counters are
 * unsynchronized instance fields reused by every batch, and call() returns a colon-separated
 * summary of the totals.
 */
package com.lanvebex.NewTypingMigration;

import static com.lanvebex.NewTypingMigration.NTMigAccessUtil.trace;

import com.lanvebex.NewTypingMigration.NTMigAccessUtil.NTMigStep;
import com.matrixone.apps.domain.util.MqlUtil;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.Callable;

import matrix.db.Context;

public class NTMigCleanCallable implements Callable<StringBuilder> {

    protected String mName = "";
    protected Map<String, ArrayList<NTMigSQLResult>> mMapPathIDtoList = new HashMap<String, ArrayList<NTMigSQLResult>>();
    protected Map<String, String> mMapDanglingExchangeStatus = new HashMap<String, String>();
    Map<String, String> mMapPhysIDtoNotMigrated = new HashMap<String, String>();

    protected NTMigManager mManager = null;
    NTMigScanner mScanner = null;

    boolean mCommitTransaction = false;
    boolean mRunCommand = false;
    // Number of updates
    int mNumModXchSt = 0;
    /**
     * The "All" counters are running totals over every batch of this worker; the plain ones are
     * reset at the start of each batch.
     */
    int mNumModXchStAll = 0;
    int mNumModPath = 0;
    int mNumModPathAll = 0;

    protected String newline = System.getProperty("line.separator");
    protected long mTimeToBuild = 0;
    protected long mTimeToRun = 0;
    protected long mTimeToBuildAll = 0;
    protected long mTimeToRunAll = 0;
    /**
     * Pads the loop counter to five digits, so loop 7 yields a name ending in "_loop_00007";
     * counters above 99999 print in full.
     */
    protected DecimalFormat mFormatter = new DecimalFormat("00000");
    /**
     * mMqlCmd collects every command of the current batch and is emptied when a batch starts;
     * mMqlCmdElems holds only the element clauses of the path being built.
     */
    protected StringBuilder mMqlCmd = new StringBuilder();
    protected StringBuilder mMqlCmdElems = new StringBuilder();
    // TRUE if orphan paths shall be processed, FALSE if dangling exchange status
    // shall be processed
    protected boolean mOrphanPaths = false; // Default is dangling exchange status clean
   
    // ** CONSTRUCTOR **
    public NTMigCleanCallable(String aName, NTMigManager aManager, boolean aIsOrphanPathProcessing) {
        mName = aName;
        mManager = aManager;
        mOrphanPaths = aIsOrphanPathProcessing;

        // aManager is dereferenced here, so it must not be null; the commit and run flags are
        // copied once, and later changes on the manager are not seen by this worker.
        mScanner = mManager.getScanner();
        mCommitTransaction = mManager.getCommit();
        mRunCommand = mManager.getRunCommand();
    }

    // Commit the transaction if it has to
    public boolean commitTransaction(Context aContext) throws Exception {
        boolean result = false;
        // Commits only when both the run-command and commit flags are set; otherwise the batch's
        // work is rolled back with abort, which makes a dry run possible.
        if (mRunCommand && mCommitTransaction) {
            aContext.commit();
            trace(10, ">> Migrate: Yes commit done.");
            result = true;
        } else {
            aContext.abort();
            trace(10, ">> Migrate: No commit required");
        }

        // Starts a new transaction when none is active, so the next batch on the same context
        // again runs inside one.
        if (!aContext.isTransactionActive()) {
            aContext.start(true);
        }

        // Returns true only when a real commit took place.
        return result;
    }

    // update the existing PLMExchangeStatusDS with relevant infos
    private StringBuilder updateExchangeStatus(Context aContext, String aSourceId, String aNewCusto, String aLogical)
            throws Exception {
        StringBuilder sb = new StringBuilder();
        // A null context, or a null or empty source id, yields an empty builder without querying.
        if ((aContext != null) && (aSourceId != null) && !aSourceId.isEmpty()) {
            // Select the exchange status objects of the source which do not have the migration interface yet
            String lCmdResult = "temp query bus PLMExchangeStatusDS * * where 'attribute[PLMExchangeStatusDS.V_OID]=="
                    + aSourceId;
            lCmdResult = MqlUtil.mqlCommand(aContext, false,
                    lCmdResult + " AND interface[MigStatusExtension]==false' select id;",
                    true);
            if (lCmdResult != null && !lCmdResult.isEmpty()) {
                // The query output is read line by line; only lines of the form "id = X" carry an
                // object id.
                StringTokenizer stringTokenizer = new StringTokenizer(lCmdResult, "\n");
                while (stringTokenizer.hasMoreTokens()) {
                    String token = stringTokenizer.nextToken().trim();
                    if (token.startsWith("id = ")) {
                        // Drops the five-character "id = " prefix, leaving the object id used in
                        // the modify command.
                        String lPhysId = token.substring(5);

                        // Add migration interface to exchangeStatus
                        sb.append(newline);
                        sb.append("modify bus ").append(lPhysId).append(" add interface ");
                        sb.append("MigStatusExtension").append(" ");
                        sb.append("MigStatusExtension.V_MigStep").append(" ").append(NTMigStep.Step_5.toInt());

                        // Update exchangeStatus attributes
                        sb.append(" PLMExchangeStatusDS.V_Custo \"").append(aNewCusto).append("\"");
                        sb.append(" PLMExchangeStatusDS.V_ModelerType \"").append(aLogical).append("\";");
                        // Each generated command counts as one exchange status change in the
                        // per-batch counter.
                        mNumModXchSt += 1;
                    }
                }
            }
        }
        // A trailing newline is added only when at least one command was produced, so an empty
        // result stays empty.
        if (sb.length() > 0)
            sb.append(newline);
        return sb;
    }

    @Override
    public StringBuilder call() throws Exception {
        StringBuilder lCallableResult = new StringBuilder();
        // The mode flag chosen at construction decides which batch loop runs for the whole life of
        // this call.
        if (mOrphanPaths) {
            lCallableResult.append(callOrphanPaths());
        } else {
            lCallableResult.append(callDanglingExchangeStatus());
        }
        return lCallableResult;
    }

    private StringBuilder callOrphanPaths() throws Exception {
        StringBuilder lReturnedString = new StringBuilder();

        if (mManager != null) {
            int lLoopCounter = 0;
            // One context is fetched per worker and reused for all its batches and commits.
            Context lContext = mManager.getThreadContext(mName);

            // Loops while the manager reports another batch; each pass reads that batch from
            // mMapPathIDtoList.
            while (mManager.getOrphanPathToUpdate(mMapPathIDtoList)) {
                // Per-batch state is cleared before building, so commands and counts from the
                // previous batch do not leak into this one.
                mMqlCmd.delete(0, mMqlCmd.length());
                mMapPhysIDtoNotMigrated.clear();
                mNumModPath = 0;
                mNumModXchSt = 0;
                lLoopCounter++;
                String lLoopName = mName + "_loop_" + mFormatter.format(lLoopCounter);
                trace(10, lLoopName + " begins ...");
                try {
                    long lStart = System.currentTimeMillis();

                    // For each path, path elements whose type is not migrated are retyped
                    // through a single "modify path" MQL command
                    Iterator<Map.Entry<String, ArrayList<NTMigSQLResult>>> it = mMapPathIDtoList.entrySet().iterator();
                    String lType;
                    String lSourceType;
                    String lId;

                    while (it.hasNext()) {
                        Map.Entry<String, ArrayList<NTMigSQLResult>> pairs = it.next();
                        // first clean the string builder for preparing the next Path processing
                        mMqlCmdElems.delete(0, mMqlCmdElems.length());
                        lId = pairs.getKey();
                        ArrayList<NTMigSQLResult> lPathElemsList = pairs.getValue();
                        for (NTMigSQLResult sqlResult : lPathElemsList) {
                            lSourceType = sqlResult.getType();
                            lType = mScanner.getNotMigratedType(lSourceType, false);
                            // An empty not-migrated type means the element keeps its type and adds
                            // no clause.
                            if (lType.isEmpty()) {
                                continue;
                            }
                            // For a path P whose elements 2 and 5 are retyped, this yields "modify
                            // path P element 2 type T2 element 5 type T5;".
                            mMqlCmdElems.append(" element ").append(sqlResult.getElemNum()).append(" type ")
                                    .append(lType);
                        }

                        // A path with no retyped element produces no command and is not counted.
                        if (mMqlCmdElems.length() > 0) {
                            mMqlCmd.append("modify path ").append(lId).append(mMqlCmdElems).append(";").append(newline);
                            mNumModPath += 1;
                        }
                    }

                    // Totals are added before the commands run, so a batch whose run throws still
                    // appears in them.
                    mNumModPathAll += mNumModPath;
                    mNumModXchStAll += mNumModXchSt;
                    mTimeToBuild = System.currentTimeMillis() - lStart;
                    mTimeToBuildAll += mTimeToBuild;
                    trace(10, ">> " + lLoopName + ": Time to build request : " + mTimeToBuild + " ms");

                    lStart = System.currentTimeMillis();
                    // An empty batch skips both the run and the commit, leaving the transaction
                    // untouched.
                    if (mMqlCmd.length() > 0) {
                        mManager.runCommand(lContext, lLoopName, "", mMqlCmd.toString(), null);
                        commitTransaction(lContext);
                    }

                    mTimeToRun = System.currentTimeMillis() - lStart;
                    mTimeToRunAll += mTimeToRun;

                    // Compute statistics
                    long lMeanTime = 0;
                    long lNbPerSecond = 0;
                    int nbPlmExchSt = mNumModXchSt;
                    final int lNbChanges = mNumModPath + nbPlmExchSt;
                    final long lTimeSpent = mTimeToBuild + mTimeToRun;
                    if ((lNbChanges > 0) && (lTimeSpent > 0)) {
                        // The integer division happens before the 0.5 is added, so the value is
                        // truncated: 250 ms over 3 changes gives 250/3 = 83, and 83.5 casts to 83.
                        lMeanTime = (long) (0.5 + (lTimeSpent / lNbChanges));
                        // The cast applies to 0.5 + 1000 * changes before dividing: 3 changes in
                        // 250 ms gives 3000 / 250 = 12 per second.
                        lNbPerSecond = (long) (0.5 + (1000 * lNbChanges)) / lTimeSpent;
                        trace(10, ">> " + lLoopName + ": Time to update " + lNbChanges + " elements (" + mNumModPath
                                + " orphan paths, " + nbPlmExchSt + " orphan ExchangeStatus): " + lTimeSpent + " ms");
                        trace(10, ">> " + lLoopName + ": Mean time to update one element: " + lMeanTime + " ms");
                        trace(10, ">> " + lLoopName + ": Number of updated elements per second: " + lNbPerSecond
                                + " paths/s");
                    } else {
                        trace(10, ">> " + lLoopName + ": Time to update " + lNbChanges + " elements (" + mNumModPath
                                + " orphan paths, " + nbPlmExchSt + " orphan ExchangeStatus): " + lTimeSpent + " ms");
                        trace(10, ">> " + lLoopName + ": Mean time to update one element: --");
                        trace(10, ">> " + lLoopName + ": Number of updated elements per second: --");
                    }
                    trace(10, lLoopName + " ended");
                } catch (Exception e) {
                    // Give the current batch of paths back to the manager as not updated
                    mManager.setOrphanPathNotUpdated(mMapPathIDtoList);
                    // The exception is not rethrown, so the loop moves on to the next batch and
                    // call() still returns its summary.
                    trace(10, lLoopName + " threw an exception !!!");
                    e.printStackTrace();
                }
            }

            // The summary has five colon-separated fields: name and "finished", paths changed,
            // exchange status changed, build ms, run ms.
            lReturnedString.append(mName).append(" finished:").append(mNumModPathAll).append(":")
                    .append(mNumModXchStAll).append(":").append(mTimeToBuildAll).append(":").append(mTimeToRunAll);
        }

        return lReturnedString;
    }

    private StringBuilder callDanglingExchangeStatus() throws Exception {
        StringBuilder lReturnedString = new StringBuilder();

        if (mManager != null) {
            int lLoopCounter = 0;
            Context lContext = mManager.getThreadContext(mName);

            // Loops while the manager reports another batch; each pass reads its
            // logical-id-to-type pairs from mMapDanglingExchangeStatus.
            while (mManager.getDanglingExchangeStatusQuery(mMapDanglingExchangeStatus)) {
                mMqlCmd.delete(0, mMqlCmd.length());
                mNumModXchSt = 0;
                lLoopCounter++;
                String lLoopName = mName + "_loop_" + mFormatter.format(lLoopCounter);
                trace(10, lLoopName + " begins ...");
                try {
                    long lStart = System.currentTimeMillis();

                    String lSourceType;
                    String lLogicalId;
                    String lNewCusto;

                    // Each dangling exchange status whose type is not migrated gets the
                    // migration interface and its custo / modeler type attributes
                    for (Map.Entry<String, String> entry : mMapDanglingExchangeStatus.entrySet()) {
                        // The map key is used directly as the business object identifier in
                        // "modify bus".
                        lLogicalId = entry.getKey();
                        lSourceType = entry.getValue();

                        lNewCusto = mScanner.getNotMigratedType(lSourceType, false);
                        // Types with no not-migrated counterpart are left unchanged and not
                        // counted.
                        if (lNewCusto.isEmpty())
                            continue;

                        // build a MQL command for adding migration interface to dangling exchange
                        // status
                        mMqlCmd.append("modify bus ").append(lLogicalId).append(" add interface ")
                                .append("MigStatusExtension").append(" ")
                                .append("MigStatusExtension.V_MigStep").append(" ")
                                .append(NTMigStep.Step_5.toInt());
                        mMqlCmd.append(" PLMExchangeStatusDS.V_Custo \"").append(lNewCusto).append("\"");
                        // For dangling exchange Status cleaning, the modeler type is set to the same
                        // value as the custo
                        mMqlCmd.append(" PLMExchangeStatusDS.V_ModelerType \"").append(lNewCusto).append("\";");
                        // Each exchange status gets its own command line within the batch script.
                        mMqlCmd.append(newline);
                        mNumModXchSt += 1;
                    }

                    mNumModXchStAll += mNumModXchSt;
                    mTimeToBuild = System.currentTimeMillis() - lStart;
                    mTimeToBuildAll += mTimeToBuild;
                    trace(10, ">> " + lLoopName + ": Time to build request : " + mTimeToBuild + " ms");

                    lStart = System.currentTimeMillis();
                    if (mMqlCmd.length() > 0) {
                        mManager.runCommand(lContext, lLoopName, "", mMqlCmd.toString(), null);
                        commitTransaction(lContext);
                    }

                    mTimeToRun = System.currentTimeMillis() - lStart;
                    mTimeToRunAll += mTimeToRun;

                    // Compute statistics
                    long lMeanTime = 0;
                    long lNbPerSecond = 0;
                    int nbPlmExchSt = mNumModXchSt;
                    // In this mode only exchange status updates count as changes.
                    final int lNbChanges = nbPlmExchSt;
                    final long lTimeSpent = mTimeToBuild + mTimeToRun;
                    if ((lNbChanges > 0) && (lTimeSpent > 0)) {
                        lMeanTime = (long) (0.5 + (lTimeSpent / lNbChanges));
                        lNbPerSecond = (long) (0.5 + (1000 * lNbChanges)) / lTimeSpent;

                        trace(10, ">> " + lLoopName + ": Time to update " + lNbChanges + " elements (" + nbPlmExchSt
                                + " Dangling PLMExchangeStatus): " + lTimeSpent + " ms");
                        trace(10, ">> " + lLoopName + ": Mean time to update one element: " + lMeanTime + " ms");
                        trace(10, ">> " + lLoopName + ": Number of updated elements per second: " + lNbPerSecond
                                + " elements/s");
                    } else {
                        trace(10, ">> " + lLoopName + ": Time to update " + lNbChanges + " elements (" + nbPlmExchSt
                                + " Dangling PLMExchangeStatus): " + lTimeSpent + " ms");
                        trace(10, ">> " + lLoopName + ": Mean time to update one element: --");
                        trace(10, ">> " + lLoopName + ": Number of updated elements per second: --");
                    }
                    trace(10, lLoopName + " ended");
                } catch (Exception e) {
                    // Give the current batch of exchange status back to the manager as not updated
                    mManager.setDanglingExchangeStatusNotUpdated(mMapDanglingExchangeStatus);
                    trace(10, lLoopName + " threw an exception !!!");
                    e.printStackTrace();
                }
            }

            // Unlike the orphan-path summary, this one has four numeric fields: exchange status
            // changed, build ms, run ms.
            lReturnedString.append(mName).append(" finished:").append(mNumModXchStAll).append(":")
                    .append(mTimeToBuildAll).append(":").append(mTimeToRunAll);
        }

        return lReturnedString;
    }
}
