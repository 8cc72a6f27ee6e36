/*
 * Holds one row of a migration mapping table, with one field per mapping column plus a discipline
 * reference and parallel origin and target attribute lists. Callers fill it through setters. They
 * then query it with compliesWith, which compares one chosen column against a value using Equal or
 * NotEqual, and with isSecondaryDiscipline. dumpContents writes every field to the trace at level
 * 10. Entries marked FAILURE or IGNORE match no comparison at all.
 */
package com.lanvebex.NewTypingMigration;

import static com.lanvebex.NewTypingMigration.NTMigAccessUtil.trace;

import com.lanvebex.NewTypingMigration.NTMigAccessUtil.NTMigAttributeType;
import com.lanvebex.NewTypingMigration.NTMigAccessUtil.NTMigColReference;
import com.lanvebex.NewTypingMigration.NTMigAccessUtil.NTMigLevel;
import com.lanvebex.NewTypingMigration.NTMigAccessUtil.NTMigNature;
import com.lanvebex.NewTypingMigration.NTMigAccessUtil.NTMigOperator;
import com.lanvebex.NewTypingMigration.NTMigAccessUtil.NTMigSpecialMigration;

import java.util.ArrayList;
import java.util.Arrays;

//CLASS NTMigEntry
public class NTMigEntry{
    // mapping:line
    private int mLineNumber = 0;

    // mapping:Processed
    private boolean mProcessed = false;

    // mapping:Package
    private String mPackage = "";

    // mapping:TypeName
    private String mTypeName = "";

    // mapping:Nature
    private NTMigNature mNature = NTMigNature.UNDEFINED;

    // mapping:Level
    private NTMigLevel mLevel = NTMigLevel.UNDEFINED;

    // mapping:Modeler_Type
    private String mModelerType = "";

    // mapping:Discipline_Value
    private String mDisciplineValue = "";

    // mapping:Merged_Extension_s
    private String mMergedExtension = "";

    // mapping:Special_Migration
    private NTMigSpecialMigration mSpecialMigration = NTMigSpecialMigration.UNDEFINED;

    // mapping:Extension_Input
    private String mExtensionInput = "";

    // mapping:Extension_For_SubType
    private String mExtensionForSubType = "";

    // mapping:Attribute_For_SubType
    private String mAttributeForSubType = "";

    // mapping:EnoviaAttributeType
    private NTMigAttributeType mAttributeType = NTMigAttributeType.UNDEFINED;

    // mapping:Attribute_Value
    private String mAttributeValue = "";

    // mapping:priority
    private String mPriority = "0";

    // ** ADDITIONAL ATTRIBUTES **
    private String mDisciplineReference = "";
    /**
     * Origin and target attribute lists are parallel: the attribute at index i in this list is
     * mapped to the one at index i in mListAttrTarget.
     */
    private ArrayList<String> mListAttrOrigin = new ArrayList<>();
    private ArrayList<String> mListAttrTarget = new ArrayList<>();

    /**
     * Reads the target list at each index of the origin list, so the target list must be at least
     * as long or the dump throws IndexOutOfBoundsException.
     */
    public void dumpContents() {
        trace(10, "");
        trace(10, " Dumping migration entry at line : " + mLineNumber);
        trace(10, "         Package             = '" + mPackage + "'");
        trace(10, "         TypeName            = '" + mTypeName + "'");
        trace(10, "         Nature              = '" + mNature.toString() + "'");
        trace(10, "         Level               = '" + mLevel.toString() + "'");
        trace(10, "         ModelerType         = '" + mModelerType + "'");
        trace(10, "         DisciplineValue     = '" + mDisciplineValue + "'");
        trace(10, "         MergedExtension     = '" + mMergedExtension + "'");
        trace(10, "         SpecialMigration    = '" + mSpecialMigration.toString() + "'");
        trace(10, "         ExtensionInput      = '" + mExtensionInput + "'");
        trace(10, "         ExtensionForSubType = '" + mExtensionForSubType + "'");
        trace(10, "         AttributeForSubType = '" + mAttributeForSubType + "'");
        trace(10, "         AttributeType       = '" + mAttributeType + "'");
        trace(10, "         AttributeValue      = '" + mAttributeValue + "'");
        trace(10, "         Priority            = '" + mPriority + "'");
        trace(10, "         DisciplineReference = '" + mDisciplineReference + "'");
        trace(10, "    Attributes mapping :");
        int lNbAttr = mListAttrOrigin.size();
        for(int i = 0; i < lNbAttr; i++)
            trace(10, "                  Attribute '" + mListAttrOrigin.get(i) + "' is mapped to '" + mListAttrTarget.get(i) + "'");
        trace(10, "");
    }
    
