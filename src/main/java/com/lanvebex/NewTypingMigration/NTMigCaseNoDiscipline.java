package com.lanvebex.NewTypingMigration;

import com.lanvebex.vplmcoredictionaryinterfaces.IVPLMCoreDictionaryType;

import java.util.ArrayList;

/**
 * This class defines Migration Case : no discipline
 */
public class NTMigCaseNoDiscipline extends NTMigCase {
     // Default Constructor
    public NTMigCaseNoDiscipline() {
        // retrieveEntries filters only on special migration "Custo". Nature and discipline are not
        // checked there, but both request builders throw on a non-empty discipline.
        super();
        mNature = "Type";
        mLevel = "UNDEFINED";
        mDisciplineValue = "";
        mMergedExtension = "";
        mSpecialMigration = "Custo";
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
        ArrayList<NTMigEntry> retEntries = new ArrayList<NTMigEntry>();
        // Loop over entries
        for (int iEntryIndex = 0; iEntryIndex < iEntries.size(); iEntryIndex++) {
            NTMigEntry migFileEntry = iEntries.get(iEntryIndex);
            /////////////////////////////////////////////////////
            // CRITERIA HERE
            /////////////////////////////////////////////////////
            if (!migFileEntry.compliesWith(NTMigAccessUtil.NTMigColReference.ColSpecialMigration, NTMigAccessUtil.NTMigOperator.Equal, mSpecialMigration)) {
                continue;
            }

            /////////////////////////////////////////////////////
            // Entry FULFILLS CRITERIA
            /////////////////////////////////////////////////////
            retEntries.add(migFileEntry);
            if (iUpdate == true) { // We can remove from migFileEntries
                // remove(int) shifts later entries left, so the decrement keeps the next entry
                // from being skipped.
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
        // The type is matched by name inside the where clause while the query itself spans all
        // types. Example for a bus, type Expression, iBatchMax -1, no interface, an empty
        // additional request and iLimitSelectable false: temp query bus * * * where
        // 'type=="Expression" AND attribute[V_discipline]==""' limit 1 select
        // attribute[V_discipline] type id;
        String retRequest = "";
        if ((iCustoTypeName != null) && !iCustoTypeName.isEmpty()
                && (iEntry != null)) {
            String aDisciplineValue = iEntry.getDisciplineValue();
            if ((aDisciplineValue != null) && !aDisciplineValue.isEmpty()) {
                // A null or empty discipline is accepted; any other value aborts the call.
                throw (new Exception("NTMigCaseNoDiscipline: Discipline value for this migration case must be empty"));
            }
            String  aLimitDiscipline = "\"\""; // if batch max is -1 (then limited to 1), add condition AND attribute[V_discipline]==""
            ////////////////////////////////////////////////////////////////////
            // Pattern for request creation
            // Examples:
            // query connection type *
            // where 'type=="Expression" AND attribute[V_discipline]==""' limit 1 select attribute[V_discipline] type id;     <== The format of the selected info below is used to have CSV format reading while reading query results
            ////////////////////////////////////////////////////////////////////

            // First keyword depends on iIsConnection
            if (iIsConnection) {
                //      connections
                retRequest = "query connection type *";
            } else {
                //      bus
                retRequest = "temp query bus * * *";
            }

            // Filter on type name
            retRequest += " where 'type==\"" + iCustoTypeName + "\"";

            // Batch max of -1 requests the empty-discipline check, limited to one result
            if (iBatchMax == -1) {
                // -1 is a flag rather than a limit. It adds the empty-discipline test and becomes
                // limit 1, so at most one object is returned.
                retRequest += " AND attribute[V_discipline]==" + aLimitDiscipline;
                iBatchMax = 1;
            }

            // Migration case with validation : the interface for the next step validation must either not exist or if present, must be = false
            if ((iInterface != null) && !iInterface.isEmpty()) {
                // The interface must be false here, the reverse of the discipline cases, which
                // require it true at step 31.
                retRequest += " AND interface[" + iInterface + "]==false";
            }
            // Add additional request based on Ext Input filter.
            retRequest += getAdditionalRequest();

            // Close request with '
            retRequest += "'";

            // Add limit if possible
            if (iBatchMax > 0) retRequest += " limit " + iBatchMax;

            // Add requested columns
            if (iLimitSelectable) {
                // iBatchMax passed to the superclass is already 1 when -1 was given. The
                // superclass text comes first, then type and id, in the same order as
                // buildSelectables.
                retRequest += " select " + super.buildRequestForCustoType(iIsConnection, iCustoTypeName, iEntry, iBatchMax, iInterface, iLimitSelectable) + " type id;";
            } else {
                // Same order as the non-limited selectables: discipline, type, id.
                retRequest += " select attribute[V_discipline] type id;";
            }
        }

        return (retRequest);
    }

    public void buildSelectables(boolean iInstance, boolean iLimitSelectable) throws Exception {
        mSelectables.clear();

        if (iLimitSelectable) { // Use limited  selectable and add selectables of mother case (defined in NTMigCase.java) to reduce the amount of retrieved data
            // The mother case's selectables come first, then type and id, matching the limited
            // select clause.
            super.buildSelectables(iInstance, iLimitSelectable);
            mSelectables.add("type");
            mSelectables.add("id");
        } else {
            // iInstance is used to choose correct type to consider for discipline attribute retrieval.
            if (iInstance) {
                // Instances carry the discipline on PLMInstance, other objects on PLMEntity.
                mSelectables.add("attribute[PLMInstance.V_discipline]");
            } else {
                mSelectables.add("attribute[PLMEntity.V_discipline]");
            }
            mSelectables.add("type");                                        // type
            mSelectables.add("id");
        }
    }

    /**
     * the migration case __expression where in request expression handling
     *
     * @param iIsConnection    : true is connection, false is bus
     * @param iCustoTypeName:  the name of the customized type
     * @param iEntry:          the current entry
     * @param iInterface       : if not null, specify the interface linked to the new type and to avoid its migration:   interface[iInterface]==false
     * @param iLimitSelectable:
     * @return the where expression for the customized type
     * @throws Exception
     */
    public String buildWhereExpression(boolean iIsConnection, String iCustoTypeName, NTMigEntry iEntry, String iInterface, boolean iLimitSelectable) throws Exception {
        // Holds only the type name test and the optional interface test. Unlike the full request,
        // there is no discipline filter and no -1 handling, but a non-empty discipline still
        // throws.
        StringBuilder exprBuilder = new StringBuilder();
        if ((iCustoTypeName != null) && !iCustoTypeName.isEmpty()
                && (iEntry != null)) {
            String aDisciplineValue = iEntry.getDisciplineValue();
            if ((aDisciplineValue != null) && !aDisciplineValue.isEmpty()) {
                throw (new Exception("NTMigCaseNoDiscipline: Discipline value for this migration case must be empty"));
            }
            // Add keyword for type identification
            exprBuilder.append("type==\"" + iCustoTypeName + "\"");

            // Migration case with validation : the interface for the next step validation must either not exist or if present, must be = false
            if ((iInterface != null) && !iInterface.isEmpty()) {
                exprBuilder.append(" AND interface[" + iInterface + "]==false");
            }

            // Add additional request based on Ext Input filter.
            exprBuilder.append(getAdditionalRequest());

        }
        return (exprBuilder.toString());
    }
}
