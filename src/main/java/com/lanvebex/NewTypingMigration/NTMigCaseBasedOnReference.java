package com.lanvebex.NewTypingMigration;

import com.lanvebex.vplmcoredictionaryinterfaces.IVPLMCoreDictionaryType;

import java.util.ArrayList;

/** Migration case based on the VPM discipline extrapolation between the current type and the referenced value set in the standard Reference file */
public class NTMigCaseBasedOnReference extends NTMigCase
{
	public NTMigCaseBasedOnReference()
	{
		super();
		mNature = "Type";
		mLevel = "UNDEFINED";
		mDisciplineValue = "";
		mMergedExtension = "";
		mSpecialMigration = "BasedOnReference";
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
			// Selection rests only on the special migration column being BasedOnReference. Nature
			// and discipline columns are not checked.
			if(cur.compliesWith(NTMigAccessUtil.NTMigColReference.ColSpecialMigration, NTMigAccessUtil.NTMigOperator.Equal, mSpecialMigration))
			{
				subEntries.add(cur);
				if(removeEntries)
				{
					// Removing shifts later entries down, so the index steps back to avoid
					// skipping the next one.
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
		// Only instances are handled. Any other input yields an empty request.
		if((isInstance) && (curTypeName != null) && (!curTypeName.isEmpty()) && (entry != null))
		{
			String discipline = entry.getDisciplineValue();
			String extension = entry.getExtensionInput();
			// The discipline column must be empty or IGNORE. The value filtered on comes from the
			// reference column instead.
			if((discipline != null) && (!discipline.isEmpty()) && (!discipline.equals(NTMigAccessUtil.NTMigSpecialMigration.IGNORE.toString())))
			{
				throw new Exception("NTMigCaseBasedOnReference: Discipline value for this migration case must be empty");
			}
			discipline = entry.getDisciplineReference();
			if((null == discipline) || (discipline.isEmpty()))
			{
					throw new Exception("NTMigCaseBasedOnReference.buildRequestForCustoType: Invalid Reference File entry at line '" + entry.getLineNumber() + "'");
			}
			// For type T, extension E, reference discipline D, threshold 500 and no attributes
			// requested: query connection type * where 'type=="T" AND interface[E]==true AND
			// to.attribute[V_discipline]=="D"' limit 500 select attribute[V_discipline] type id;
			request = "query connection type *";
			request += " where 'type==\"" + curTypeName + "\"";
			if((extension != null) && (!extension.isEmpty()))
			{
				request += " AND interface[" + extension + "]==true";
			}
			// The discipline is matched on the object at the to end of the connection, not on the
			// connection itself.
			request += " AND to.attribute[V_discipline]==\"" + discipline + "\"";
			if((additionalInterface != null) && (!additionalInterface.isEmpty()))
			{
				request += " AND interface[" + additionalInterface + "]==false";
			}
			request += getAdditionalRequest();
			request += "'";
			// A threshold of zero or less means no limit.
			if(requestThreshold >0)
			{
				request += " limit " + requestThreshold;
			}
			if (doWeRequestAttributes)
			{
				request += " select " + super.buildRequestForCustoType(isInstance, curTypeName, entry, requestThreshold, additionalInterface, doWeRequestAttributes) + " type id;";
			}
			else
			{
				request += " select attribute[V_discipline] type id;";
			}
		}

		return request;
	}

	public void buildSelectables(boolean isInstance, boolean doWeRequestAttributes) throws Exception
	{
		mSelectables.clear();
		if (doWeRequestAttributes)
		{
			// Always asks for PLMInstance selectables, whatever isInstance is, because this case
			// queries connections. setQueryBo passes false here and still gets them.
			super.buildSelectables(true, doWeRequestAttributes); 

			mSelectables.add("type"); 
			mSelectables.add("id");  
		}
		else
		{
			mSelectables.add("attribute[PLMInstance.V_discipline]");
			mSelectables.add("type"); 
			mSelectables.add("id");  
		}		
	}

	public String buildWhereExpression(boolean isInstance, String curTypeName, NTMigEntry entry, String additionalInterface, boolean doWeRequestAttributes)  throws Exception
	{
		StringBuilder whereExpression =  new StringBuilder();
		// Same rules as buildRequestForCustoType. Only the clause is returned, using the qualified
		// PLMEntity.V_discipline on the to end.
		if((isInstance) && (curTypeName != null) && (!curTypeName.isEmpty()) && (entry != null))
		{
			String discipline = entry.getDisciplineValue();
			String extension = entry.getExtensionInput();
			if((discipline != null) && (!discipline.isEmpty()) && (!discipline.equals(NTMigAccessUtil.NTMigSpecialMigration.IGNORE.toString())))
			{
				throw new Exception("NTMigCaseBasedOnReference: Discipline value for this migration case must be empty");
			}
			discipline = entry.getDisciplineReference();
			if((null == discipline) || (discipline.isEmpty()))
			{
					throw new Exception("NTMigCaseBasedOnReference.buildRequestForCustoType: Invalid Reference File entry at line '" + entry.getLineNumber() + "'");
			}
			whereExpression.append("type==\"" + curTypeName + "\"");
			if((extension != null) && (!extension.isEmpty()))
			{
				whereExpression.append(" AND interface[" + extension + "]==true");
			}
			whereExpression.append(" AND to.attribute[PLMEntity.V_discipline]==\"" + discipline + "\"");
			if((additionalInterface != null) && (!additionalInterface.isEmpty()))
			{
				whereExpression.append(" AND interface[" + additionalInterface + "]==false");
			}
			whereExpression.append(getAdditionalRequest());
		}
		return whereExpression.toString();		
	}
	
}
