package com.lanvebex.NewTypingMigration;

import com.lanvebex.vplmcoredictionaryinterfaces.IVPLMCoreDictionaryType;

import java.util.ArrayList;

public class NTMigCaseDisciplinePrimaireNoExtension extends NTMigCase 
{
	/**
	 * Default constructor
	 */
	public NTMigCaseDisciplinePrimaireNoExtension()
	{
		// Entries must carry the special migration "Standard" to be picked up by retrieveEntries.
		// No extension or subtype attribute takes part in this case.
		super();
		mNature            = "Type";
		mLevel             = "UNDEFINED";
		mDisciplineValue   = "";
		mMergedExtension   = "";
		mSpecialMigration  = "Standard";
		mExtensionInput    = "";
		mExtensionForSubType = "";
		mAttributeForSubType = "";
		mAttributeType     = "UNDEFINED";
		mAttributeValue    = "";
	}

	
	/**
	 * Retrieve from input arraylist the entries corresponding to this case.
	 * NOTE: retrieved entries are removed from input entries when boolean 'iRemoveMatchingEntriesFromInputEntries' is true.
	 * @param iType                                      - Current type.
	 * @param ioInputEntries                             - Input current entries.
	 * @param iRemoveMatchingEntriesFromInputEntries     - True if the found matching entries shall be removed from input entries.
	 * @return                                           - Resulting matching entries.
	 */
	public ArrayList<NTMigEntry> retrieveEntries(IVPLMCoreDictionaryType iType, ArrayList<NTMigEntry> ioInputEntries,boolean iRemoveMatchingEntriesFromInputEntries) 
		                                                      throws Exception
	{
		  ArrayList<NTMigEntry> matchingEntries = new ArrayList<NTMigEntry>();
		  boolean bSupported = false;
		  NTMigEntry inputEntry = null;

		  // The size is re-read on every pass since matched entries may be removed during the
		  // loop.
		  for(int i=0;i<ioInputEntries.size();i++) {
			  inputEntry = ioInputEntries.get(i);
				
				// Verify that discipline value of input type is not equal to case discipline value.
				// Verify nature of entry complies with case nature.
				// Verify special migration type in entry complies with case special migration type.
				// Verify input discipline is supported.
				bSupported = inputEntry.compliesWith(NTMigAccessUtil.NTMigColReference.ColDisciplineValue,NTMigAccessUtil.NTMigOperator.NotEqual,mDisciplineValue);
	 			// Short-circuit: isDisciplineAuthorized is called only for entries whose nature
	 			// and special migration already match.
	 			bSupported = bSupported  && inputEntry.compliesWith(NTMigAccessUtil.NTMigColReference.ColNature,NTMigAccessUtil.NTMigOperator.Equal,mNature)
                                         && inputEntry.compliesWith(NTMigAccessUtil.NTMigColReference.ColSpecialMigration,NTMigAccessUtil.NTMigOperator.Equal,mSpecialMigration);
      			bSupported = bSupported  && iType.isDisciplineAuthorized(inputEntry.getDisciplineValue(), false);
			
      			if (bSupported) {
					matchingEntries.add(inputEntry);
					// Remove matching entry if this option has been asked.
					if (iRemoveMatchingEntriesFromInputEntries) {
						// Decrementing i after a removal re-reads slot i, which now holds the next
						// entry. Without it, every entry following a removed one would be skipped.
						ioInputEntries.remove(i);
						i--;
					}
				}
			}
			
		  // A new list, possibly empty, holding the same entry objects as the input list.
		  return matchingEntries;
	}

