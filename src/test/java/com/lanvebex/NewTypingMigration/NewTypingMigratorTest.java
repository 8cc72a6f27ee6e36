/*
 * Runs NewTypingMigrator.main through the migrator helper, which puts admin credentials, the
 * test's database file as host and the files directory in front of the given options. Each test
 * then checks the database and the files written under that directory. Most tests first run
 * -genFiles or -genAllFiles to write the per-type CSV files, and one test edits such a file before
 * the steps read it. The step tests run steps 1 to 5 in order: V_MigStep moves forward, step 4
 * retypes and step 5 drops the migration interfaces. Invalid options end main with an exception,
 * while a single option prints an error and the usage on standard output.
 */
package com.lanvebex.NewTypingMigration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvebex.vplmcoredictionaryinterfaces.VPLMCoreDictionaryFactory;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.jupiter.api.Test;

import matrix.db.Context;

/** The jobs of the command line, on the sample database. */
class NewTypingMigratorTest extends NTMigTestSupport {

	@Test
	void oneOptionPrintsTheErrorAndTheUsage() throws Throwable {
		// One lone argument fails the argument count check: the message reports the count '1', and
		// the usage that follows lists -updateImpacted.
		String out = output(() -> NewTypingMigrator.main(new String[] { "-genFiles" }));
		assertTrue(out.contains("%%%ERROR: Invalid number of argument '1'"), out);
		assertTrue(out.contains("-updateImpacted <n>"), out);
	}

	@Test
	void badOptionsAreRefused() {
		// Each exception message names its problem: an unknown option, a -limit of 0, a -stopat
		// date not in yyyyMMdd@HHmm form, and a host file that does not exist.
		assertTrue(assertThrows(Exception.class, () -> migrator("-genFiles", "-foo")).getMessage().contains("Unknown argument option: -foo"));
		assertTrue(assertThrows(Exception.class, () -> migrator("-step", "1", "-limit", "0")).getMessage().contains("Limit value must be a positive value"));
		assertTrue(assertThrows(Exception.class, () -> migrator("-step", "1", "-stopat", "2020-01-01")).getMessage().contains("yyyyMMdd@HHmm"));
		assertTrue(assertThrows(Exception.class, () -> migrator("-genFiles", "-host", mDb + ".missing")).getMessage().contains("does not exist"));
	}

	@Test
	void genFilesWritesTheFilesOfTheTypesWithObjects() throws Throwable {
		migrator("-genFiles");
		// MyEmptyType gets no file from -genFiles, while -genAllFiles writes one for it below.
		assertFalse(new File(mDir, "MyEmptyType.csv").exists());
		String[] rows = file("MyPart.csv").split("\n");
		// The header has five fixed columns followed by the custo attribute columns, here
		// V_Supplier and V_Mass.
		assertEquals("Type Name,Comment,Custo Discipline,Target Type,Target Extension,V_Supplier,V_Mass", rows[0].trim());
		// 7 entries with objects, each with no custo discipline and with CustoDiscA (found on P1)
		assertEquals(15, rows.length);
		assertTrue(file("MyPart.csv").contains("MechPart,ModelerType=VPMReference | discipline=Mechanical,CustoDiscA,,,#same#,#same#"));
		// CustoDiscB, which no object carries, gets no row from -genFiles; -genAllFiles writes it
		// for MyEmptyType.
		assertFalse(file("MyPart.csv").contains("CustoDiscB"));
		assertTrue(file("MyInst.csv").contains("ElecInst,ModelerType=VPMInstance,,"));
		// the DS Samples type gets its extension, named in its rows
		assertTrue(file("SampleDoc.csv").contains(",XP_SampleDoc_Ext,#same#"));
		assertTrue(dictionaryHas("XP_SampleDoc_Ext"));
		// The objects summary is found as the first file in MqlFiles whose name ends with
		// NTMigObjectsToMigrate.csv.
		String objects = new String(Files.readAllBytes(Files.list(Paths.get(mDir, "MqlFiles"))
				.filter(p -> p.toString().endsWith("NTMigObjectsToMigrate.csv")).findFirst().get()));
		// The summary counts per type and kind, 6 MyPart business objects and 2 MyInst
		// connections, and its total of 11 covers every type.
		assertTrue(objects.contains("MyPart,Business Object,6"), objects);
		assertTrue(objects.contains("MyInst,Connection,2"), objects);
		assertTrue(objects.contains("Total number of objects to migrate,11"), objects);
		assertTrue(file("NTMigNotUpgradedFastenerObjects.csv").contains("SpotFastener"));
	}

	/**
	 * A non-null extension type from the dictionary means the extension is defined; the context is
	 * always shut down in the finally block.
	 */
	private boolean dictionaryHas(String extension) throws Exception {
		Context context = connect();
		try {
			return VPLMCoreDictionaryFactory.getDictionary(context).getExtensionType(extension) != null;
		} finally {
			context.shutdown();
		}
	}

