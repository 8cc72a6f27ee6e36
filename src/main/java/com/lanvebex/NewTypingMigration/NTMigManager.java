/*
 * Migrates objects and connections of custo types to new types, and runs the jobs around that
 * migration. The constructor turns the parsed option map into fields, builds the dictionary and
 * the scanner, and gives every primary and secondary case the shared scanner, context and filter.
 * runMigration picks one job by option precedence. The step migration moves each type's objects
 * through steps 1 to 5, marked by a V_MigStep attribute on the interface EXT_<type>. Each step
 * builds MQL per object and runs it through runInBatches, runBatch and the scanner. The path,
 * clean and replug jobs run worker callables that pull batches from lazily loaded shared maps
 * through synchronized getters and hand back what they could not do, which is written to files
 * once all workers end.
 */
package com.lanvebex.NewTypingMigration;

import static com.lanvebex.NewTypingMigration.NTMigAccessUtil.trace;

import com.lanvebex.NewTypingMigration.NTMigAccessUtil.NTMigColReference;
import com.lanvebex.NewTypingMigration.NTMigAccessUtil.NTMigNotMigratedType;
import com.lanvebex.NewTypingMigration.NTMigAccessUtil.NTMigOperator;
import com.lanvebex.NewTypingMigration.NTMigAccessUtil.NTMigSpecialMigration;
import com.lanvebex.NewTypingMigration.NTMigAccessUtil.NTMigStep;
import com.lanvebex.vplmcoredictionaryinterfaces.IVPLMCoreDictionary;
import com.lanvebex.vplmcoredictionaryinterfaces.IVPLMCoreDictionaryAttribute;
import com.lanvebex.vplmcoredictionaryinterfaces.IVPLMCoreDictionaryExtensionType;
import com.lanvebex.vplmcoredictionaryinterfaces.IVPLMCoreDictionaryType;
import com.lanvebex.vplmcoredictionaryinterfaces.VPLMCoreDictionaryFactory;
import com.matrixone.apps.domain.util.MqlUtil;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Function;

import matrix.db.Context;
import matrix.db.Query;
import matrix.db.RelationshipQuery;
import matrix.util.StringList;

/**
 * Central class of the new typing migration. It holds the options of a run, the scanner and the
 * dictionary, runs the job the options ask for (mapping files, migration steps, DBDI, update of
 * impacted paths, clean, replug) and hands batches out to the worker callables.
 */
public class NTMigManager implements Callable<Boolean> {

	/** The NotMigrated type names, as keys. */
	public static Map<String, String> mMapNotMigratedTypes = new HashMap<String, String>();

	static {
		// Filled once when the class loads, with every NotMigrated type name except UNKNOWN; only
		// the keys matter, so a lookup is a containsKey test.
		for (NTMigNotMigratedType notMigratedType : NTMigNotMigratedType.values()) {
			if (notMigratedType != NTMigNotMigratedType.UNKNOWN) {
				mMapNotMigratedTypes.put(notMigratedType.toString(), "1");
			}
		}
	}

	protected Context mContext = null;
	protected IVPLMCoreDictionary mDico = null;
	protected NTMigScanner mScanner = null;
	protected String mFilesDirectory = "";
	protected boolean mGenFiles = false;
	protected boolean mGenAllFiles = false;
	protected boolean mAllInOne = false;
	protected boolean mCheck = false;
	protected boolean mCommit = false;
	protected boolean mOnODT = false;
	protected boolean mDBDI = false;
	/** Maximum number of objects per type and step, 0 for no limit. */
	protected int mLimit = 0;
	/**
	 * Objects per batch, and so per transaction and MQL file, in runInBatches; also the number of
	 * keys per worker batch in nextBatch.
	 */
	protected int mTSize = 1000;
	protected List<String> mTypes = new ArrayList<String>();
	protected NTMigStep mStep = NTMigStep.UNDEFINED;
	/** Number of worker threads, 0 for one worker in the current thread, -1 when not asked. */
	protected int mClean = -1;
	/**
	 * Same convention as mClean: -1 means the job was not asked, 0 runs one worker in the current
	 * thread, n starts n threads.
	 */
	protected int mReplug = -1;
	protected int mUpdateImpacted = -1;
	/** The filter as appended to every where clause: " AND (<filter>)", or "". */
	protected String mAdditionalRequest = "";
	/**
	 * Deadline checked before each step, before each batch and before each worker hand-out; null
	 * means no deadline.
	 */
	protected Date mStopAt = null;
	/**
	 * Primary cases place an object on a Reference File entry in step 1; secondary cases add
	 * extension lines in step 3; mAllCases holds both, primary first.
	 */
	protected List<NTMigCase> mPrimaryCases = new ArrayList<NTMigCase>();
	protected List<NTMigCase> mSecondaryCases = new ArrayList<NTMigCase>();
	protected List<NTMigCase> mAllCases = new ArrayList<NTMigCase>();
	protected Map<String, String> mMissingInterfaces = null;
	/**
	 * Keyed by worker name so that each worker reuses one connection; every context is shut down
	 * and the map cleared when runMigration ends.
	 */
	protected Map<String, Context> mThreadContexts = new HashMap<String, Context>();

	// The custo type being migrated
	protected IVPLMCoreDictionaryType mCurType = null;
	/**
	 * These fields are set once per type in migrate (mCurIsInstance also per type in migrateDBDI)
	 * and read by modify, queryMigrated, queryObjects and the step lambdas, so they hold a value
	 * only while a type is being processed.
	 */
	protected String mCurTypeName = "";
	protected String mCurMigExt = "";
	protected boolean mCurIsInstance = false;
	/**
	 * Objects that got a statement in the current step; runInBatches compares it with mLimit, and
	 * it is reset before each step and before the step 3.1 pass.
	 */
	protected int mCurCount = 0;

	// Worker hand-out: what is left to hand out and what was given back
	protected Map<String, ArrayList<NTMigPathInfo>> mPathsToUpdate = null;
	/**
	 * The NotUpdated maps collect what workers give back through the set...NotUpdated methods;
	 * putAll means a key given back twice keeps the last list. runMigration writes them to result
	 * files after the workers end.
	 */
	protected Map<String, ArrayList<NTMigPathInfo>> mPathsNotUpdated = new HashMap<String, ArrayList<NTMigPathInfo>>();
	protected Map<String, ArrayList<NTMigSQLResult>> mOrphanPaths = null;
	protected Map<String, ArrayList<NTMigSQLResult>> mOrphanPathsNotUpdated = new HashMap<String, ArrayList<NTMigSQLResult>>();
	protected Map<String, String> mDanglingExchangeStatus = null;
	protected Map<String, String> mDanglingExchangeStatusNotUpdated = new HashMap<String, String>();
	protected Map<String, String> mReplugForbiddenPhysID = new HashMap<String, String>();

