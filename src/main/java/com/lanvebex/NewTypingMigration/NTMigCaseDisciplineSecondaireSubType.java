package com.lanvebex.NewTypingMigration;

import com.lanvebex.vplmcoredictionaryinterfaces.IVPLMCoreDictionaryType;

import java.util.ArrayList;

/**
 * This class defines Migration Case : specific
 */
public class NTMigCaseDisciplineSecondaireSubType extends NTMigCase {
    // Default Constructor
    public NTMigCaseDisciplineSecondaireSubType() {
        // These values are the criteria used by retrieveEntries: nature "Extension", special
        // migration "SubType", and a discipline that differs from the empty value. This case
        // requires neither an extension input nor an Enumere attribute type.
        super();
        mNature = "Extension";
        mLevel = "UNDEFINED";
        mDisciplineValue = "";
        mMergedExtension = "";
        mSpecialMigration = "SubType";
        mExtensionInput = "";
        mExtensionForSubType = "";
        mAttributeForSubType = "";
        mAttributeType = "UNDEFINED";
        mAttributeValue = "";
    }

    /**
     * function to retrieve migration entries defined in this class
     *
     * @param iCoreDicoType: the interface corresponding to the type
     * @param iEntries:      the migration file entries ( row read from tab file or database using JDBC )
     * @param iUpdate:       specify if entries must be removed from iEntries
     * @return the entries corresponding to the current migration case and which
     * noderef must be part of the tab file
     * @throws Exception
     */
    public ArrayList<NTMigEntry> retrieveEntries(IVPLMCoreDictionaryType iCoreDicoType, ArrayList<NTMigEntry> iEntries, boolean iUpdate) throws Exception {
        // Same selection rule as the extension-based case. With iUpdate true, matches are moved
        // out of iEntries.
        ArrayList<NTMigEntry> retEntries = new ArrayList<NTMigEntry>();
        // Loop over entries
        for (int iEntryIndex = 0; iEntryIndex < iEntries.size(); iEntryIndex++) {
            NTMigEntry migFileEntry = iEntries.get(iEntryIndex);
            /////////////////////////////////////////////////////
            // CRITERIA HERE
            /////////////////////////////////////////////////////
            if (!migFileEntry.compliesWith(NTMigAccessUtil.NTMigColReference.ColDisciplineValue, NTMigAccessUtil.NTMigOperator.NotEqual, mDisciplineValue)) {
                continue;
            }
            if (!migFileEntry.compliesWith(NTMigAccessUtil.NTMigColReference.ColNature, NTMigAccessUtil.NTMigOperator.Equal, mNature)) {
                continue;
            }
            if (!migFileEntry.compliesWith(NTMigAccessUtil.NTMigColReference.ColSpecialMigration, NTMigAccessUtil.NTMigOperator.Equal, mSpecialMigration)) {
                continue;
            }

            /////////////////////////////////////////////////////
            // Entry FULFILLS CRITERIA
            /////////////////////////////////////////////////////
            retEntries.add(migFileEntry);
            if (iUpdate == true) { // We can remove from migFileEntries
                // remove(int) shifts later entries left, so the decrement makes the next iteration
                // re-read this index instead of skipping an entry.
                iEntries.remove(iEntryIndex);
                iEntryIndex--; // Decrease index since just removed current migFileEntry
            }
        }
        return (retEntries);
    }

