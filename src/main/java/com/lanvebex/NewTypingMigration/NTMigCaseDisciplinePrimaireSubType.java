package com.lanvebex.NewTypingMigration;

import com.lanvebex.vplmcoredictionaryinterfaces.IVPLMCoreDictionaryType;

import java.util.ArrayList;

//*****************************************************************
//Migration.
//Handles migration of subtypes based on discipline plus value of specific attribute.
//
//*****************************************************************

public class NTMigCaseDisciplinePrimaireSubType extends NTMigCase 
{
	
	
		/**
		 * Default constructor
		 */
		public NTMigCaseDisciplinePrimaireSubType()
		{
			// Entries must carry the special migration "SubType" to match. The attribute type
			// stays undefined because the request builders here do not check it.
			super();
			mNature             = "Type";
			mLevel              = "UNDEFINED";
			mDisciplineValue    = "";
			mMergedExtension    = "";
			mSpecialMigration   = "SubType";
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
					// Verify input discipline is supported.
					bSupported = inputEntry.compliesWith(NTMigAccessUtil.NTMigColReference.ColDisciplineValue,NTMigAccessUtil.NTMigOperator.NotEqual,mDisciplineValue);
		 			// Short-circuit: the discipline authorization on the type is queried only for
		 			// entries that already match nature and special migration.
		 			bSupported = bSupported  && inputEntry.compliesWith(NTMigAccessUtil.NTMigColReference.ColNature,NTMigAccessUtil.NTMigOperator.Equal,mNature)
	                                         && inputEntry.compliesWith(NTMigAccessUtil.NTMigColReference.ColSpecialMigration,NTMigAccessUtil.NTMigOperator.Equal,mSpecialMigration);
	      			bSupported = bSupported  && iType.isDisciplineAuthorized(inputEntry.getDisciplineValue(), false);
				
	      			if (bSupported) {
						matchingEntries.add(inputEntry);
						// Remove matching entry if this option has been asked.
						if (iRemoveMatchingEntriesFromInputEntries) {
							// After a removal the next entry sits at index i, so i is decremented
							// to avoid skipping it.
							ioInputEntries.remove(i);
							i--;
						}
					}
				}
				
			  // A new list, possibly empty, sharing the entry objects of the input list.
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
			
	  		// Returns "" unless the type name and entry are given and the modeler type,
	  		// discipline, subtype attribute and value are all non-empty.
	  		if ((iTypeName != null) && (!iTypeName.isEmpty()) && (iEntry != null)) {
				String prefix     = "";
				String disciplineValue = iEntry.getDisciplineValue();
				String extensionForSubType  = iEntry.getExtensionForSubType();
				String attributeForSubType = iEntry.getAttributeForSubType();
				String attributeValue    = iEntry.getAttributeValue();
				
				// The modeler type is only tested for emptiness and does not appear in the query.
				// These getters are dereferenced without a null check; only extensionForSubType is
				// null-checked. No input extension interface is required in this case.
				if ((!iEntry.getModelerType().isEmpty()) && (!disciplineValue.isEmpty()) && (!attributeForSubType.isEmpty()) && (!attributeValue.isEmpty())) {
					if (iConnectionCase)
						prefix = "query connection type *";
					else
						prefix = "temp query bus * * *";
					
					// The quote opened after "where" is closed only after getAdditionalRequest, so
					// all clauses must be appended before that.
					request  = prefix + " where 'type==\"" + iTypeName + "\"";
					// A subtype extension qualifies the attribute directly. Extension "E",
					// attribute "A" and value "V" give: AND attribute[E.A]==V, with the value
					// unquoted.
					if ((extensionForSubType!=null)&&(!extensionForSubType.isEmpty())) {
						request += " AND attribute[" + extensionForSubType + "." + attributeForSubType + "]==" + attributeValue;
					}
					else {
				    	// Otherwise the owner comes from the scanner for this type. A null or
				    	// empty owner throws, so no request is built with an unqualified
				    	// attribute.
				    	String attributeOwner = mScanner.getAttributeOwner(mContext,attributeForSubType,null,iTypeName);
					    if ((attributeOwner==null)||(attributeOwner.isEmpty()))
					       throw new Exception("NTMigCaseDisciplinePrimaireSubType.buildRequestForCustoType: Unknown owner for attribute '" + attributeForSubType + "'");
					    request += " AND attribute[" + attributeOwner + "." + attributeForSubType + "]==" + attributeValue;
					}
					// Here the discipline clause follows the subtype attribute clause, and the
					// where expression below keeps the same order.
					request += " AND attribute[V_discipline]==\"" + disciplineValue + "\""; 	
					
					// Exclude objects already carrying the given interface if its name is present.
					if ((iAdditionalInterface!=null)&&(!iAdditionalInterface.isEmpty())) {
						request += " AND interface[" + iAdditionalInterface + "]==false";
					}
					request += getAdditionalRequest();
					request += "'";
					// Zero or negative means no limit clause; 100 adds " limit 100".
					if (iSelectLimit > 0)
						request += " limit " + iSelectLimit;
					// The parent's selectables come before "type id", as in buildSelectables.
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
			 // Cleared first so repeated calls do not accumulate entries.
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
				String extensionForSubType  = iEntry.getExtensionForSubType();
				String attributeForSubType = iEntry.getAttributeForSubType();
				String attributeValue    = iEntry.getAttributeValue();
				
				// Same preconditions as buildRequestForCustoType. This produces the bare
				// condition, with the discipline qualified by PLMInstance for connections and
				// PLMEntity otherwise.
				if ((!iEntry.getModelerType().isEmpty()) && (!disciplineValue.isEmpty()) && (!attributeForSubType.isEmpty()) && (!attributeValue.isEmpty())) {
					request.append("type==\"" + iTypeName + "\"");
					if ((extensionForSubType!=null)&&(!extensionForSubType.isEmpty())) {
						request.append(" AND attribute[" + extensionForSubType + "." + attributeForSubType + "]==" + attributeValue);
					}
					else {
				    	String attributeOwner = mScanner.getAttributeOwner(mContext,attributeForSubType,null,iTypeName);
					    if ((attributeOwner==null)||(attributeOwner.isEmpty()))
					       throw new Exception("NTMigCaseDisciplinePrimaireSubType.buildRequestForCustoType: Unknown owner for attribute '" + attributeForSubType + "'");
						request.append(" AND attribute[" + attributeOwner + "." + attributeForSubType + "]==" + attributeValue);
					}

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
