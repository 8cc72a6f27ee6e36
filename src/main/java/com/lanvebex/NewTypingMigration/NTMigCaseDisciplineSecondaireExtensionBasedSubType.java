package com.lanvebex.NewTypingMigration;

import com.lanvebex.vplmcoredictionaryinterfaces.IVPLMCoreDictionaryType;

import java.util.ArrayList;

/**
 * This class defines Migration Case : specific
 */
public class NTMigCaseDisciplineSecondaireExtensionBasedSubType extends NTMigCase {
    // Default Constructor
    public NTMigCaseDisciplineSecondaireExtensionBasedSubType() {
        // These values are the criteria used by retrieveEntries: nature "Extension" and special
        // migration "ExtensionBasedSubType". The empty discipline value is tested with NotEqual,
        // so an entry passes only when its discipline differs from it. "Enumere" mirrors the only
        // attribute type the request builders accept.
        super();
        mNature = "Extension";
        mLevel = "UNDEFINED";
        mDisciplineValue = "";
        mMergedExtension = "";
        mSpecialMigration = "ExtensionBasedSubType";
        mExtensionInput = "";
        mExtensionForSubType = "";
        mAttributeForSubType = "";
        mAttributeType = "Enumere";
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
        // An entry is kept only when it passes all three criteria, and matches come back in their
        // order in iEntries. With iUpdate true, matches are also removed from iEntries, so later
        // lookups on the same list no longer see them.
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
                // ArrayList.remove(int) shifts every later entry one place left. Without the
                // decrement, the entry that moves into this index would be skipped.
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
        // Returns an empty string, meaning no request, when the type name is null or empty, the
        // entry is null, a required entry value is empty, or the attribute type is not Enumere.
        // Only getExtensionForSubType may return null. Throws when the attribute owner cannot be
        // resolved.
        String retRequest = "";
        if ((iCustoTypeName != null) && !iCustoTypeName.isEmpty()
                && (iEntry != null)) {
            String aDisciplineValue = iEntry.getDisciplineValue();
            String anExtensionInput = iEntry.getExtensionInput();
            String aFilterInterface = "true";
            // The '!' is stripped before the empty check, so an input of just "!" yields no
            // request. For example, "!XCAD_Evol" gives interface[XCAD_Evol]==false.
            if (anExtensionInput.startsWith("!")) {  //Negative filter on Interface
                // remove character '!' from the string
                aFilterInterface = "false";
                anExtensionInput = anExtensionInput.substring(1);
            }
            String anExtensionForSubType = iEntry.getExtensionForSubType();
            String anAttributeForSubType = iEntry.getAttributeForSubType();
            NTMigAccessUtil.NTMigAttributeType anAttributeType = iEntry.getAttributeType();
            // The value is appended verbatim with no quotes added, so any quoting the query needs
            // must already be in the entry, as in the "Virtual" example below.
            String anAttributeValue = iEntry.getAttributeValue();

            // Check values
            if (aDisciplineValue.isEmpty() ||
                    anExtensionInput.isEmpty() ||
                    anAttributeForSubType.isEmpty() ||
                    (anAttributeType != NTMigAccessUtil.NTMigAttributeType.Enumere) ||
                    anAttributeValue.isEmpty()
                    ) {
                // no valid parameter, do not create request
                return retRequest;
            }
            ////////////////////////////////////////////////////////////////////
            // Pattern for request creation
            // Example (discipline=CAD, Extension to filter: XCAD_Evol, Attribute to filter: V_partType="Virtual", MergedExtension : EXT_XCAD_Evol, ExtensionforSubtype is customizedExt, customized Sub-Type: XCAD_CustoEvol,  iCoreDicoType is interface
            // temp query bus XCAD_CustoEvol * * where 'interface[XCAD_Evol]==true AND attribute[V_discipline]=="CAD" AND attribute[customizedExt.V_partType]=="Virtual" AND interface[EXT_XCAD_Evol]==true AND attribute[EXT_XCAD_Evol.V_MigStep]==31 AND attribute[EXT_XCAD_Evol.V_MigNewExt]==""'
            ////////////////////////////////////////////////////////////////////

            // First keyword depends on iIsConnection
            if (iIsConnection) {
                //      connections
                retRequest = "query connection type " + iCustoTypeName;
            } else {
                //      bus
                retRequest = "temp query bus " + iCustoTypeName + " * *";
            }

            // Filter on Interface (extension input), negated when the input starts with '!'
            retRequest += " where 'interface[" + anExtensionInput + "]==" + aFilterInterface;

            // Add filter on Discipline to restrict migration to one discipline
            retRequest += " AND attribute[V_discipline]==\"" + aDisciplineValue + "\"";

            // Possibly retrieve owner for attribute anAttributeForSubType
            if ((anExtensionForSubType != null) && (!anExtensionForSubType.isEmpty())) {
                // We know the owner : so build expression with attribute(owner.attribute)
                retRequest += " AND attribute[" + anExtensionForSubType + "." + anAttributeForSubType + "]==" + anAttributeValue;
            } else {
                // we don't know who owns the attribute.
                String aFoundOwner = mScanner.getAttributeOwner(mContext, anAttributeForSubType, null, iCustoTypeName);
                // No request is ever built with an unqualified attribute: an unresolved owner
                // aborts the whole call.
                if ((aFoundOwner == null) || aFoundOwner.isEmpty()) {
                    throw (new Exception("NTMigCaseDisciplineSecondaireExtensionBasedSubType.buildRequestForCustoType: Unknown owner for attribute '" + anAttributeForSubType + "'"));
                }

                retRequest += " AND attribute[" + aFoundOwner + "." + anAttributeForSubType + "]==" + anAttributeValue;
            }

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
        // Cleared first so repeated calls do not accumulate entries. The order matches the select
        // clause of buildRequestForCustoType.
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
        // Same validation and filters as buildRequestForCustoType, but only the bare where
        // expression is returned: no query keyword, surrounding quotes, limit or select. Returns
        // an empty string on invalid input, and iLimitSelectable does not change the result.
        // Example for a bus with discipline CAD, input "!XCAD_Evol", owner customizedExt,
        // attribute V_partType and value "Virtual": interface[XCAD_Evol]==false AND
        // attribute[PLMEntity.V_discipline]=="CAD" AND
        // attribute[customizedExt.V_partType]=="Virtual".
        StringBuilder exprBuilder = new StringBuilder();

        if ((iCustoTypeName != null) && !iCustoTypeName.isEmpty()
                && (iEntry != null)) {
            String aDisciplineValue = iEntry.getDisciplineValue();
            String anExtensionInput = iEntry.getExtensionInput();
            String aFilterInterface = "true";
            if (anExtensionInput.startsWith("!")) {  //Negative filter on Interface
                // remove character '!' from the string
                aFilterInterface = "false";
                anExtensionInput = anExtensionInput.substring(1);
            }
            String anExtensionForSubType = iEntry.getExtensionForSubType();
            String anAttributeForSubType = iEntry.getAttributeForSubType();
            NTMigAccessUtil.NTMigAttributeType anAttributeType = iEntry.getAttributeType();
            String anAttributeValue = iEntry.getAttributeValue();

            // Check values
            if (aDisciplineValue.isEmpty() ||
                    anExtensionInput.isEmpty() ||
                    anAttributeForSubType.isEmpty() ||
                    (anAttributeType != NTMigAccessUtil.NTMigAttributeType.Enumere) ||
                    anAttributeValue.isEmpty()
                    ) {
                // no valid parameter, do not create request
                return exprBuilder.toString();
            }
            // Filter on Interface (extension input), negated when the input starts with '!'
            exprBuilder.append("interface[" + anExtensionInput + "]==" + aFilterInterface);

            // Add filter on Discipline to restrict migration to one discipline
            if (iIsConnection) {
                // Unlike the full request, the discipline attribute is qualified here: PLMInstance
                // for connections, PLMEntity for bus objects.
                exprBuilder.append(" AND attribute[PLMInstance.V_discipline]==\"" + aDisciplineValue + "\"");
            } else {
                exprBuilder.append(" AND attribute[PLMEntity.V_discipline]==\"" + aDisciplineValue + "\"");
            }

            // Possibly retrieve owner for attribute anAttributeForSubType
            if ((anExtensionForSubType != null) && (!anExtensionForSubType.isEmpty())) {
                // We know the owner : so build expression with attribute(owner.attribute)
                exprBuilder.append(" AND attribute[" + anExtensionForSubType + "." + anAttributeForSubType + "]==" + anAttributeValue);
            } else {
                // we don't know who owns the attribute.
                String aFoundOwner = mScanner.getAttributeOwner(mContext, anAttributeForSubType, null, iCustoTypeName);
                if ((aFoundOwner == null) || aFoundOwner.isEmpty()) {
                    throw (new Exception("NTMigCaseDisciplineSecondaireExtensionBasedSubType.buildRequestForCustoType: Unknown owner for attribute '" + anAttributeForSubType + "'"));
                }
                exprBuilder.append(" AND attribute[" + aFoundOwner + "." + anAttributeForSubType + "]==" + anAttributeValue);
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