	@Test
	void genAllFilesWritesEveryCustoType() throws Throwable {
		migrator("-genAllFiles");
		assertTrue(file("MyEmptyType.csv").contains("MechPart,ModelerType=VPMReference | discipline=Mechanical,CustoDiscB"));
	}

	@Test
	void eachStepMovesTheObjectsOn() throws Throwable {
		migrator("-genAllFiles");
		migrator("-step", "1", "-commit");
		assertEquals("1", bus("P1", "attribute[EXT_MyPart.V_MigStep]"));
		assertEquals("Acme Corp", bus("P1", "attribute[EXT_MyPart.V_Supplier]"));
		assertEquals("1", connection("I1", "attribute[EXT_MyInst.V_MigStep]"));
		// P6 is never picked up by step 1 and ends the run still typed MyPart after step 5.
		assertEquals("", bus("P6", "attribute[EXT_MyPart.V_MigStep]"));
		migrator("-step", "2", "-commit");
		assertEquals("2", bus("P1", "attribute[EXT_MyPart.V_MigStep]"));
		assertEquals("2", connection("I2", "attribute[EXT_MyInst.V_MigStep]"));
		migrator("-step", "3", "-commit");
		// Step 3 stores "31" rather than "3", and it gives V_MigNewExt only to some objects: 7 for
		// P1, 8 for P4, none for P3.
		assertEquals("31", bus("P1", "attribute[EXT_MyPart.V_MigStep]"));
		assertEquals("7", bus("P1", "attribute[EXT_MyPart.V_MigNewExt]"));
		assertEquals("8", bus("P4", "attribute[EXT_MyPart.V_MigNewExt]"));
		assertEquals("", bus("P3", "attribute[EXT_MyPart.V_MigNewExt]"));
		migrator("-step", "4", "-commit");
		assertEquals("4", bus("P1", "attribute[EXT_MyPart.V_MigStep]"));
		// Step 4 retypes the objects, moves the custo values onto the target attributes
		// (V_Supplier onto NTPart), adds CostExt and updates P1's stored type in path 30.1.
		assertEquals("MechPart", bus("P1", "type"));
		assertTrue(bus("P1", "interface").contains("CostExt"));
		assertEquals("Acme Corp", bus("P1", "attribute[NTPart.V_Supplier]"));
		assertEquals("Steel", bus("P1", "attribute[MechPart.V_Material]"));
		assertEquals("12.5", bus("P1", "attribute[CostExt.V_Cost]"));
		assertEquals("0", bus("P2", "attribute[NTPart.V_Mass]"));
		assertEquals("BoltPart", bus("P4", "type"));
		assertEquals("SpotWeld", bus("P5", "type"));
		assertEquals("NTRep", bus("D1", "type"));
		assertEquals("hello", bus("S1", "attribute[XP_SampleDoc_Ext.V_Note]"));
		assertEquals("MechInst", connection("I1", "type"));
		assertEquals("3", connection("I1", "attribute[NTInst.V_Qty]"));
		assertEquals("ElecInst", connection("I2", "type"));
		assertTrue(paths().contains(",30.1,3," + bus("P1", "physicalid") + ",MechPart"), paths());
		migrator("-step", "5", "-commit");
		// Step 5 removes the EXT_ migration interfaces from both business objects and connections.
		assertFalse(bus("P1", "interface").contains("EXT_MyPart"));
		assertFalse(connection("I1", "interface").contains("EXT_MyInst"));
		assertEquals("MyPart", bus("P6", "type"));
	}

	@Test
	void allInOneMigratesWithMemoryAttributes() throws Throwable {
		migrator("-genAllFiles");
		// -allInOne runs all steps in one go, and the custo values still arrive on NTPart.
		migrator("-allInOne", "-commit");
		assertEquals("MechPart", bus("P1", "type"));
		assertEquals("Acme Corp", bus("P1", "attribute[NTPart.V_Supplier]"));
		assertFalse(bus("P1", "interface").contains("EXT_MyPart"));
		// the migration interface holds no copy of the custo attributes
		assertFalse(mql("temp query bus * * * where 'interface[EXT_MyPart]==true'").contains("V_Supplier"));
	}

	@Test
	void withoutCommitNothingChangesAndCheckRunsNothing() throws Throwable {
		migrator("-genAllFiles");
		String before = paths() + bus("P1", "type") + connection("I1", "type");
		// Without -commit every generated file is reported OK, yet the paths and both types stay
		// as they were.
		String run = output(() -> migrator("-step", "all"));
		assertEquals(before, paths() + bus("P1", "type") + connection("I1", "type"));
		assertTrue(run.contains("Step1_MyPart_3_00001: OK."), run);
		// -check runs no file even with -commit, so no OK is printed and V_MigStep stays empty.
		String check = output(() -> migrator("-step", "1", "-check", "-commit"));
		assertFalse(check.contains(": OK."), check);
		assertEquals("", bus("P1", "attribute[EXT_MyPart.V_MigStep]"));
		// Each run writes its own Step1_MyPart_3_00001.mql under a different name prefix, which
		// makes two matches.
		assertEquals(2, Arrays.stream(new File(mDir, "MqlFiles").list()).filter(n -> n.endsWith("Step1_MyPart_3_00001.mql")).count());
	}