    public String buildRequestForCustoType(boolean iIsConnection,
                                           String iCustoTypeName,
                                           NTMigEntry iEntry,
                                           int iBatchMax,
                                           String iInterface,
                                           boolean iLimitSelectable) throws Exception {
        // Returns an empty string when the type name is null or empty, the entry is null, or the
        // modeler type, discipline, attribute or value is empty. The modeler type is only checked
        // and never appears in the request. Throws when the attribute owner cannot be resolved.
        String retRequest = "";
        if ((iCustoTypeName != null) && !iCustoTypeName.isEmpty()
                && (iEntry != null)) {
            String aDisciplineValue = iEntry.getDisciplineValue();
            // May be null or empty. In that case the owner is looked up through mScanner instead.
            String anExtensionForSubType = iEntry.getExtensionForSubType();
            String anAttributeForSubType = iEntry.getAttributeForSubType();
            // Appended verbatim with no quotes added, so any quoting must come from the entry.
            String anAttributeValue = iEntry.getAttributeValue();

            // Check values
            if (iEntry.getModelerType().isEmpty() ||
                    aDisciplineValue.isEmpty() ||
                    anAttributeForSubType.isEmpty() ||
                    anAttributeValue.isEmpty()
                    ) {
                // no valid parameter, do not create request
                return retRequest;
            }
            ////////////////////////////////////////////////////////////////////
            // Pattern for request creation
            // Example (discipline=CAD, MergedExtension : EXT_XCAD_Evol, ExtensionforSubtype is customizedExt, customized Sub-Type: XCAD_CustoEvol,  XCAD_ChemistryBus is interface
            // temp query bus XCAD_CustoEvol * * where 'attribute[customizedExt.V_PartType]=="Virtual" AND attribute[V_discipline]=="CAD" AND interface[EXT_XCAD_Evol]==true AND attribute[EXT_XCAD_Evol.V_MigStep]==31 AND attribute[EXT_XCAD_Evol.V_MigNewExt]==""'
            ////////////////////////////////////////////////////////////////////

            // First keyword depends on iIsConnection
            if (iIsConnection) {
                //      connections
                retRequest = "query connection type " + iCustoTypeName;
            } else {
                //      bus
                retRequest = "temp query bus " + iCustoTypeName + " * *";
            }

            // Possibly retrieve owner for attribute anAttributeForSubType
            if ((anExtensionForSubType != null) && (!anExtensionForSubType.isEmpty())) {
                // We know the owner : so build expression with attribute(owner.attribute)
                retRequest += " where 'attribute[" + anExtensionForSubType + "." + anAttributeForSubType + "]==" + anAttributeValue;
            } else {
                // we don't know who owns the attribute.
                String aFoundOwner = mScanner.getAttributeOwner(mContext, anAttributeForSubType, null, iCustoTypeName);
                // The attribute filter opens the where clause in both branches, so it must stay
                // first; every filter after it starts with AND.
                if ((aFoundOwner == null) || aFoundOwner.isEmpty()) {
                    throw (new Exception("NTMigCaseDisciplineSecondaireSubType.buildRequestForCustoType: Unknown owner for attribute '" + anAttributeForSubType + "'"));
                }

                retRequest += " where 'attribute[" + aFoundOwner + "." + anAttributeForSubType + "]==" + anAttributeValue;
            }

            // Add filter on Discipline to restrict migration to one discipline
            retRequest += " AND attribute[V_discipline]==\"" + aDisciplineValue + "\"";

            // Migration case with validation : the interface for the next step validation must be present, must be = true and step must be 31
            if ((iInterface != null) && !iInterface.isEmpty()) {
                // Only objects already carrying this interface at step 31 with an empty
                // V_MigNewExt are selected.
                retRequest += " AND interface[" + iInterface + "]==true AND attribute[" + iInterface + ".V_MigStep]==" + NTMigAccessUtil.NTMigStep.Step_3_1.toInt();
                retRequest += " AND attribute[" + iInterface + ".V_MigNewExt]==\"\"";
            }
            // Add additional request based on Ext Input filter.
            retRequest += getAdditionalRequest();

            // Close request with '
            retRequest += "'";

            // Add limit if possible
            if (iBatchMax > 0) retRequest += " limit " + iBatchMax;

            // Add select clause: only id when selectables are limited
            if (iLimitSelectable) {
                // The select clause follows the same order as buildSelectables: id alone, or
                // interface, type, id.
                retRequest += " select id;";
            } else {
                retRequest += " select interface type id;";
            }
        }
        return (retRequest);
    }

