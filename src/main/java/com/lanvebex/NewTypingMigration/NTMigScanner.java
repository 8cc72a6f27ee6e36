package com.lanvebex.NewTypingMigration;

import com.lanvebex.vplmcoredictionaryinterfaces.IVPLMCoreDictionary;
import com.lanvebex.vplmcoredictionaryinterfaces.IVPLMCoreDictionaryAttribute;
import com.lanvebex.vplmcoredictionaryinterfaces.IVPLMCoreDictionaryExtensionType;
import com.lanvebex.vplmcoredictionaryinterfaces.IVPLMCoreDictionaryModeler;
import com.lanvebex.vplmcoredictionaryinterfaces.IVPLMCoreDictionaryType;
import com.matrixone.apps.domain.util.MqlUtil;
import com.matrixone.jsystem.util.Sys;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.lang.management.ManagementFactory;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;

import matrix.db.Context;

public class NTMigScanner
{
  /**
   * Database context used by queries and dictionary type lookups that take no context argument.
   */
  protected Context            mContext                   = null;
  /**
   * Dictionary taken from the manager in the constructor; every type, extension and discipline
   * lookup goes through it.
   */
  protected IVPLMCoreDictionary mDico                      = null;
  /**
   * Custo type names starting with this prefix take the RCE path in generateFileFromType, where
   * attribute names come from a database print rather than from the dictionary.
   */
  protected String             mRacePrefix                = "ENOST";

  /**
   * Set only after a complete read of the reference file; while it is true, scanReferenceFile
   * returns at once without reading again.
   */
  protected boolean            mScanned                   = false;
  protected NTMigManager       mManager                   = null;
  /**
   * Reference file path; when empty, scanReferenceFile picks a default resource name and stores it
   * here.
   */
  protected String             mRefFileName               = "";
  protected InputStream        mRefFileInputStream        = null;
  /**
   * Root output directory; getFilesDirectory creates it on first use and appends the file
   * separator, and that trailing separator is what marks it as initialised.
   */
  protected String             mFilesDirectory            = "";                               // Lazy
  /**
   * MqlFiles subdirectory of the root, built on the first call of getMqlFilesDirectory; the
   * trailing separator marks it as ready.
   */
  protected String             mMqlDirectory              = "";                               // Lazy
  protected String             mMqlFileExt                = ".mql";
  /**
   * Timestamp of the last MQL file written; writeToNTMPathFile reuses it so an .ntmpath file gets
   * the same name prefix as the MQL file written just before it.
   */
  protected Date               mWriteDate                 = null;

  /**
   * NTMPathFiles subdirectory, built lazily in the same way as the MqlFiles one.
   */
  protected String             mNTMPathDirectory          = "";                               // Lazy
  protected String             mNTMPathFileExt            = ".ntmpath";

  /**
   * Per-type object count CSV, opened once by generateCustoFilesFromTypes and appended to by
   * getNumOfBusinessObjectsFor, so it must be open before that method runs.
   */
  protected FileWriter         mFileObjectsToMigrate      = null;
  protected String             mFileObjectsToMigrateName  = "";

  /**
   * Running totals written at the end of the count file; the All counter always equals the
   * business object counter plus the instance counter.
   */
  protected int                mNumObjectsToMigrateAll    = 0;
  protected int                mNumObjectsToMigrateAllBO  = 0;

  protected int                mNumObjectsToMigrateAllInstance = 0;

  /**
   * Writer and file of the last .ntmpath file written, kept so that deleteNTMPathFile can remove
   * it.
   */
  protected FileWriter         mNTMPathFileWriter         = null;
  protected File               mNTMPathFile               = null;
  /**
   * Path of the concatenated NTMPath file; set on the first call of getNTMPathGlobalFile, after
   * which later calls return it unchanged.
   */
  protected String             mNTMPathGlobalFile         = "";                               // Lazy
  /**
   * Column separator for both the reference file and the generated mapping CSV files.
   */
  protected String             mSeparator                 = ",";
  /**
   * Reference entries keyed by modeler type, then by type name; a later entry with the same
   * modeler type and type name replaces the earlier one.
   */
  protected Map<String, Map<String, NTMigEntry>> mMapEntry = new HashMap<>();
  /**
   * Reference entries keyed by their reference-file line number as a string; filled directly when
   * the file is scanned with iForThisProject false, otherwise rebuilt from mMapEntry by
   * retrieveEntryFrom.
   */
  protected Map<String, NTMigEntry>  mMapEntryNum           = new HashMap<>();
  /**
   * Custo types by name; stays null until retrieveCustoTypes loads it, which happens only once per
   * instance.
   */
  protected Map<String, IVPLMCoreDictionaryType> mMapCustoTypes = null;
  /**
   * Maps a custo discipline to its secondary discipline value: the extension input after a leading
   * '!' or, failing that, the discipline itself.
   */
  protected Map<String, String>      mMapSecondaryDiscipline       = new HashMap<>();
  /**
   * Modeler names read from the DS Samples resource list, used as a set whose values are only the
   * marker "1".
   */
  protected Map<String, String>      mMapDSSamples                 = new HashMap<>();
  /**
   * Custo type names whose modeler is listed in mMapDSSamples; generateFileFromType asks the
   * manager to create an extension for each of these.
   */
  protected Map<String, String>      mMapDSSamplesTypes            = new HashMap<>();

  /**
   * Values are plain attribute names from the header of that mapping file; getAttributesMapping
   * and getTypeAttributes share this cache, so each header is parsed at most once.
   */
  protected Map<String, List<String>> mMapListOriginAttr   = new HashMap<>();                 // The key is the name of the
                                                                                               // mapping file.

  protected List<String>                    mListNewExt     = new ArrayList<>();
  /**
   * Raw '|'-separated reference-file line numbers of the new extension entries;
   * setNewExtDataMembers sets it together with mListNewExt, which holds those entries' type names.
   */
  protected String                          mNewExtEntries  = "";
  /**
   * Name, without .csv, of the mapping file that getAttributesMapping and getExtensionToAdd read;
   * with memory attributes it also prefixes the origin attribute names.
   */
  protected String                          mMigratedType   = "";                              // Set Lazy
  protected DecimalFormat                   mFormatter      = new DecimalFormat("00000");
  /**
   * When true, isGeneratingAllCsv skips the database existence checks, so every custo type and
   * discipline is written.
   */
  protected boolean                         mGenerateAllCsv = false;
  /**
   * Prefix for generated file names: the process id is spliced into the pattern after the quoted
   * literal 'PID-', and SimpleDateFormat copies the digits as they are since digits are not
   * pattern letters; for process 4321 names start with PID-4321_ followed by date, time with
   * milliseconds and a closing underscore.
   */
  protected DateFormat                      mDateFormat     =
      new SimpleDateFormat("'PID-'" + getCurrentProcessID() + "_yyyy-MM-dd_HH-mm-ss.SSS_");
  /**
   * Passed to MqlUtil.mqlCommand whenever a script file is run, including the discipline queries.
   */
  protected boolean                         mRunCommandAsSuperUser = false;

  protected String newline       = System.getProperty("line.separator");
  protected String fileSeparator = System.getProperty("file.separator");

  /**
   * Set when NTMigUseBlankAsDefaultAttValue exists in the environment, whatever its value;
   * generated mapping CSVs then leave standard attribute targets blank, which maps them to
   * nothing, instead of writing #same#.
   */
  private boolean bUseBlankAsDefaultAttValue = (Sys.getEnv("NTMigUseBlankAsDefaultAttValue") != null);

  /**
   * When set, a target attribute that no type or extension owns is mapped to nothing instead of
   * aborting; setNotErrorOnNotMappedCustoAttribute can change it later.
   */
  private boolean bNotErrorOnNotMappedCustoAttribute = (Sys.getEnv("NTMigNotErrorOnNotMappedCustoAttribute") != null);

  /**
   * When set, writeToNTMPathGlobalFile returns without touching the global file.
   */
  private boolean bNotOverwriteNTMPathGlobalFile = (Sys.getEnv("NTMigNotOverwriteNTMPathGlobalFile") != null);
  
  /**
   * When set, writeToSQLResultFile returns without writing.
   */
  private boolean bNotOverwriteSQLResultFile = (Sys.getEnv("NTMigNotOverwriteSQLResultFile") != null);

	/**
	 * When set, canFixRangeValue accepts every attribute name, so range defaults are looked up for
	 * all attributes and not only for E_XParamStr ones.
	 */
	private boolean mFixRangeDefaultValue = (Sys.getEnv("NTMigFixRangeDefaultValue") != null);


  // List of specific types
  //
  private static final Map<String, String> mMapV1TypesToAdd = new HashMap<>();

  /**
   * Types outside the custo modelers that are still processed like custo types;
   * getModelerTypeNameOf treats each as its own modeler type, and only the keys matter.
   */
  static
  {
    mMapV1TypesToAdd.put("CATComponentsFamilyReference", "1");
    mMapV1TypesToAdd.put("CATMCXMechanicalConnection", "1");
    mMapV1TypesToAdd.put("CATMatConnection", "1");
    mMapV1TypesToAdd.put("CATMatPort", "1");
    mMapV1TypesToAdd.put("CATSysBehaviorLibReference", "1");
    mMapV1TypesToAdd.put("CATSysBehaviorLibRepReference", "1");
    mMapV1TypesToAdd.put("DELAsmProcessCanUseCnx", "1");
    mMapV1TypesToAdd.put("DELFmiProcessPrerequisitePort", "1");
    mMapV1TypesToAdd.put("DELLmiCandidateResourcesCnx", "1");
    mMapV1TypesToAdd.put("DELLmiDocRepReference", "1");
    mMapV1TypesToAdd.put("PLMDELCnx", "1");
    mMapV1TypesToAdd.put("PLMDELImplCnx", "1");
    mMapV1TypesToAdd.put("PLMDELProdSysImplCnx", "1");
    mMapV1TypesToAdd.put("DMUValidationReviewRepReference", "1");
    mMapV1TypesToAdd.put("PLMDocConnection", "1");
    mMapV1TypesToAdd.put("PLMEnsGrouping", "1");
    mMapV1TypesToAdd.put("EnsFilter", "1");
    mMapV1TypesToAdd.put("EnsSpecification", "1");
    mMapV1TypesToAdd.put("EnsTechnologicalTable", "1");
    mMapV1TypesToAdd.put("PLMFluidSysPortSize", "1");
    mMapV1TypesToAdd.put("PLMHistoLinkCnx", "1");
    mMapV1TypesToAdd.put("PLMWspFavoriteNavigation", "1");
    mMapV1TypesToAdd.put("RFLVPMLogicalInterfaceRepReference", "1");
    mMapV1TypesToAdd.put("SIMObjSimulationCategoryReference", "1");
    mMapV1TypesToAdd.put("SIMObjSimulationV5RepReferenceGeneric", "1");
    mMapV1TypesToAdd.put("VPMCfgApplicability", "1");
  }

  // Alias types and the type they stand for
  //
  private static final Map<String, String>          mMapAliasTypes               = new HashMap<>();

  /**
   * Alias names that may appear in mapping files; getAliasType and checkParent resolve them to the
   * real type.
   */
  static
  {
	  mMapAliasTypes.put("NTMigAliasType_VPMReference_WeldBeadFastener", "VPMReference");
  }

  /**
   * Special migration values whose reference-file entries scanReferenceFile drops instead of
   * storing.
   */
  private static final Map<NTMigAccessUtil.NTMigSpecialMigration, String> mMapUselessSpecialMigration  = new HashMap<>();

  static
  {
	  mMapUselessSpecialMigration.put(NTMigAccessUtil.NTMigSpecialMigration.UNDEFINED, "1");
	  mMapUselessSpecialMigration.put(NTMigAccessUtil.NTMigSpecialMigration.FAILURE, "1");
	  mMapUselessSpecialMigration.put(NTMigAccessUtil.NTMigSpecialMigration.IGNORE, "1");
  }

  /**
   * Keeps the context, reference file name and manager, and takes the files directory and the
   * dictionary from the manager; the dictionary is read from the manager unconditionally, so
   * iManager must not be null.
   */
  public NTMigScanner(Context iContext, String iRefFileName, NTMigManager iManager)
  {
    mContext = iContext;
    mRefFileName = iRefFileName;
    mManager = iManager;

    if (mManager != null) {
      // Stored as given; this class's getFilesDirectory later appends the separator and creates
      // the directory on first use.
      mFilesDirectory = mManager.getFilesDirectory(false);
    }

    mDico = mManager.getDictionary();

  }

  /**
   * Null when no entry of that modeler type was scanned.
   */
  private Map<String, NTMigEntry> getModelerTypeMap(String iModelerType)
  {
    return mMapEntry.get(iModelerType);
  }

  /**
   * Returns a list of rce attributes which are not hidden for the given rce type or instance
   * 
   * @param iContext
   * @param iRceObjectType
   * @return
   * @throws Exception
   */
  private ArrayList<String> getRACENotHiddenAttributes(Context iContext, String iRceObjectType) throws Exception
  {
    // A null or empty type name, or an empty print result, gives an empty list.
    ArrayList<String> nonHiddenAttributes = new ArrayList<String>();

    if ((iRceObjectType != null) && (!iRceObjectType.isEmpty())) {
      String commandPrintName = "";
      // Instance types live as relationships in the database, so their attribute flags are read
      // with print rel; every other type is read with print type.
      if (isAnInstance(iRceObjectType)) {
        commandPrintName = "print rel ";
      } else {
        commandPrintName = "print type ";
      }

      String commandLine = commandPrintName + iRceObjectType + " select immediateattribute.hidden;";
      String res = MqlUtil.mqlCommand(iContext, false, commandLine, false);
      if ((res != null) && (!res.isEmpty())) {
        StringTokenizer st = new StringTokenizer(res, "\n");
        String nextToken = "";

        // ignore line containing the requested object type
        if (st.hasMoreElements()) {
          // The first output line names the printed object and carries no attribute flag.
          st.nextToken();
        }

        while (st.hasMoreElements()) {
          nextToken = st.nextToken();

          // Each remaining line is split on '='; a line of the form X[name]... = FALSE yields the
          // text between its first '[' and first ']', e.g. name, and lines whose flag is anything
          // other than FALSE are skipped.
          String[] splittedToken = nextToken.split("=");

          if (splittedToken[1].trim().equals("FALSE")) {
            String immediateAttribute = splittedToken[0];
            nonHiddenAttributes.add(immediateAttribute.substring(immediateAttribute.indexOf("[") + 1,
                                                                 immediateAttribute.indexOf("]")));
          }
        }
      }
    }

    return nonHiddenAttributes;
  }

  /**
   * Stores an entry in mMapEntry under its modeler type and type name when iForThisProject is
   * true, otherwise only in mMapEntryNum under its line number. Entries with a null or empty
   * modeler type are dropped in the first mode. For secondary-discipline entries it also records
   * discipline to secondary value: discipline D1 with extension input '!D2' maps D1 to D2, and any
   * other input maps D1 to D1.
   */
  private void addNewEntry(NTMigEntry iEntry, boolean iForThisProject)
  {
    if (iEntry != null) {

      if (iForThisProject) {

        String modelerType = iEntry.getModelerType();
        if ((modelerType != null) && (!modelerType.isEmpty())) {

          // Entries with the same modeler type and type name overwrite each other, so the last
          // such row of the reference file wins.
          Map<String, NTMigEntry> modelerTypeMap = mMapEntry.get(modelerType);
          if (modelerTypeMap != null) {
            modelerTypeMap.put(iEntry.getTypeName(), iEntry);
          } else {
            modelerTypeMap = new HashMap<>();
            modelerTypeMap.put(iEntry.getTypeName(), iEntry);
            mMapEntry.put(modelerType, modelerTypeMap);
          }

          // Initialize mMapSecondaryDiscipline from Reference file
          //
          if (iEntry.isSecondaryDiscipline()) {

            final String discipline      = iEntry.getDisciplineValue();
            final String extensionInput  = iEntry.getExtensionInput();
            // Only a leading '!' marks an explicit secondary discipline; the '!' itself is cut off
            // before storing.
            final String secondaryDiscValue = ((extensionInput != null) && (extensionInput.startsWith("!"))) ? extensionInput.substring(1)
                                                                                                             : discipline;

            mMapSecondaryDiscipline.put(discipline, secondaryDiscValue);
          }

        }
         
      } else {
        // Entries indexed by their line number in the Reference file
        //
        mMapEntryNum.put(String.valueOf(iEntry.getLineNumber()), iEntry);
      }
    }

  }

