package com.lanvebex.NewTypingMigration;

import com.lanvebex.vplmcoredictionaryinterfaces.IVPLMCoreDictionaryType;

import java.util.ArrayList;

/** Migration case based on a non empty discipline value combined with an input extension */
public class NTMigCaseDisciplinePrimaireExtensionBased extends NTMigCase
{
	public NTMigCaseDisciplinePrimaireExtensionBased()
	{
		super();
		mNature = "Type";
		mLevel = "UNDEFINED";
		mDisciplineValue = "";
		mMergedExtension = "";
		mSpecialMigration = "ExtensionBased";
		mExtensionInput = "";
		mExtensionForSubType = "";
		mAttributeForSubType = "";
		mAttributeType = "UNDEFINED";
		mAttributeValue = "";
	}

	/**
	 * Retrieve a sub sets of the entries provided thanks to the migration case criteria
	 * @param type - dictionary type for which entries are selected
	 * @param entries - full list of entries where the provided entries will be selected
	 * @param removeEntries if true the selected entries must be removed from the list of entries.
	 * @return the sub set of the entries provided matching the migration criteria
	 * @throws Exception
	 */
	public ArrayList<NTMigEntry> retrieveEntries(IVPLMCoreDictionaryType type, ArrayList<NTMigEntry> entries, boolean removeEntries) throws Exception
	{
		ArrayList<NTMigEntry> subEntries = new ArrayList<NTMigEntry>();
		NTMigEntry cur = null;
		for(int i=0; i< entries.size(); i++)
		{
			cur = entries.get(i);
			// An entry qualifies when its discipline differs from the empty mDisciplineValue (that
			// is, it is non-empty), its nature is Type, its special migration is ExtensionBased
			// and the dictionary authorizes the discipline.
			if((cur.compliesWith(NTMigAccessUtil.NTMigColReference.ColDisciplineValue, NTMigAccessUtil.NTMigOperator.NotEqual, mDisciplineValue))
					&& (cur.compliesWith(NTMigAccessUtil.NTMigColReference.ColNature, NTMigAccessUtil.NTMigOperator.Equal, mNature))
					&& (cur.compliesWith(NTMigAccessUtil.NTMigColReference.ColSpecialMigration, NTMigAccessUtil.NTMigOperator.Equal, mSpecialMigration))
					&& (type.isDisciplineAuthorized(cur.getDisciplineValue(), false)))
			{
				subEntries.add(cur);
				if(removeEntries)
				{
					// Step back after removal so the entry shifted into this index is still
					// examined.
					entries.remove(i);
					i--;
				}
			}
		}
		return subEntries;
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
		if((curTypeName != null) && (!curTypeName.isEmpty()) && (entry != null))
		{
			String discipline = entry.getDisciplineValue();
			String extension = entry.getExtensionInput();
			// Both discipline and extension are required. If either is empty, an empty string is
			// returned instead of a request.
			if((!discipline.isEmpty()) && (!extension.isEmpty()))
			{
				// connection query for instances, business object query otherwise
				request = (isInstance ? "query connection type *" : "temp query bus * * *");
				request += " where 'type==\"" + curTypeName + "\"";
				request += " AND interface[" + extension + "]==true";
				// Unqualified V_discipline, matched on the object or connection itself rather than
				// on a connected end.
				request += " AND attribute[V_discipline]==\"" + discipline + "\"";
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
				if (doWeRequestAttributes)
				{
					// For a non-instance with type T, extension E, discipline D, no threshold and
					// no attributes requested: temp query bus * * * where 'type=="T" AND
					// interface[E]==true AND attribute[V_discipline]=="D"' select type id;
					request += " select " + super.buildRequestForCustoType(isInstance, curTypeName, entry, requestThreshold, additionalInterface, doWeRequestAttributes) + " type id;";
				}
				else
				{
					request += " select type id;";
				}
			}
		}

		return request;
	}
	
	public void buildSelectables(boolean isInstance, boolean doWeRequestAttributes) throws Exception
	{
		mSelectables.clear();
		// Common attributes are added only when requested. Type and id always come last.
		if (doWeRequestAttributes)
		{
			super.buildSelectables(isInstance, doWeRequestAttributes); 
		}
		mSelectables.add("type"); 
		mSelectables.add("id");  
	}

	public String buildWhereExpression(boolean isInstance, String curTypeName, NTMigEntry entry, String additionalInterface, boolean doWeRequestAttributes)  throws Exception
	{
		StringBuilder whereExpression =  new StringBuilder();
		if((curTypeName != null) && (!curTypeName.isEmpty()) && (entry != null))
		{
			String discipline = entry.getDisciplineValue();
			String extension = entry.getExtensionInput();
			if((!discipline.isEmpty()) && (!extension.isEmpty()))
			{
				whereExpression.append("type==\"" + curTypeName + "\"");
				whereExpression.append(" AND interface[" + extension + "]==true");
				// The attribute prefix follows isInstance, matching the prefix used by the base
				// buildSelectables.
				if (isInstance)
				{
					whereExpression.append(" AND attribute[PLMInstance.V_discipline]==\"" + discipline + "\"");
				}
				else
				{
					whereExpression.append(" AND attribute[PLMEntity.V_discipline]==\"" + discipline + "\"");
				}
				if((additionalInterface != null) && (!additionalInterface.isEmpty()))
				{
					whereExpression.append(" AND interface[" + additionalInterface + "]==false");
				}
				whereExpression.append(getAdditionalRequest());
			}
		}
		return whereExpression.toString();		
	}
	
}