    // Getters/Setters
    public int getLineNumber() {
        return mLineNumber;
    }
    
    /**
     * Returns the live list, so changes a caller makes through it change this entry.
     */
    public ArrayList<String> getListAttrOrigin() {
        return mListAttrOrigin;
    }
    
    /**
     * Null, or the entry's own list, leaves the list as it is. Otherwise the contents are copied into
     * the existing list, so lists already returned by the getter see the new values.
     */
    public void setListAttrOrigin(ArrayList<String> aListAttr) {
        if(aListAttr != null && aListAttr != mListAttrOrigin) {
            mListAttrOrigin.clear();
            mListAttrOrigin.addAll(aListAttr);
        }
    }
    
    public ArrayList<String> getListAttrTarget() {
        return mListAttrTarget;
    }
    
    /**
     * Follows the same copy-in rule as setListAttrOrigin, so the target list keeps its identity
     * for earlier callers of the getter.
     */
    public void setListAttrTarget(ArrayList<String> aListAttr) {
        if(aListAttr != null && aListAttr != mListAttrTarget) {
            mListAttrTarget.clear();
            mListAttrTarget.addAll(aListAttr);
        }
    }

    public void setLineNumber(int aLineNumber) {
        mLineNumber = aLineNumber;
    }

    public boolean isProcessed() {
        return mProcessed;
    }

    public String getPriority() {
        return mPriority;
    }

    /**
     * A null or empty priority keeps the previous value, which starts as "0"; priorities stay
     * text, so compliesWith treats "1" and "01" as different.
     */
    public void setPriority(String aPriority) {
        if (aPriority != null && !aPriority.isEmpty())
            mPriority = aPriority;
    }

    public void setProcessed(boolean aProcessed) {
        mProcessed = aProcessed;
    }

    public String getPackage() {
        return mPackage;
    }

    public void setPackage(String aPackage) {
        mPackage = aPackage;
    }

    public String getTypeName() {
        return mTypeName;
    }

    public void setTypeName(String aTypeName) {
        mTypeName = aTypeName;
    }

    public NTMigNature getNature() {
        return mNature;
    }

    public void setNature(NTMigNature aNature) {
        mNature = aNature;
    }

    public NTMigLevel getLevel() {
        return mLevel;
    }

    public void setLevel(NTMigLevel aLevel) {
        mLevel = aLevel;
    }

    public String getModelerType() {
        return mModelerType;
    }

    public void setModelerType(String aModelerType) {
        mModelerType = aModelerType;
    }

    public String getDisciplineValue() {
        return mDisciplineValue;
    }

    public void setDisciplineValue(String aDisciplineValue) {
        mDisciplineValue = aDisciplineValue;
    }

    public String getDisciplineReference() {
        return mDisciplineReference;
    }

    public void setDisciplineReference(String aDisciplineReference) {
        mDisciplineReference = aDisciplineReference;
    }

    /**
     * Builds a new list on each call by splitting on a literal '|': "A|B" gives [A, B], and "A||B"
     * gives [A, "", B]. String.split drops trailing empties, so "A|" gives [A], and an empty
     * string gives an empty list.
     */
    public ArrayList<String> getMergedExtensions() {
        ArrayList<String> lListExtensions = new ArrayList<>();
        if (mMergedExtension != null && !mMergedExtension.isEmpty())
            lListExtensions.addAll(Arrays.asList(mMergedExtension.split("\\|")));

        return lListExtensions;
    }

    /**
     * Stores the raw joined string, which compliesWith compares as a whole rather than part by
     * part.
     */
    public void setMergedExtensions(String aMergedExtensions) {
        mMergedExtension = aMergedExtensions;
    }

    public NTMigSpecialMigration getSpecialMigration() {
        return mSpecialMigration;
    }

    public void setSpecialMigration(NTMigSpecialMigration aSpecialMigration) {
        mSpecialMigration = aSpecialMigration;
    }

    public String getExtensionInput() {
        return mExtensionInput;
    }

    public void setExtensionInput(String aExtensionInput) {
        mExtensionInput = aExtensionInput;
    }

    public String getExtensionForSubType() {
        return mExtensionForSubType;
    }

    public void setExtensionForSubType(String aExtensionForSubType) {
        mExtensionForSubType = aExtensionForSubType;
    }

    public String getAttributeForSubType() {
        return mAttributeForSubType;
    }