	/**
	 * Pads the batch number in MQL file tags to five digits, so batch 7 of tag Step1_T_12 becomes
	 * Step1_T_12_00007.
	 */
	protected DecimalFormat mFormatter = new DecimalFormat("00000");
	protected String newline = System.getProperty("line.separator");

	/** Builds a manager with no context and no option, as done by NTMigManagerAccess. */
	public NTMigManager() {
	}

	/**
	 * @param iContext - connected context
	 * @param iArgs - options as stored by the parsers (key to value)
	 */
	public NTMigManager(Context iContext, HashMap<String, String> iArgs) throws Exception {
		mContext = iContext;

		// Options given without a value are tested with containsKey, so their stored value is
		// ignored.
		String value = iArgs.get("dir");
		if (value != null) {
			mFilesDirectory = value;
		}
		mGenFiles = iArgs.containsKey("genFiles");
		mGenAllFiles = iArgs.containsKey("genAllFiles");
		mAllInOne = iArgs.containsKey("allInOne");
		mCheck = iArgs.containsKey("check");
		mCommit = iArgs.containsKey("commit");
		mOnODT = iArgs.containsKey("onODT");
		mDBDI = iArgs.containsKey("dbdi");
		if ((value = iArgs.get("limit")) != null) {
			mLimit = Integer.parseInt(value);
		}
		if ((value = iArgs.get("tsize")) != null) {
			mTSize = Integer.parseInt(value);
		}
		// Blank items are dropped: "A, ,B " gives the list [A, B].
		if ((value = iArgs.get("types")) != null) {
			for (String typeName : value.split(",")) {
				if (!typeName.trim().isEmpty()) {
					mTypes.add(typeName.trim());
				}
			}
		}
		if ((value = iArgs.get("step")) != null) {
			mStep = NTMigStep.fromInteger(Integer.parseInt(value));
		}
		// -allInOne overrides any -step value, so steps 1 to 5 run in one go.
		if (mAllInOne) {
			mStep = NTMigStep.Step_All;
		}
		mClean = getNumberOfWorkers(iArgs.get("clean"), "clean");
		mReplug = getNumberOfWorkers(iArgs.get("replug"), "replug");
		// With a null key the equals test is false, so for -updateImpacted the stored value is
		// always parsed as a number.
		mUpdateImpacted = getNumberOfWorkers(iArgs.get("updateImpacted"), null);
		if ((value = iArgs.get("filter")) != null) {
			// Parenthesised so that an OR inside the filter cannot escape the AND with the step
			// conditions.
			mAdditionalRequest = " AND (" + value + ")";
		}
		if ((value = iArgs.get("stopAt")) != null) {
			// Non-lenient parsing rejects out-of-range fields such as month 13 instead of rolling
			// them into the next year.
			SimpleDateFormat stopFormat = new SimpleDateFormat("yyyyMMdd@HHmm");
			stopFormat.setLenient(false);
			try {
				mStopAt = stopFormat.parse(value);
			} catch (ParseException e) {
				throw new Exception("Must enter a valid value for stop date: yyyyMMdd@HHmm.");
			}
		}

		mDico = VPLMCoreDictionaryFactory.getDictionary(iContext);
		mScanner = new NTMigScanner(iContext, null, this);

		// Order matters: selectObjects tries the primary cases in this list order, and each case
		// is handed the same scanner, context and filter below.
		mPrimaryCases.addAll(Arrays.asList(new NTMigCaseNoDiscipline(), new NTMigCaseDisciplinePrimaireNoExtension(),
				new NTMigCaseDisciplinePrimaireExtensionBased(), new NTMigCaseDisciplinePrimaireSubType(),
				new NTMigCaseDisciplinePrimaireExtensionBasedSubType(), new NTMigCaseBasedOnReference()));
		mSecondaryCases.addAll(Arrays.asList(new NTMigCaseDisciplineSecondaireExtensionBased(),
				new NTMigCaseDisciplineSecondaireSubType(), new NTMigCaseDisciplineSecondaireExtensionBasedSubType()));
		mAllCases.addAll(mPrimaryCases);
		mAllCases.addAll(mSecondaryCases);
		for (NTMigCase migCase : mAllCases) {
			migCase.setScanner(mScanner);
			migCase.setContext(iContext);
			migCase.setAdditionalRequest(mAdditionalRequest);
		}
	}

	/** The key alone (an option given without value) gives 0, a number gives itself, no value gives -1. */
	private static int getNumberOfWorkers(String iValue, String iKey) {
		// For example, "-clean" stored as "clean" gives 0, "-clean 4" gives 4 threads, and an
		// absent option gives -1, which runMigration reads as not asked.
		if (iValue == null) {
			return -1;
		}
		return iValue.equals(iKey) ? 0 : Integer.parseInt(iValue);
	}

	public static String getWarning() {
		return "%%%WARNING: ";
	}

	public static String getError() {
		return "%%%ERROR: ";
	}

	public String getFilesDirectory(boolean iWithSeparator) {
		return iWithSeparator ? mFilesDirectory + File.separator : mFilesDirectory;
	}

	public IVPLMCoreDictionary getDictionary() {
		return mDico;
	}

	public NTMigScanner getScanner() {
		return mScanner;
	}

	public boolean getCommit() {
		return mCommit;
	}

	/** False in check mode: MQL files are then written and not run. */
	public boolean getRunCommand() {
		return !mCheck;
	}

	public NTMigStep getMigrationStep() {
		return mStep;
	}

	public boolean onDBDI() {
		return mDBDI;
	}

	/** With -types, impacted paths go to .ntmpath files for a later -updateImpacted run. */
	public boolean onMultiProcessMode() {
		return !mTypes.isEmpty();
	}

	public boolean useMemoryAttributes() {
		return mAllInOne;
	}

	/** Name of the migration interface of a custo type. */
	public String getMigExtName(String iCustoType) {
		return "EXT_" + iCustoType;
	}

	public void runCommandAsSuperUser(boolean iBoolean) {
		mScanner.runCommandAsSuperUser(iBoolean);
	}

	/**
	 * Writes the script to an MQL file and runs it unless in check mode. The log info defaults to
	 * the tag.
	 */
	public synchronized boolean runCommand(Context iContext, String iTag, String iLogInfo, String iScript,
			String iPathsToInstantiate) throws Exception {
		// Null or empty log info falls back to the tag. Synchronized so that workers sharing the
		// scanner do not interleave MQL file writes and runs.
		String logInfo = (iLogInfo == null || iLogInfo.isEmpty()) ? iTag : iLogInfo;
		return mScanner.runCommand(iContext, iTag, iScript, iPathsToInstantiate, logInfo, getRunCommand());
	}