  /**
   * Builds the custo type map once and returns the same map on later calls. It loads the DS
   * Samples modeler list first, because types of those modelers are recorded in mMapDSSamplesTypes
   * while the custo modelers are walked. A type is kept only if isTypeOfBusinessObject accepts it,
   * which costs one database query per type unless all CSVs are generated. The V1 types are then
   * looked up by name under the same rule, and a name the dictionary lacks is only traced.
   */
  public Map<String, IVPLMCoreDictionaryType> retrieveCustoTypes() throws Exception
  {
    if (mMapCustoTypes == null)
    {
      // Assigned before loading, so a later call returns this map at once even if loading below
      // throws part way.
      mMapCustoTypes = new ConcurrentHashMap<>();

      // Load the DS Samples modeler names
      //
      scanDSSamplesFile();

      List<IVPLMCoreDictionaryModeler> listModelers = mDico.getModelers();

      IVPLMCoreDictionaryModeler modeler       = null;
      List<IVPLMCoreDictionaryType> listTypes  = null;
      String                      typeName     = "";

      for (int ii = 0; ii < listModelers.size(); ++ii) {

        modeler = listModelers.get(ii);

        // only custo modeler
        //
        if ((modeler != null) && (modeler.isCustoModeler())) {

          String modelerName = modeler.getName();

          listTypes = modeler.getTypes();

          for (int jj = 0; jj < listTypes.size(); ++jj) {

            IVPLMCoreDictionaryType objectType = listTypes.get(jj);
            typeName = objectType.getName();

            //
            // No need to take other object types than Business Object
            //
            if (isTypeOfBusinessObject(typeName)) {

              // Keyed by the dictionary name, which is the key generateCustoFilesFromTypes later
              // uses to pick types.
              mMapCustoTypes.put(typeName, objectType);

              // Remember the types whose modeler is a DS Samples modeler
              //
              if (mMapDSSamples.get(modelerName) != null) {
                mMapDSSamplesTypes.put(typeName, "1");
              }
            }
          }

        }
      }

      // Add the specific types which are not custo types
      //
      for (String v1TypeName : mMapV1TypesToAdd.keySet()) {

        // The V1 types pass through the same existence check as custo types before the dictionary
        // lookup.
        if (isTypeOfBusinessObject(v1TypeName)) {

          IVPLMCoreDictionaryType objectType = mDico.getType(mContext, v1TypeName);

          if (objectType != null) {
            mMapCustoTypes.put(objectType.getName(), objectType);
          } else {
            NTMigAccessUtil.trace(10,
                                  "retrieveCustoTypes: " + NTMigManager.getWarning() + "'" + v1TypeName
                                      + "' Custo type not found !!!");
          }

        }
      }
    }

    return mMapCustoTypes;
  }

  /**
   * Returns the static map itself, so a change made through it is seen by every instance.
   */
  public Map<String, String> getV1TypesToAdd()
  {
    return mMapV1TypesToAdd;
  }

  /**
   * Looks the name up in the dictionary; a name the dictionary does not know is reported as not an
   * instance.
   */
  public boolean isAnInstance(String iTypeName)
  {
    return isAnInstance(mDico.getType(mContext, iTypeName));
  }

  /**
   * Only the PLMCoreInstance and PLMCoreRepInstance core types count as instances; callers query
   * connections for these instead of business objects.
   */
  public boolean isAnInstance(IVPLMCoreDictionaryType objectType)
  {
    boolean bInstance = false;

    if (objectType != null) {
      String coreType = objectType.getCoreType();

      if (coreType.equals("PLMCoreInstance") || coreType.equals("PLMCoreRepInstance")) {
        bInstance = true;
      }
    }

    return bInstance;
  }

  /**
   * Maps a type to the NotMigrated placeholder type of its core type, e.g. a type whose core type
   * is PLMCoreRepReference gives NotMigratedRepReference. Names already starting with NotMigrated,
   * and names unknown to the dictionary, give an empty string, the latter with a trace; a core
   * type outside the six listed throws. The custo map is read first, so retrieveCustoTypes must
   * have run.
   */
  String getNotMigratedType(String iTypeName, boolean iAddPrefix) throws Exception
  {
    String prefixType = "";
    if ((iTypeName == null) || (iTypeName.isEmpty())) {
      throw new Exception("getNotMigratedType: String argument must not be null or empty.");
    }
    String typeName = iTypeName;

    String retVal = "";
    if (!typeName.startsWith("NotMigrated")) {
      
      // The custo map is consulted first and the dictionary only on a miss.
      IVPLMCoreDictionaryType objectType = mMapCustoTypes.get(typeName);
      if ((objectType == null) && (mDico != null)) {
          objectType = mDico.getType(mContext, typeName);
      }

      if (objectType != null) {
        String coreType = objectType.getCoreType();

        if (coreType.equals("PLMCoreReference")) {
           retVal += "NotMigratedReference";
        } else if (coreType.equals("PLMCoreRepReference")) {
          retVal += "NotMigratedRepReference";
        } else if (coreType.equals("PLMCoreInstance")) {
          retVal += "NotMigratedInstance";
        } else if (coreType.equals("PLMCoreRepInstance")) {
          retVal += "NotMigratedRepInstance";
        } else if (coreType.equals("PLMConnection")) {
          retVal += "NotMigratedConnection";
        } else if (coreType.equals("PLMPort")) {
          retVal += "NotMigratedPort";
        } else {
          throw new Exception("getNotMigratedType: Unknown object type '" + coreType + "'");
        }

        if (iAddPrefix) {
          retVal = prefixType + retVal;
        }

      } else {
        NTMigAccessUtil.trace(10,
                              "getNotMigratedType: " + NTMigManager.getWarning() + "Type '" + iTypeName + "' is unknown on the dictionary.");
      }
    }

    return retVal;
  }

  /**
   * Counts the objects of one type with an MQL eval, connections for instance types and business
   * objects otherwise, adds the count to the matching running total and appends a
   * 'type,nature,count' row to the count file. mFileObjectsToMigrate must already be open. E.g. 12
   * objects of a reference type T add 12 to both the business object and overall totals and write
   * 'T,Business Object,12'.
   */
  public int getNumOfBusinessObjectsFor(String iTypeName) throws Exception
  {
    String query = "";
    String nature = "";

    final boolean isAnInstance = this.isAnInstance(iTypeName);

    if (isAnInstance) {
      // The type name is placed inside the where clause as it is, without quotes.
      query = "eval expr 'count TRUE' on query connection type * where 'type==" + iTypeName + "';";
      nature = "Connection";
    } else {
      query = "eval expr 'count TRUE' on temp query bus * * * where 'type==" + iTypeName + "';";
      nature = "Business Object";
    }

    String queryResult = MqlUtil.mqlCommand(mContext, false, query, true);

    NTMigAccessUtil.trace(10, "Number of BO for type '" + iTypeName + "' = " + queryResult);

    // The eval output is parsed as a plain integer; any other output makes this throw
    // NumberFormatException before any counter changes.
    int result = Integer.valueOf(queryResult);

    this.mNumObjectsToMigrateAll += result;

    if (isAnInstance)
    {
      this.mNumObjectsToMigrateAllInstance += result;
    }
    else
    {
      this.mNumObjectsToMigrateAllBO += result;
    }

    String line = iTypeName + "," + nature + "," + result + this.newline;

    this.mFileObjectsToMigrate.write(line);

    return result;
  }

  /**
   * Applies the same filter to every scanned modeler type and concatenates the results, in the key
   * order of the HashMap, which is not defined.
   */
  public ArrayList<NTMigEntry> retrieveEntriesFrom(NTMigAccessUtil.NTMigColReference iCol, NTMigAccessUtil.NTMigOperator iOperator, String iValue) throws Exception
  {
    ArrayList<NTMigEntry> resultArray = new ArrayList<>();

    Set<String> keySet = mMapEntry.keySet();
    Iterator<String> iter = keySet.iterator();

    String modelerType = "";
    while (iter.hasNext()) {
      modelerType = iter.next();
      resultArray.addAll(retrieveEntriesFrom(modelerType, iCol, iOperator, iValue));
    }

    return resultArray;
  }

  /**
   * Returns the entries of one modeler type: all of them when iCol is null, otherwise those whose
   * compliesWith accepts the column, operator and value. An unknown modeler type gives an empty
   * list.
   */
  public ArrayList<NTMigEntry> retrieveEntriesFrom(String      iModelerType,
                                                   NTMigAccessUtil.NTMigColReference iCol,
                                                   NTMigAccessUtil.NTMigOperator iOperator,
                                                   String      iValue) throws Exception
  {
    ArrayList<NTMigEntry> resultArray = new ArrayList<>();

    Map<String, NTMigEntry> modelerTypeMap = getModelerTypeMap(iModelerType);
    if (modelerTypeMap != null) {
      // Copied into a list so the filter works on a snapshot of the values.
      ArrayList<NTMigEntry> entries = new ArrayList<>(modelerTypeMap.values());

      // if no column is given then we take all the entries
      if (iCol == null) {
        resultArray.addAll(entries);
      } else {
        NTMigEntry entry = null;
        for (int ii = 0; ii < entries.size(); ii++) {
          entry = entries.get(ii);
          if (entry.compliesWith(iCol, iOperator, iValue)) {
            resultArray.add(entry);
          }
        }
      }

    }
    return resultArray;
  }

  public NTMigEntry retrieveEntryFrom(int iLineNumber) throws Exception
  {
    if (mMapEntryNum.isEmpty()) {
      ArrayList<String> listModelerTypes = new ArrayList<>(mMapEntry.keySet());

      for (String aModelerType : listModelerTypes) {
        Map<String, NTMigEntry> modelerTypeMap = getModelerTypeMap(aModelerType);
        if (modelerTypeMap != null) {
          Collection<NTMigEntry> collection = modelerTypeMap.values();
          for (NTMigEntry entry : collection) {
            mMapEntryNum.put(String.valueOf(entry.getLineNumber()), entry);
          }
        }
      }
    }

    return mMapEntryNum.get(String.valueOf(iLineNumber));
  }

  /**
   * Writes to a csv file the BeadFastener and SpotFastener objects whose attribute V_usage is empty.
   * 
   * @param iContext
   * @return bFound = true if such objects exits, false otherwise.
   * @throws Exception
   */
  public boolean generateFileForNotUpgradedFastenerObjects(Context iContext) throws Exception
  {
    boolean bFound = false;

    // Always written to NTMigNotUpgradedFastenerObjects.csv in the files directory, replacing any
    // earlier file; the header is written even when nothing is found.
    String directory = getFilesDirectory();
    String baseName = directory + "NTMigNotUpgradedFastenerObjects";

    String fullName = baseName + ".csv";
    FileWriter fileResultWriter = new FileWriter(fullName);
    fileResultWriter.write("Id,Type,V_discipline" + newline);

    try {

      // The select order matters: the id comes last for each object, so the discipline and type
      // read before it are complete when the row is written.
      String cmd = "temp query bus * * * where '(attribute[V_discipline]==BeadFastener" + " OR attribute[V_discipline]==SpotFastener) "
          + "AND attribute[V_usage]==\"\"' select attribute[V_discipline] type id;";

      String queryResult = MqlUtil.mqlCommand(mContext, false, cmd, true);

      if ((queryResult != null) && (!queryResult.isEmpty())) {

        final String TYPE_HEADER = "type =";
        String boType = "";
        final int TYPE_HEADER_LENGTH = TYPE_HEADER.length();

        final String ID_HEADER = "id =";
        final int ID_HEADER_LENGTH = ID_HEADER.length();
        String boId = "";

        final String DISCIPLINE_HEADER = ".V_discipline] =";
        String boDiscipline = "";

        String token = "";

        StringTokenizer st = new StringTokenizer(queryResult, "\n");
        while (st.hasMoreTokens()) {
          token = st.nextToken().trim();

          // Lines are recognised by content: the discipline line by its attribute suffix, the
          // others by their 'type =' and 'id =' prefixes; each value is the text after the header.
          if (token.contains(DISCIPLINE_HEADER)) {

            boDiscipline = token.substring(token.indexOf("=") + 1);

          } else if (token.startsWith(TYPE_HEADER)) {

            boType = token.substring(TYPE_HEADER_LENGTH);

          } else if (token.startsWith(ID_HEADER)) {

            boId = token.substring(ID_HEADER_LENGTH);

            // A row is written only for a non-empty id, and that is also the only case that makes
            // the method return true.
            if (!boId.isEmpty()) {
              // we found a bo
              bFound = true;

              String line = boId + "," + boType + "," + boDiscipline + newline;
              fileResultWriter.write(line);
            }
          } else {
            // Any other line clears the collected values, so a value read for one object cannot be
            // written with the next.
            boId = "";
            boType = "";
            boDiscipline = "";
            token = "";
          }
        }
      }
    } finally {
      fileResultWriter.close();
    }

    return bFound;
  }

  /**
   * Writes the mapping template <files>/<type>.csv for one custo type and returns MQL text that
   * creates DS Samples extensions, or an empty string. It records the type's object count, builds
   * the origin attribute list with default targets, then writes one row per reference entry of the
   * type's modeler and per candidate discipline. Rows are collected, sorted as strings and written
   * after the header. A null type, or a modeler without entries, writes no mapping file.
   */
  public String generateFileFromType(Context iContext, IVPLMCoreDictionaryType customType) throws Exception
  {
    String strToEval = "";

    if (customType != null) {

      final boolean bSortedOutput = true;

      final String customTypeName = customType.getName();

      NTMigAccessUtil.trace(10, "%%%> Begin Processing custo type '" + customTypeName + "'");

      // Counted before the entry check, so types without reference entries still appear in the
      // count file.
      getNumOfBusinessObjectsFor(customTypeName);

      String modelerType = getModelerTypeNameOf(customType);

      ArrayList<NTMigEntry> listEntries = retrieveEntriesFrom(modelerType, null, null, null);

      if (listEntries != null && !listEntries.isEmpty()) {

        List<IVPLMCoreDictionaryAttribute> listAttr = new ArrayList<>();
        ArrayList<String> listAttOrigin = new ArrayList<>();
        ArrayList<String> listAttrTarget = new ArrayList<>();
        String extForSubType = "";

        // RCE types: the columns are the non-hidden immediate attributes in the database, and some
        // get fixed targets: E_fromExternalId to V_fromExternalID, E_versionComment to
        // V_versionComment with the 'E_' cut off, E_shortDesc and (on
        // ENOSTSimulationGenericRepReferenceDS only) E_experimentStatus to blank, and any other
        // name to itself.
        if (customTypeName.startsWith(mRacePrefix)) {

          //
          // rce type
          //
          listAttOrigin.addAll(getRACENotHiddenAttributes(iContext, customTypeName));

          ArrayList<String> listXparams = new ArrayList<>();
          for (String attOrigin : listAttOrigin) {

            if (attOrigin.equals("E_fromExternalId")) {

              listAttrTarget.add("V_fromExternalID");

            } else if (attOrigin.equals("E_experimentStatus")) {
              if (customTypeName.equals("ENOSTSimulationGenericRepReferenceDS")) {
                listAttrTarget.add("");
              } else {
                listAttrTarget.add("V_experimentStatus");
              }
            } else if (attOrigin.equals("E_shortDesc")) {
              listAttrTarget.add("");
            } else if (attOrigin.equals("E_versionComment")) {
              listAttrTarget.add("V_" + attOrigin.substring(2));
            } else {
              listAttrTarget.add(attOrigin);
              // E_XParam attributes are also collected so that an extension name is chosen for
              // them below.
              if (attOrigin.startsWith("E_XParam")) {
                listXparams.add(attOrigin);
              }
            }

          } // end: for (String attOrigin : listAttOrigin)

          // Gives XP_VPMReference_Ext or XP_VPMRepReference_Ext when any E_XParam attribute exists
          // and an empty extension column otherwise.
          extForSubType = addAttributeOnRaceExtension(iContext, modelerType, customTypeName, listXparams);

        } else {

          //
          // standard type
          //
          String defaultValueForAttribute = "#same#";
          // '#same#' tells getAttributesMapping to keep the origin attribute name, whereas a blank
          // cell leaves the attribute unmapped.
          if (bUseBlankAsDefaultAttValue) {
            defaultValueForAttribute = "";
          }

          // Every attribute that getAttributes(false) returns becomes one origin column, with the
          // default target in the matching position.
          listAttr.addAll(customType.getAttributes(false));

          for (IVPLMCoreDictionaryAttribute iVPLMCoreDictionaryAttribute : listAttr) {
            listAttOrigin.add(iVPLMCoreDictionaryAttribute.getName());
            listAttrTarget.add(defaultValueForAttribute);
          }

          // Types of DS Samples modelers get their extension created
          //
          if (mMapDSSamplesTypes.get(customTypeName) != null) {
            ArrayList<String> listXparams = new ArrayList<>();
            // The MQL returned by the manager is appended to the result, and the extension column
            // takes the first name it puts into listXparams, so the call must add at least one
            // name.
            strToEval += mManager.createDSSampleExtension(iContext, modelerType, customTypeName, listAttOrigin, listXparams);
            extForSubType = listXparams.get(0);
          }
        }

        // The file is replaced on every run.
        final String baseName = getFilesDirectory() + customTypeName;

        final String fullName = baseName + ".csv";
        final FileWriter fileResultWriter = new FileWriter(fullName);

        final List<String>   listSortingOutput = new ArrayList<>();
        // The five fixed columns come before the attribute columns; the readers locate them
        // through NTMigColCustoFile positions.
        final String         headerTitle       = "Type Name,Comment,Custo Discipline,Target Type,Target Extension,";
        StringBuilder        sb                = new StringBuilder(headerTitle);

        // Header attribute columns keep the order of listAttOrigin, which is also the order of the
        // target cells in each row.
        for (String tmpStr : listAttOrigin) {
          sb.append(tmpStr).append(",");
        }
        // remove last ","
        if (sb.toString().endsWith(",")) {
          sb.deleteCharAt(sb.length() - 1);
        }
        sb.append(newline);
        fileResultWriter.write(sb.toString());

        String typeName = "";
        String targetType_old = "";
        String discipline_old = "";
        String entryModelerType = "";

        // All the possible disciplines of the custo type object class modeler which
        // appear in Ref File
        //
        List<String> disciplineListForObjectFromRefFile = new ArrayList<>();

        // All the possible disciplines of the custo type object class modeler
        //
        final List<String> disciplineListForObject = new ArrayList<>();

        // Candidate disciplines: all custo disciplines of the modeler, narrowed to those used by
        // existing objects of this type unless all CSVs are generated.
        disciplineListForObject.addAll(mDico.getCustoDisciplineNames(modelerType));

        getCustoDisciplineWithBusinessObjectFrom(customTypeName, disciplineListForObject);

        // Reused one-element list through which the manager judges each entry on its own.
        final ArrayList<NTMigEntry> oneObjectEntry = new ArrayList<>();

        // Dump information in the written file
        // Scan from Reference file
        //
        for (NTMigEntry entry : listEntries) {

          oneObjectEntry.clear();
          oneObjectEntry.add(entry);

          // The manager can reject an entry for this target type; a rejected entry writes no rows.
          if (!mManager.oneObjectForTargetType(iContext, customType, oneObjectEntry)) {
            continue;
          }

          // Every accepted entry of the type gets the same two list objects, not copies.
          entry.setListAttrOrigin(listAttOrigin);
          entry.setListAttrTarget(listAttrTarget);

          typeName = entry.getTypeName();

          // The target type column is filled only when the entry's type name is an alias; a normal
          // name leaves it blank, and the readers then fall back to the row's own type.
          targetType_old = getAliasType(typeName, false);

          // PLMPosTable types are written with their admin table type names
          if (customTypeName.equals("PLMPosTableRef")) {
            typeName = "PLMPosAdminTableRef";
          } else if (customTypeName.equals("PLMPosTableInst")) {
            typeName = "PLMPosAdminTableInst";
          }

          entryModelerType = entry.getModelerType();

          discipline_old = entry.getDisciplineValue();

          // Initialize the discipline list for the type in the loop
          // It does nothing in case it is equal to the custo type discipline list.
          //
          disciplineListForObjectFromRefFile.clear();

          // When the entry's type differs from its modeler, that type's own used disciplines come
          // before the modeler's, so one discipline may appear twice and produce two identical
          // rows.
          if (!typeName.equals(modelerType)) {

            disciplineListForObjectFromRefFile.addAll(mDico.getCustoDisciplineNames(typeName));

            getCustoDisciplineWithBusinessObjectFrom(customTypeName, disciplineListForObjectFromRefFile);
          }

          disciplineListForObjectFromRefFile.addAll(disciplineListForObject);

          // The empty discipline is always first, so every entry gets one row for objects without
          // a custo discipline.
          disciplineListForObjectFromRefFile.add(0, "");

          // Add all possible pairs type/discipline.
          //
          for (String discipline_new : disciplineListForObjectFromRefFile) {

            // E.g. entry VPMReference of modeler VPMReference with discipline X, candidate D1 and
            // two #same# targets gives 'VPMReference,ModelerType=VPMReference |
            // discipline=X,D1,,,#same#,#same#'.
            StringBuilder line = new StringBuilder(typeName);

            line.append(",");

            line.append("ModelerType=" + entryModelerType);

            // The old discipline goes into the Comment column only when the entry has one; readers
            // skip that column.
            if ((discipline_old != null) && (!(discipline_old.isEmpty()))) {
              line.append(" | discipline=" + discipline_old);
            }

            line.append(",");
            line.append(discipline_new);

            line.append(",");
            line.append(targetType_old);

            line.append(",");
            line.append(extForSubType);

            line.append(",");

            // One cell per origin attribute, so each row has as many attribute cells as the
            // header.
            for (String targetAttribute : listAttrTarget) {
              line.append(targetAttribute).append(",");
            }

            // remove last ","
            if (line.toString().endsWith(",")) {
              line.deleteCharAt(line.length() - 1);
            }

            line.append(newline);

            // Generate the line and either put in in the sorting list or in the final file.
            //
            if (bSortedOutput) {
              listSortingOutput.add(line.toString());
            } else {
              fileResultWriter.write(line.toString());
            }
          }
        }

        // Finally sort the result and write to the file
        //
        if (bSortedOutput) {

          // Sorted as whole strings, which groups rows by type name and then by comment and
          // discipline.
          Collections.sort(listSortingOutput);

          final Iterator<String> iter = listSortingOutput.iterator();

          while (iter.hasNext()) {

            fileResultWriter.write(iter.next());
          }
        }

        fileResultWriter.close();

      } else {
        NTMigAccessUtil.trace(10,
                              NTMigManager.getWarning() + "Custo type '" + customType.getName() + "' has no entry in the Reference File.\n");
      }

      NTMigAccessUtil.trace(10, "%%%> End   Processing custo type '" + customType.getName() + "'\n");

    }
    return strToEval;
  }