    public void buildSelectables(boolean iInstance, boolean iLimitSelectable) throws Exception {
        mSelectables.clear();

        if (iLimitSelectable) { // Use limited  selectable to reduce the amount of retrieved data
            mSelectables.add("id");
        } else {
            mSelectables.add("interface");
            mSelectables.add("type");
            mSelectables.add("id");
        }
    }

    /**
     * the migration case __expression where in request expression handling
     *
     * @param iIsConnection    : true is connection, false is bus
     * @param iCustoTypeName:  the name of the customized type
     * @param iEntry:          the current entry
     * @param iInterface       : if not null, specify the interface linked to the new type and to avoid its migration:   interface[iInterface]==true AND attribute[iInterface.V_MigStep]==31
     * @param iLimitSelectable:
     * @return the where expression for the customized type
     * @throws Exception
     */
    public String buildWhereExpression(boolean iIsConnection,
                                       String iCustoTypeName,
                                       NTMigEntry iEntry,
                                       String iInterface,
                                       boolean iLimitSelectable) throws Exception {
        // Example for a bus with owner customizedExt, attribute V_PartType, value "Virtual" and
        // discipline CAD: attribute[customizedExt.V_PartType]=="Virtual" AND
        // attribute[PLMEntity.V_discipline]=="CAD". Returns an empty string on invalid input, and
        // iLimitSelectable has no effect.
        StringBuilder exprBuilder = new StringBuilder();

        if ((iCustoTypeName != null) && !iCustoTypeName.isEmpty()
                && (iEntry != null)) {
            String aDisciplineValue = iEntry.getDisciplineValue();
            String anExtensionForSubType = iEntry.getExtensionForSubType();
            String anAttributeForSubType = iEntry.getAttributeForSubType();
            String anAttributeValue = iEntry.getAttributeValue();

            // Check values
            if (iEntry.getModelerType().isEmpty() ||
                    aDisciplineValue.isEmpty() ||
                    anAttributeForSubType.isEmpty() ||
                    anAttributeValue.isEmpty()
                    ) {
                // no valid parameter, do not create request
                return exprBuilder.toString();
            }

            // Possibly retrieve owner for attribute anAttributeForSubType
            if ((anExtensionForSubType != null) && (!anExtensionForSubType.isEmpty())) {
                // We know the owner : so build expression with attribute(owner.attribute)
                exprBuilder.append("attribute[" + anExtensionForSubType + "." + anAttributeForSubType + "]==" + anAttributeValue);
            } else {
                // we don't know who owns the attribute.
                String aFoundOwner = mScanner.getAttributeOwner(mContext, anAttributeForSubType, null, iCustoTypeName);
                if ((aFoundOwner == null) || aFoundOwner.isEmpty()) {
                    throw (new Exception("NTMigCaseDisciplineSecondaireSubType.buildRequestForCustoType: Unknown owner for attribute '" + anAttributeForSubType + "'"));
                }
                exprBuilder.append("attribute[" + aFoundOwner + "." + anAttributeForSubType + "]==" + anAttributeValue);
            }

            // Add filter on Discipline to restrict migration to one discipline
            if (iIsConnection) {
                // Unlike the full request, the discipline attribute is qualified here: PLMInstance
                // for connections, PLMEntity for bus objects.
                exprBuilder.append(" AND attribute[PLMInstance.V_discipline]==\"" + aDisciplineValue + "\"");
            } else {
                exprBuilder.append(" AND attribute[PLMEntity.V_discipline]==\"" + aDisciplineValue + "\"");
            }

            // Migration case with validation : the interface for the next step validation must be present, must be = true and step must be 31
            if ((iInterface != null) && !iInterface.isEmpty()) {
                exprBuilder.append(" AND interface[" + iInterface + "]==true AND attribute[" + iInterface + ".V_MigStep]==" + NTMigAccessUtil.NTMigStep.Step_3_1.toInt());
                exprBuilder.append(" AND attribute[" + iInterface + ".V_MigNewExt]==\"\"");
            }

            // Add additional request based on Ext Input filter.
            exprBuilder.append(getAdditionalRequest());
        }
        return (exprBuilder.toString());
    }

}
