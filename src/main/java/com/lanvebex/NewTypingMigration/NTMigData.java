/*
 * Plain holder of public mutable fields describing one object's migration: old and new types,
 * disciplines, the matched NTMigEntry, extension names, interfaces found on the object and
 * attribute values, all starting empty or null.
 */
package com.lanvebex.NewTypingMigration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class NTMigData {

    public String mName = "";
    public boolean mIsAnInstance = false;
    public String mOldType = "";
    public String mNewType = "";
    public String mDiscipline = "";
    public String mCustoDiscipline = "";
    public NTMigEntry mEntryType = null;
    public String mTargetType = "";
    public String mEntryNewExt = "";
    public String mExternalID = "";
    public String mNewExt = "";
    public String mExtToAdd = "";
    public Map<String, String> mInterfacesOnObject = new HashMap<>();
    public ArrayList<String> mListAttributesValue = new ArrayList<>();

}