  /**
   * Returns the extension name for the RCE type's E_XParam attributes based on the modeler type,
   * or an empty string when there are none. Only the VPMReference and VPMRepReference modelers are
   * accepted, compared without case; any other modeler with XParam attributes throws, and so does
   * a null context.
   */
  private String addAttributeOnRaceExtension(Context iContext, String iModelerType, String iTypeName, ArrayList<String> iListAttrs)
      throws Exception
  {
    String extensionName = "";
    if (iContext == null) {
      throw new Exception("addAttributeOnRaceExtension: Invalid argument");
    }

    if (iListAttrs != null && !iListAttrs.isEmpty()) {
      if (iModelerType.equalsIgnoreCase("VPMReference")) {
        extensionName = "XP_VPMReference_Ext";
      } else if (iModelerType.equalsIgnoreCase("VPMRepReference")) {
        extensionName = "XP_VPMRepReference_Ext";
      } else {
        throw new Exception("addAttributeOnRaceExtension: Unknown extension add attributes ");
      }

    }

    return extensionName;
  }

  /**
   * Returns the entries of the type's modeler; when a test case is given, that case chooses among
   * them.
   */
  public ArrayList<NTMigEntry> getEntriesFromType(IVPLMCoreDictionaryType iType, NTMigCase iTestCase) throws Exception
  {
    ArrayList<NTMigEntry> resultArray = new ArrayList<>();

    if (iType != null) {
      ArrayList<NTMigEntry> entries = retrieveEntriesFrom(getModelerTypeNameOf(iType), null, null, null);
      if (iTestCase != null) {
        resultArray.addAll(iTestCase.retrieveEntries(iType, entries, false));
      } else {
        resultArray.addAll(entries);
      }

    }
    return resultArray;
  }

  /**
   * Uses iProduct as the modeler type key and iTypeName inside it; empty arguments or unknown keys
   * give null.
   */
  public NTMigEntry getEntryFrom(String iProduct, String iTypeName) throws Exception
  {
    NTMigEntry entry = null;
    if ((iProduct != null) && (!iProduct.isEmpty()) && (iTypeName != null) && (!iTypeName.isEmpty())) {

      Map<String, NTMigEntry> modelerTypeMap = getModelerTypeMap(iProduct);
      if (modelerTypeMap != null) {
        entry = modelerTypeMap.get(iTypeName);
      }
    }

    return entry;
  }

  /**
   * Returns the root directory with a trailing separator, creating it on the first call if it is
   * missing. mkdir creates a single level, so the parent must already exist. Once the separator is
   * appended, later calls skip the check entirely.
   */
  public String getFilesDirectory() throws Exception
  {
    if (!mFilesDirectory.endsWith(fileSeparator)) {

      File tmpDir = new File(mFilesDirectory);

      if (tmpDir.exists()) {
        mFilesDirectory += fileSeparator;

      } else {

        // A failed mkdir, for example because the parent is missing, aborts with the directory
        // name.
        final boolean success = tmpDir.mkdir();
        if (!success) {
          throw new Exception("Unable to create custo files directory '" + mFilesDirectory);
        }
        mFilesDirectory += fileSeparator;
      }

    }

    return mFilesDirectory;
  }

  /**
   * The keys are the names of the mapping files.
   * 
   * @return mMapListOriginAttr
   */
  public Map<String, List<String>> getMapListOriginAttr() 
  {
    return this.mMapListOriginAttr;
  }

  /**
   * Returns <files>/MqlFiles/ and creates it on first use; it goes through getFilesDirectory
   * first, so the root is created too.
   */
  public String getMqlFilesDirectory() throws Exception
  {
    if (!mMqlDirectory.endsWith(fileSeparator)) {

      mMqlDirectory = getFilesDirectory();

      mMqlDirectory += "MqlFiles";

      File tmpDir = new File(mMqlDirectory);

      if (tmpDir.exists()) {
        mMqlDirectory += fileSeparator;
      } else {
        final boolean success = tmpDir.mkdir();
        if (!success) {
          throw new Exception("Unable to create MQL Files directory '" + mMqlDirectory + "'");
        }
        mMqlDirectory += fileSeparator;
      }

    }

    return mMqlDirectory;
  }

  /**
   * Returns <files>/NTMPathFiles/, created on first use in the same way as the MqlFiles directory.
   */
  public String getNTMPathFilesDirectory() throws Exception
  {
    if (!mNTMPathDirectory.endsWith(fileSeparator)) {

      mNTMPathDirectory = getFilesDirectory();

      mNTMPathDirectory += "NTMPathFiles";

      File tmpDir = new File(mNTMPathDirectory);

      if (tmpDir.exists()) {
        mNTMPathDirectory += fileSeparator;
      } else {
        final boolean success = tmpDir.mkdir();
        if (!success) {
          throw new Exception("Unable to create NTMPath Files directory '" + mNTMPathDirectory + "'");
        }
        mNTMPathDirectory += fileSeparator;
      }

    }

    return mNTMPathDirectory;
  }

  /**
   * Lists the .ntmpath files in the NTMPath directory as full paths, in the order File.list gives
   * them, which is not defined. It throws if the directory is missing, although
   * getNTMPathFilesDirectory has just ensured it exists.
   */
  public ArrayList<String> getNTMPathFiles() throws Exception
  {

    ArrayList<String> arrayPaths     = new ArrayList<>();
    String            directoryPaths = getNTMPathFilesDirectory();

    // remove last file separator
    directoryPaths = directoryPaths.substring(0, directoryPaths.length() - 1);

    if ((directoryPaths != null) && (!directoryPaths.isEmpty())) {

      File file = new File(directoryPaths);

      if (file.exists()) {

        FilenameFilter filter = new FilenameFilter()
        {
          @Override
          public boolean accept(File file, String name)
          {
            // Matches by suffix only, so the .ntmpathall global file in the same directory is not
            // picked up.
            return name.endsWith(mNTMPathFileExt);
          }
        };

        String[] files = file.list(filter);

        if (files.length > 0) {
          for (int ii = 0; ii < files.length; ++ii) {
            arrayPaths.add(directoryPaths + fileSeparator + files[ii]);
          }
        }

      } else {
        throw new Exception("'" + directoryPaths + "' directory paths does not exist.");
      }
    }

    return arrayPaths;
  }

  /**
   * Returns <NTMPathFiles>/NTMPathGlobalFile.ntmpathall. Only the first call sets the name and
   * only that call may build the file: with bInit true it concatenates all .ntmpath files, unless
   * bOverwrite is false and a non-empty file already exists. Later calls ignore both flags and
   * return the stored name.
   */
  public String getNTMPathGlobalFile(boolean bInit, boolean bOverwrite) throws Exception
  {
    if (mNTMPathGlobalFile.isEmpty()) {

      mNTMPathGlobalFile = getNTMPathFilesDirectory();

      mNTMPathGlobalFile += "NTMPathGlobalFile";
      mNTMPathGlobalFile += ".ntmpathall";

      String info = ": Just read name.";
      boolean bWrite = bInit;
      if (bWrite) {

        if (!bOverwrite) {
          File globalFile = new File(mNTMPathGlobalFile);
          // An existing file of zero length counts as absent and is rebuilt.
          if(globalFile.exists() && globalFile.length() > 0L) {
            bWrite = false; 
            info = ": Exists and is not overwritten";
          }
        }

        if (bWrite) {
          info = ": Created or Exists and is overwritten";

          buildNTMPathGlobalFile(mNTMPathGlobalFile);
        }
      }

      NTMigAccessUtil.trace(10, "->'" + mNTMPathGlobalFile + "'" + info);
    }

    return mNTMPathGlobalFile;
  }

  /**
   * Concatenates the .ntmpath files byte for byte into iGlobalFile, truncating it first. Each
   * source is transferred at the running end offset: files of 100 and 40 bytes land at offsets 0
   * and 100, giving 140 bytes. On error both streams are closed, the trace is printed and the
   * error is rethrown wrapped.
   */
  private void buildNTMPathGlobalFile(String iGlobalFile) throws Exception
  {
    FileOutputStream stmOut = new FileOutputStream(iGlobalFile);

    FileChannel channelDest = stmOut.getChannel();
    FileInputStream stmIn  = null;

    try {
      ArrayList<String> arrayPaths = getNTMPathFiles();

      FileChannel srcChannel = null;

      long currentPositionDest = 0;
      long currentPositionSrc  = 0;

      for (String path : arrayPaths) {

        // Each source stream is closed before the next one is opened, so at most one is open at a
        // time.
        stmIn = new FileInputStream(path);

        srcChannel = stmIn.getChannel();
        currentPositionSrc = srcChannel.size();
        channelDest.transferFrom(srcChannel, currentPositionDest, currentPositionSrc);
        stmIn.close();
        currentPositionDest += currentPositionSrc;
      }
      stmOut.close();

    } catch (Exception e) {
      if (stmIn != null) {
        stmIn.close();
      }
      stmOut.close();
      e.printStackTrace();
      throw new Exception(e);
    }
  }
  
  /**
   * Overwrites the global NTMPath file with one 'pathID,element,elementType' line per path that
   * was not updated. An empty map leaves an empty file and traces success. When the environment
   * flag is set nothing is written.
   */
  public void writeToNTMPathGlobalFile(Map<String, ArrayList<NTMigPathInfo>> iPathsNotUpdated) throws Exception
  {
    if (bNotOverwriteNTMPathGlobalFile) {
      NTMigAccessUtil.trace(10,
              newline + NTMigManager.getWarning() + "NTMPathGlobalFile is not overwritten since " +
              "'NTMigNotOverwriteNTMPathGlobalFile' environment variable is set." + newline);
      return;
    }

	if (iPathsNotUpdated == null) {
		throw new Exception("writeToNTMPathGlobalFile: Invalid map argument.");
	}

	FileWriter           fileResultWriter = null;
	String               fileName         = "";

	try {
		// Called with both flags false: if the name was not set yet this only computes it and
		// never rebuilds the file.
		fileName = getNTMPathGlobalFile(false, false);

		fileResultWriter = new FileWriter(fileName);

		NTMigPathInfo pathInfo = null;
		String        line     = "";

		// Lines follow the map's iteration order, then list order within each list.
		for (ArrayList<NTMigPathInfo> listPathsNotUpdated : iPathsNotUpdated.values()) {

			for (int ii = 0; ii < listPathsNotUpdated.size(); ++ii) {

				pathInfo = listPathsNotUpdated.get(ii);

				line = pathInfo.getPathID() + "," + pathInfo.getPathElement() + "," + pathInfo.getPathElementType() + newline;

				fileResultWriter.write(line);
			}
		}

	} finally {

		if (fileResultWriter != null) {
			fileResultWriter.close();
		}

		// The outcome is traced in the finally block, so it appears even when writing fails.
		if (iPathsNotUpdated.size() == 0) {
			NTMigAccessUtil.trace(10, newline + "<Update Impacted>  All paths were successfully updated.");
		} else {
			NTMigAccessUtil.trace(10, newline + NTMigManager.getWarning() + ": " + fileName + "': Is overwritten with not updated paths list.");
			NTMigAccessUtil.trace(10, NTMigManager.getWarning() + ": " + fileName + "': Is overwritten with not updated paths list.");
		}
	}
  }
  
