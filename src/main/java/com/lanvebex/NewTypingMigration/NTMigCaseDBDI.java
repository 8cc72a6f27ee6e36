package com.lanvebex.NewTypingMigration;

import com.lanvebex.vplmcoredictionaryinterfaces.IVPLMCoreDictionaryType;

import java.util.ArrayList;

/** Migration case focused on types carrying the FormerTypingV5Data interface **/
public class NTMigCaseDBDI extends NTMigCase
{
	/** Constructor */
	public NTMigCaseDBDI()
	{
		// There is no explicit super() call, but the base constructor still runs implicitly and
		// sets the vault pattern.
		mNature = "Type";
		mLevel = "UNDEFINED";
		mDisciplineValue = "";
		mMergedExtension = "";
		mSpecialMigration = "Standard";
		mExtensionInput = "";
		mExtensionForSubType = "";
		mAttributeForSubType = "";
		mAttributeType = "UNDEFINED";
		mAttributeValue = "";
	}

	/**
	 * NOT SUPPORTED FOR THIS MIGRATION CASE, always throws
	 * @param type - dictionary type for which entries are selected
	 * @param entries - full list of entries where the provided entries will be selected
	 * @param removeEntries if true the selected entries must be removed from the list of entries.
	 * @return never returns
	 * @throws Exception
	 */
	public ArrayList<NTMigEntry> retrieveEntries(IVPLMCoreDictionaryType type, ArrayList<NTMigEntry> entries, boolean removeEntries)  throws Exception
	{
		// Entries are never selected through this case, so any call fails.
		throw new Exception(">>ERROR<< NTMigCaseDBDI.retrieveEntries(...) function is not implemented since it must not be used.");
	}

	/**
	   Create the DB custo types/ custo relships request
	   @param isInstance - says if instance or connection
	   @param curTypeName - internal type name
	   @param entry the entry to check
	   @param additionalInterface Additional interface name to be be added in the where clause (can be empty)
	   @param doWeRequestAttributes - boolean to know if we have to read the type attributes or not
	   @return the db request to run.
	*/
	public String buildRequestForCustoType(boolean isInstance, String curTypeName, NTMigEntry entry, int requestThreshold, String additionalInterface, boolean doWeRequestAttributes) throws Exception
	{
		String request = "";
		// Unlike the other cases, entry may be null and is never read. Only the type name is
		// required.
		if((curTypeName != null) && (!curTypeName.isEmpty()))
		{
			// connection query for instances, business object query otherwise
			request = (isInstance ? "query connection type *" : "temp query bus * * *");
			// Matches every object or connection of the type that carries FormerTypingV5Data, with
			// no discipline or extension filter.
			request += " where 'type==\"" + curTypeName + "\" AND interface[FormerTypingV5Data]==true";
		
			if((additionalInterface != null) && (!additionalInterface.isEmpty()))
			{
				request += " AND interface[" + additionalInterface + "]==false";
			}
			request += getAdditionalRequest();
			request += "'";
			if(requestThreshold >0)
			{
				request += " limit " + requestThreshold;
			}
			request += " select " + super.buildRequestForCustoType(isInstance, curTypeName, entry, requestThreshold, additionalInterface, doWeRequestAttributes);
			// TargetType is read alongside the common attributes. No type selectable is requested
			// in this case.
			request += " attribute[FormerTypingV5Data.TargetType]";
			request += " id;";			
		}

		return request;
	}

	public void buildSelectables(boolean isInstance, boolean doWeRequestAttributes) throws Exception
	{
		// Cleared before the base append so repeated calls do not accumulate columns. The
		// attribute prefix follows isInstance.
		mSelectables.clear();
		super.buildSelectables(isInstance, doWeRequestAttributes);
		mSelectables.add("attribute[FormerTypingV5Data.TargetType]"); 
		mSelectables.add("id");  
	}
	
	public String buildWhereExpression(boolean isInstance, String curTypeName, NTMigEntry entry, String additionalInterface, boolean doWeRequestAttributes)  throws Exception
	{
		StringBuilder whereExpression =  new StringBuilder();
		if((curTypeName != null) && (!curTypeName.isEmpty()))
		{
			whereExpression.append("type==\"" + curTypeName + "\" AND interface[FormerTypingV5Data]==true");
			if((additionalInterface != null) && (!additionalInterface.isEmpty()))
			{
				whereExpression.append(" AND interface[" + additionalInterface + "]==false");
			}
			whereExpression.append(getAdditionalRequest());
		}		
		return whereExpression.toString();
	}
	
}
