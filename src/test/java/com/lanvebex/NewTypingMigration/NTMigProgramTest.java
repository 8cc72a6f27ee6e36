/*
 * Calls the jobs of the program object by reflection, as the server would, and checks both their
 * return codes and what they leave in the database and the files directory. Each call to program
 * opens its own context on the test's database copy and shuts it down afterwards. The mql, bus,
 * connection and paths helpers then read the results back. Only ntMigrateDBDI is wrapped in a
 * transaction, which is started before the call and committed after it.
 */
package com.lanvebex.NewTypingMigration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Paths;
import java.util.HashMap;

import org.junit.jupiter.api.Test;

import matrix.db.Context;
import matrix.db.JPO;

/** The jobs of the program object, called as the server calls it. */
class NTMigProgramTest extends NTMigTestSupport {

	/** Calls the method of the program object with a context on the test database. */
	private Object program(String method, String... args) throws Throwable {
		Context context = connect();
		try {
			// Loaded by name, so a missing program class shows up as a ClassNotFoundException when
			// the test runs rather than when it compiles.
			Class<?> programClass = Class.forName("emxNewTypingMigrationProgram_mxJPO");
			// The object is built with an empty argument array; the job's own arguments go to the
			// method call below.
			Object program = programClass.getConstructor(Context.class, String[].class).newInstance(context, new String[0]);
			// ntMigrateDBDI runs inside the caller's transaction
			boolean dbdi = method.equals("ntMigrateDBDI");
			if (dbdi) {
				context.start(true);
			}
			// Every job is looked up with the signature (Context, String[]); an exception thrown
			// inside the job reaches the caller wrapped in an InvocationTargetException.
			Object result = programClass.getMethod(method, Context.class, String[].class).invoke(program, context, args);
			// The commit is reached only when invoke returns normally; the finally block still
			// shuts the context down either way.
			if (dbdi) {
				context.commit();
			}
			return result;
		} finally {
			context.shutdown();
		}
	}

	@Test
	void oneOptionShowsTheUsageAndChangesNothing() throws Throwable {
		// This snapshot of the type and interfaces of every business object is compared after the
		// call to prove the job changed nothing.
		String before = mql("temp query bus * * * select type interface");
		// A single option makes mxMain return -1 and print a usage text that names -dbdi.
		String out = output(() -> assertEquals(-1, program("mxMain", "-check")));
		assertTrue(out.contains("-dbdi"), out);
		assertEquals(before, mql("temp query bus * * * select type interface"));
	}

	@Test
	void dbdiRetypesTheFormerTypingObjectsInTheCallersTransaction() throws Throwable {
		assertEquals(0, program("ntMigrateDBDI", "-dir", mDir, "-dbdi"));
		assertEquals("MechPart", bus("V1", "type"));
		assertFalse(bus("V1", "interface").contains("FormerTypingV5Data"));
		assertEquals("MechInst", connection("C1", "type"));
		// P1 keeps MyPart, so the job retypes V1 and C1 but not every object.
		assertEquals("MyPart", bus("P1", "type"));
	}

	/** Ids of the exchange status objects of the sample: X1 names no object, X2 names P1. */
	private static final String X1 = "10.13";
	private static final String X2 = "10.14";

	/**
	 * Dumps one selectable of the PLMExchangeStatusDS object with that id.
	 */
	private String exchangeStatus(String id, String select) throws Exception {
		return mql("temp query bus PLMExchangeStatusDS * * where 'id==" + id + "' select " + select + " dump");
	}

	@Test
	void cleanReplugAndTheOrphanTest() throws Throwable {
		// The setup migrates MyPart and MyInst through every step, after which testOrphanSRs
		// returns 1.
		assertEquals(0, program("mxMain", "-dir", mDir, "-genAllFiles"));
		assertEquals(0, program("mxMain", "-dir", mDir, "-types", "MyPart,MyInst", "-step", "all", "-commit"));
		assertEquals(1, program("testOrphanSRs"));
		String p1 = bus("P1", "physicalid");

		String before = paths() + exchangeStatus(X1, "interface");
		// Without -commit, -clean leaves the paths and X1's interfaces exactly as they were.
		assertEquals(0, program("mxMain", "-dir", mDir, "-clean"));
		assertEquals(before, paths() + exchangeStatus(X1, "interface"));

		assertEquals(0, program("mxMain", "-dir", mDir, "-clean", "2", "-commit"));
		// With a commit, the stored types of the path elements of P1 and I1 become
		// NotMigratedReference and NotMigratedInstance, and X1, unlike X2, gets the status
		// extension.
		assertTrue(paths().contains(",30.1,3," + p1 + ",NotMigratedReference"), paths());
		assertTrue(paths().contains(",30.1,2," + connection("I1", "physicalid") + ",NotMigratedInstance"), paths());
		assertEquals("MigStatusExtension", exchangeStatus(X1, "interface"));
		assertEquals("NotMigratedReference", exchangeStatus(X1, "attribute[PLMExchangeStatusDS.V_Custo]"));
		assertEquals("", exchangeStatus(X2, "interface"));
		assertTrue(new File(mDir, "SQLResult.txt").exists());
		assertTrue(new File(mDir, "DanglingExchangeStatusNotUpdated.txt").exists());

		// -replug puts back MechPart for P1, while N1's element keeps its forbidden type and is
		// reported in the file.
		assertEquals(0, program("mxMain", "-dir", mDir, "-replug", "2", "-commit"));
		assertTrue(paths().contains(",30.1,3," + p1 + ",MechPart"), paths());
		assertTrue(file("ObjectsWithForbiddenTypeOnReplug.txt").contains(bus("N1", "physicalid") + " with forbidden type: NotMigratedReference"));
		assertEquals(1, program("testOrphanSRs"));

		// Once element 1 of path 30.3 holds NotMigratedReference, testOrphanSRs returns 0 instead
		// of 1.
		mql("modify path 30.3 element 1 type NotMigratedReference");
		assertEquals(0, program("testOrphanSRs"));
	}

	@Test
	void newTypingMigrationTestGeneratesFilesThenMigrates() throws Throwable {
		HashMap<String, String> map = new HashMap<>();
		map.put("ntmTypes", "MyPart");
		// taken relative to the temporary directory
		map.put("ntmDir", Paths.get(System.getProperty("java.io.tmpdir")).relativize(mTmp.resolve("ntm")).toString());
		map.put("ntmStep", "all");
		map.put("ntmFilter", "attribute[PLMEntity.V_Name]!=\"P4\"");
		map.put("ntmCommit", "yes");
		// This job takes its options packed as a map and returns the string "0"; P4 is excluded by
		// the filter and so keeps MyPart.
		assertEquals("0", program("NewTypingMigrationTest", JPO.packArgs(map)));
		assertEquals("MechPart", bus("P1", "type"));
		assertEquals("MyPart", bus("P4", "type"));
		assertTrue(new File(mTmp.toFile(), "ntm/MyPart.csv").exists());
	}

	@Test
	void managerAccessGivesAManager() {
		assertNotNull(NTMigManagerAccess.getNTMigManager());
	}
}
