package com.lanvebex.NewTypingMigration;

import com.lanvebex.vplmcoredictionaryinterfaces.IVPLMCoreDictionaryType;

import java.util.ArrayList;

//*****************************************************************
//Migration.
//Handles migration of extensions based on discipline plus value of migration phase to 31.
//
//*****************************************************************

public class NTMigCaseDisciplineSecondaireExtensionBased extends NTMigCase 
{
	
		/**
		 * Default constructor
		 */
		public NTMigCaseDisciplineSecondaireExtensionBased()
		{
			// Entries must have nature "Extension" and special migration "ExtensionBased" to
			// match. Unlike the other cases, retrieveEntries never asks the type whether the
			// discipline is authorized.
			super();
			mNature             = "Extension";
			mLevel              = "UNDEFINED";
			mDisciplineValue    = "";
			mMergedExtension    = "";
			mSpecialMigration   = "ExtensionBased";
			mExtensionInput     = "";
			mExtensionForSubType = "";
			mAttributeForSubType = "";
			mAttributeType      = "UNDEFINED";
			mAttributeValue     = "";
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
	
			  // The size is re-read on every pass because matching entries may be removed during
			  // the loop.
			  for(int i=0;i<ioInputEntries.size();i++) {
				  inputEntry = ioInputEntries.get(i);
					
					// Verify that discipline value of input type is not equal to case discipline value.
					// Verify nature of entry complies with case nature.
					// Verify special migration type in entry complies with case special migration type.
					bSupported = inputEntry.compliesWith(NTMigAccessUtil.NTMigColReference.ColDisciplineValue,NTMigAccessUtil.NTMigOperator.NotEqual,mDisciplineValue);
		 			// Short-circuit: special migration is compared only for entries whose
		 			// discipline and nature already comply.
		 			bSupported = bSupported  && inputEntry.compliesWith(NTMigAccessUtil.NTMigColReference.ColNature,NTMigAccessUtil.NTMigOperator.Equal,mNature)
	                                         && inputEntry.compliesWith(NTMigAccessUtil.NTMigColReference.ColSpecialMigration,NTMigAccessUtil.NTMigOperator.Equal,mSpecialMigration);
				
	      			if (bSupported) {
						matchingEntries.add(inputEntry);
						// Remove matching entry if this option has been asked.
						if (iRemoveMatchingEntriesFromInputEntries) {
							// Decrementing i makes the next pass read the entry that shifted into
							// slot i after the removal.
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
		 * @param  iAllowChildSelection                        - True restricts the selection to the id. 
		 * @return MQL request
		 */
		 public String buildRequestForCustoType(boolean iConnectionCase, String iTypeName, NTMigEntry iEntry, int iSelectLimit, String iAdditionalInterface, boolean iAllowChildSelection) 
		                                                                                                                                                                     throws Exception
	     {
			String request = "";
			
	  		// Returns "" when the type name is null or empty, the entry is null, or the discipline
	  		// or input extension is empty.
	  		if ((iTypeName != null) && (!iTypeName.isEmpty()) && (iEntry != null)) {
				String prefix     = "";
				String disciplineValue = iEntry.getDisciplineValue();
				String extensionInput = iEntry.getExtensionInput();
	
				if ((!disciplineValue.isEmpty()) && (!extensionInput.isEmpty())) {
					// The type name goes into the query prefix, not the where clause. The where
					// expression therefore has no type filter, even though it requires a type
					// name.
					if (iConnectionCase)
						prefix = "query connection type " + iTypeName;
					else
						prefix = "temp query bus " + iTypeName + " * *";
					
					request  = prefix + " where 'interface[" + extensionInput + "]==true";
					request += " AND attribute[V_discipline]==\"" + disciplineValue + "\""; 	
					
					// Build request on value of new migration step if interface name is present.
					if ((iAdditionalInterface!=null)&&(!iAdditionalInterface.isEmpty())) {
						// Unlike the other cases, the named interface must be present, with
						// V_MigStep equal to 31 and V_MigNewExt empty. A null or empty name drops
						// all three conditions.
						request += " AND interface[" + iAdditionalInterface + "]==true AND attribute[" + iAdditionalInterface + ".V_MigStep]==" + NTMigAccessUtil.NTMigStep.Step_3_1.toInt();
						request += " AND attribute[" + iAdditionalInterface + ".V_MigNewExt]==\"\"";
					}
					request += getAdditionalRequest();
					request += "'";
					if (iSelectLimit > 0)
						request += " limit " + iSelectLimit;
					// Here iAllowChildSelection restricts the select to id alone; otherwise
					// interface, type and id are selected. These are the same lists
					// buildSelectables produces.
					if (iAllowChildSelection)
						request += " select id;";
					else
						request += " select interface type id;";
				}
	  						        
			}
			
			return request;
	     }
		 
		/**
		 * Build selectables array.
		 * @param  iConnectionCase                             - True if the case concerns customization request for connection.
		 * @param  iAllowChildSelection                        - True restricts the selectables to the id. 
		 */
		 public void buildSelectables(boolean iConnectionCase,boolean iAllowChildSelection) 
		                                                                                                                                                                                        throws Exception
		 {
			 // Cleared first so the two alternatives never mix across calls.
			 mSelectables.clear();
			 // Only the id is selected.
			 if (iAllowChildSelection) {
				 mSelectables.add("id");
			 }
			  
			 // Append own selectables.
			 else {
				 mSelectables.add("interface");
				 mSelectables.add("type");
				 mSelectables.add("id");
			 }
		 }
		 
		 /**
		  * Build where clause expression relative to this migration case.
		  * @param  iConnectionCase                             - True if the case concerns customization request for connection.
		  * @param  iTypeName                                   - String containing the type customization name.
		  * @param  iEntry                                      - Migration entry.
		  * @param  iAdditionalInterface                        - Name of the interface tested in the where clause (can be empty).
		  * @param  iAllowChildSelection                        - Not used by this case. 
		  * @return                                             - String containing resulting expression.
		  */
		 public String buildWhereExpression(boolean iConnectionCase, String iTypeName, NTMigEntry iEntry, String iAdditionalInterface, boolean iAllowChildSelection)
		 throws Exception
		 {
			 StringBuilder request = new StringBuilder();
			 
	  		if ((iTypeName != null) && (!iTypeName.isEmpty()) && (iEntry != null)) {
				String disciplineValue = iEntry.getDisciplineValue();
				String extensionInput  = iEntry.getExtensionInput();
				
				if ((!disciplineValue.isEmpty()) && (!extensionInput.isEmpty())) {
					// Same conditions as buildRequestForCustoType without prefix, quotes, limit or
					// select. The discipline is qualified with PLMInstance for connections and
					// PLMEntity otherwise.
					request.append("interface[" + extensionInput + "]==true");
				
					if (iConnectionCase)
						request.append(" AND attribute[PLMInstance.V_discipline]==\"" + disciplineValue + "\"");
					else
						request.append(" AND attribute[PLMEntity.V_discipline]==\"" + disciplineValue + "\"");
					
					// Build request on value of new migration step if interface name is present.
					if ((iAdditionalInterface!=null)&&(!iAdditionalInterface.isEmpty())) {
						request.append(" AND interface[" + iAdditionalInterface + "]==true AND attribute[" + iAdditionalInterface + ".V_MigStep]==" + NTMigAccessUtil.NTMigStep.Step_3_1.toInt());
						request.append(" AND attribute[" + iAdditionalInterface + ".V_MigNewExt]==\"\"");
					}
					request.append(getAdditionalRequest());
				}
			}
	  						        
			return request.toString();
		}
	}
