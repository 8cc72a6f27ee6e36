package com.lanvebex.NewTypingMigration;

	/**
	 * This class is linked to paths: provides info about paths especially for end items of paths 
	 *
	 */
	public class NTMigSQLResult {
		protected String mBoType = "";
		protected String mPathID = "";
		protected String mElemNum = "";
		protected String mPhysID = "";
		protected String mType = "";
	
		public NTMigSQLResult () {
		}
		
		/**
		 * boType is compared with "connection" to choose the lookup query. elemNum is the position
		 * used in the "element" clause. type is the stored type checked against the not-migrated
		 * map.
		 */
		public NTMigSQLResult (String iBoType, String iPathID, String iElemNum, String iPhysID, String iType) {
			mBoType = iBoType;
			mPathID = iPathID;
			mElemNum = iElemNum;
			mPhysID = iPhysID;
			mType = iType; 
		}
		public String getBoType() {
			return mBoType;
		}
		public String getPathID() {
			return mPathID;
		}
		public String getElemNum() {
			return mElemNum;
		}
		public String getPhysID() {
			return mPhysID;
		}
		public String getType() {
			return mType;
		}
	}