  /**
   * Writes SQLResult.txt in the files directory with one 'boType,pathID,elemNum,physID,type' line
   * per result, replacing any earlier file, and traces whether any result was left.
   */
  public void writeToSQLResultFile(Map<String, ArrayList<NTMigSQLResult>> iPathsNotUpdated) throws Exception
  {
    if (bNotOverwriteSQLResultFile) {
      NTMigAccessUtil.trace(10,
              newline + NTMigManager.getWarning() + "SQLResultFile is not overwritten since " +
              "'NTMigNotOverwriteSQLResultFile' environment variable is set." + newline);
      return;
    }

	if (iPathsNotUpdated == null) {
		throw new Exception("writeToNTMPathGlobalFile: Invalid map argument.");
	}

	FileWriter           fileResultWriter = null;
	String               fileName         = "";

	try {

		fileName = getFilesDirectory() + "SQLResult.txt";

		fileResultWriter = new FileWriter(fileName);

		NTMigSQLResult boData = null;
		StringBuilder  sb     = new StringBuilder();
		
		for (ArrayList<NTMigSQLResult> listPathsNotUpdated : iPathsNotUpdated.values()) {

			for (int ii = 0; ii < listPathsNotUpdated.size(); ++ii) {

				boData = listPathsNotUpdated.get(ii);

				sb.append(boData.getBoType())
				.append(",")
				.append(boData.getPathID())
				.append(",")
				.append(boData.getElemNum())
				.append(",")
				.append(boData.getPhysID())
				.append(",")
				.append(boData.getType())
				.append(newline);

				fileResultWriter.write(sb.toString());
				// The builder is emptied after each write, so each write holds exactly one line.
				sb.delete(0, sb.length());

			}
		}

	} finally {

		if (fileResultWriter != null) {
			fileResultWriter.close();
		}

		if (iPathsNotUpdated.size() == 0) {
			NTMigAccessUtil.trace(10, newline + "<Update orphan paths and ExchangeStatus>  All orphan paths and " +
										 "orphan ExchangeStatus were successfully updated.");
		} else {
			NTMigAccessUtil.trace(10, newline + NTMigManager.getWarning() + ": " + fileName + "': Is overwritten with not updated paths list.");
			NTMigAccessUtil.trace(10, NTMigManager.getWarning() + ": " + fileName + "': Is overwritten with not updated paths list.");
		}
	}
  }
  /**
   * Writes ReplugSRResult_KO.txt in the same line format as SQLResult.txt; here the lines of a
   * whole list are gathered and written in one call. The SQL result environment flag does not
   * apply.
   */
  public void writeToReplugSRResultFile(Map<String, ArrayList<NTMigSQLResult>> iPathsNotUpdated) throws Exception
  {
	if (iPathsNotUpdated == null) {
		throw new Exception("writeToReplugSRResultFile: Invalid map argument.");
	}

	FileWriter           fileResultWriter = null;
	String               fileName         = "";

	try {

		fileName = getFilesDirectory() + "ReplugSRResult_KO.txt";

		fileResultWriter = new FileWriter(fileName);

		NTMigSQLResult boData = null;
		StringBuilder  sb     = new StringBuilder();

		for (ArrayList<NTMigSQLResult> listPathsNotUpdated : iPathsNotUpdated.values()) {

			for (int ii = 0; ii < listPathsNotUpdated.size(); ++ii) {

				boData = listPathsNotUpdated.get(ii);

				sb.append(boData.getBoType())
				.append(",")
				.append(boData.getPathID())
				.append(",")
				.append(boData.getElemNum())
				.append(",")
				.append(boData.getPhysID())
				.append(",")
				.append(boData.getType())
				.append(newline);

			}

			fileResultWriter.write(sb.toString());
			sb.delete(0, sb.length());
		}

	} finally {

		if (fileResultWriter != null) {
			fileResultWriter.close();
		}

		if (iPathsNotUpdated.size() == 0) {
			NTMigAccessUtil.trace(10, newline + "<Replug orphan paths>: All orphan paths were successfully replugged.");
		} else {
			NTMigAccessUtil.trace(10, newline + NTMigManager.getWarning() + ": " + fileName + "': Is overwritten with not updated paths list.");
			NTMigAccessUtil.trace(10, NTMigManager.getWarning() + ": " + fileName + "': Is overwritten with not updated paths list.");
		}
	}
  }

  /**
   * Writes ObjectsWithForbiddenTypeOnReplug.txt with one 'id with forbidden type: type' line per
   * map entry; the file is created even for an empty map, and a warning is traced only when the
   * map is not empty.
   */
  public void writeToObjectsWithForbiddenTypeOnReplugFile(Map<String, String> iObjectsWithFTOnReplug) throws Exception
  {
    if (iObjectsWithFTOnReplug == null) {
      throw new Exception("writeToReplugSRResultFile: Invalid map argument.");
    }

    FileWriter           fileResultWriter = null;
    String               fileName         = getFilesDirectory() + "ObjectsWithForbiddenTypeOnReplug.txt";

    // Opened before the try, so if creating the file fails nothing is traced.
    fileResultWriter  = new FileWriter(fileName);
    try {
      final StringBuilder sb  = new StringBuilder();
      iObjectsWithFTOnReplug.forEach((id, ftype) -> {
          sb.append(id).append(" with forbidden type: ").append(ftype).append(newline);
      });
      fileResultWriter.write(sb.toString());
    } finally {

      if (fileResultWriter != null) {
        fileResultWriter.close();
      }

      if (iObjectsWithFTOnReplug.size() != 0) {
        NTMigAccessUtil.trace(10, newline + NTMigManager.getWarning() + ": " + fileName + "': Contains forbidden Types on objects.");
        NTMigAccessUtil.trace(10, NTMigManager.getWarning() + ": " + fileName + "': Contains forbidden Types on objects.");
      }
    }
  }


  
  /**
   * Writes DanglingExchangeStatusNotUpdated.txt with one 'key,value' line per map entry, replacing
   * any earlier file, and traces whether anything was left.
   */
  public void writeToDanglingExchangeStatusFile(Map<String, String> iExchangeStatusNotUpdated) throws Exception
  {
	  if (iExchangeStatusNotUpdated == null) 
	  {
		  throw new Exception("writeToDanglingExchangeStatusFile: Invalid map argument.");
	  }

	  FileWriter           fileResultWriter = null;
	  String               fileName         = "";

	  try 
	  {
		  fileName = getFilesDirectory() + "DanglingExchangeStatusNotUpdated.txt";

		  fileResultWriter = new FileWriter(fileName);

		  StringBuilder  sb = new StringBuilder();

		  for (Map.Entry<String, String> entry : iExchangeStatusNotUpdated.entrySet())
		  {
			  sb.append(entry.getKey()).append(",").
			  append(entry.getValue()).append(newline);

			  fileResultWriter.write(sb.toString());
			  sb.delete(0, sb.length());
		  }
	  } 
	  finally 
	  {
		  if (fileResultWriter != null) 
		  {
			  fileResultWriter.close();
		  }

		  if (iExchangeStatusNotUpdated.size() == 0) 
		  {
			  NTMigAccessUtil.trace(10, newline + "<Update dangling ExchangeStatus>  All dangling " +
					  "ExchangeStatus were successfully updated.");
		  }
		  else
		  {
			  NTMigAccessUtil.trace(10, newline + NTMigManager.getWarning() + ": " + fileName + "': Is overwritten with not updated paths list.");
			  NTMigAccessUtil.trace(10, NTMigManager.getWarning() + ": " + fileName + "': Is overwritten with not updated paths list.");
		  }
	  }
  }
  
  /**
   * Truncates a file in the files directory to zero length, creating it if needed, by opening a
   * non-appending FileWriter and closing it.
   */
  public void emptyFile(String iFileName) throws Exception
  {
    FileWriter fileResultWriter = null;
    String     fullName = getFilesDirectory()+ iFileName;
    
    try {
      fileResultWriter = new FileWriter(fullName);
    } finally {
      if(fileResultWriter!=null){
        fileResultWriter.close();
      }
    }
  }

  /**
   * True when the flag is set or when the manager reports any migration step other than UNDEFINED;
   * the database existence filters are then bypassed.
   */
  public boolean isGeneratingAllCsv()
  {
    return ((mGenerateAllCsv) || (mManager.getMigrationStep() != NTMigAccessUtil.NTMigStep.UNDEFINED));
  }

  /*
   * iType is a Custo type defined in dictionary
   */
  public void generateCustoFilesFromTypes(Context iContext, ArrayList<String> listCustoTypeNames) throws Exception
  {

    // Steps in order: check disciplines, open the count file, scan the reference file, load the
    // custo types, generate each requested type's CSV, then run the collected DS Samples extension
    // MQL.
    String                      strToEval     = "";
    IVPLMCoreDictionaryType objectType    = null;
    Map<String, IVPLMCoreDictionaryType> customTypes = null;

    // The discipline check runs only when ADL_ODT_IN is not set.
    if (Sys.getEnv("ADL_ODT_IN") == null) {

      checkCustoDisciplines(iContext);
    }

    // The count file is created only if not already open; its name is MqlFiles/ plus the PID and
    // timestamp prefix plus NTMigObjectsToMigrate.csv.
    if (mFileObjectsToMigrate == null) {

      // Create the object file
      mFileObjectsToMigrateName = getMqlFilesDirectory() + getDateFormat().format(new Date()) + "NTMigObjectsToMigrate";
      mFileObjectsToMigrateName += ".csv"; // file extension

      mFileObjectsToMigrate = new FileWriter(mFileObjectsToMigrateName);
      String header = "Type Name,Nature,Number of objects" + newline;
      mFileObjectsToMigrate.write(header);
    }

    try {

      // If the reference file could not be opened the scan returns false and no type is generated.
      if (scanReferenceFile(true)) {
        // load dictionary to retrieve information on custo types
        NTMigAccessUtil.trace(10, "--->NewTypingMigration: Begin Loading dictionary to get Custo Types");
        customTypes = retrieveCustoTypes();
        NTMigAccessUtil.trace(10,
                              "--->NewTypingMigration: End Loading dictionary to get Custo Types");

        for (String typeName : listCustoTypeNames) {
          // A requested name that is not in the custo map gives null, which generateFileFromType
          // treats as nothing to do.
          objectType = customTypes.get(typeName);
          strToEval += generateFileFromType(iContext, objectType);
        }

       // The DS Samples maps are cleared after generation; the custo type map stays loaded.
       resetDSSamplesMaps();
      }
    } catch (Exception e) {
      throw new Exception(e);
    } finally {

      // The totals are written and the file closed even when generation fails; a failure is
      // rethrown wrapped.
      if (mFileObjectsToMigrate != null) {

        String tot = "," + newline;
        tot = tot + "Number of Business-Objects to migrate," + this.mNumObjectsToMigrateAllBO + newline;
        tot = tot + "Number of Connections to migrate,"     + this.mNumObjectsToMigrateAllInstance + newline;
        tot = tot + "Total number of objects to migrate,"   + this.mNumObjectsToMigrateAll + newline;

        mFileObjectsToMigrate.write(tot);

        mFileObjectsToMigrate.close();

      }
    }

	// The script file is written in any case, but runCommand runs it only when some DS Samples MQL
	// was collected.
	runCommand(iContext, "SamplesExtensions", strToEval, null, "SamplesExtensions", true );
  }

  /**
   * Checks that every custo discipline set on an object in the database is defined in the dictionary.
   * 
   * @param iContext
   * @throws Exception
   */
  private void checkCustoDisciplines(Context iContext) throws Exception
  {
    NTMigAccessUtil.trace(10, ">>> Checking disciplines started at " + new Date().toString() + " ...");

    // Dictionary disciplines, used as a set to compare the database values against.
    Map<String, String> checkDisciplines = new HashMap<>();


    List<String> lstCustoDiscipline = mDico.getCustoDisciplineNames(null);
    NTMigAccessUtil.trace(10, "   Number of Custo Disciplines found in the dictionary = " + lstCustoDiscipline.size());

    String discipline = "";

    for (int ii = 0; ii < lstCustoDiscipline.size(); ii++) {

      discipline = lstCustoDiscipline.get(ii);
      checkDisciplines.put(discipline, "1");
    }

    // Reads the discipline of every business object that has one; the first value missing from the
    // dictionary aborts with an error naming it.
    String cmd = "temp query bus * * * where 'attribute[PLMEntity.V_CustoDiscipline]!=\"\"' select attribute[PLMEntity.V_CustoDiscipline]";

    String res = MqlUtil.mqlCommand(mContext, false, cmd, true);

    if ((res != null) && (!res.isEmpty())) {

      final String DISC_HEADER = "attribute[PLMEntity.V_CustoDiscipline] =";
      final int DISC_HEADER_LENGTH = DISC_HEADER.length();

      String token = "";
      String boDiscipline = "";

      StringTokenizer st = new StringTokenizer(res, "\n");
      while (st.hasMoreTokens()) {
        token = st.nextToken().trim();

        if (token.startsWith(DISC_HEADER)) {

          // Each value is the trimmed text after the attribute header; empty values are ignored.
          boDiscipline = token.substring(DISC_HEADER_LENGTH).trim();
          if (!boDiscipline.isEmpty()) {

            // check if the discipline is defined in the dictionary
            if (checkDisciplines.get(boDiscipline) == null) {
              throw new Exception(NTMigManager.getError() + "Custo Discipline '" + boDiscipline + "' is not defined in the dictionary. " +
              		"Check contents of \".../vplm/metadata/PLMCustomerDisciplines.metadata\"");
            }
          }
        } // end: if (token.startsWith(DISC_HEADER)....
      } // end: while(st.hasMoreTokens()) ......
    } // end: (res != null) && (!res.isEmpty()) ......

    NTMigAccessUtil.trace(10, ">>> Checking disciplines ended at " + new Date().toString());

  }

  /**
   * Parse reference File and fill Maps with Entries.
   * If iForThisProject is false the entries are only indexed by their line number.
   * @param iForThisProject
   * @return bScanned
   * @throws Exception
   */
  public boolean scanReferenceFile(boolean iForThisProject) throws Exception
  {

    // Only the first complete scan counts: while mScanned is true, later calls ignore
    // iForThisProject and return true.
    if (!mScanned) {
      int iEntryCounter = 0;

      if ((mRefFileName == null) || (mRefFileName.isEmpty())) {

        // Without a file name, the bundled /Migration resource is read, with a separate file for
        // DBDI; a missing resource leaves the stream null, so the scan returns false.
        if (mManager.onDBDI()) {
          mRefFileName = "NTMigReferenceFile_DBDI.csv";
        } else {
          mRefFileName = "NTMigReferenceFile.csv";
        }

        mRefFileInputStream = this.getClass().getResourceAsStream("/Migration/" + mRefFileName);
      } else {
        // An explicit name is opened as a file path, which throws if it cannot be opened.
        mRefFileInputStream = new FileInputStream(mRefFileName);
      }

      if (mRefFileInputStream != null) {

        Scanner scanner = null;

        try {
          scanner = new Scanner(mRefFileInputStream);

          StringTokenizer st = null;

          int iLineNumber = 0;
          int iColumnIndex = 0;
          String previousToken = "";
          String token = "";

          // skip the title line
          if (!scanner.hasNextLine()) {
            // A file without even a title line is rejected.
            throw new Exception("scanReferenceFile: Cannot read reference file '" + mRefFileName + "'");
          }
          scanner.nextLine();
          iLineNumber++;

          while (scanner.hasNextLine()) {
            String line = scanner.nextLine();
            iLineNumber++;
            // Separators are returned as tokens so that empty columns can be counted.
            st = new StringTokenizer(line, mSeparator, true);
            String package_name = "";
            iColumnIndex = 0;
            if (st.hasMoreElements()) {

              package_name = st.nextToken().trim();
              // A first token that is a separator, or that trims to empty (every string contains
              // the empty string), means the package column is empty.
              if (mSeparator.contains(package_name)) {
                throw new Exception("ScanFile: Package name is missing at line " + iLineNumber);
              }

              // Creation of the entry to get it filled with the information found in ref file
              NTMigEntry entry = new NTMigEntry();

              // Initialize the line number without any test.
              entry.setLineNumber(iLineNumber);

              entry.setPackage(package_name);

              previousToken = package_name;
              iColumnIndex++; // we never check if the package has a value so we always incremente by one
              // Positions count separators too, so columns sit at even positions: in 'P,T,N' P is
              // 0, T is 2 and N is 4. Two separators in a row add one extra step so an empty
              // column keeps the count: in 'P,,N' N is still at 4.
              while (st.hasMoreElements()) {
                token = st.nextToken();

                if (mSeparator.contains(token)) {
                  if (mSeparator.contains(previousToken)) // two consecutives separators
                  {
                    iColumnIndex++;
                  }
                } else // got a real token
                {

                  // fromInteger turns the raw position into a column; a position with no column
                  // throws, reporting half the position as the column number.
                  switch (NTMigAccessUtil.NTMigColReference.fromInteger(iColumnIndex)) {
                    case ColTypeName:
                      entry.setTypeName(token);
                      break;
                    case ColNature:
                      entry.setNature(NTMigAccessUtil.NTMigNature.fromString(token));
                      break;
                    case ColLevel:
                      entry.setLevel(NTMigAccessUtil.NTMigLevel.fromString(token));
                      break;
                    case ColModelerType:
                      entry.setModelerType(token);
                      break;
                    case ColDisciplineValue:
                      entry.setDisciplineValue(token);
                      break;
                    case ColMergedExtension:
                      entry.setMergedExtensions(token);
                      break;
                    case ColSpecialMigration:
                      entry.setSpecialMigration(NTMigAccessUtil.NTMigSpecialMigration.fromString(token));
                      break;
                    case ColExtensionInput:
                      entry.setExtensionInput(token);
                      break;
                    case ColExtensionForSubType:
                      entry.setExtensionForSubType(token);
                      break;
                    case ColAttributeForSubType:
                      entry.setAttributeForSubType(token);
                      break;
                    case ColAttributeType:
                      entry.setAttributeType(NTMigAccessUtil.NTMigAttributeType.fromString(token));
                      break;
                    case ColAttributeValue:
                      entry.setAttributeValue(token);
                      break;
                    case ColPriority:
                      entry.setPriority(token);
                      break;
                    case ColDisciplineReference:
                      entry.setDisciplineReference(token);
                      break;
                    default:
                      throw new Exception("Invalide Reference File culumn " + iColumnIndex/2);
                  }

                } // end: if (mSeparator.contains(token))

                // In all the cases the previousToken is saved
                previousToken = token;
                // In all the cases the number of columns read is incremented although it is a valid token or not.
                iColumnIndex++;

              } // while (st.hasMoreElements())

              // Add the entry unless its special migration makes it useless
              NTMigAccessUtil.NTMigSpecialMigration specialMigration = entry.getSpecialMigration();

              // Entries whose special migration is UNDEFINED, FAILURE or IGNORE are neither stored
              // nor counted.
              if (mMapUselessSpecialMigration.get(specialMigration) == null) {
                this.addNewEntry(entry, iForThisProject);
                iEntryCounter++;
              }
            }

          } // while (scanner.hasNextLine())
          // Reached only when the whole file was read. Any exception above is printed and
          // thrown on, so mScanned stays false.
          mScanned = true;
          scanner.close();

        } catch (Exception e) {
          if (scanner != null) {
            scanner.close();
          }
          e.printStackTrace();
          throw e;
        }

      } // end: if (mRefFileInputStream != null)

      // Traced even when no file was read, with a count of 0.
      NTMigAccessUtil.trace(10, ">> Number of applicable rules for New Typing Migration : '" + iEntryCounter + "'");

    } // end: if (!mScanned)

    return mScanned;

  }

