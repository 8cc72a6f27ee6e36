package com.lanvebex.NewTypingMigration;

import com.lanvebex.vplmcoredictionaryinterfaces.IVPLMCoreDictionaryType;
import com.matrixone.jsystem.util.Sys;

import java.util.ArrayList;

import matrix.db.Query;
import matrix.db.QueryIterator;
import matrix.db.RelationshipQuery;
import matrix.db.RelationshipQueryIterator;
import matrix.util.StringList;

/**
   Abstract class on which are based all the migration cases available
   A migration case is defined by a specific where clause
*/
public abstract class NTMigCase
{
	protected String mNature = "UNDEFINED";
	// Could be:
	// Type
	// Attribute
	// Relationship
	
	protected String mLevel = "UNDEFINED"; // for future used, can be ignored for the moment
	// Could be:
	// Type, Relationship
	// Instance, Connection
	
	protected String mDisciplineValue = ""; // Can be empty
	protected String mMergedExtension = "";
	
	protected String mSpecialMigration = "UNDEFINED";
	// See the values of this special migration in the NTMigSpecialMigration enum
	
	protected String mExtensionInput = ""; // Can be empty
	protected String mExtensionForSubType = ""; // Can be empty
	protected String mAttributeForSubType = ""; // When not all values are used for the attribute
	protected String mAttributeType = "UNDEFINED"; // Could be String or NormalizedString
	protected String mAttributeValue = "";
	protected String mAdditionalRequest = "";
		
	/**
	 * At most one business object query and one relationship query are held open at a time. Both
	 * share mCurTypeName, mWhereExpression and mSelectables.
	 */
	protected Query mQueryBo = null;
	protected QueryIterator mQueryBoIterator = null;
	protected RelationshipQuery mQueryRel = null;
	protected RelationshipQueryIterator mQueryRelIterator = null;
	protected String mWhereExpression = "";
	/**
	 * Filled by buildSelectables. The base version only appends, so subclasses clear the list
	 * before calling it.
	 */
	protected StringList mSelectables = new StringList();
	/**
	 * Rows fetched per page by the query iterators. Being a short, it cannot exceed 32767.
	 */
	protected short mPageSize = 1000;
	protected String mCurTypeName = "";
	protected NTMigScanner mScanner = null;
	protected matrix.db.Context mContext = null;
	/**
	 * Comma separated vault list taken from the NTMigVaultPattern environment variable.
	 */
	private String mVaultPattern = Sys.getEnv("NTMigVaultPattern");
	/**
	 * constructor of NTMigCase
	 */
	public NTMigCase()
	{
		if ((null == mVaultPattern) || (mVaultPattern.isEmpty()))
		{
			// An unset or empty variable falls back to these two default vaults.
			mVaultPattern = "vplm,vplm_archive";
		}
	}

	/**
	 * Set the additional request to be added after the default request
	 * 
	 * @param request additional request to set
	 */
	public void setAdditionalRequest(String request)
	{
		// The request is appended with no separator, so a non-empty value has to begin with its
		// own space and operator, for example " AND ...".
		mAdditionalRequest = request;
	}

	/**
	 * Get the additional request to be added after the default request
	 * 
	 * @return the additional request
	 */
	public String getAdditionalRequest()
	{
		return mAdditionalRequest;
	}

	/**
	 * Function that returns the migration case class name
	 * @return the class name
	 */
	public String getName()
	{
		// Example: com.lanvebex.NewTypingMigration.NTMigCaseDBDI gives NTMigCaseDBDI. A
		// name without a dot comes back whole, since lastIndexOf returns -1.
		String classString = getClass().getName();
		int lastDotPos = classString.lastIndexOf(".");
		return classString.substring(lastDotPos + 1);
	}

	/**
	 * Retrieve a sub sets of the entries provided thanks to the migration case criteria
	 * @param type - dictionary type for which entries are selected
	 * @param entries - full list of entries where the provided entries will be selected
	 * @param removeEntries if true the selected entries must be removed from the list of entries.
	 * @return the sub set of the entries provided matching the migration criteria
	 * @throws Exception
	 */
	public abstract ArrayList<NTMigEntry> retrieveEntries(IVPLMCoreDictionaryType type, ArrayList<NTMigEntry> entries, boolean removeEntries) throws Exception;