	@Test
	void typesFilterLimitAndTsizeBoundTheRun() throws Throwable {
		migrator("-genAllFiles");
		migrator("-types", "MyPart", "-step", "1", "-commit", "-limit", "3", "-tsize", "1");
		// -limit 3 caps the run at three objects carrying EXT_MyPart, and -types MyPart leaves the
		// MyInst connection I1 untouched.
		assertEquals("3", mql("eval expr 'count TRUE' on temp query bus * * * where 'interface[EXT_MyPart]==true'"));
		assertEquals("", connection("I1", "attribute[EXT_MyInst.V_MigStep]"));
		// P1 and P2 take entry 3: one transaction and one file each
		assertEquals(2, Arrays.stream(new File(mDir, "MqlFiles").list()).filter(n -> n.contains("Step1_MyPart_3_0000")).count());
		// A -filter where clause narrows the step to P5, so P4 gets no V_MigStep.
		migrator("-types", "MyPart", "-step", "1", "-commit", "-filter", "attribute[PLMEntity.V_Name]==\"P5\"");
		assertEquals("1", bus("P5", "attribute[EXT_MyPart.V_MigStep]"));
		assertEquals("", bus("P4", "attribute[EXT_MyPart.V_MigStep]"));
	}

	@Test
	void typesListImpactedPathsThatUpdateImpactedUpdates() throws Throwable {
		migrator("-genAllFiles");
		migrator("-types", "MyPart,MyInst", "-step", "all", "-commit");
		String physicalId = bus("P1", "physicalid");
		// A run restricted with -types leaves the stored types in the paths at MyPart until
		// -updateImpacted rewrites them.
		assertTrue(paths().contains(",30.1,3," + physicalId + ",MyPart"));
		migrator("-updateImpacted", "2", "-commit");
		assertTrue(paths().contains(",30.1,3," + physicalId + ",MechPart"));
		assertTrue(paths().contains(",30.1,2," + connection("I1", "physicalid") + ",MechInst"));
		// The global path file is empty after the update.
		assertEquals("", file("NTMPathFiles/NTMPathGlobalFile.ntmpathall"));
	}

	@Test
	void stopAtInThePastMigratesNothing() throws Throwable {
		migrator("-genAllFiles");
		// A -stopat time that has already passed stops the run before any object changes.
		migrator("-step", "all", "-commit", "-stopat", "20000101@0000");
		assertEquals("MyPart", bus("P1", "type"));
		assertEquals("", bus("P1", "attribute[EXT_MyPart.V_MigStep]"));
	}

	@Test
	void objectsWithoutTargetTypeAreLoggedAndStayAtStep1() throws Throwable {
		migrator("-genFiles", "-types", "MyPart");
		// ElecPart is no sub type of MechPart: the MechPart rows have no valid target any more
		String csv = file("MyPart.csv").replaceAll("(?m)^(MechPart,[^,]*,[^,]*,),", "$1ElecPart,");
		Files.write(Paths.get(mDir, "MyPart.csv"), csv.getBytes("UTF-8"));
		migrator("-types", "MyPart", "-step", "1", "-commit");
		migrator("-types", "MyPart", "-step", "2", "-commit");
		// P1 was in a MechPart row and stays at step 1 with a log line, while P3 goes on to step
		// 2.
		assertEquals("1", bus("P1", "attribute[EXT_MyPart.V_MigStep]"));
		assertEquals("2", bus("P3", "attribute[EXT_MyPart.V_MigStep]"));
		assertTrue(file("NTMigLogs.txt").contains("Step 2: no target type for object '" + bus("P1", "id") + "'"));
	}

	@Test
	void anAliasEntryTakesTheTargetTypeOfItsCustoDiscipline() throws Throwable {
		String alias = "NTMigAliasType_VPMReference_WeldBeadFastener";
		Files.createDirectories(Paths.get(mDir));
		// the rows of the alias, as generated: the type it stands for is their blank target
		Files.write(Paths.get(mDir, "MyPart.csv"), ("Type Name,Comment,Custo Discipline,Target Type,Target Extension\n"
				+ alias + ",ModelerType=VPMReference,CustoDiscA,NTPart,\n"
				+ alias + ",ModelerType=VPMReference,,VPMReference,\n").getBytes("UTF-8"));
		HashMap<String, String> args = new HashMap<>();
		args.put("dir", mDir);
		NTMigEntry entry = new NTMigEntry();
		entry.setTypeName(alias);
		Context context = connect();
		try {
			// The result holds the target of the CustoDiscA row followed by the target of the row
			// without a discipline, joined by '|'.
			assertEquals("NTPart|VPMReference", new NTMigManager(context, args).getScanner().getCustoTargetType("MyPart", entry, "CustoDiscA"));
		} finally {
			context.shutdown();
		}
	}
}