  /**
   * Clears the DS Samples lists so the next scanDSSamplesFile reads the resource again; the custo
   * type map is not reset and retrieveCustoTypes does not reload it.
   */
  public void resetDSSamplesMaps()
  {
    mMapDSSamples.clear();
    mMapDSSamplesTypes.clear();
  }


  /**
   * the method must be call only the first time otherwise it does nothing.
   * @throws Exception
   * @return bScanned
   */
  public boolean scanDSSamplesFile() throws Exception
  {
    boolean bScanned = false;

    // The map itself doubles as the loaded flag; when it is already filled the method returns
    // false without reading.
    if (mMapDSSamples.size() == 0) {

      InputStream inputStream = this.getClass().getResourceAsStream("/Migration/"
          + "M1ListMetadata_VPLMCentral_CustoSample.txt");

      if (inputStream != null) {
        Scanner scanner = null;
        String  line    = "";
        try {
          scanner = new Scanner(inputStream);

          while (scanner.hasNextLine()) {
            line = scanner.nextLine();
            line = line.trim();
            // Each trimmed line is one modeler name; a blank line adds an empty key.
            mMapDSSamples.put(line, "1");
          }

          bScanned = true;
          scanner.close();

        } catch (Exception e) {
          if (scanner != null) {
            scanner.close();
          }
          // A read error is printed and swallowed, returning false with whatever lines were read;
          // only a missing resource throws.
          e.printStackTrace();
        }

      } else {
        throw new Exception("scanDSSamplesFile: DS Samples file 'M1ListMetadata_VPLMCentral_CustoSample.txt' not found.");
      }

    } // end: if (mMapDSSamples.size() == 0)

    return bScanned;
  }
  
  /**
   * Fills two parallel lists for one reference entry and custo discipline from the mapping file
   * named by mMigratedType. Origin names are the header's attribute columns, prefixed with
   * mMigratedType under memory attributes or with the manager's migration extension name
   * otherwise. Targets come from the first row that starts with the entry's type name and has
   * discipline iCustoDiscipline: '#same#' keeps the origin name, '#dropped#' or a blank cell maps
   * to nothing, other text is the new name, and each non-empty target gets its owner prefix.
   * Returns true once an attribute column was mapped; no matching row throws.
   */
  public boolean getAttributesMapping(
      Context                     iContext,
      String                      iCustoType,
      NTMigEntry                  iEntry,
      Map<String, String>       iMapTargetAttribute,
      ArrayList<String>         oCustoMappingAttributesOrigin,
      ArrayList<String>         oCustoMappingAttributesTarget,
      String                      iCustoDiscipline,
      boolean                   iMergeExtensions) throws Exception
    {
      boolean bAttributesMapping = false;

      // Missing output lists or target map return false without reading anything.
      if ((iMapTargetAttribute == null) || (oCustoMappingAttributesOrigin == null) || (oCustoMappingAttributesTarget == null)) {
        return bAttributesMapping;
      }

      // Both output lists are cleared first; their indexes stay aligned, one origin per target.
      oCustoMappingAttributesOrigin.clear();
      oCustoMappingAttributesTarget.clear();

      String tokenType = mMigratedType;
      String attributeNamePrefix = tokenType + ".";
      // Without memory attributes the origins are read from the manager's migration extension
      // instead of the type; e.g. for type MyType with extension name MyExt, header attribute A
      // becomes MyExt.A.
      if (!mManager.useMemoryAttributes()) {
        attributeNamePrefix = mManager.getMigExtName(tokenType) + ".";
      }
      int attributeNamePrefixLength = attributeNamePrefix.length();

      if (iEntry != null) {

        String typeName = iEntry.getTypeName();

        // PLMPosAbstractTable types are looked up under the admin table names.
        if (typeName.equals("PLMPosAbstractTableRef")) {
          typeName = "PLMPosAdminTableRef";
        } else if (typeName.equals("PLMPosAbstractTableInst")) {
          typeName = "PLMPosAdminTableInst";
        }

        Scanner scanner = null;
        try {

          // Build Path to search
          boolean bFound = false;
          String fileName = getFilesDirectory() + tokenType + ".csv";

          scanner = new Scanner(new FileReader(fileName));
          String line = "";
          String item = "";
          int iColumnIndex = 0;
          int iLineNumber = 0;

          StringTokenizer st = null;
          String previousToken = "";
          String token = "";
          if (scanner.hasNextLine()) {
            line = scanner.nextLine();
            iLineNumber++;

            // The header is parsed once per mapping file; later calls reuse the cached plain
            // names, which getTypeAttributes also stores under the same key.
            List<String> attributeStringList = mMapListOriginAttr.get(tokenType);
            if (attributeStringList != null) {
              for (String attribute : attributeStringList) {
                oCustoMappingAttributesOrigin.add(attributeNamePrefix + attribute);
                oCustoMappingAttributesTarget.add("");
              }
            } else // attributeStringList == null
            {
              attributeStringList = new ArrayList<>();
              // Header parsing uses the same separator counting as scanReferenceFile, with half
              // the raw position as the column number.
              st = new StringTokenizer(line, mSeparator, true);
              if (st.hasMoreElements()) {

                iColumnIndex = 0;
                previousToken = "";
                while (st.hasMoreElements()) {
                  token = st.nextToken().trim();

                  if (mSeparator.contains(token)) {
                    if (mSeparator.contains(previousToken)) // two consecutives separators
                    {
                      iColumnIndex++;
                    }
                  } else // got a real item
                  {
                    switch (NTMigAccessUtil.NTMigColCustoFile.fromInteger(iColumnIndex / 2)) {
                      case ColTypeName:
                        item = token;
                      break;
                      case ColDiscipline:
                        item = token;
                      break;
                      case ATTRIBUTE:
                        attributeStringList.add(token);
                        oCustoMappingAttributesOrigin.add(attributeNamePrefix + token);
                        oCustoMappingAttributesTarget.add("");
                      break;
                      default:
                        break;
                    }

                  } // end: if (mSeparator.contains(token))

                  // In all the cases the previousToken is saved
                  previousToken = token;

                  // In all the cases the number of columns read is incremented although it is a valid token or not.
                  iColumnIndex++;

                } // while (st.hasMoreElements())
              } // end: if (st.hasMoreElements())
              mMapListOriginAttr.put(tokenType, attributeStringList);
            } // end: if (attributeStringList == null)
          } // end: if (scanner.hasNextLine())

          while (scanner.hasNextLine()) {
            line = scanner.nextLine();
            iLineNumber++;

            // Rows are picked by a prefix test on the type name; the header row was consumed
            // above.
            if (!line.startsWith(typeName))
              continue;

            st = new StringTokenizer(line, mSeparator, true);
            iColumnIndex = 0;
            if (st.hasMoreElements()) {

              token = "";
              previousToken = "";
              boolean stillReading = true;

              String type_old = "";
              String discipline = "";
              String targetType = "";
              String targetExtension = "";
              String mappedAttribute = "";

              while (stillReading && st.hasMoreElements()) {
                token = st.nextToken().trim();

                // Unlike the header loop, a cell that trims to nothing is not taken as a
                // separator, so it reaches the switch as a value, and an empty previous token does
                // not count as a separator.
                if ((!(token.isEmpty())) && (mSeparator.contains(token))) {
                  if ((!(previousToken.isEmpty())) && (mSeparator.contains(previousToken)))
                  {
                    iColumnIndex++;
                  }
                } else // got a real item
                {
                  switch (NTMigAccessUtil.NTMigColCustoFile.fromInteger(iColumnIndex / 2)) {
                    case ColTypeName:
                      // The row's type name is alias-resolved, so a row written for an alias falls
                      // back to the real type.
                      type_old = getAliasType(token, true);
                    break;
                    case ColDiscipline:
                      discipline = token;

                      // On a different discipline the rest of the row is skipped and the search
                      // goes on with the next row. A row with an empty discipline cell keeps
                      // discipline "", so it matches only an empty iCustoDiscipline.
                      if (discipline.equals(iCustoDiscipline) == false) {

                        // next token ....
                        stillReading = false;

                      }

                    break;
                    case ColTargetType:
                      targetType = token;
                    break;
                    case ColTargetExtension:
                      targetExtension = token;
                    break;
                    case ATTRIBUTE:
                      if (discipline.equals(iCustoDiscipline)) {

                        // Position of this attribute in the origin list, taken from the raw token
                        // position minus the ATTRIBUTE offset; it addresses the placeholder
                        // created from the header for the same column.
                        int index = (iColumnIndex - NTMigAccessUtil.NTMigColCustoFile.ATTRIBUTE.toInt()) / 2;

                        mappedAttribute = token;

                        // E.g. origin 'MyType.V_x' with cell '#same#' gives V_x once the prefix
                        // length is cut; if VPMReference owns V_x the target becomes
                        // 'VPMReference.V_x'.
                        if (mappedAttribute.equals("#same#")) {
                          mappedAttribute = oCustoMappingAttributesOrigin.get(index).substring(attributeNamePrefixLength);
                        } else if (mappedAttribute.equals("#dropped#")) {
                          mappedAttribute = "";
                        }

                        // The target type column comes before the attribute columns, so it is
                        // known here; when it is blank the row's own alias-resolved type is
                        // searched instead.
                        if (targetType.isEmpty()) {
                          targetType = type_old;
                        }

                        if (!mappedAttribute.isEmpty()) {

                          // Owner lookup order: the row's target extensions and their super
                          // extensions, then the target type and its super types, then the new
                          // extensions set by setNewExtDataMembers.
                          String attributeOwner = getAttributeOwner(iContext, mappedAttribute, targetExtension, targetType);
                          if ((attributeOwner != null) && (!attributeOwner.isEmpty())) {
                            mappedAttribute = attributeOwner + "." + mappedAttribute;
                          } else {
                            attributeOwner = getAttributeOwnerFromNewExtensions(iContext, mappedAttribute);
                            if ((attributeOwner != null) && (!attributeOwner.isEmpty())) {
                              mappedAttribute = attributeOwner + "." + mappedAttribute;
                            } else {
                              // Unless disabled, an unowned attribute aborts; the caller then sees
                              // only the generic read error, and the detail is in the printed
                              // stack trace.
                              if (!bNotErrorOnNotMappedCustoAttribute) {
                                throw new Exception("getAttributesMapping: Invalid mapping for attribute '" + mMigratedType + "." + mappedAttribute +
                                                    " in " + mMigratedType + ".csv" + " file.\n " +
                                                    "'" + mappedAttribute + "' attribute is not defined on the target Type or Extension in the Database.");
                              }

                              mappedAttribute = "";
                            }

                          }

                        }

                        // Fill the target attribute
                        //
                        oCustoMappingAttributesTarget.set(index, mappedAttribute);

                        // Mapping finished if the discipline Is correct
                        //
                        bAttributesMapping = true;
                      }

                    break;
                    default:
                      break;
                  }

                } // end: if (mSeparator.contains(token))

                // In all the cases the previousToken is saved
                previousToken = token;
                // In all the cases the number of columns read is incremented although it is a valid token or not.
                iColumnIndex++;

              } // while (st.hasMoreElements() )

              // A row with no attribute cells still needs a target type for the merged-extension
              // lookup below.
              if (targetType.isEmpty()) {
                targetType = type_old;
              }

              // At the first matching row, merged-extension attributes are appended when requested
              // and the search stops.
              if (discipline.equals(iCustoDiscipline)) {

                // in case of mapping extensions
                if (iMergeExtensions) {
                  addMergedAttributesMapping(iContext,
                                             iCustoType,
                                             iEntry,
                                             iMapTargetAttribute,
                                             targetType,
                                             oCustoMappingAttributesOrigin,
                                             oCustoMappingAttributesTarget);
                }

                bFound = true;

                // then the loop must be stopped.
                break;
              }

            } // end: if (st.hasMoreElements())

          } // end: while (scanner.hasNextLine())

          // in case we read the file and we didn't find what we want then it is an error
          //
          if (!bFound) {
            // Reaching this point means no row had both the type prefix and the discipline; the
            // message built below is replaced by the catch block's generic one.
            if (scanner != null) {
              scanner.close();
              scanner = null;
            }

            String strError = NTMigManager.getError() + "getAttributesMapping: Error while reading file '"
                + tokenType + ".csv" + "'.\n";
            strError += "No entry found with Type Name = '" + typeName + "' and Custo Discipline = '"
                + iCustoDiscipline + "'.";
            throw new Exception(strError);
          }

          scanner.close();

        }

        catch (Exception e) {
          // Every failure, including the not-found case, is rethrown as one generic read error for
          // the file.
          if (scanner != null) {
            scanner.close();
          }
          e.printStackTrace();
          NTMigAccessUtil.trace(10,
                                NTMigManager.getError() + ": Error while reading File '" + tokenType + ".csv" + "'.");
          throw new Exception(NTMigManager.getError() + "getAttributesMapping: Error while reading file '" +
              tokenType + ".csv" + "'.");
        }

      } // end: if (iEntry != null)

      return bAttributesMapping;

    }

  /**
   * Appends the attributes of the merged extensions of the entry and of the new extensions to the mapping lists,
   * then prefixes each appended target attribute with its owner.
   * 
   * @param iContext
   * @param iCustoType
   * @param iCustoEntry
   * @param iMapTargetAttribute
   * @param iMappedType
   * @param oCustoMappingAttributesOrigin
   * @param oCustoMappingAttributesTarget
   * @throws Exception
   */
  public void addMergedAttributesMapping(Context                     iContext,
                                         String                      iCustoType,
                                         NTMigEntry                  iCustoEntry,
                                         Map<String, String>       iMapTargetAttribute,
                                         String                      iMappedType,
                                         List<String>              oCustoMappingAttributesOrigin,
                                         List<String>              oCustoMappingAttributesTarget) throws Exception

  {
    // Entries before this index came from the CSV and already hold owner-prefixed targets; only
    // those appended below are resolved in step 3.
    int mappedTypeListSize = oCustoMappingAttributesOrigin.size();

    // 1- Get the possible mergedExtensionAttributes of the entry.
    List<List<String>> listlistMergedExtensionAttributes    = null;
    List<String>       listAttributesFromMergedExtensions   = null;
    List<String>       listPrefixedAttributesMergedE        = null;
    
    // Each helper returns [origins, targets] whose indexes correspond.
    listlistMergedExtensionAttributes = getMergedExtensionAttributes(iCustoType, iCustoEntry, iMapTargetAttribute);
    listAttributesFromMergedExtensions = listlistMergedExtensionAttributes.get(0);
    listPrefixedAttributesMergedE = listlistMergedExtensionAttributes.get(1);
    
    int attributesFromMergedExtensionListsize = listAttributesFromMergedExtensions.size();
    for (int ii = 0; ii < attributesFromMergedExtensionListsize; ii++) {
      oCustoMappingAttributesOrigin.add(listAttributesFromMergedExtensions.get(ii));
      oCustoMappingAttributesTarget.add(listPrefixedAttributesMergedE.get(ii));
    }
    
    // 2- Get the possible mergedExtensionAttributes from the New Extensions entries.
    List<List<String>> listlistNewExtensionMergedExtensionAttributes    = null;
    List<String>       listAttributesFromNewExtensionMergedExtensions   = null;
    List<String>       listPrefixedAttributesNewExtensionMergedE        = null;

    listlistNewExtensionMergedExtensionAttributes = getNewExtensionMergedExtensionAttributes(iCustoType,
                                                                                             mNewExtEntries,
                                                                                             iMapTargetAttribute);
  
    listAttributesFromNewExtensionMergedExtensions = listlistNewExtensionMergedExtensionAttributes.get(0);
    listPrefixedAttributesNewExtensionMergedE      = listlistNewExtensionMergedExtensionAttributes.get(1);
    
    int attributesFromNewExtensionMergedExtensionListsize = listAttributesFromNewExtensionMergedExtensions.size();
    for (int ii = 0; ii < attributesFromNewExtensionMergedExtensionListsize; ii++) {
      oCustoMappingAttributesOrigin.add(listAttributesFromNewExtensionMergedExtensions.get(ii));
      oCustoMappingAttributesTarget.add(listPrefixedAttributesNewExtensionMergedE.get(ii));
    } 
    
    // 3- Set the owner prefix on the appended target attributes, either the mapped type (or a super type)
    //    or one of the new extensions. Ex: VPM_Doc.V_Doc_Catalog
    String originalAttributeValue = "";
    for (int kk = mappedTypeListSize; kk < oCustoMappingAttributesTarget.size(); kk++) {
      originalAttributeValue = oCustoMappingAttributesTarget.get(kk);
      // Without extensions, getAttributeOwner searches only the mapped type and its super types;
      // an attribute that neither they nor a new extension own gets an empty target, so its origin
      // maps to nothing.
      String ownerType = getAttributeOwner(iContext, originalAttributeValue, null, iMappedType);
      if ((ownerType != null) && (!ownerType.isEmpty())) {
        oCustoMappingAttributesTarget.set(kk, ownerType + "." + originalAttributeValue);

      } else {

        ownerType = getAttributeOwnerFromNewExtensions(iContext, originalAttributeValue);
        if ((ownerType != null) && (!ownerType.isEmpty())) {
          oCustoMappingAttributesTarget.set(kk, ownerType + "." + originalAttributeValue);
        } else {
          oCustoMappingAttributesTarget.set(kk, "");
        }

      }
    }
  }
  /*
   * iNewTypingKey is the line number in the reference file
   */
  public boolean getAttributesMapping(Context                     iContext,
                                      String                      iCustoType,
                                      int                         iNewTypingKey,
                                      Map<String, String>       iMapTargetAttribute,
                                      ArrayList<String>         oCustoMappingAttributesOrigin,
                                      ArrayList<String>         oCustoMappingAttributesTarget,
                                      String                      iCustoDiscipline,
                                      boolean                   iMergeExtensions) throws Exception
  {
    // A key of 0 or less, or a line number with no entry, returns false without clearing the
    // output lists.
    boolean bAttributesMapping = false;
    if (iNewTypingKey > 0) // is a valid entry
    {
      NTMigEntry entry = retrieveEntryFrom(iNewTypingKey);
      if (entry != null) {
        bAttributesMapping = getAttributesMapping(iContext,
                                                  iCustoType,
                                                  entry,
                                                  iMapTargetAttribute,
                                                  oCustoMappingAttributesOrigin,
                                                  oCustoMappingAttributesTarget,
                                                  iCustoDiscipline,
                                                  iMergeExtensions);
      }
    }

    return bAttributesMapping;
  }