	/** One connected context per worker name, with a transaction started. */
	public synchronized Context getThreadContext(String iName) throws Exception {
		// A new context copies the host, user, password, role and vault of the main context and
		// starts a transaction right after connecting; later calls with the same name get it back
		// unchanged.
		Context context = mThreadContexts.get(iName);
		if (context == null) {
			context = new Context(mContext.getHost());
			context.setUser(mContext.getUser());
			context.setPassword(mContext.getPassword());
			context.setRole(mContext.getRole());
			context.setVault(mContext.getVault());
			context.connect();
			context.start(true);
			mThreadContexts.put(iName, context);
		}
		return context;
	}

	/** Merged extensions named by the Reference File that the dictionary does not hold. */
	public synchronized Map<String, String> getMissingInterfacesOnObject() throws Exception {
		// Computed once from all Reference File entries (retrieveEntriesFrom with no column
		// filter) and cached; later calls return the same map.
		if (mMissingInterfaces == null) {
			mMissingInterfaces = new HashMap<String, String>();
			for (NTMigEntry entry : mScanner.retrieveEntriesFrom(null, null, null)) {
				for (String extension : entry.getMergedExtensions()) {
					if (mDico.getExtensionType(mContext, extension) == null) {
						mMissingInterfaces.put(extension, "1");
					}
				}
			}
		}
		return mMissingInterfaces;
	}

	/** Appends the line to NTMigLogs.txt in the files directory and traces it. */
	public synchronized void logsFileWrite(String iLine) throws Exception {
		trace(10, iLine);
		// Opened in append mode for each line and closed in finally; the method is synchronized,
		// so workers cannot interleave lines.
		FileWriter writer = new FileWriter(mScanner.getFilesDirectory() + "NTMigLogs.txt", true);
		try {
			writer.write(iLine + newline);
		} finally {
			writer.close();
		}
	}

	/**
	 * Returns the MQL that creates the extension XP_<type>_Ext on the modeler type with the given
	 * attributes ("" when it already exists), and adds its name to oNames.
	 */
	public String createDSSampleExtension(Context iContext, String iModelerType, String iTypeName,
			List<String> iAttributes, List<String> oNames) throws Exception {
		String extensionName = "XP_" + iTypeName + "_Ext";
		// The name goes into oNames even when the extension already exists and the returned MQL is
		// empty.
		oNames.add(extensionName);
		if (mDico.getExtensionType(iContext, extensionName) != null) {
			return "";
		}
		IVPLMCoreDictionaryType type = mDico.getType(iContext, iTypeName);
		Map<String, String> attributes = new LinkedHashMap<String, String>();
		for (String attribute : iAttributes) {
			// Each attribute type is read from the dictionary type iTypeName, while the interface
			// is put on iModelerType; a LinkedHashMap keeps the caller's attribute order.
			attributes.put(attribute, type.getAttribute(attribute).getType());
		}
		return buildAddInterface(extensionName, attributes, iModelerType);
	}

	private String buildAddInterface(String iName, Map<String, String> iAttributes, String iTypeName) {
		// For name EXT_T, attributes {V_MigStep: integer} and type T, the result is "add interface
		// EXT_T attribute V_MigStep integer type T;" followed by the line separator.
		StringBuilder cmd = new StringBuilder("add interface ").append(iName);
		for (Map.Entry<String, String> attribute : iAttributes.entrySet()) {
			cmd.append(" attribute ").append(attribute.getKey()).append(" ").append(attribute.getValue());
		}
		return cmd.append(" type ").append(iTypeName).append(";").append(newline).toString();
	}

	/**
	 * True when all files are generated; otherwise true when the case that takes one of the entries
	 * finds at least one object of the type for it.
	 */
	public boolean oneObjectForTargetType(Context iContext, IVPLMCoreDictionaryType iType,
			ArrayList<NTMigEntry> iEntries) throws Exception {
		if (mGenAllFiles) {
			return true;
		}
		boolean isInstance = mScanner.isAnInstance(iType);
		for (NTMigEntry entry : iEntries) {
			for (NTMigCase migCase : mAllCases) {
				// Each case is given one entry at a time, so an empty result means this case does
				// not handle this entry and no request is built for it.
				ArrayList<NTMigEntry> oneEntry = new ArrayList<NTMigEntry>(Collections.singletonList(entry));
				if (migCase.retrieveEntries(iType, oneEntry, false).isEmpty()) {
					continue;
				}
				// Limit -1 and an empty interface name; any non-empty MQL output means at least
				// one object exists, which ends the search.
				String request = migCase.buildRequestForCustoType(isInstance, iType.getName(), entry, -1, "", false);
				if (!request.isEmpty() && !MqlUtil.mqlCommand(iContext, false, request, true).isEmpty()) {
					return true;
				}
			}
		}
		return false;
	}

	public void showUsage() {
		String[] usage = {
			"Usage: NewTypingMigrator -user <user> -password <password> -host <host> [-role <role>] <options>",
			"  -dir <directory>        : directory of the mapping files, MQL files and logs",
			"  -genFiles               : writes the mapping files of the custo types that have objects",
			"  -genAllFiles            : writes the mapping files of all the custo types",
			"  -types <T1,T2,...>      : custo types to process (impacted paths then go to .ntmpath files)",
			"  -step <1|2|3|4|5|all>   : migration step to run",
			"  -allInOne               : runs the steps 1 to 5 with memory attributes",
			"  -filter <where clause>  : additional condition on the objects to migrate",
			"  -limit <n>              : maximum number of objects per type",
			"  -tsize <n>              : number of objects per transaction (default 1000)",
			"  -commit                 : commits the transactions, which are aborted otherwise",
			"  -check                  : writes every MQL file without running it",
			"  -stopat <yyyyMMdd@HHmm> : stops before the next batch once this time has passed",
			"  -onODT                  : dumps the Reference File entries before migrating (program object only)",
			"  -updateImpacted <n>     : updates the impacted paths with n threads (0: current thread)",
			"  -clean [n]              : cleans orphan paths, then dangling exchange status",
			"  -replug [n]             : gives NotMigrated path elements the type of their object (program object only)",
			"  -dbdi                   : migrates the objects that carry FormerTypingV5Data" };
		for (String line : usage) {
			System.out.println(line);
		}
	}

	@Override
	public Boolean call() throws Exception {
		runMigration();
		return true;
	}