	/**
	   Method to run the request on the DB for custo types (public use)
	   @param context - the ENOVIA context
	   @param isInstance - says if instance or connection
	   @param curTypeToMigrate - the internal type name for which attributes must be retrieved
	   @param entry - The entry matching the current processed type
	   @param additionalInterface - Additional interface name to be be added in the where clause (can be empty)
	   @param doWeRequestAttributes - boolean to know if we have to read the type attributes or not
	   @return the iterator on the found business objects
	*/
	public QueryIterator runRequestForCustoTypeBO(matrix.db.Context context, boolean isInstance, String curTypeToMigrate, NTMigEntry entry, String additionalInterface, boolean doWeRequestAttributes) throws Exception
	{
		String whereExpression = buildWhereExpression(isInstance, curTypeToMigrate, entry, additionalInterface, doWeRequestAttributes);
		// The returned iterator stays owned by this case. The next setQueryBo or resetQueryBo call
		// closes it.
		setQueryBo(context, curTypeToMigrate, whereExpression, doWeRequestAttributes);

		return mQueryBoIterator;
	}

	/**
	   Method to run the request on the DB for custo relationships (public use)
	   @param context - the ENOVIA context
	   @param isInstance - says if instance or connection
	   @param relshipToMigrate - the internal type name for which attributes must be retrieved
	   @param entry - The entry matching the current processed relationhsip
	   @param additionalInterface - Additional interface name to be be added in the where clause (can be empty)
		   @param doWeRequestAttributes - boolean to know if we have to read the type attributes or not
	   @return the iterator on the found relationships
	*/
	public RelationshipQueryIterator runRequestForCustoTypeCO(matrix.db.Context context, boolean isInstance, String relshipToMigrate, NTMigEntry entry, String additionalInterface, boolean doWeRequestAttributes) throws Exception
	{
		String whereExpression = buildWhereExpression(isInstance, relshipToMigrate, entry, additionalInterface, doWeRequestAttributes);
		setQueryRel(context, relshipToMigrate, whereExpression, doWeRequestAttributes);

		return mQueryRelIterator;
	}

	/**
	   Build the common selectable part of the DB custo types/ custo relships request
	   @param isInstance - says if instance or connection
	   @param curTypeName - internal type name
	   @param entry the entry to check
	   @param additionalInterface Additional interface name to be be added in the where clause (can be empty)
	   @param doWeRequestAttributes - boolean to know if we have to read the type attributes or not
	   @return the selectables of the db request.
	*/
	public String buildRequestForCustoType(boolean isInstance, String curTypeName, NTMigEntry entry, int requestThreshold, String additionalInterface, boolean doWeRequestAttributes) throws Exception
	{
		// Space separated names with unqualified attributes. Subclasses place this text after "
		// select " in the requests they build.
		return "attribute[V_discipline] attribute[V_Name] attribute[PLM_ExternalID] attribute[V_CustoDiscipline] interface";
	}

	/**
	 * Build the list of selectables for the migration case
	 * @param isInstance - says if instance or connection
	 * @param doWeRequestAttributes - boolean to know if we have to read the type attributes or not	 
	 * @throws Exception
	 */
	public void buildSelectables(boolean isInstance, boolean doWeRequestAttributes) throws Exception
	{
		// Appends without clearing. Instances get the PLMInstance attribute prefix and other
		// objects get PLMEntity. doWeRequestAttributes is not read here.
		if (isInstance)
		{
			mSelectables.add("attribute[PLMInstance.V_discipline]");
			mSelectables.add("attribute[PLMInstance.V_Name]");
			mSelectables.add("attribute[PLMInstance.PLM_ExternalID]");
			mSelectables.add("attribute[PLMInstance.V_CustoDiscipline]");
			mSelectables.add("interface");
		}
		else
		{
			mSelectables.add("attribute[PLMEntity.V_discipline]");
			mSelectables.add("attribute[PLMEntity.V_Name]");
			mSelectables.add("attribute[PLMEntity.PLM_ExternalID]");
			mSelectables.add("attribute[PLMEntity.V_CustoDiscipline]");
			mSelectables.add("interface");
		}
		
	}
	
