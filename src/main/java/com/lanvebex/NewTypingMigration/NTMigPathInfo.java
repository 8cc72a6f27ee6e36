package com.lanvebex.NewTypingMigration;

/**
 * One element of a path to retype: the path ID, the element position, and the new type written
 * into the "element ... type ..." clause.
 */
public class NTMigPathInfo {
	
	public String mPathID = "";
	public String mPathElement = ""; 
	public String mPathElementType = "";
	
	/**
	 * @param iPathID
	 * @param iPathElement
	 * @param iPathElementType
	 */
	public NTMigPathInfo(String iPathID, String iPathElement, String iPathElementType) {
		this.mPathID = iPathID;
		this.mPathElement = iPathElement;
		this.mPathElementType = iPathElementType;
	}
	
	/**
	 * Get PathID
	 * @return the mPathID
	 */
	public String getPathID() {
		return mPathID;
	}

	/**
	 * get PathElement
	 * @return the mPathElement
	 */
	public String getPathElement() {
		return mPathElement;
	}

	/**
	 * get PathElementType
	 * @return the mPathElementType
	 */
	public String getPathElementType() {
		return mPathElementType;
	}
}