  /**
   * Clears the new extensions, so owner lookups and merged-extension lookups stop using them.
   */
  public void resetNewExtDataMembers()
  {
    mListNewExt.clear();
    mNewExtEntries      = "";
  }
  
  /**
   * Stores the '|'-separated line numbers and resolves them to the entries' type names, which
   * getAttributeOwnerFromNewExtensions searches; a null or empty string leaves no new extensions,
   * and a line number with no entry is skipped.
   */
  public void setNewExtDataMembers(Context iContext,
		  						   String  iNewExtEntries) throws Exception
  {
    mNewExtEntries      = iNewExtEntries;

    mListNewExt.clear();
    if ((mNewExtEntries != null) && (! mNewExtEntries.isEmpty())) {
      mListNewExt.addAll(getNewExtensionTypeNames(iNewExtEntries));
    }
  }


	/**
	 * Overrides the environment flag for this instance only.
	 */
	public void setNotErrorOnNotMappedCustoAttribute(boolean iNotErrorOnNotMappedCustoAttribute)
	{
		this.bNotErrorOnNotMappedCustoAttribute = iNotErrorOnNotMappedCustoAttribute;
	}

	/**
	 * 
	 * @param iCustoType
	 * @param iCustoEntry
	 * @param iMapTargetAttribute
	 * @return oListMergedExtensionAttrOrigin and oListMergedExtensionAttrTarget : a list of list which contains attributes from merged extensions.
	 *         The returned lists  must not be modified or cleaned.
	 * 
	 * @throws Exception
	 */
	private List<List<String>> getMergedExtensionAttributes(String                      iCustoType, 
															NTMigEntry                  iCustoEntry,
															Map<String, String>       iMapTargetAttribute) throws Exception
	{
		List<String>          oListMergedExtensionAttrOrigin = new ArrayList<>();
		List<String>          oListMergedExtensionAttrTarget = new ArrayList<>();
		List<List<String>>    oListsMergedExtensionAttr      = new ArrayList<>();	  
		ArrayList<String>     mergedExtensions              = null;

		// Nothing is collected for a null entry or map; two empty lists are still returned.
		if((iCustoEntry != null) && (iMapTargetAttribute != null)){

			mergedExtensions = iCustoEntry.getMergedExtensions();

			if(!mergedExtensions.isEmpty()){
				// Attribute list for one merged extension
				List<IVPLMCoreDictionaryAttribute> listAttributes        = new ArrayList<>();
				IVPLMCoreDictionaryAttribute                 vplmCoreAttribute     = null;
				IVPLMCoreDictionaryExtensionType             vplmCoreExtensionType = null;
				// Name of the extension owning the attributes being read
				String                      parentExtensionName                 = "";
				String                      attributeName                      = "";
				int                         amax                               = 0;

				Iterator<String> iter  = mergedExtensions.iterator();
				String          ats    = "";
				while(iter.hasNext()){
					ats = iter.next();

					// Only extensions present as keys of iMapTargetAttribute are read; each one's
					// attributes and those of every super extension are added, the origin prefixed
					// with the level that declares it. E.g. extension E with V_a and super S with
					// V_b give origins E.V_a and S.V_b and targets V_a and V_b.
					if(iMapTargetAttribute.get(ats)!= null){

						vplmCoreExtensionType = mDico.getExtensionType(ats);

						parentExtensionName = ats;

						while(vplmCoreExtensionType!= null){
							listAttributes.clear();
							listAttributes.addAll(vplmCoreExtensionType.getAttributes(false));

							amax = listAttributes.size();
							for(int ii = 0; ii < amax; ++ii){
								vplmCoreAttribute  = listAttributes.get(ii);
								attributeName      = vplmCoreAttribute.getName(); // Simple attribute name without any
								                                                // extension prefix
								oListMergedExtensionAttrOrigin.add(parentExtensionName + "." + attributeName);
								oListMergedExtensionAttrTarget.add(attributeName);
							}

							vplmCoreExtensionType = vplmCoreExtensionType.getSuperType();
							if(vplmCoreExtensionType != null){
								parentExtensionName = vplmCoreExtensionType.getName();
							}
						}

					}
					else if (mManager.getMissingInterfacesOnObject().get(ats) != null) 
					{
						// An extension the manager already lists as missing on the object only
						// warns; any other absent extension aborts.
						NTMigAccessUtil.trace(10, "getMergedExtensionAttributes: " + NTMigManager.getWarning()
								+ "Trying to read attribute for extension '" + ats + "' which is not available on object '"
								+ iCustoType + "'");
					} 
					else {
						throw new Exception("getMergedExtensionAttributes: Trying to read attribute for extension '" +
								ats + "' which is not available on object '"
								+ iCustoType + "'");
					}

				}//while(iter.hasNext())

			}
		}

		oListsMergedExtensionAttr.add(oListMergedExtensionAttrOrigin);  
		oListsMergedExtensionAttr.add(oListMergedExtensionAttrTarget);  

		return oListsMergedExtensionAttr;
	}
	
	/**
	 * 
	 * @param iCustoType
	 * @param iNewExtEntries
	 * @param iMapTargetAttribute
	 * @return oListMergedExtensionAttrOrigin and oListMergedExtensionAttrTarget : a list of list which contains attributes from new extensions.
	 *         The returned lists  must not be modified or cleaned.
	 * 
	 * @throws Exception
	 */
	private List<List<String>> getNewExtensionMergedExtensionAttributes(String                      iCustoType, 
																		String                      iNewExtEntries,
																		Map<String, String>       iMapTargetAttribute) throws Exception
	{
		List<String>          oListMergedExtensionAttrOrigin = new ArrayList<>();
		List<String>          oListMergedExtensionAttrTarget = new ArrayList<>();
		List<List<String>>    oListsMergedExtensionAttr      = new ArrayList<>();	  
		ArrayList<String>     mergedExtensions              = null;

		// Merged extensions of all new extension entries with duplicates removed; they are read
		// exactly as in getMergedExtensionAttributes.
		mergedExtensions = this.getNewExtensionMergedExtensions(iNewExtEntries, true);

		if((mergedExtensions != null) && (!mergedExtensions.isEmpty()))
		{
			// Attribute list for one merged extension
			List<IVPLMCoreDictionaryAttribute> listAttributes        = new ArrayList<>();
			IVPLMCoreDictionaryAttribute                 vplmCoreAttribute     = null;
			IVPLMCoreDictionaryExtensionType             vplmCoreExtensionType = null;
			// Name of the extension owning the attributes being read
			String                      parentExtensionName                 = "";
			String                      attributeName                      = "";
			int                         amax                               = 0;

			Iterator<String> iter  = mergedExtensions.iterator();
			String          ats    = "";
			while(iter.hasNext())
			{
				ats = iter.next();

				if(iMapTargetAttribute.get(ats)!= null)
				{
					vplmCoreExtensionType = mDico.getExtensionType(ats);

					parentExtensionName = ats;

					while(vplmCoreExtensionType!= null)
					{
						listAttributes.clear();
						listAttributes.addAll(vplmCoreExtensionType.getAttributes(false));

						amax = listAttributes.size();
						for(int ii = 0; ii < amax; ++ii)
						{
							vplmCoreAttribute  = listAttributes.get(ii);
							attributeName      = vplmCoreAttribute.getName(); // Simple attribute name without any
							// extension prefix
							oListMergedExtensionAttrOrigin.add(parentExtensionName + "." + attributeName);
							oListMergedExtensionAttrTarget.add(attributeName);
						}

						vplmCoreExtensionType = vplmCoreExtensionType.getSuperType();
						if(vplmCoreExtensionType != null)
						{
							parentExtensionName = vplmCoreExtensionType.getName();
						}
					}

				}
				else if (mManager.getMissingInterfacesOnObject().get(ats) != null) 
				{
					NTMigAccessUtil.trace(10, "getNewExtensionMergedExtensionAttributes: " + NTMigManager.getWarning()
							+ "Trying to read attribute for extension '" + ats + "' which is not available on object '"
							+ iCustoType + "'");
				} 
				else 
				{
					throw new Exception("getNewExtensionMergedExtensionAttributes: Trying to read attribute for extension '" +
							ats + "' which is not available on object '"
							+ iCustoType + "'");
				}

			}//while(iter.hasNext())

		}

		oListsMergedExtensionAttr.add(oListMergedExtensionAttrOrigin);  
		oListsMergedExtensionAttr.add(oListMergedExtensionAttrTarget);  

		return oListsMergedExtensionAttr;
	}


  /**
   * Returns the name of the first new extension, or super extension, that declares iAttributeName,
   * walking each chain in mListNewExt order; null when none does or when the name is empty.
   */
  private String getAttributeOwnerFromNewExtensions(Context iContext, String iAttributeName) throws Exception
  {

    String attributeOwner = null;
    if ((iAttributeName == null) || (iAttributeName.isEmpty())) {
      return attributeOwner;
    }

    boolean bFound = false;

    List<IVPLMCoreDictionaryAttribute> listAttributes = new ArrayList<>();
    String extensionName = "";

    for (String extName : mListNewExt) {
      extensionName = extName;

      // get the list of attributes of the current extension
      if ((extensionName != null) && (!(extensionName.isEmpty()))) {

        IVPLMCoreDictionaryExtensionType extension = mDico.getExtensionType(iContext, extensionName);

        while (extension != null) {

          listAttributes.clear();
          listAttributes.addAll(extension.getAttributes(false));

          int amax = listAttributes.size();
          IVPLMCoreDictionaryAttribute attributeObj   = null;

          for (int ii = 0; ii < amax; ++ii) {
            attributeObj = listAttributes.get(ii);
            if (attributeObj.getName().equals(iAttributeName)) {
              // extensionName follows the super chain, so the returned name is the declaring level
              // and not necessarily the listed extension.
              attributeOwner = extensionName;

              bFound = true;
              break;
            }

          } // end: for (int ii=0; ii<listAttributes.size(); ++ii)

          if (bFound) {
            break;
          }

          // Go to the super type attributes in the case we want to compute attribute Mapping
          extension = extension.getSuperType();
          if (extension != null) {
            extensionName = extension.getName();
          }
        } // end: while(extension!= null)

        if (bFound) {
          break;
        }

      }

    }
    return attributeOwner;
  }

  /*
   * Reads the origin attribute names from the header line of the mapping csv file iCustoFileName and caches them
   * in mMapListOriginAttr. Throws if the file cannot be read.
   */
  public boolean getTypeAttributes(Context      iContext,
                                   String         iCustoFileName,
                                   NTMigEntry   iCustoEntry,
                                   ArrayList<String>  oCustoMappingAttributesOrigin) throws Exception
  {
    boolean bTypeAttributes = false;

    if (oCustoMappingAttributesOrigin != null) {

      // The output list is cleared even when the entry is null, in which case it stays empty.
      oCustoMappingAttributesOrigin.clear();

      ArrayList<String> tmpOCustoMappingAttributesOrigin = new ArrayList<>();

      if (iCustoEntry != null) {

        if ((iCustoFileName == null) || (iCustoFileName.isEmpty())) {

          throw new Exception("getTypeAttributes: Invalid argument iCustoFileName");

        }

        // A cached header, including one parsed by getAttributesMapping, is reused without opening
        // the file.
        List<String> attributeStringList = mMapListOriginAttr.get(iCustoFileName);
        if (attributeStringList != null) {

          oCustoMappingAttributesOrigin.addAll(attributeStringList);

        } else {

          Scanner scanner = null;
          String fileName = "";

          try {
            // Build Path to search
            fileName = getFilesDirectory() + iCustoFileName + ".csv";

            scanner = new Scanner(new FileReader(fileName));

            String line = "";
            String item = "";
            int iColumnIndex = 0;
            int iLineNumber = 0;

            StringTokenizer st = null;
            String previousToken = "";
            String token = "";

            if (scanner.hasNextLine()) {
              line = scanner.nextLine();
              iLineNumber++;

              st = new StringTokenizer(line, mSeparator, true);
              if (st.hasMoreElements()) {
                iColumnIndex = 0;
                previousToken = "";

                token = "";

                while (st.hasMoreElements()) {

                  token = st.nextToken().trim();

                  if (mSeparator.contains(token)) {
                    if (mSeparator.contains(previousToken)) // two consecutives separators
                    {
                      iColumnIndex++;
                    }
                  } else // got a real item
                  {
                    // Only attribute columns are kept; type and discipline values are read but not
                    // used.
                    switch (NTMigAccessUtil.NTMigColCustoFile.fromInteger(iColumnIndex / 2)) {
                      case ColTypeName:
                        item = token;
                      break;
                      case ColDiscipline:
                        item = token;
                      break;
                      case ATTRIBUTE:
                        tmpOCustoMappingAttributesOrigin.add(token);
                      break;
                      default:
                        break;
                    }

                  } // end: if (mSeparator.contains(token))

                  // In all the cases the previousToken is saved
                  previousToken = token;

                  // In all the cases the number of columns read is incremented although it is a valid token or not.
                  iColumnIndex++;

                } // while (st.hasMoreElements())
              } // end: if (st.hasMoreElements())
            } // end: if (scanner.hasNextLine())

            scanner.close();

            // Update attribute map memory for further call of getTypeAttributes
            // with the same fileName
            mMapListOriginAttr.put(iCustoFileName, tmpOCustoMappingAttributesOrigin);

            // The cache is filled before the copy, so a later call for the same file skips the
            // read.
            oCustoMappingAttributesOrigin.addAll(tmpOCustoMappingAttributesOrigin);

          }

          catch (Exception e) {
            if (scanner != null) {
              scanner.close();
            }
            e.printStackTrace();

            NTMigAccessUtil.trace(10,
                                  NTMigManager.getError() + ": Error while reading file '" + iCustoFileName + ".csv"
                                      + "' does not exist");
            throw new Exception(NTMigManager.getError() + "getTypeAttributes: Error while reading file '" + iCustoFileName
                + ".csv" + "'.");
          }

        } // end: if (attributeStringList == null)

      } // end: if (iCustoEntry != null)

    } // end: if (oCustoMappingAttributesOrigin != null)

    return bTypeAttributes;

  }

  /**
   * Returns the Reference File entries whose line numbers are listed, separated by '|', in iNewExtEntries.
   * 
   * @param iNewExtEntries
   * @return entries
   * @throws Exception
   */
  public ArrayList<NTMigEntry> getNewExtensionEntries(String iNewExtEntries) throws Exception
  {

    ArrayList<NTMigEntry> entries = new ArrayList<>();

    if (iNewExtEntries != null && !iNewExtEntries.isEmpty()) 
    {
      NTMigEntry tmpEntry = null;
      String[] strArray = iNewExtEntries.split("\\|");

      for (int ii = 0; ii < strArray.length; ii++) {
        tmpEntry = retrieveEntryFrom(Integer.parseInt(strArray[ii]));
        if (tmpEntry != null) {
          entries.add(tmpEntry);
        }

      }
    }

    return entries;
  }

  /**
   * Concatenates the merged extensions of the listed entries in order; duplicates are removed only
   * when asked and when at least one entry was found.
   */
  public ArrayList<String> getNewExtensionMergedExtensions(String iNewExtEntries, boolean iRemoveDuplicates) throws Exception
  {
    ArrayList<String> oMergedExtensions = new ArrayList<>();

    boolean needToCleanUp = false;
    ArrayList<NTMigEntry> entries = getNewExtensionEntries(iNewExtEntries);
    for (NTMigEntry anEntry : entries) {
      oMergedExtensions.addAll(anEntry.getMergedExtensions());
      needToCleanUp = true;
    }

    if ((iRemoveDuplicates) && (needToCleanUp)) {
      
      NTMigAccessUtil.removeDuplicatedStrings(oMergedExtensions);
           
    }

    return oMergedExtensions;
  }

  /**
   * Type names of the listed entries, in the order the string gives them.
   */
  public List<String> getNewExtensionTypeNames(String iNewExtEntries) throws Exception
  {
    List<String> oNewExtensionTypeNames = new ArrayList<>();

    ArrayList<NTMigEntry> entries = getNewExtensionEntries(iNewExtEntries);
    for (NTMigEntry anEntry : entries) {
      oNewExtensionTypeNames.add(anEntry.getTypeName());
    }

    return oNewExtensionTypeNames;
  }