	public void runMigration() throws Exception {
		trace(10, ">>> New Typing Migration started at " + new Date());
		try {
			// Only the first option that applies in this order runs: file generation,
			// updateImpacted, clean, replug, DBDI, then the step migration.
			if (mGenFiles || mGenAllFiles) {
				generateFiles();
			} else if (mUpdateImpacted >= 0) {
				runWorkers(mUpdateImpacted, "UpdateImpacted", name -> new NTMigPathCallable(name, this));
				// Paths that workers gave back are written to the NTMPath global file once every
				// worker has returned.
				mScanner.writeToNTMPathGlobalFile(mPathsNotUpdated);
			} else if (mClean >= 0) {
				// getNotMigratedType reads the custo types
				mScanner.retrieveCustoTypes();
				// Orphan paths are cleaned before dangling exchange status, each with its own
				// pool, and the second pool starts only after every worker of the first has
				// returned.
				runWorkers(mClean, "CleanOrphanPaths", name -> new NTMigCleanCallable(name, this, true));
				runWorkers(mClean, "CleanExchangeStatus", name -> new NTMigCleanCallable(name, this, false));
				mScanner.writeToSQLResultFile(mOrphanPathsNotUpdated);
				mScanner.writeToDanglingExchangeStatusFile(mDanglingExchangeStatusNotUpdated);
			} else if (mReplug >= 0) {
				runWorkers(mReplug, "Replug", name -> new NTMigReplugCallable(name, this, true));
				mScanner.writeToReplugSRResultFile(mOrphanPathsNotUpdated);
				mScanner.writeToObjectsWithForbiddenTypeOnReplugFile(mReplugForbiddenPhysID);
			} else if (mDBDI) {
				migrateDBDI();
			} else if (mStep != NTMigStep.UNDEFINED) {
				migrate();
			} else {
				trace(10, getWarning() + "Nothing to run: see the usage.");
			}
		} finally {
			for (Context context : mThreadContexts.values()) {
				context.shutdown();
			}
			mThreadContexts.clear();
		}
		trace(10, ">>> New Typing Migration ended at " + new Date());
	}

	private void generateFiles() throws Exception {
		mScanner.setGenerateAllCsv(mGenAllFiles);
		// Without -types, every custo type known to the scanner is processed, sorted by name.
		ArrayList<String> typeNames = new ArrayList<String>(mTypes);
		if (typeNames.isEmpty()) {
			typeNames.addAll(mScanner.retrieveCustoTypes().keySet());
			Collections.sort(typeNames);
		}
		mScanner.generateCustoFilesFromTypes(mContext, typeNames);
		mScanner.generateFileForNotUpgradedFastenerObjects(mContext);
	}

	/** Starts one callable per thread, or one in the current thread for 0, and traces their summaries. */
	private void runWorkers(int iThreads, String iName, Function<String, Callable<StringBuilder>> iCallable)
			throws Exception {
		if (iThreads == 0) {
			// With 0 the single callable runs in this thread under the name <name>_0; otherwise
			// the workers are <name>_1 to <name>_n.
			trace(10, iCallable.apply(iName + "_0").call().toString());
			return;
		}
		ExecutorService service = Executors.newFixedThreadPool(iThreads);
		try {
			List<Future<StringBuilder>> futures = new ArrayList<Future<StringBuilder>>();
			for (int ii = 1; ii <= iThreads; ++ii) {
				futures.add(service.submit(iCallable.apply(iName + "_" + ii)));
			}
			// Summaries are traced in submission order; future.get waits for each worker and
			// rethrows a worker's failure wrapped in an ExecutionException, and finally still
			// shuts the pool down.
			for (Future<StringBuilder> future : futures) {
				trace(10, future.get().toString());
			}
		} finally {
			service.shutdown();
		}
	}

	// ---------------------------------------------------------------------------------------------
	// Migration steps
	// ---------------------------------------------------------------------------------------------

	private void migrate() throws Exception {
		// The Reference File must be read before anything else, since every entry lookup below
		// depends on it.
		if (!mScanner.scanReferenceFile(true)) {
			throw new Exception(getError() + "The Reference File cannot be read.");
		}
		if (mOnODT) {
			mScanner.dumpContents(null, true);
		}
		Map<String, IVPLMCoreDictionaryType> custoTypes = mScanner.retrieveCustoTypes();
		List<String> typeNames = new ArrayList<String>(mTypes);
		if (typeNames.isEmpty()) {
			// Without -types, only custo types that have a <type>.csv mapping file in the files
			// directory are migrated, sorted by name.
			for (String typeName : custoTypes.keySet()) {
				if (new File(mScanner.getFilesDirectory() + typeName + ".csv").exists()) {
					typeNames.add(typeName);
				}
			}
			Collections.sort(typeNames);
		}
		// Step_All gives steps 1 to 5; step 3 alone gives firstStep = lastStep = 3.
		int firstStep = (mStep == NTMigStep.Step_All) ? 1 : mStep.toInt();
		int lastStep = (mStep == NTMigStep.Step_All) ? 5 : mStep.toInt();

		for (String typeName : typeNames) {
			mCurType = custoTypes.get(typeName);
			if (mCurType == null) {
				trace(10, getWarning() + "'" + typeName + "' is not a custo type: it is not migrated.");
				continue;
			}
			mCurTypeName = typeName;
			mCurMigExt = getMigExtName(typeName);
			mCurIsInstance = mScanner.isAnInstance(mCurType);
			mScanner.setMigratedTypeMember(mContext, typeName);
			ArrayList<NTMigEntry> entries = mScanner.getEntriesFromType(mCurType, null);
			if (entries.isEmpty()) {
				trace(10, getWarning() + "Custo type '" + typeName + "' has no entry in the Reference File.");
				continue;
			}
			ArrayList<String> originAttributes = new ArrayList<String>();
			// Origin attributes are read through the first entry of the type only, and the same
			// list is used in steps 1 and 4.
			mScanner.getTypeAttributes(mContext, typeName, entries.get(0), originAttributes);
			createMigExtension(originAttributes);

			// The stop time is checked before each step, so a started step finishes its current
			// batch, and types after the deadline still get their interface but no step.
			for (int step = firstStep; step <= lastStep && !stopTimeReached(); ++step) {
				trace(10, ">> Migrate '" + typeName + "': step " + step);
				mCurCount = 0;
				if (step == 1) {
					selectObjects(originAttributes);
				} else if (step == 2) {
					resolveObjects();
				} else if (step == 3) {
					selectSecondaryDisciplines();
				} else if (step == 4) {
					retypeObjects(originAttributes);
				} else {
					// Step 5 takes objects at step 4 and removes the migration interface, which
					// also drops every V_Mig attribute it carried.
					runInBatches("Step5_" + typeName, queryMigrated(NTMigStep.Step_4, new StringList()),
							(row, script, paths) -> {
								script.append(modify(row)).append(" remove interface ").append(mCurMigExt)
										.append(";").append(newline);
								return true;
							});
				}
			}
		}
	}

