package com.lanvebex.NewTypingMigration;

import com.lanvebex.vplmcoredictionaryinterfaces.IVPLMCoreDictionaryType;

import java.util.ArrayList;

//*****************************************************************
//Migration.
//Handles migration of type specializing type based on discipline plus presence of extension and extension attribute value.
//
//*****************************************************************

public class NTMigCaseDisciplinePrimaireExtensionBasedSubType extends NTMigCase 
{
	
	
		/**
		 * Default constructor
		 */
		public NTMigCaseDisciplinePrimaireExtensionBasedSubType()
		{
			// These fields are the criteria retrieveEntries compares entries against. Entries must
			// carry the special migration "ExtensionBasedSubType" to match. The "Enumere"
			// attribute type matches the only attribute type the request builders accept.
			super();
			mNature             = "Type";
			mLevel              = "UNDEFINED";
			mDisciplineValue    = "";
			mMergedExtension    = "";
			mSpecialMigration   = "ExtensionBasedSubType";
			mExtensionInput     = "";
			mExtensionForSubType = "";
			mAttributeForSubType = "";
			mAttributeType      = "Enumere";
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
	
			  // The size is re-read on every pass because matching entries may be removed from the
			  // list during the loop.
			  for(int i=0;i<ioInputEntries.size();i++) {
				  inputEntry = ioInputEntries.get(i);
					
					// Verify that discipline value of input type is not equal to case discipline value.
					// Verify nature of entry complies with case nature.
					// Verify special migration type in entry complies with case special migration type.
					// Verify input discipline is supported.
					bSupported = inputEntry.compliesWith(NTMigAccessUtil.NTMigColReference.ColDisciplineValue,NTMigAccessUtil.NTMigOperator.NotEqual,mDisciplineValue);
		 			// The && short-circuits, so later checks, isDisciplineAuthorized included, run
		 			// only for entries that passed the earlier ones.
		 			bSupported = bSupported  && inputEntry.compliesWith(NTMigAccessUtil.NTMigColReference.ColNature,NTMigAccessUtil.NTMigOperator.Equal,mNature)
	                                         && inputEntry.compliesWith(NTMigAccessUtil.NTMigColReference.ColSpecialMigration,NTMigAccessUtil.NTMigOperator.Equal,mSpecialMigration);
	      			bSupported = bSupported  && iType.isDisciplineAuthorized(inputEntry.getDisciplineValue(), false);
				
	      			if (bSupported) {
						matchingEntries.add(inputEntry);
						// Remove matching entry if this option has been asked.
						if (iRemoveMatchingEntriesFromInputEntries) {
							// Removing shifts the later entries down by one. Decrementing i makes
							// the next pass read the entry that moved into slot i, which would
							// otherwise be skipped. For example, removing index 2 of 5 moves old
							// index 3 to index 2.
							ioInputEntries.remove(i);
							i--;
						}
					}
				}
				
			  // Always a new list, empty when nothing matched. It holds the same entry objects as
			  // the input list.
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
			
	  		// Returns an empty string when the type name is null or empty, the entry is null, or
	  		// any required entry field is empty, so callers must treat "" as no request.
	  		if ((iTypeName != null) && (!iTypeName.isEmpty()) && (iEntry != null)) {
				String prefix     = "";
				String disciplineValue = iEntry.getDisciplineValue();
				String extensionInput  = iEntry.getExtensionInput();
				String extensionForSubType  = iEntry.getExtensionForSubType();
				String attributeForSubType = iEntry.getAttributeForSubType();
				NTMigAccessUtil.NTMigAttributeType attributeType = iEntry.getAttributeType();
				String attributeValue    = iEntry.getAttributeValue();
				
				// Discipline, input extension, subtype attribute and value are dereferenced
				// without a null check, so the entry must supply non-null strings. Only an
				// enumerated attribute type yields a request.
				if ((!disciplineValue.isEmpty()) && (!extensionInput.isEmpty()) && (!attributeForSubType.isEmpty()) && (attributeType==NTMigAccessUtil.NTMigAttributeType.Enumere) && (!attributeValue.isEmpty())) {
					if (iConnectionCase)
						prefix = "query connection type *";
					else
						prefix = "temp query bus * * *";
					
					// The single quote opened after "where" wraps the whole condition and is
					// closed only after getAdditionalRequest, so every clause must be appended
					// before that point.
					request  = prefix + " where 'type==\"" + iTypeName + "\"";
					request += " AND interface[" + extensionInput + "]==true";
				
					request += " AND attribute[V_discipline]==\"" + disciplineValue + "\""; 	
					
					// Check if extension is present and attribute for subtype is its own or defined in another extension.
					if ((extensionForSubType!=null)&&(!extensionForSubType.isEmpty())) {
						// The attribute value is appended unquoted, unlike the discipline value.
						// With extension "E", attribute "A" and value "V" this gives: AND
						// attribute[E.A]==V.
						request += " AND attribute[" + extensionForSubType + "." + attributeForSubType + "]==" + attributeValue;
					}
					else {
				    	// Without a subtype extension, the attribute is qualified by the owner the
				    	// scanner reports for this type. An unknown owner throws instead of
				    	// producing an unqualified attribute.
				    	String attributeOwner = mScanner.getAttributeOwner(mContext,attributeForSubType,null,iTypeName);
					    if ((attributeOwner==null)||(attributeOwner.isEmpty()))
					       throw new Exception("NTMigCaseDisciplinePrimaireExtensionBasedSubType.buildRequestForCustoType: Unknown owner for attribute '" + attributeForSubType + "'");
					    request += " AND attribute[" + attributeOwner + "." + attributeForSubType + "]==" + attributeValue;
					}
						
					// Exclude objects already carrying the given interface if its name is present.
					if ((iAdditionalInterface!=null)&&(!iAdditionalInterface.isEmpty())) {
						request += " AND interface[" + iAdditionalInterface + "]==false";
					}
					request += getAdditionalRequest();
					request += "'";
					// Zero or a negative limit adds no limit clause; 500 adds " limit 500".
					if (iSelectLimit > 0)
						request += " limit " + iSelectLimit;
					// The parent's selectables come before "type id", the same order
					// buildSelectables produces.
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
			 // Clearing first keeps repeated calls from accumulating selectables.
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
			 
	  		// Builds the same condition as buildRequestForCustoType without the query prefix,
	  		// quotes, limit or select. The discipline attribute is qualified with PLMInstance for
	  		// connections and PLMEntity otherwise.
	  		if ((iTypeName != null) && (!iTypeName.isEmpty()) && (iEntry != null)) {
				String disciplineValue = iEntry.getDisciplineValue();
				String extensionInput  = iEntry.getExtensionInput();
				String extensionForSubType  = iEntry.getExtensionForSubType();
				String attributeForSubType = iEntry.getAttributeForSubType();
				NTMigAccessUtil.NTMigAttributeType attributeType = iEntry.getAttributeType();
				String attributeValue    = iEntry.getAttributeValue();
				
				if ((!disciplineValue.isEmpty()) && (!extensionInput.isEmpty()) && (!attributeForSubType.isEmpty()) && (attributeType==NTMigAccessUtil.NTMigAttributeType.Enumere) && (!attributeValue.isEmpty())) {
					request.append("type==\"" + iTypeName + "\"");
					request.append(" AND interface[" + extensionInput + "]==true");
				
					if (iConnectionCase)
						request.append(" AND attribute[PLMInstance.V_discipline]==\"" + disciplineValue + "\"");
					else
						request.append(" AND attribute[PLMEntity.V_discipline]==\"" + disciplineValue + "\"");

					// Check if extension is present and attribute for subtype is its own or defined in another extension.
					if ((extensionForSubType!=null)&&(!extensionForSubType.isEmpty())) {
						request.append(" AND attribute[" + extensionForSubType + "." + attributeForSubType + "]==" + attributeValue);
					}
					else {
				    	String attributeOwner = mScanner.getAttributeOwner(mContext,attributeForSubType,null,iTypeName);
					    if ((attributeOwner==null)||(attributeOwner.isEmpty()))
					       throw new Exception("NTMigCaseDisciplinePrimaireExtensionBasedSubType.buildRequestForCustoType: Unknown owner for attribute '" + attributeForSubType + "'");
						request.append(" AND attribute[" + attributeOwner + "." + attributeForSubType + "]==" + attributeValue);
					}
						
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