  /**
   * Resolves an alias type name to the real type, e.g.
   * NTMigAliasType_VPMReference_WeldBeadFastener gives VPMReference. A name that is not an alias
   * comes back unchanged when iReturnOriginal is true and as an empty string otherwise;
   * generateFileFromType relies on the empty result to leave the target type column blank.
   */
  public String getAliasType(String iType, boolean iReturnOriginal)
  {
    String res = "";
    if (iReturnOriginal) {
      res = iType;
    }

    if ((iType != null) && (!iType.isEmpty())) {
       String tmpType = mMapAliasTypes.get(iType);
       if (tmpType != null) {
         res = tmpType;
       }
    }

    return res;
  }

  /**
   * Returns the MQL literal used to fill an attribute, or null for none; iAttributeName must be
   * 'Owner.attr' with an extension or type as owner. A dictionary range is read only when
   * canFixRangeValue allows it: its default comes back quoted, e.g. Low gives "Low", and a range
   * without default throws. Otherwise, under memory attributes, string and timestamp attributes
   * with a non-empty dictionary default give an empty quoted string and everything else gives
   * null; without memory attributes the literal depends on the attribute type alone.
   */
  public String getAttributeDefaultValue(Context iContext, String iAttributeName, String iAttributeType, String iObjectType) throws Exception
  {
    if ((iAttributeName == null) || (iAttributeName.isEmpty())) {
      return null;
    }

    // split takes a regular expression, so the dot is escaped; 'A.B.C' has three parts and is
    // rejected.
    String[] results = iAttributeName.split("\\.");
    // the attribute name must contain two components
    if (results.length != 2) {
      throw new Exception("getAttributeDefaultValue: Invalid attribute name argument: Attribute name must be prefix by a Type or an Extension name.");
    }
    String extension = results[0];
    String shortAttributeName = results[1];

    IVPLMCoreDictionaryAttribute attributeFromDictionary = null;

    // For attributes whose range value can be fixed, read the attribute from the dictionary
    if (canFixRangeValue(shortAttributeName)) 
    {
    	// The owner is tried as an extension first and then as a type; if neither exists the call
    	// throws.
    	IVPLMCoreDictionaryExtensionType extensionFromDictionary = mDico.getExtensionType(iContext, extension);
    	if (extensionFromDictionary != null) {
    		attributeFromDictionary = extensionFromDictionary.getAttribute(shortAttributeName);
    	} else {
    		IVPLMCoreDictionaryType typeFromDictionary = mDico.getType(iContext, extension);
    		if (typeFromDictionary != null) {
    			attributeFromDictionary = typeFromDictionary.getAttribute(shortAttributeName);
    		} else {
    			throw new Exception("getAttributeDefaultValue: Attribute '" + iAttributeName +  "' of type '" + iAttributeType + "' for object '" +
    					iObjectType + "' has an unknown owner '" + extension + "'");
    		}
    	}
    }

    String result = null;
    // Do we have range ?
    if (attributeFromDictionary != null && attributeFromDictionary.hasRangeDefined()) {
    	String resultFromRange = attributeFromDictionary.getDefaultValue();
    	if (resultFromRange != null && !resultFromRange.isEmpty()) {
    		result = "\"" + resultFromRange + "\"";
    		mManager.logsFileWrite(NTMigManager.getWarning() + " Attribute with range '" +
    				iAttributeName +  "' of type '" + iAttributeType + "' for object " +
    				iObjectType + " has its value set to '" + result + "'");
    	} else {
    		throw new Exception("getAttributeDefaultValue: Attribute '" + iAttributeName + "' of type '" + iAttributeType +  "' for object " +
    				iObjectType + " is a range without default value.");
    	}
    } else if(mManager.useMemoryAttributes()) {
      // Only filled when the dictionary was read above, i.e. when canFixRangeValue accepted the
      // name.
      if (attributeFromDictionary != null) {
        result = attributeFromDictionary.getDefaultValue();
      }

      if ((result == null) || (result.isEmpty())) {
        result = null;
      } else if ((iAttributeType.equals("string"))
          || (iAttributeType.equals("timestamp"))) {
        result = "\"\"";
      } else {
        result = null;
      }
    } else {
      // Without memory attributes: an empty quoted string for string and timestamp, 0 for real and
      // integer, FALSE for boolean; any other type throws.
      if ((iAttributeType.equals("string")) || (iAttributeType.equals("timestamp"))) {
      	result = "\"\"";
      } else if ((iAttributeType.equals("real")) || (iAttributeType.equals("integer"))) {
      	result = "0";
      } else if ((iAttributeType.equals("boolean"))) {
      	result = "FALSE";
      } else {
        throw new Exception("getAttributeDefaultValue: Unknown default value for attribute '" + iAttributeName +
                "' of type '" + iAttributeType + "' for object " + iObjectType + " .");
      }
    }

    return result;

  }


	/**
	 * Tells whether the range default value of an attribute may be used.
	 * 
	 * @param iAttributeName
	 *            A not null not empty attribute name among those available for the migrated type.
	 * @return
	 * 		   Returns true if the attribute name starts with E_XParamStr or if the NTMigFixRangeDefaultValue
	 *         environment variable is set, otherwise false.
	 */
  private boolean canFixRangeValue(final String iAttributeName)
  {
	  boolean bCanFixRangeValue = false;

	  if (iAttributeName != null && (iAttributeName.startsWith("E_XParamStr") || mFixRangeDefaultValue == true))
	  {
		  bCanFixRangeValue = true;
	  }

	  return bCanFixRangeValue;
  }
  
  /**
   * search attribute type in the extensions chosen with the discipline. If not found then search for the main type and its
   * super types. If still not found returns an empty string.
   * 
   * @param iContext
   * @param iAttributeName
   * @param iExtensionsString
   * @param iMainType
   * @return type
   * @throws Exception
   */
  public String getAttributeOwner(Context iContext,
                                  String  iAttributeName,
                                  String  iExtensionsString,
                                  String  iMainType) throws Exception
  {
    String retVal = "";

    if ((iAttributeName == null) || (iAttributeName.isEmpty())) {
      throw new Exception("Invalid attribute argument");
    }

    // if the attribute name contains two components
    String[] strArray = iAttributeName.split("\\.");
    // A dotted name already carries its owner and is returned without any lookup; e.g.
    // 'VPM_Doc.V_x' gives VPM_Doc.
    if (strArray.length == 2) {
      // The owner of the attribute is the type specified in attribute name
      return strArray[0];
    }

    boolean bFound = false;

    List<IVPLMCoreDictionaryAttribute> listAttributes = new ArrayList<>();

    // First try to find the attribute with extensions found in custo file
    if ((iExtensionsString != null) && (!iExtensionsString.isEmpty())) {

	  String  vecExtensionsString = "";
	  int     extNumber           = 0;

	  // There is more than one extension
	  //
      String[] extensionStringList = iExtensionsString.split("\\|");
      for (extNumber = 0; extNumber < extensionStringList.length; extNumber++) {

        bFound = false;
        vecExtensionsString = extensionStringList[extNumber].trim();

        if ((vecExtensionsString != null) && (!vecExtensionsString.isEmpty())) {

          IVPLMCoreDictionaryExtensionType extension = mDico.getExtensionType(iContext, vecExtensionsString);

          while (extension != null) {

            listAttributes.clear();
            listAttributes.addAll(extension.getAttributes(false));

            int amax = listAttributes.size();
            IVPLMCoreDictionaryAttribute attributeObj = null;

            for (int ii = 0; ii < amax; ++ii) {
              attributeObj = listAttributes.get(ii);
              if (attributeObj.getName().equals(iAttributeName)) {
                // We won't have more than one extension for a same attribute
                retVal = vecExtensionsString;

                bFound = true;
                break;
              }

            } // end: for (int ii=0; ii<listAttributes.size(); ++ii)

            if (bFound) {
              break;
            }

            // Try to find the attribute in the super type extension
            extension = extension.getSuperType();
            if (extension != null) {
              vecExtensionsString = extension.getName();
            }
          } // end: while(extension!= null)

          if (bFound) {
            break;
          }

        }

      }
    }

    // Falls back to the main type and its super types; iMainType is reassigned while climbing so
    // the declaring type is returned, and an empty string means no owner was found.
    if (retVal.isEmpty()) {

      bFound = false;
      IVPLMCoreDictionaryType type = mDico.getType(iContext, iMainType);

      while (type != null) {

        listAttributes.clear();
        listAttributes.addAll(type.getAttributes(false));

        int amax = listAttributes.size();
        IVPLMCoreDictionaryAttribute attributeObj = null;
        for (int ii = 0; ii < amax; ++ii) {
          attributeObj = listAttributes.get(ii);
          if (attributeObj.getName().equals(iAttributeName)) {
            retVal = iMainType;

            bFound = true;
            break;
          }

        }

        if (bFound) {
          break;
        }

        // Go to the super type attributes in the case we want to compute attribute Mapping
        type = type.getSuperType();
        if (type != null) {
          iMainType = type.getName();
        }
      }

    }

    return retVal;
  }

  /**
   * Reads the target type of the entry for the given custo discipline from the mapping file. Throws if it cannot be found.
   * 
   * @param iCustoFileName
   * @param iCustoEntry
   * @param iCustoDiscipline
   * @return "targetType|typeName", or an empty string if iCustoEntry is null
   * @throws Exception
   */
  public String getCustoTargetType(String                iCustoFileName,
                                   NTMigEntry         iCustoEntry,
                                   String                iCustoDiscipline) throws Exception
  {
    String                 outTargetType            = "";
    String                 outTargetTypeName        = null;

    if (iCustoEntry != null) {

      String typeName = iCustoEntry.getTypeName();

      // PLMPosAbstractTable types are looked up under their admin table names, as in
      // getAttributesMapping.
      if (typeName.equals("PLMPosAbstractTableRef")) {
        typeName = "PLMPosAdminTableRef";
      } else if (typeName.equals("PLMPosAbstractTableInst")) {
        typeName = "PLMPosAdminTableInst";
      }

      if ((iCustoFileName == null) || (iCustoFileName.isEmpty())) {
        throw new Exception("getCustoTargetType: Invalid argument iCustoFileName");
      }

      Scanner scanner = null;
      try {
        // Build Path to search
        String  fileName = getFilesDirectory() + iCustoFileName + ".csv";

        scanner = new Scanner(new FileReader(fileName));
        String line = "";

        String item = "";
        int iColumnIndex = 0;
        int iLineNumber = 0;

        StringTokenizer st  = null;
        String previousToken     = "";
        String token       = "";
        boolean bParseOver = false;

        if (scanner.hasNextLine()) {

          // Skip first line which is the title
          line = scanner.nextLine();
          iLineNumber++;

        }
        while (scanner.hasNextLine()) {

          line = scanner.nextLine();
          iLineNumber++;

          // Rows are selected by a prefix test, and all row state is reset for each candidate row.
          if (!line.startsWith(typeName))
            continue;

          st               = null;
          previousToken    = "";
          token            = "";
          item             = "";
          bParseOver       = true;
          outTargetType    = "";
          outTargetTypeName = null;
          iColumnIndex     = 0;

          st = new StringTokenizer(line, mSeparator, true);
          if (st.hasMoreElements()) {
            outTargetType = "";

            // Parsing a row stops at a discipline mismatch or once the target type column is read;
            // later columns are never looked at.
            while (bParseOver && st.hasMoreElements()) {

              token = st.nextToken().trim();

              if (mSeparator.contains(token)) {

                if (mSeparator.contains(previousToken)) {
                  iColumnIndex++;
                }
              } else // got a real item
              {
                switch (NTMigAccessUtil.NTMigColCustoFile.fromInteger(iColumnIndex / 2)) {
                  case ColTypeName:
                    // The row's type name is alias-resolved before it is compared with the entry's
                    // alias-resolved type name below.
                    outTargetTypeName = getAliasType(token, true);
                  break;

                  case ColDiscipline:
                    item = token;
                    if (item.equals(iCustoDiscipline) == false) {
                      bParseOver = false;
                    }
                  break;

                  case ColTargetType:
                    outTargetType = token;
                    if (outTargetType == null)
                      outTargetType = "";
                    bParseOver = false;
                  break;

                  default:
                  break;
                }

              } // end: if (mSeparator.contains(token))

              // In all the cases the previousToken is saved
              previousToken = token;
              // In all the cases the number of columns read is incremented although it is a valid token or not.
              iColumnIndex++;

            } // while (st.hasMoreElements() )

            // set from the entry target type; an alias entry matches the type its rows resolve to
            if (outTargetTypeName.equals(getAliasType(typeName, true)) && item.equals(iCustoDiscipline)) {
              break;
            }

          } // end: if (st.hasMoreElements())

        } // end: while (scanner.hasNextLine())

        scanner.close();

        // in case we read the file and we didn't find what we want then it is an error
        if (outTargetTypeName == null) {

          // outTargetTypeName stays null only when no row started with the entry's type name.
          String strError = "getCustoTargetType: '" + typeName + "' is not defined in mapping file '"
              + iCustoFileName + ".csv" + "'";
          throw new Exception(strError);
        }

        if (outTargetType == null) {
          String strError = "getCustoTargetType: Invalid target type for entry = '"
              + iCustoEntry.getLineNumber() + "' TypeName = '" + typeName + "' , Custo Discipline = '"
              + iCustoDiscipline + "' , Target Type = '" + outTargetType + "'";
          throw new Exception(strError);
        }

        // A given target type must be the row's type or derive from it: row type VPMReference with
        // target MyRef checks that VPMReference is among MyRef's super types, giving
        // 'MyRef|VPMReference'. A blank target uses the row's type, giving
        // 'VPMReference|VPMReference'.
        if ((outTargetType != null) && (!outTargetType.isEmpty())) {
          checkParent(outTargetTypeName, outTargetType);
        } else {
          outTargetType = outTargetTypeName;
        }


        if ((outTargetType == null) || (outTargetType.isEmpty())) {
          String strError = "getCustoTargetType: Invalid target type for entry = '"
              + iCustoEntry.getLineNumber() + "' TypeName = '" + typeName + "' , Custo Discipline = '"
              + iCustoDiscipline + "' , Target Type = '" + outTargetType + "'";
          throw new Exception(strError);
        }

        

        if ((outTargetTypeName == null) || (outTargetTypeName.isEmpty())) {
          String strError = "getCustoTargetType: Invalid modeler type";
          throw new Exception(strError);

        }

        return outTargetType + "|" + outTargetTypeName;
      } catch (Exception e) {
        if (scanner != null) {
          scanner.close();
        }
        e.printStackTrace();
        NTMigAccessUtil.trace(10,
                              NTMigManager.getError() + ": Error while reading file '" + iCustoFileName + ".csv" + "'");
        throw new Exception(NTMigManager.getError() + "getCustoTargetType: Error while reading file '" + iCustoFileName
            + ".csv" + "'.");
      }
    }

    // Reached only for a null entry, which returns an empty string.
    return outTargetType;
  }

  public DateFormat getDateFormat()
  {
    return mDateFormat;
  }

  /*
   * iLineKey is the line number in the reference file
   */
  public String getCustoTargetType(String                iCustoFileName,
                                   int                   iLineKey,
                                   String                iCustoDiscipline) throws Exception
  {
    NTMigEntry             custoEntry        = null;
    String                 outTargetType            = "";
    // A key of 0 or less returns an empty string; a key with no entry passes null on, which also
    // returns an empty string.
    if (iLineKey > 0) // is a valid entry
    {
      custoEntry = retrieveEntryFrom(iLineKey);
      outTargetType = getCustoTargetType(iCustoFileName, custoEntry, iCustoDiscipline);
    }

    return outTargetType;
  }



  /*
   * checks iParent is iType or one of its super types
   */
  private void checkParent(String iParent, String iType) throws Exception
  {
    // Passes when the alias-resolved iParent equals iType or names one of iType's super types, and
    // throws otherwise; a null or empty parent always throws, as does an iType the dictionary does
    // not know. The do-while body runs at most once.
    boolean bParentOk = false;

    String parentName = iParent;
    String typeName = iType;

    if ((parentName != null) && (!parentName.isEmpty())) {

      do {

        parentName = getAliasType(parentName, true);

        if (parentName.equals(typeName)) {
          bParentOk = true;
          break;
        }

        // Looked up only when the names differ; the super chain is compared by name.
        IVPLMCoreDictionaryType objectType = mDico.getType(mContext, typeName);

        if (objectType != null) {
          objectType = objectType.getSuperType();
          typeName = "";

          while (objectType != null) {
            if (objectType.getName().equals(parentName)) {
              bParentOk = true;
              break;
            }

            objectType = objectType.getSuperType();
          }

          break;
        }

        throw new Exception("checkParent: Unknown dictionary type for type name '" + iType + "'");

      } while (true);
    }

    if (bParentOk == false) {
      throw new Exception("checkParent: '" + parentName + "' is not a parent of '" + iType + "'");
    }

  }