	/** Creates the migration interface of the current type when the dictionary does not hold it. */
	private void createMigExtension(List<String> iOriginAttributes) throws Exception {
		// An existing interface is reused as it stands, whatever its attributes.
		if (mDico.getExtensionType(mContext, mCurMigExt) != null) {
			return;
		}
		Map<String, String> attributes = new LinkedHashMap<String, String>();
		attributes.put("V_MigStep", "integer");
		attributes.put("V_MigNewTypingKey", "string");
		attributes.put("V_MigNewExt", "string");
		// Without memory attributes, the interface also carries a copy of each origin attribute,
		// which step 1 fills and step 4 reads.
		if (!useMemoryAttributes()) {
			for (String attribute : iOriginAttributes) {
				attributes.put(attribute, mCurType.getAttribute(attribute).getType());
			}
		}
		runCommand(mContext, "CreateInterface_" + mCurTypeName, "",
				buildAddInterface(mCurMigExt, attributes, mCurTypeName), null);
	}

	/** Step 1: the primary cases select the objects; each gets the migration interface and its key. */
	private void selectObjects(List<String> iOriginAttributes) throws Exception {
		Map<String, Map<String, String>> values = new HashMap<String, Map<String, String>>();
		// Reads the origin values of every object of the type once, keyed by id, so each step 1
		// statement can copy them onto the interface attributes.
		if (!useMemoryAttributes()) {
			StringList selects = new StringList();
			selects.add("id");
			for (String attribute : iOriginAttributes) {
				selects.add("attribute[" + mCurTypeName + "." + attribute + "]");
			}
			for (Map<String, String> row : queryObjects("type==\"" + mCurTypeName + "\"", selects)) {
				values.put(row.get("id"), row);
			}
		}

		ArrayList<NTMigEntry> entries = mScanner.getEntriesFromType(mCurType, null);
		for (NTMigCase migCase : mPrimaryCases) {
			for (NTMigEntry entry : migCase.retrieveEntries(mCurType, entries, true)) {
				int line = entry.getLineNumber();
				// The tag carries the entry's line number, and V_MigNewTypingKey stores that same
				// number, which steps 2 and 4 use to find the target type.
				runInBatches("Step1_" + mCurTypeName + "_" + line, queryCase(migCase, mCurTypeName, entry, mCurMigExt),
						(row, script, paths) -> {
							script.append(modify(row)).append(" add interface ").append(mCurMigExt);
							script.append(" ").append(mCurMigExt).append(".V_MigStep ").append(NTMigStep.Step_1.toInt());
							script.append(" ").append(mCurMigExt).append(".V_MigNewTypingKey \"").append(line).append("\"");
							Map<String, String> objectValues = values.get(row.get("id"));
							// objectValues is null in memory-attribute mode or when the object was
							// not in the first query; then no value is copied, and empty values
							// are skipped.
							for (int ii = 0; objectValues != null && ii < iOriginAttributes.size(); ++ii) {
								String value = objectValues.get("attribute[" + mCurTypeName + "." + iOriginAttributes.get(ii) + "]");
								if (value != null && !value.isEmpty()) {
									script.append(" ").append(mCurMigExt).append(".").append(iOriginAttributes.get(ii))
											.append(" \"").append(value).append("\"");
								}
							}
							script.append(";").append(newline);
							return true;
						});
			}
		}
	}

	/** Step 2: objects whose target type is found go to step 2, the others are logged and stay. */
	private void resolveObjects() throws Exception {
		StringList selects = new StringList();
		selects.add("attribute[" + mCurMigExt + ".V_MigNewTypingKey]");
		selects.add("attribute[V_CustoDiscipline]");
		runInBatches("Step2_" + mCurTypeName, queryMigrated(NTMigStep.Step_1, selects), (row, script, paths) -> {
			String key = row.get("attribute[" + mCurMigExt + ".V_MigNewTypingKey]");
			String discipline = row.get("attribute[V_CustoDiscipline]");
			try {
				// A non-numeric key fails in parseInt and an empty target type throws here; both
				// land in the catch, so the object is logged and left at step 1.
				if (mScanner.getCustoTargetType(mCurTypeName, Integer.parseInt(key), discipline).isEmpty()) {
					throw new Exception("invalid key '" + key + "'");
				}
			} catch (Exception e) {
				logsFileWrite(getError() + "Step 2: no target type for object '" + row.get("id") + "' of type '"
						+ mCurTypeName + "' (key '" + key + "', custo discipline '" + discipline + "'): " + e.getMessage());
				// Returning false keeps the row out of the batch count and out of mCurCount.
				return false;
			}
			script.append(modify(row)).append(" ").append(mCurMigExt).append(".V_MigStep ").append(NTMigStep.Step_2.toInt()).append(";").append(newline);
			return true;
		});
	}

	/**
	 * Step 3: objects at step 2 go to 31, then each object selected by the secondary cases gets the
	 * line numbers of the extension entries that matched it.
	 */
	private void selectSecondaryDisciplines() throws Exception {
		// The first pass moves every step 2 object to step 31 before the secondary cases run, so
		// an object that no secondary case selects still reaches step 4.
		runInBatches("Step3_" + mCurTypeName, queryMigrated(NTMigStep.Step_2, new StringList()),
				(row, script, paths) -> {
					script.append(modify(row)).append(" ").append(mCurMigExt).append(".V_MigStep ")
							.append(NTMigStep.Step_3_1.toInt()).append(";").append(newline);
					return true;
				});

		Map<String, Map<String, String>> newExtensions = new LinkedHashMap<String, Map<String, String>>();
		ArrayList<NTMigEntry> entries = mScanner.getEntriesFromType(mCurType, null);
		for (NTMigCase migCase : mSecondaryCases) {
			for (NTMigEntry entry : migCase.retrieveEntries(mCurType, entries, true)) {
				for (Map<String, String> row : queryCase(migCase, mCurTypeName, entry, mCurMigExt)) {
					Map<String, String> object = newExtensions.get(row.get("id"));
					if (object == null) {
						newExtensions.put(row.get("id"), object = row);
						object.put("lines", String.valueOf(entry.getLineNumber()));
					} else {
						object.put("lines", object.get("lines") + "|" + entry.getLineNumber());
					}
				}
			}
		}
		// Reset so that the step 31 pass is counted against -limit apart from the first pass.
		mCurCount = 0;
		runInBatches("Step31_" + mCurTypeName, new ArrayList<Map<String, String>>(newExtensions.values()),
				(row, script, paths) -> {
					script.append(modify(row)).append(" ").append(mCurMigExt).append(".V_MigNewExt \"")
							.append(row.get("lines")).append("\";").append(newline);
					return true;
				});
	}

