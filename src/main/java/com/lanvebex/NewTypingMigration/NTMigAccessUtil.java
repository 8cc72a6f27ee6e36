/*
 * Shared enums and static helpers for the typing migration. Each enum gives its constants an int
 * code read by toInt, and toString returns the constant's name. Each fromString parses that name
 * with valueOf, so an unknown name throws IllegalArgumentException, while null gives the enum's
 * default: UNDEFINED, UNKNOWN, or null for the two column enums. The column enums also map an
 * integer column position back to a constant. trace and traceVar send text to one SLF4J logger
 * when its trace level is on and to standard output otherwise, and removeDuplicatedStrings edits a
 * list in place.
 */
package com.lanvebex.NewTypingMigration;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NTMigAccessUtil
{
	/**
	 * Package-visible and not final, so it can be reassigned; the trace helpers check it for null
	 * before each use.
	 */
	static Logger logger = LoggerFactory.getLogger("NewTypingMigration"); 

	public static enum NTMigAttributeType {
		UNDEFINED(0),
		Enumere(1),
		String(2)
		;
		private int _value;

		NTMigAttributeType(int value) {
			this._value = value;
		}

		public String toString() {
			return name();
		}

		public int toInt() {
			return _value;
		}
		
		public static NTMigAttributeType fromString(String value) {
			return null != value ? valueOf(value) : UNDEFINED;
		}
		
	};

	public static enum NTMigNotMigratedType {
		
		UNKNOWN(0),
		NotMigratedReference(1),
		NotMigratedRepReference(2),
		NotMigratedInstance(3),
		NotMigratedRepInstance(4),
		NotMigratedConnection(5),
		NotMigratedPort(6)
		;
		private int _value;

		NTMigNotMigratedType(int value) {
			this._value = value;
		}

		public String toString() {
			return name();
		}

		public int toInt() {
			return _value;
		}
	
		public static NTMigNotMigratedType fromString(String value) {
			return null != value ? valueOf(value) : UNKNOWN;
		}

	};

	
	// name of columns used in specialisation migration referential
	public static enum NTMigColReference 
	{
		ColPackage(0),
		ColTypeName(2),
		ColNature(4),
		ColLevel(6),
		ColModelerType(8),
		ColDisciplineValue(10),
		ColMergedExtension(12),
		ColSpecialMigration(14),

		ColExtensionInput(16),
		ColExtensionForSubType(18),
		ColAttributeForSubType(20),
		ColAttributeType(22),

		ColAttributeValue(24),

		ColPriority(26),		
		ColDisciplineReference(28)
		;

		private int _value;

		NTMigColReference(int value) {
			this._value=value;
		}

		/**
		 * Integer division maps each even value and the odd value above it to the same constant:
		 * 10 and 11 both give index 5, ColDisciplineValue, and -1 gives index 0, ColPackage. A
		 * value of 30 or more, or -2 or less, indexes outside the array and throws
		 * ArrayIndexOutOfBoundsException.
		 */
		public static NTMigColReference fromInteger(int x) 
		{
			// the value is twice the ordinal
			return values()[x/2];
		}
		
		public static NTMigColReference fromString(String value) {
			return null != value ? valueOf(value) : null;
		}
		
		public int toInt() {
			return _value;
		}
		
		public String toString() {
			return name();
		}
	}

	public static enum NTMigColCustoFile {
		ColTypeName(0),
		ColComment(2),
		ColDiscipline(4),
		ColTargetType(6),
		ColTargetExtension(8),
		// starts at ordinal=5 => value=10
		ATTRIBUTE(10);

		private int _value;

		NTMigColCustoFile(int value)
		{
			this._value = value;
		}

		/**
		 * Below 5 the argument is used as an ordinal, not as a code: 2 gives ColDiscipline, whose
		 * code is 4, and 4 gives ColTargetExtension, whose code is 8. Any x above 4 gives
		 * ATTRIBUTE, and a negative x throws ArrayIndexOutOfBoundsException.
		 */
		public static NTMigColCustoFile fromInteger(int x) 
		{
			if (x>4) 
			{
				return ATTRIBUTE;
			} 
			else 
			{
				return values()[x];
			}
		}
		
		public static NTMigColCustoFile fromString(String value) {
			return null != value ? valueOf(value) : null;
		}
		
		public int toInt() {
			return _value;
		}
		
		public String toString() {
			return name();
		}
	}

	
	/* NTMigLevel: enumeration used in specialisation migrated referential table */
	public static enum NTMigLevel {  
		UNDEFINED(0),
		Discipline(1),
		New(2),
		Top(3)
		;
		private int _value;

		NTMigLevel(int value) {
			this._value = value;
		}

		public String toString() {
			return name();
		}

		public int toInt() {
			return _value;
		}
		
		public static NTMigLevel fromString(String value) {
			return null != value ? valueOf(value) : UNDEFINED;
		}
		
	};
	

	
	/* NTMigNature: enumeration used in specialisation migrated referential table columns */
	public static enum NTMigNature {
		UNDEFINED(0),
		Extension(1),
		Type(2)
		;
		private int _value;

		NTMigNature(int value) {
			this._value = value;
		}

		public String toString() {
			return name();
		}

		public int toInt() {
			return _value;
		}
		
		public static NTMigNature fromString(String value) {
			return null != value ? valueOf(value) : UNDEFINED;
		}
		
	};
	

	/* NTMigSpecialMigration: enumeration used in specialisation migrated referential table columns */
	public static enum NTMigSpecialMigration {
		UNDEFINED(0),
		Custo(1),
		ExtensionBased(2),
		ExtensionBasedSubType(3),
		FAILURE(4),
		IGNORE(5),
		Standard(6),
		SubType(7),
		BasedOnReference(8)
		;
		private int _value;

		NTMigSpecialMigration(int value) {
			this._value = value;
		}

		public String toString() {
			return name();
		}

		public int toInt() {
			return _value;
		}
		
		public static NTMigSpecialMigration fromString(String value) {
			return null != value ? valueOf(value) : UNDEFINED;
		}
		
	};

	/* NTMigOperator: operator (comparison) in specialisation migration referential */
	public static enum NTMigOperator {
		UNDEFINED(0),
		Equal(1),
		NotEqual(2)
		;
		private int _value;

		NTMigOperator(int value) {
			this._value = value;
		}

		public String toString() {
			return name();
		}

		public int toInt() {
			return _value;
		}
		
		public static NTMigOperator fromString(String value) {
			return null != value ? valueOf(value) : UNDEFINED;
		}
		
	};

	// NTMigStep enum: defined steps for migration
	public static enum NTMigStep 
	{
		UNDEFINED(0),
		Step_1(1),
		Step_2(2),
		Step_3(3),
		/**
		 * Codes do not follow declaration order here. Step_3_1 is declared fifth but has code 31,
		 * so ordinal and toInt differ from this constant on. Step_All's code 6 is the same number
		 * that the JPO argument parser stores for "-step all".
		 */
		Step_3_1(31),
		Step_4(4),
		Step_5(5),
		Step_All(6),
		Step_Clean(7),
		Step_UpdateImpacted(8),
		Step_Clean_Multithread(9),
		Step_Replug_Multithread(10)
		;
		private int _value;

		NTMigStep(int value) {
			this._value = value;
		}

		public String toString() {
			return name();
		}

		public int toInt() {
			return _value;
		}

		/**
		 * Looks the step up by its value, so 4 gives Step_4 and 31 gives Step_3_1. A value that no
		 * step has throws.
		 */
		public static NTMigStep fromInteger(int x) 
		{
			for (NTMigStep step : values()) {
				if (step._value == x) {
					return step;
				}
			}
			throw new IllegalArgumentException("Unknown migration step value " + x);
		}
		
		public static NTMigStep fromString(String value) {
			return null != value ? valueOf(value) : UNDEFINED;
		}
		
	}


	/**
	 * Trace method
	 * 
	 * @param iTraceLevel
	 * @param strTrace
	 */
	public static void trace(int iTraceLevel, String strTrace)
	{
		if (logger != null && logger.isTraceEnabled()) {
			// log at INFO level when the logger has trace enabled
			logger.info(strTrace);
		} else {
			// When the logger is null or its trace level is off, the text is printed rather than
			// dropped.
			System.out.println( strTrace );
		}
	}
	
	/**
	 * Trace the variable for the trace level
	 * 
	 * @param iTraceLevel
	 * @param strTrace
	 */
	public static void traceVar(int iTraceLevel, String strTrace)
	{
		if (logger != null && logger.isTraceEnabled()) {
			// log at DEBUG level
			logger.debug(strTrace);
		} else {
			System.out.println( strTrace );
		}
	}


	/**
	 * Keeps the first occurrence of each string and removes later ones in place, preserving order:
	 * [a, b, a, c, b] becomes [a, b, c]. Strings compare with equals. Repeated nulls are collapsed
	 * too, since HashSet accepts null. A null list throws NullPointerException.
	 */
	public static void removeDuplicatedStrings( ArrayList<String> sa )
	{
		Set <String> seen=new HashSet<String>();
		Iterator<String>  it=sa.iterator();
		while(it.hasNext())
		{
			String s=it.next();
		  	// add returns false for a string already seen, and removing through the iterator
		  	// avoids ConcurrentModificationException.
		  	if(!seen.add( s )) {
		  		it.remove();
		  	}
		}
	}

}