    /**
	 * Build request that combines several minor requests requests for a given custo type.
	 * The type name in entry can be different from input type name.
	 * @param  iConnectionCase                             - True if the case concerns customization request for connection.
	 * @param  iTypeName                                   - String containing the type name to consider.
	 * @param  iEntry                                      - Migration entry.
	 * @param  iSelectLimit                                - Maximum number of returned lines, use 0 not to define any limit. 
	 * @param  iAdditionalInterface                        - Name of the interface tested in the where clause (can be empty).
	 * @param  iAllowChildSelection                        - True authorises the select of parent type or interface in answer. 
	 * @return MQL request
	 */
	 public String buildRequestForCustoType(boolean iConnectionCase, String iTypeName, NTMigEntry iEntry, int iSelectLimit, String iAdditionalInterface, boolean iAllowChildSelection) 
	                                                                                                                                                                     throws Exception
     {
		String request = "";
		
  		// Returns "" when the type name is null or empty, the entry is null, or its discipline is
  		// empty.
  		if ((iTypeName != null) && (!iTypeName.isEmpty()) && (iEntry != null)) {
			String prefix     = "";
			String disciplineValue = iEntry.getDisciplineValue();
			
			// Only the discipline is required here. getDisciplineValue must not return null, since
			// isEmpty is called on it directly.
			if (!disciplineValue.isEmpty()) {
				
				if (iConnectionCase)
					prefix = "query connection type *";
				else
					prefix = "temp query bus * * *";
				
				// With type "T" and discipline "D", no extra clause, no limit and no child
				// selection, the result is, apart from getAdditionalRequest: temp query bus * * *
				// where 'type=="T" AND attribute[V_discipline]=="D"' select type id;
				request  = prefix + " where 'type==\"" + iTypeName + "\"";
				request += " AND attribute[V_discipline]==\"" + disciplineValue + "\""; 	
				
				// Exclude objects already carrying the given interface if its name is present.
				if ((iAdditionalInterface!=null)&&(!iAdditionalInterface.isEmpty())) {
					request += " AND interface[" + iAdditionalInterface + "]==false";
				}
				// Appended before the closing quote so that it stays inside the where condition.
				request += getAdditionalRequest();
				request += "'";
				// Only a positive limit adds a limit clause.
				if (iSelectLimit > 0)
					request += " limit " + iSelectLimit;
				// The parent's selectables precede "type id", matching the order buildSelectables
				// uses.
				if (iAllowChildSelection)
					request += " select " + super.buildRequestForCustoType(iConnectionCase, iTypeName, iEntry, iSelectLimit, iAdditionalInterface, iAllowChildSelection) + " type id;";
				else
					request += " select type id;";
			}
  						        
		}
		
		return request;
     }
	 
	/**
	 * Build selectables array.
	 * @param  iConnectionCase                             - True if the case concerns customization request for connection.
	 * @param  iAllowChildSelection                        - True authorises the select of parent type or interface in answer. 
	 */
	 public void buildSelectables(boolean iConnectionCase,boolean iAllowChildSelection) 
	                                                                                                                                                                                        throws Exception
	 {
		 // Cleared first so repeated calls start from an empty list.
		 mSelectables.clear();
		 // Append parent selectables.
		 if (iAllowChildSelection)
			 super.buildSelectables(iConnectionCase,iAllowChildSelection);
			  
		 // Append own selectables.
		 mSelectables.add("type");
		 mSelectables.add("id");
		 
	 }
	 
	 /**
	  * Build where clause expression relative to this migration case.
	  * @param  iConnectionCase                             - True if the case concerns customization request for connection.
	  * @param  iTypeName                                   - String containing the type customization name.
	  * @param  iEntry                                      - Migration entry.
	  * @param  iAdditionalInterface                        - Name of the interface tested in the where clause (can be empty).
	  * @param  iAllowChildSelection                        - True authorises the select of parent type or interface in answer. 
	  * @return                                             - String containing resulting expression.
	  */
	 public String buildWhereExpression(boolean iConnectionCase, String iTypeName, NTMigEntry iEntry, String iAdditionalInterface, boolean iAllowChildSelection)
	 throws Exception
	 {
		 StringBuilder request = new StringBuilder();
		 
  		if ((iTypeName != null) && (!iTypeName.isEmpty()) && (iEntry != null)) {
			String disciplineValue = iEntry.getDisciplineValue();
			
			if (!disciplineValue.isEmpty()) {
				// The same filter as buildRequestForCustoType minus prefix, quotes, limit and
				// select. Here the discipline attribute is qualified with PLMInstance for
				// connections and PLMEntity otherwise.
				request.append("type==\"" + iTypeName + "\"");
			
				if (iConnectionCase)
					request.append(" AND attribute[PLMInstance.V_discipline]==\"" + disciplineValue + "\"");
				else
					request.append(" AND attribute[PLMEntity.V_discipline]==\"" + disciplineValue + "\"");
					
				// Exclude objects already carrying the given interface if its name is present.
				if ((iAdditionalInterface!=null)&&(!iAdditionalInterface.isEmpty())) {
					request.append(" AND interface[" + iAdditionalInterface + "]==false");
				}
				request.append(getAdditionalRequest());
				
			}
		}
  						        
		return request.toString();
	}
	
}