	/**
	 * Step 4: each object at step 31 gets its target type, its extensions and its mapped attribute
	 * values; the path elements that point to it are updated, or listed for -updateImpacted.
	 */
	private void retypeObjects(List<String> iOriginAttributes) throws Exception {
		String keySelect = "attribute[" + mCurMigExt + ".V_MigNewTypingKey]";
		String newExtSelect = "attribute[" + mCurMigExt + ".V_MigNewExt]";
		StringList selects = new StringList();
		selects.add("physicalid");
		selects.add("interface");
		selects.add(keySelect);
		selects.add(newExtSelect);
		selects.add("attribute[V_CustoDiscipline]");
		// With memory attributes the origin values are still on the type's own attributes;
		// otherwise step 1 copied them onto the migration interface.
		String originOwner = useMemoryAttributes() ? mCurTypeName : mCurMigExt;
		for (String attribute : iOriginAttributes) {
			selects.add("attribute[" + originOwner + "." + attribute + "]");
		}
		// values of the merged extensions that the mapping may read
		for (NTMigEntry entry : mScanner.getEntriesFromType(mCurType, null)) {
			for (String extensionName : entry.getMergedExtensions()) {
				IVPLMCoreDictionaryExtensionType extension = mDico.getExtensionType(mContext, extensionName);
				// Walks each extension up its supertype chain, so inherited attributes are
				// selected too.
				for (; extension != null; extension = extension.getSuperType()) {
					for (IVPLMCoreDictionaryAttribute attribute : extension.getAttributes(false)) {
						selects.add("attribute[" + extension.getName() + "." + attribute.getName() + "]");
					}
				}
			}
		}

		runInBatches("Step4_" + mCurTypeName, queryMigrated(NTMigStep.Step_3_1, selects), (row, script, paths) -> {
			int key = Integer.parseInt(row.get(keySelect));
			String discipline = row.get("attribute[V_CustoDiscipline]");
			String newExt = row.get(newExtSelect);
			// The scanner result may hold several types separated by "|"; only the first is used,
			// so "A|B" retypes the object to A.
			String targetType = mScanner.getCustoTargetType(mCurTypeName, key, discipline).split("\\|")[0];

			Map<String, String> interfaces = new HashMap<String, String>();
			for (String interfaceName : row.get("interface").split("\\|")) {
				interfaces.put(interfaceName, "1");
			}
			List<String> extensions = new ArrayList<String>();
			String[] extensionsToAdd = mScanner.getExtensionToAdd(mContext, mCurTypeName, key, discipline);
			if (extensionsToAdd != null) {
				extensions.addAll(Arrays.asList(extensionsToAdd));
			}
			extensions.addAll(mScanner.getNewExtensionTypeNames(newExt));
			mScanner.setNewExtDataMembers(mContext, newExt);

			StringBuilder cmd = new StringBuilder(modify(row)).append(" type ").append(targetType);
			Set<String> added = new HashSet<String>();
			for (String extension : extensions) {
				extension = extension.trim();
				// An extension is added only when the object lacks it and it was not added before,
				// so duplicates from both sources yield one "add interface".
				if (!extension.isEmpty() && !interfaces.containsKey(extension) && added.add(extension)) {
					cmd.append(" add interface ").append(extension);
				}
			}

			ArrayList<String> origin = new ArrayList<String>();
			ArrayList<String> target = new ArrayList<String>();
			mScanner.getAttributesMapping(mContext, mCurTypeName, key, interfaces, origin, target, discipline, true);
			for (int ii = 0; ii < origin.size(); ++ii) {
				// An origin attribute with an empty target is not mapped.
				if (target.get(ii).isEmpty()) {
					continue;
				}
				String value = row.get("attribute[" + origin.get(ii) + "]");
				if (value == null || value.isEmpty()) {
					// An empty origin value falls back to the target's default value, written
					// without quotes; a null default leaves the attribute out.
					value = mScanner.getAttributeDefaultValue(mContext, target.get(ii), getAttributeKind(target.get(ii)), targetType);
					if (value == null) {
						continue;
					}
				} else {
					value = "\"" + value + "\"";
				}
				cmd.append(" ").append(target.get(ii)).append(" ").append(value);
			}
			script.append(cmd).append(" ").append(mCurMigExt).append(".V_MigStep ").append(NTMigStep.Step_4.toInt()).append(";").append(newline);

			// path elements that point to the object
			String result = MqlUtil.mqlCommand(mContext, true, "query path element $1", true,
					new String[] { row.get("physicalid") });
			for (String line : result.split("\n")) {
				String[] fields = line.split(",");
				if (fields.length < 3) {
					continue;
				}
				// With -types, the path lines go to the paths buffer that runBatch passes to the
				// scanner, to be handled by a later -updateImpacted run; otherwise the modify path
				// statements join the batch.
				if (onMultiProcessMode()) {
					paths.append(fields[1]).append(",").append(fields[2]).append(",").append(targetType).append(newline);
				} else {
					script.append("modify path ").append(fields[1]).append(" element ").append(fields[2])
							.append(" type ").append(targetType).append(";").append(newline);
				}
			}
			return true;
		});
	}

	/** Kind of a qualified attribute ("Owner.name"), whose owner is an extension or a type. */
	private String getAttributeKind(String iQualifiedName) {
		// For "XP_T_Ext.V_Attr" the extension XP_T_Ext is looked up first; if the dictionary has
		// no such extension, the owner is read as a type.
		String[] names = iQualifiedName.split("\\.");
		IVPLMCoreDictionaryExtensionType extension = mDico.getExtensionType(mContext, names[0]);
		IVPLMCoreDictionaryAttribute attribute = (extension != null) ? extension.getAttribute(names[1])
				: mDico.getType(mContext, names[0]).getAttribute(names[1]);
		return attribute.getType();
	}

	// ---------------------------------------------------------------------------------------------
	// DBDI
	// ---------------------------------------------------------------------------------------------

	/** Each object of the types of the DBDI Reference File that carries FormerTypingV5Data is retyped. */
	private void migrateDBDI() throws Exception {
		if (!mScanner.scanReferenceFile(true)) {
			throw new Exception(getError() + "The DBDI Reference File cannot be read.");
		}
		NTMigCaseDBDI dbdiCase = new NTMigCaseDBDI();
		dbdiCase.setScanner(mScanner);
		dbdiCase.setContext(mContext);
		dbdiCase.setAdditionalRequest(mAdditionalRequest);
		// Only entries whose special migration column equals Standard are processed, and each runs
		// under its own type name, with the instance flag and count reset.
		for (NTMigEntry entry : mScanner.retrieveEntriesFrom(NTMigColReference.ColSpecialMigration,
				NTMigOperator.Equal, NTMigSpecialMigration.Standard.toString())) {
			String typeName = entry.getTypeName();
			mCurIsInstance = mScanner.isAnInstance(typeName);
			mCurCount = 0;
			runInBatches("DBDI_" + typeName, queryCase(dbdiCase, typeName, entry, ""), (row, script, paths) -> {
				script.append(modify(row)).append(" type ").append(row.get("attribute[FormerTypingV5Data.TargetType]"))
						.append(" remove interface FormerTypingV5Data;").append(newline);
				return true;
			});
		}
	}