  /*
   * return null if no extension to add is found in the mapping file
   */
  public String[] getExtensionToAdd(Context          iContext,
                                    String           iCustoType,
                                    NTMigEntry       iCustoEntry,
                                    String           iCustoDiscipline) throws Exception
  {
    // Reads the mapping file named by mMigratedType and returns the target extensions of the row
    // with exactly the entry's type name and iCustoDiscipline, split on '|'; e.g. 'E1|E2' gives
    // [E1, E2]. ErgoHuman rows get Worker in front, so a blank cell gives [Worker] because split
    // drops the trailing empty part. Returns null when no row matches or the cell is blank.
    String[] outExtensionToAdd = null;

    String inCustoFileName = mMigratedType;
    String inTypeName = "";

    if ((inCustoFileName != null) && (!(inCustoFileName.isEmpty())) && (iCustoEntry != null)) {
      inTypeName = iCustoEntry.getTypeName();

      Scanner scanner = null;
      try {
        // Build Path to search
        String fileName = getFilesDirectory() + inCustoFileName + ".csv";

        scanner = new Scanner(new FileReader(fileName));
        String line = "";

        int iColumnIndex = 0;
        int iLineNumber = 0;

        StringTokenizer st = null;
        String previousToken = "";
        String token = "";
        boolean bParseOver = false;
        String type_old = null;
        String targetExtensionsString = "";
        String currentDiscipline = "";

        // Skip first line which is the title
        if (scanner.hasNextLine()) {
          line = scanner.nextLine();
          iLineNumber++;
        }

        while (scanner.hasNextLine()) {

          line = scanner.nextLine();
          iLineNumber++;

          // Prefix test only; the full type name is checked after the row is parsed.
          if (!line.startsWith(inTypeName))
            continue;

          st = new StringTokenizer(line, mSeparator, true);
          previousToken = "";
          token = "";
          bParseOver = true;

          type_old = null;
          targetExtensionsString = "";
          currentDiscipline = "";
          iColumnIndex = 0;

          if (st.hasMoreElements()) {
            type_old = "";

            // Parsing stops at a discipline mismatch or once the target extension column is read.
            while (bParseOver && st.hasMoreElements()) {
              token = st.nextToken().trim();

              if (mSeparator.contains(token)) {
                if (mSeparator.contains(previousToken)) // two consecutives separators
                {
                  iColumnIndex++;
                }
              } else // got a real item
              {
                switch (NTMigAccessUtil.NTMigColCustoFile.fromInteger(iColumnIndex / 2)) {
                  case ColTypeName:
                    type_old = token;
                  break;
                  case ColDiscipline:
                    currentDiscipline = token;

                    if (currentDiscipline.equals(iCustoDiscipline) == false) {
                      bParseOver = false;
                    }

                  break;
                  case ColTargetExtension:
                    targetExtensionsString = token;
                    bParseOver = false;
                  break;
                  default:
                  break;
                }

              } // end: if (mSeparator.contains(token))

              previousToken = token;

              iColumnIndex++;

            } // while (st.hasMoreElements() )

            // Unlike the prefix filter above, the full type name must match here.
            if (type_old.equals(inTypeName) && currentDiscipline.equals(iCustoDiscipline)) {

              // ErgoHuman objects also get the Worker extension
              if (type_old.equals("ErgoHuman")) {
                targetExtensionsString = "Worker" + "|" + targetExtensionsString;
              }

              if ((targetExtensionsString != null) && (!(targetExtensionsString.isEmpty()))) {
                outExtensionToAdd = targetExtensionsString.split("\\|");
              }

              // not need for any other search
              break;

            }

          } // end: if (st.hasMoreElements())

        } // end: while (scanner.hasNextLine())

        scanner.close();

      } catch (Exception e) {
        if (scanner != null) {
          scanner.close();
        }
        e.printStackTrace();
        NTMigAccessUtil.trace(10,
                              NTMigManager.getError() + ": Error while reading file '" + inCustoFileName + "' does not exist");
        throw new Exception(NTMigManager.getError() + "getExtensionToAdd: Error while reading file '" + inCustoFileName
            + ".csv" + "'.");
      }

    } // end: if ((inCustoFileName != null) && (!(inCustoFileName.isEmpty()))....

    return outExtensionToAdd;

  }

  /*
   * iNewTypingKey is the line number in the reference file
   */
  public String[] getExtensionToAdd(Context          iContext,
                                    String           iCustoType,
                                    int              iNewTypingKey,
                                    String           iCustoDiscipline) throws Exception
  {
    // Returns null when the line number has no entry.
    String[] outExtensionToAdd = null;

    NTMigEntry entry = retrieveEntryFrom(iNewTypingKey);
    if (entry != null) {
      outExtensionToAdd = getExtensionToAdd(iContext, iCustoType, entry, iCustoDiscipline);
    }

    return outExtensionToAdd;
  }

  /**
   * Traces the given entries, or, when the list is null or empty and iDumpAll is set, every
   * scanned entry grouped by modeler type.
   */
  public void dumpContents(ArrayList<NTMigEntry> iEntries, boolean iDumpAll)
  {

    if ((iEntries != null) && (!iEntries.isEmpty())) {
      NTMigAccessUtil.trace(10, "===> Begin Dumping entries from a list of size  " + iEntries.size() + " <===");

      for (NTMigEntry entry : iEntries) {
        entry.dumpContents();
      }
      NTMigAccessUtil.trace(10, "===> End   Dumping entries from a list of size " + iEntries.size() + " <===");
    } else if (iDumpAll) {
      NTMigAccessUtil.trace(10, "===> Dumping all entries         <===");

      ArrayList<String> listModelerTypes = new ArrayList<>(mMapEntry.keySet());

      for (String aModelerType : listModelerTypes) {
        Map<String, NTMigEntry> modelerTypeMap = getModelerTypeMap(aModelerType);
        NTMigAccessUtil.trace(10, "---> Begin Dumping entries with ModelerType = '" + aModelerType + "'");
        if (modelerTypeMap != null) {
          Collection<NTMigEntry> collection = modelerTypeMap.values();
          for (NTMigEntry entry : collection) {
            entry.dumpContents();
          }
        }
        NTMigAccessUtil.trace(10, "---> End   Dumping entries with ModelerType = '" + aModelerType + "'");
      }

      NTMigAccessUtil.trace(10, "===> End  Dumping all entries         <===");
    }
  }

  /*
   * Writes the script to an MQL file and runs it if iCommitCmd is set; returns true if the run returned nothing.
   */
  public boolean runCommand(
      Context    iContext,
      String       iMQLFileTag, 
      String       iCmdScript,
      String       iPathsToInstantiate,
      String       iLogInfo,
      boolean    iCommitCmd) throws Exception
  {
    // Nothing happens unless both the tag and the log label are non-empty. Then the script is
    // always written to a timestamped MQL file, but it is run only when it is non-empty and
    // iCommitCmd is set; any output from the run counts as a failure and is traced. Paths are
    // written to an .ntmpath file afterwards, even without a run, reusing the MQL file's
    // timestamp.
    boolean bCommitSucceeded = false;

    if (iCmdScript == null) {
      iCmdScript = "";
    }

    if ((iMQLFileTag != null) && (!iMQLFileTag.isEmpty()) && (iLogInfo != null) && (!iLogInfo.isEmpty())) {

      String commandLocation = writeToMqlFile(iMQLFileTag, iCmdScript);

      if (!iCmdScript.isEmpty() && iCommitCmd) {

        // $1 is replaced by the script path given in the argument array.
        String queryResult = MqlUtil.mqlCommand(iContext, true, "run $1 ;", mRunCommandAsSuperUser, new String[] { commandLocation });

        if (queryResult != null && !queryResult.isEmpty())
        {
            NTMigAccessUtil.trace(10,
                                  iLogInfo + ": " + NTMigManager.getWarning() + "Commmit returned '" + queryResult + "'.");
        }
        else
        {
          bCommitSucceeded = true;
          NTMigAccessUtil.trace(10, iLogInfo + ": OK.");
        }
      }
      // Must follow writeToMqlFile, which sets the timestamp the .ntmpath name is built from.
      if (iPathsToInstantiate != null) {
        writeToNTMPathFile(iMQLFileTag, iPathsToInstantiate);
      }

    }

    return bCommitSucceeded;

  }

  /**
   * Affects every later script run, including the discipline queries of
   * getCustoDisciplineWithBusinessObjectFrom.
   */
  public void runCommandAsSuperUser(boolean iBoolean)
  {
    mRunCommandAsSuperUser = iBoolean;
  }

  /**
   * @param iMQLFileTag
   * @param iCmdScript
   * @return The filePath if the file is created, 
   */
  public String writeToMqlFile(String iMQLFileTag, String iCmdScript)
  {
    String filePath = "";

    // Triggers and verbose output are switched off before the script, and triggers are switched
    // back on after it.
    String mqlScript = "trigger off;" + newline + "verbose off;" + newline + iCmdScript + "trigger on;" + newline;

    try {

      // Each call stamps a new date, which writeToNTMPathFile then reuses.
      mWriteDate = new Date();

      String commandLocation = getMqlFilesDirectory() + getDateFormat().format(mWriteDate) + iMQLFileTag;

      commandLocation += mMqlFileExt;
      File file = new File(commandLocation);

      // Written as UTF-8 whatever the platform default charset is.
      Charset charSet = Charset.forName("UTF-8");
      FileOutputStream fileOutputStream = new FileOutputStream(file);
      
      OutputStreamWriter osw = new OutputStreamWriter(fileOutputStream, charSet);
      try {
        osw.write(mqlScript);
      } finally {
        osw.close();
      }
      // The path is set once the file is written; when writing fails "" is returned and the
      // error is only printed.
      filePath = commandLocation;
    } catch (Exception e) {
      e.printStackTrace();

    }
    
    return filePath;
  }

  /**
   * @param iNTMPathFileTag
   * @param iPathsToInstantiate
   * @return The filePath if the file is created, 
   * @throws Exception 
   */
  private String writeToNTMPathFile(String iNTMPathFileTag, String iPathsToInstantiate) throws Exception
  {
    // Only in multi-process mode: writes the paths to NTMPathFiles/ plus the mWriteDate prefix,
    // tag and .ntmpath, the files buildNTMPathGlobalFile later gathers, and remembers that file
    // for deleteNTMPathFile. mWriteDate must have been set by writeToMqlFile. Returns an empty
    // string in single-process mode.
    String filePath = "";
    
    // We only generate if we have multi-process running
    if (mManager.onMultiProcessMode()) {

      try {
        String commandLocation = getNTMPathFilesDirectory() + getDateFormat().format(mWriteDate) + iNTMPathFileTag;

        commandLocation = commandLocation + mNTMPathFileExt;
        filePath = commandLocation;
        mNTMPathFile = new File(commandLocation);

        mNTMPathFileWriter = new FileWriter(mNTMPathFile);

        mNTMPathFileWriter.write(iPathsToInstantiate);

      } finally {

        if (mNTMPathFileWriter != null) {
          mNTMPathFileWriter.close();
        }
      }

    }
    
    return filePath;
  }

  /**
   * Deletes only the last .ntmpath file written and forgets it; a second call does nothing.
   */
  public void deleteNTMPathFile() throws Exception
  {
    if (mNTMPathFile != null) {
      mNTMPathFile.delete();
      mNTMPathFile = null;
      mNTMPathFileWriter = null;
    }
  }

  /**
   * Forgets the last .ntmpath file without deleting it, so it stays available for the global file.
   */
  public void resetNTMPathFile()
  {
    mNTMPathFile = null;
    mNTMPathFileWriter = null;
  }

  /**
   * True when iDiscipline maps to a non-empty secondary value. The map is normally filled while
   * scanning for this project; when it is empty it is rebuilt here from the scanned entries by the
   * same rule, e.g. discipline D1 with extension input '!D2' maps to D2, and any other input maps
   * D1 to itself.
   */
  public boolean isSecondaryDiscipline (String iDiscipline)
  {
	  boolean bSecondaryDiscipline = false;

	  if (mMapSecondaryDiscipline.isEmpty())
	  {
		  for (String modelerType : mMapEntry.keySet())
		  {
			  Map<String, NTMigEntry> modelerTypeMap =  getModelerTypeMap(modelerType);
			  if (modelerTypeMap != null) 
			  {
				  for (NTMigEntry entry : modelerTypeMap.values()) 
				  {
					  if (entry.isSecondaryDiscipline())
					  {
						  final String discipline      = entry.getDisciplineValue();
						  final String extensionInput  = entry.getExtensionInput();
						  final String secondaryDisc   = ((extensionInput != null) && (extensionInput.startsWith("!"))) ? extensionInput.substring(1)
								  : "";
						  if (!secondaryDisc.isEmpty())
						  {
							  mMapSecondaryDiscipline.put(discipline, secondaryDisc);
						  } else 
						  {
							  mMapSecondaryDiscipline.put(discipline, discipline);
						  }
					  }
				  }
			  }
		  }
	  }

	  final String secondaryDisc   = mMapSecondaryDiscipline.get(iDiscipline);

	  if ((secondaryDisc != null) && (!secondaryDisc.isEmpty()))
	  {
		  bSecondaryDiscipline = true;
	  }

	  return bSecondaryDiscipline;
  }

  /*
   * Returns true if at least one object of the given type exists in the database, or if all csv files are generated.
   */
  public boolean isTypeOfBusinessObject(String iCustoType) throws Exception
  {
    // Instance types query connections and other types business objects, with 'limit 1' so at most
    // one object is read; any non-empty output means objects exist.
    boolean bBOType = false;

    if (isGeneratingAllCsv()) {
      return true;
    }

    if ((iCustoType != null) && (!(iCustoType.isEmpty()))) {

      String cmdfor = "";

      boolean isRel = isAnInstance(iCustoType);
      
      if (isRel) {
        cmdfor = "query connection type *";
      } else {
        cmdfor = "temp query bus * * *";
      }

      // The type name is quoted inside the where clause here.
      String cmd = cmdfor + " where 'type==\"" + iCustoType + "\"'";

      cmd += " limit 1;";

      String res = MqlUtil.mqlCommand(mContext, false, cmd, true);
      if ((res != null) && (!(res.isEmpty()))) {

        bBOType = true;

      }

    }

    return bBOType;
  }

  /**
   * Keeps in oDisciplines only the disciplines for which an object of type iCustoType exists in the database.
   * 
   * @param iCustoType
   * @param oDisciplines
   * @throws Exception
   */
  public void getCustoDisciplineWithBusinessObjectFrom(String iCustoType, List<String> oDisciplines) throws Exception
  {
    if (isGeneratingAllCsv()) {
      return;
    }

    if ((iCustoType != null) && (!(iCustoType.isEmpty())) && (oDisciplines != null) && (!oDisciplines.isEmpty())) {

      String cmd   = "";
      String cmdfor   = "";

      boolean isRel = isAnInstance(iCustoType);
      
      if (isRel) {
        cmdfor = "query connection type *";
      } else {
        cmdfor = "temp query bus * * *";
      }

      // one query per discipline
      for (String aDiscipline : oDisciplines) {
        // All per-discipline queries go into one script that is run as a file, so one call makes a
        // single round trip; writing it also resets mWriteDate.
        cmd += cmdfor + " where 'type==\"" + iCustoType + "\" AND attribute[V_CustoDiscipline]==\"" + aDiscipline + "\"'";
        cmd += " limit 1 select attribute[V_CustoDiscipline];";
      }

      String cmdFile = writeToMqlFile("getCustoDisciplineWithBusinessObjectFrom", cmd);
      String res = MqlUtil.mqlCommand(mContext, true, "run $1 ;", mRunCommandAsSuperUser, new String[] { cmdFile });

      // The list is replaced by the disciplines read back, in output order; e.g. [D1, D2] with
      // objects only for D2 becomes [D2], and an empty result leaves it empty.
      oDisciplines.clear();

      if ((res != null) && (!(res.isEmpty()))) {

        final String DISCIPLINE_HEADER = ".V_CustoDiscipline";

        // Initialize disciplines from the existing objects in the database
        //
        StringTokenizer st = new StringTokenizer(res, "\n");
        String token           = "";
        String boDiscipline  = "";

        while (st.hasMoreTokens()) {
          token = st.nextToken().trim();
          if (token.contains(DISCIPLINE_HEADER)) {
            boDiscipline = token.substring(token.indexOf("=") + 1).trim();
            if (!boDiscipline.isEmpty()) {
              oDisciplines.add(boDiscipline);
            }
          }
        }
      }
    }
  }

  /**
   * Selects the mapping file read by getAttributesMapping and getExtensionToAdd, so it must be
   * called before them.
   */
  public void setMigratedTypeMember(Context context, String iCustoType)
  {

    mMigratedType = iCustoType;
  }
  
  public void setGenerateAllCsv(boolean iGenerateAllCsv)
  {
    mGenerateAllCsv = iGenerateAllCsv;
  }

  /**
   * V1 types are their own modeler type; other custo types use the name of their super type. The
   * result is the mMapEntry key under which the type's reference entries are found.
   */
  public String getModelerTypeNameOf(IVPLMCoreDictionaryType iCustoType)
  {

    String modelerTypeName = null;
    if (iCustoType != null) {

      String customTypeName = iCustoType.getName();

      if (mMapV1TypesToAdd.get(customTypeName) != null) {
        modelerTypeName = customTypeName;
      } else {
        modelerTypeName = iCustoType.getSuperName();
      }
    }

    return modelerTypeName;
  }
  
  /**
   * Returns the part of the runtime name before '@', which on common JVMs is the process id, e.g.
   * 4321 from '4321@host'. It runs while each instance's fields are initialised, so it traces once
   * per scanner.
   */
  public static String getCurrentProcessID() {
	    String[] tmp = ManagementFactory.getRuntimeMXBean().getName().split("@");
	    NTMigAccessUtil.trace(10, ">> Current Process ID = '" + ManagementFactory.getRuntimeMXBean().getName() + "'");
	    return tmp[0];
  }
}