    public void setAttributeForSubType(String aAttributeForSubType) {
        mAttributeForSubType = aAttributeForSubType;
    }

    public NTMigAttributeType getAttributeType() {
        return mAttributeType;
    }

    public void setAttributeType(NTMigAttributeType aAttributeType) {
        mAttributeType = aAttributeType;
    }

    public String getAttributeValue() {
        return mAttributeValue;
    }

    public void setAttributeValue(String aAttributeValue) {
        mAttributeValue = aAttributeValue;
    }
    
    /**
     * List.set only replaces an existing slot, so the list must already have an element at
     * aColPosition or an IndexOutOfBoundsException is thrown.
     */
    public void setOriginAttribute(int aColPosition, String aNewAttr) {
        mListAttrOrigin.set(aColPosition, aNewAttr);
    }

    public void setTargetAttribute(int aColPosition, String aNewAttr) {
        mListAttrTarget.set(aColPosition, aNewAttr);
    }


    // Check compliance
    public boolean compliesWith(NTMigColReference aCol, NTMigOperator aOperator, String aCompareValue) {
        boolean lReturnValue = false;

        // FAILURE and IGNORE entries fail every test, NotEqual included, so filters never select
        // them.
        if (mSpecialMigration == NTMigSpecialMigration.FAILURE || mSpecialMigration == NTMigSpecialMigration.IGNORE)
            return false;

        // Enum-valued columns are compared through their toString text; a column with no case here
        // yields false.
        switch (aCol) {
        case ColPackage:
            lReturnValue = resultOf(aOperator, this.mPackage, aCompareValue);
            break;
        case ColTypeName:
            lReturnValue = resultOf(aOperator, this.mTypeName, aCompareValue);
            break;
        case ColNature:
            lReturnValue = resultOf(aOperator, this.mNature.toString(), aCompareValue);
            break;
        case ColLevel:
            lReturnValue = resultOf(aOperator, this.mLevel.toString(), aCompareValue);
            break;
        case ColModelerType:
            lReturnValue = resultOf(aOperator, this.mModelerType, aCompareValue);
            break;
        case ColDisciplineValue:
            lReturnValue = resultOf(aOperator, this.mDisciplineValue, aCompareValue);
            break;
        case ColMergedExtension:
            lReturnValue = resultOf(aOperator, this.mMergedExtension, aCompareValue);
            break;
        case ColSpecialMigration:
            lReturnValue = resultOf(aOperator, this.mSpecialMigration.toString(), aCompareValue);
            break;
        case ColExtensionInput:
            lReturnValue = resultOf(aOperator, this.mExtensionInput, aCompareValue);
            break;
        case ColExtensionForSubType:
            lReturnValue = resultOf(aOperator, this.mExtensionForSubType, aCompareValue);
            break;
        case ColAttributeForSubType:
            lReturnValue = resultOf(aOperator, this.mAttributeForSubType, aCompareValue);
            break;
        case ColAttributeType:
            lReturnValue = resultOf(aOperator, this.mAttributeType.toString(), aCompareValue);
            break;
        case ColAttributeValue:
            lReturnValue = resultOf(aOperator, this.mAttributeValue, aCompareValue);
            break;
        case ColPriority:
            lReturnValue = resultOf(aOperator, this.mPriority, aCompareValue);
            break;
        case ColDisciplineReference:
            lReturnValue = resultOf(aOperator, this.mDisciplineReference, aCompareValue);
            break;
        default:
            break;
        }

        return lReturnValue;
    }

    /**
     * The entry's own field comes first; String.equals makes the test exact and case-sensitive,
     * and any operator other than Equal or NotEqual yields false.
     */
    private boolean resultOf(NTMigOperator aOperator, String aValue1, String aValue2) {
        boolean lReturnValue = false;

        switch (aOperator) {
        case Equal:
            if (aValue1.equals(aValue2))
                lReturnValue = true;
            break;
        case NotEqual:
            if (!aValue1.equals(aValue2))
                lReturnValue = true;
            break;
        default:
            break;
        }
        return lReturnValue;
    }

    /**
     * True only for an entry whose nature is Extension, whose level is Discipline and whose
     * discipline value is not empty.
     */
    public boolean isSecondaryDiscipline() {
        boolean lIsSecondary = false;
        if (mNature.equals(NTMigNature.Extension) && mLevel.equals(NTMigLevel.Discipline) && !mDisciplineValue.isEmpty())
            lIsSecondary = true;

        return lIsSecondary;
    }

}