	// ---------------------------------------------------------------------------------------------
	// Queries and batches
	// ---------------------------------------------------------------------------------------------

	/** Builds the statement of one object; false when the object gets none. */
	private interface NTMigRowScript {
		boolean append(Map<String, String> iRow, StringBuilder oScript, StringBuilder oPaths) throws Exception;
	}

	private String modify(Map<String, String> iRow) {
		// Instance types are migrated as connections, so the same statement builders serve both
		// objects and connections.
		return (mCurIsInstance ? "modify connection " : "modify bus ") + iRow.get("id");
	}

	/** Objects of the current type that carry its migration interface at the given step. */
	private List<Map<String, String>> queryMigrated(NTMigStep iStep, StringList iSelects) throws Exception {
		// "id" is inserted at the front of the caller's list, which modify and the step lambdas
		// then read from each row.
		iSelects.add(0, "id");
		return queryObjects("interface[" + mCurMigExt + "]==true AND attribute[" + mCurMigExt + ".V_MigStep]=="
				+ iStep.toInt(), iSelects);
	}

	/** Business objects, or connections for an instance type, that meet the condition and the filter. */
	private List<Map<String, String>> queryObjects(String iWhere, StringList iSelects) throws Exception {
		String where = iWhere + mAdditionalRequest;
		List<Map<String, String>> rows;
		if (mCurIsInstance) {
			RelationshipQuery query = new RelationshipQuery();
			query.setRelationshipType("*");
			query.setWhereExpression(where);
			// The iterator is drained into a list before the query is closed, so the rows stay
			// usable after close.
			rows = readRows(query.getIterator(mContext, iSelects, (short) 1000));
			query.close(mContext);
		} else {
			Query query = new Query();
			query.setBusinessObjectType("*");
			query.setWhereExpression(where);
			rows = readRows(query.getIterator(mContext, iSelects, (short) 1000));
			query.close(mContext);
		}
		return rows;
	}

	/** Objects that the case selects for the entry. */
	private List<Map<String, String>> queryCase(NTMigCase iCase, String iTypeName, NTMigEntry iEntry,
			String iInterface) throws Exception {
		// The case runs a connection request for instance types and a business object request
		// otherwise, and its queries are reset once all rows are read.
		List<Map<String, String>> rows = readRows(mCurIsInstance
				? iCase.runRequestForCustoTypeCO(mContext, true, iTypeName, iEntry, iInterface, false)
				: iCase.runRequestForCustoTypeBO(mContext, false, iTypeName, iEntry, iInterface, false));
		iCase.resetQueries(mContext);
		return rows;
	}

	private static List<Map<String, String>> readRows(Iterator<Map<String, String>> iIterator) {
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		while (iIterator.hasNext()) {
			// Each row is copied into a new HashMap, so callers can change rows without touching
			// the query result.
			rows.add(new HashMap<String, String>(iIterator.next()));
		}
		return rows;
	}

	/**
	 * Runs the statements of the rows in batches of -tsize objects, one transaction and one MQL file
	 * each, and stops at the -limit of the type or the -stopat time.
	 */
	private void runInBatches(String iTag, List<Map<String, String>> iRows, NTMigRowScript iRowScript)
			throws Exception {
		StringBuilder script = new StringBuilder();
		StringBuilder paths = new StringBuilder();
		int inBatch = 0;
		int batch = 0;
		Iterator<Map<String, String>> rows = iRows.iterator();
		// With tsize 1000, no limit and 2500 rows, batches _00001 and _00002 hold 1000 statements
		// and _00003 holds 500. With limit 1200, the second batch holds 200 and the loop ends.
		while (rows.hasNext() && (mLimit == 0 || mCurCount < mLimit)) {
			// The deadline is tested only when a batch is empty, so a started batch is always
			// finished and run.
			if (inBatch == 0 && stopTimeReached()) {
				return;
			}
			if (iRowScript.append(rows.next(), script, paths)) {
				++inBatch;
				++mCurCount;
			}
			// Flushes when the batch is full, when the rows run out or when the limit is reached;
			// a last row that returned false still flushes a pending batch.
			if (inBatch > 0 && (inBatch == mTSize || !rows.hasNext() || mCurCount == mLimit)) {
				runBatch(iTag + "_" + mFormatter.format(++batch), script.toString(), paths.toString());
				script.setLength(0);
				paths.setLength(0);
				inBatch = 0;
			}
		}
	}

	/** One transaction, unless the caller already has one open (DBDI), and one MQL file. */
	private void runBatch(String iTag, String iScript, String iPaths) throws Exception {
		// Contexts with a transaction already open keep it: the batch is neither committed nor
		// aborted here, and that is left to the code that opened it.
		boolean ownTransaction = !mContext.isTransactionActive();
		if (ownTransaction) {
			mContext.start(true);
		}
		try {
			runCommand(mContext, iTag, "", iScript, iPaths.isEmpty() ? null : iPaths);
		} catch (Exception e) {
			if (ownTransaction) {
				mContext.abort();
			}
			throw e;
		}
		if (ownTransaction) {
			// Commits only with -commit and outside check mode; otherwise every batch is rolled
			// back, so a run without -commit changes nothing.
			if (getRunCommand() && mCommit) {
				mContext.commit();
				trace(10, ">> Migrate: Yes commit done.");
			} else {
				mContext.abort();
				trace(10, ">> Migrate: No commit required");
			}
		}
	}

	private boolean stopTimeReached() {
		boolean stop = (mStopAt != null) && new Date().after(mStopAt);
		if (stop) {
			trace(10, getWarning() + "Stop time " + mStopAt + " reached: nothing more is migrated.");
		}
		return stop;
	}

	// ---------------------------------------------------------------------------------------------
	// Worker hand-out
	// ---------------------------------------------------------------------------------------------