	/**
	 * Build the "where expression part" of the request applied to get Custo types/relations in DB
	 * @param isInstance - says if instance or connection
	 * @param curTypeName - the type's internal name
	 * @param entry - the NTMigEntry to considerate
	 * @param additionalInterface - additional interface to search on custo type/relation (can be empty)
	 * @param doWeRequestAttributes - boolean to know if we have to read the type attributes or not
	 * @return The where expression string
	 */
	public abstract String buildWhereExpression(boolean isInstance, String curTypeName, NTMigEntry entry, String additionalInterface, boolean doWeRequestAttributes) throws Exception;
	
	public void setScanner(NTMigScanner scanner)
	{
		mScanner = scanner;
	}

	public void setContext(matrix.db.Context context)
	{
		mContext = context;
	}

	public void setPageSize(short pageSize)
	{
		mPageSize = pageSize;
	}
	
	public void setQueryBo(matrix.db.Context context, String curTypeName, String wherePart, boolean doWeRequestAttributes) throws Exception
	{
		// The previous business object query is always closed first, so each call opens a fresh
		// one even when the type and where clause are unchanged.
		resetQueryBo(context);
		mCurTypeName = curTypeName;
		mWhereExpression = wherePart;

		// Selectables must be ready before getIterator below reads them. Passing false selects the
		// PLMEntity prefix in the base version.
		buildSelectables(false, doWeRequestAttributes);

		if (mQueryBo == null)
		{
			mQueryBo = new Query();
			mQueryBo.setVaultPattern(mVaultPattern);			
			mQueryBo.setBusinessObjectType(mCurTypeName);
			mQueryBo.setWhereExpression(mWhereExpression);
			mQueryBoIterator = mQueryBo.getIterator(context, mSelectables, mPageSize);
			
		}
	}
	
	public void resetQueryBo(matrix.db.Context context) throws Exception
	{
		if (mQueryBoIterator != null)
		{
			// The iterator is closed before its query. Query and iterator are released together,
			// keyed on the iterator being open.
			mQueryBoIterator.close();
			mQueryBoIterator = null;			
			mQueryBo.close(context);
			mQueryBo = null;
			// Clearing the shared where expression makes a later setQueryRel with a non-empty
			// where part rebuild its query.
			mWhereExpression = ""; 
		}
	}

	public void setQueryRel(matrix.db.Context context, String curTypeName, String wherePart, boolean doWeRequestAttributes) throws Exception
	{
		// Unlike setQueryBo, the relationship query is only reset and its selectables rebuilt when
		// none is open or the type or where clause changes. Otherwise the open iterator is returned
		// as it stands.
		if (mQueryRel == null || !mCurTypeName.equals(curTypeName) || !mWhereExpression.equals(wherePart))
		{
			resetQueryRel(context);
			mCurTypeName = curTypeName;
			mWhereExpression = wherePart;
			buildSelectables(true, doWeRequestAttributes);
		}

		if (mQueryRel == null)
		{
			mQueryRel = new RelationshipQuery();
			mQueryRel.setVaultPattern(mVaultPattern);			
			mQueryRel.setRelationshipType(mCurTypeName);
			mQueryRel.setWhereExpression(mWhereExpression);
			mQueryRelIterator = mQueryRel.getIterator(context, mSelectables, mPageSize);
		}
	}

	public void resetQueryRel(matrix.db.Context context) throws Exception
	{
		if (mQueryRelIterator != null)
		{
			mQueryRelIterator.close();
			mQueryRelIterator = null;
			mQueryRel.close(context);
			mQueryRel = null;
			mWhereExpression = ""; 
		}
	}

	public void resetQueries(matrix.db.Context context) throws Exception
	{
		// Each reset does nothing for a kind of query that has no open iterator.
		resetQueryBo(context);
		resetQueryRel(context);
	}
	
}