	/** Moves the next -tsize keys into oBatch; false when none is left or the stop time has passed. */
	private <V> boolean nextBatch(Map<String, V> ioLeft, Map<String, V> oBatch) {
		// Keys are removed from ioLeft as they move, so each key goes to exactly one worker; with
		// tsize 1000 and 2500 keys, the calls yield 1000, 1000 and 500, then false.
		oBatch.clear();
		if (stopTimeReached()) {
			return false;
		}
		Iterator<Map.Entry<String, V>> it = ioLeft.entrySet().iterator();
		while (it.hasNext() && oBatch.size() < mTSize) {
			Map.Entry<String, V> entry = it.next();
			oBatch.put(entry.getKey(), entry.getValue());
			it.remove();
		}
		return !oBatch.isEmpty();
	}

	/** Paths of the NTMPath global file: "pathID,element,newType" lines. */
	public synchronized boolean getPathToUpdate(Map<String, ArrayList<NTMigPathInfo>> oPaths) throws Exception {
		if (mPathsToUpdate == null) {
			mPathsToUpdate = new LinkedHashMap<String, ArrayList<NTMigPathInfo>>();
			// The file is read once on the first call; lines without exactly three fields are
			// skipped, and elements are grouped by path id in file order.
			Scanner scanner = new Scanner(new FileReader(mScanner.getNTMPathGlobalFile(true, false)));
			try {
				while (scanner.hasNextLine()) {
					String[] fields = scanner.nextLine().trim().split(",");
					if (fields.length == 3) {
						ArrayList<NTMigPathInfo> elements = mPathsToUpdate.get(fields[0]);
						if (elements == null) {
							mPathsToUpdate.put(fields[0], elements = new ArrayList<NTMigPathInfo>());
						}
						elements.add(new NTMigPathInfo(fields[0], fields[1], fields[2]));
					}
				}
			} finally {
				scanner.close();
			}
		}
		return nextBatch(mPathsToUpdate, oPaths);
	}

	public synchronized boolean getOrphanPathToUpdate(Map<String, ArrayList<NTMigSQLResult>> oPaths) throws Exception {
		if (mOrphanPaths == null) {
			// Loaded once on the first call; later calls only hand out what is left.
			mOrphanPaths = getOrphanPathElements(mContext);
		}
		return nextBatch(mOrphanPaths, oPaths);
	}

	/** Exchange status objects without MigStatusExtension whose V_OID names no object: id to V_Custo. */
	public synchronized boolean getDanglingExchangeStatusQuery(Map<String, String> oExchangeStatus) throws Exception {
		if (mDanglingExchangeStatus == null) {
			mDanglingExchangeStatus = new LinkedHashMap<String, String>();
			Map<String, String> currentTypes = getCurrentTypes(mContext);
			String result = MqlUtil.mqlCommand(mContext, false, "temp query bus PLMExchangeStatusDS * * where "
					+ "'interface[MigStatusExtension]==false' select id attribute[PLMExchangeStatusDS.V_OID] "
					+ "attribute[PLMExchangeStatusDS.V_Custo] dump ,", true);
			for (String line : result.split("\n")) {
				// The -1 limit keeps trailing empty fields, so "id,pid," still has three fields
				// and is kept with an empty V_Custo.
				String[] fields = line.split(",", -1);
				// The V_OID value is compared with the physical ids of every current business
				// object and connection; an id that is missing there makes the status dangling.
				if (fields.length == 3 && !currentTypes.containsKey(fields[1])) {
					mDanglingExchangeStatus.put(fields[0], fields[2]);
				}
			}
		}
		return nextBatch(mDanglingExchangeStatus, oExchangeStatus);
	}

	public synchronized void setPathNotUpdated(Map<String, ArrayList<NTMigPathInfo>> iPaths) {
		mPathsNotUpdated.putAll(iPaths);
	}

	public synchronized void setOrphanPathNotUpdated(Map<String, ArrayList<NTMigSQLResult>> iPaths) {
		mOrphanPathsNotUpdated.putAll(iPaths);
	}

	public synchronized void setDanglingExchangeStatusNotUpdated(Map<String, String> iExchangeStatus) {
		mDanglingExchangeStatusNotUpdated.putAll(iExchangeStatus);
	}

	public synchronized void setReplugForbiddenPhysID(Map<String, String> iObjects) {
		mReplugForbiddenPhysID.putAll(iObjects);
	}

	/** Physical id to current type of every business object and connection. */
	private static Map<String, String> getCurrentTypes(Context iContext) throws Exception {
		Map<String, String> currentTypes = new HashMap<String, String>();
		// The bus and connection query outputs are joined into one text, and only lines with
		// exactly two fields, physical id and type, are kept.
		String result = MqlUtil.mqlCommand(iContext, false, "temp query bus * * * select physicalid type dump ,", true)
				+ "\n" + MqlUtil.mqlCommand(iContext, false, "query connection type * select physicalid type dump ,", true);
		for (String line : result.split("\n")) {
			String[] fields = line.split(",");
			if (fields.length == 2) {
				currentTypes.put(fields[0], fields[1]);
			}
		}
		return currentTypes;
	}

	/**
	 * Path elements whose stored type differs from the current type of their object, or whose object
	 * is gone, by path id.
	 */
	private static Map<String, ArrayList<NTMigSQLResult>> getOrphanPathElements(Context iContext) throws Exception {
		Map<String, String> currentTypes = getCurrentTypes(iContext);
		Map<String, ArrayList<NTMigSQLResult>> orphans = new LinkedHashMap<String, ArrayList<NTMigSQLResult>>();
		for (String line : MqlUtil.mqlCommand(iContext, false, "query path element *", true).split("\n")) {
			String[] fields = line.split(",");
			// Fields 3 and 4 are the object id and the stored type; an id with no current object
			// gives null, the equals test fails and the element is kept as an orphan, grouped
			// under the path id in field 1.
			if (fields.length == 5 && !fields[4].equals(currentTypes.get(fields[3]))) {
				ArrayList<NTMigSQLResult> elements = orphans.get(fields[1]);
				if (elements == null) {
					orphans.put(fields[1], elements = new ArrayList<NTMigSQLResult>());
				}
				elements.add(new NTMigSQLResult(fields[0], fields[1], fields[2], fields[3], fields[4]));
			}
		}
		return orphans;
	}

	/** Lists the orphan path elements and throws when there is one. */
	public static void testOrphan(Context iContext) throws Exception {
		int count = 0;
		for (ArrayList<NTMigSQLResult> elements : getOrphanPathElements(iContext).values()) {
			for (NTMigSQLResult element : elements) {
				trace(10, "Orphan path element: path '" + element.getPathID() + "' element " + element.getElemNum()
						+ " (" + element.getBoType() + " " + element.getPhysID() + ") stored type '" + element.getType() + "'");
				++count;
			}
		}
		// Every orphan is traced before the exception, so the log lists them all even though the
		// call fails.
		if (count > 0) {
			throw new Exception(getError() + count + " orphan path element(s) found.");
		}
		trace(10, "No orphan path element found.");
	}
}
