package com.lanvebex.NewTypingMigration;

import com.matrixone.apps.domain.util.MqlUtil;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import matrix.db.Context;

/** Each test runs on its own copy of the sample database, with its own files directory. */
abstract class NTMigTestSupport {

	@TempDir
	Path mTmp;
	String mDb;
	String mDir;

	interface Run {
		void run() throws Throwable;
	}

	@BeforeEach
	void copySampleDatabase() throws Exception {
		mDb = mTmp.resolve("db.txt").toString();
		mDir = mTmp.resolve("out").toString();
		Files.copy(Paths.get("stubs", "sample-db.txt"), Paths.get(mDb));
	}

	/** Runs NewTypingMigrator connected to the test database, with the files directory. */
	void migrator(String... options) throws Throwable {
		List<String> args = new ArrayList<>(Arrays.asList("-user", "admin", "-password", "admin", "-host", mDb, "-dir", mDir));
		args.addAll(Arrays.asList(options));
		NewTypingMigrator.main(args.toArray(new String[0]));
	}

	Context connect() throws Exception {
		Context context = new Context(mDb);
		context.setUser("admin");
		context.connect();
		return context;
	}

	String mql(String command) throws Exception {
		Context context = connect();
		try {
			return MqlUtil.mqlCommand(context, false, command, true);
		} finally {
			context.shutdown();
		}
	}

	/** One selectable of the business object with that V_Name. */
	String bus(String name, String select) throws Exception {
		return mql("temp query bus * * * where 'attribute[PLMEntity.V_Name]==\"" + name + "\"' select " + select + " dump");
	}

	/** One selectable of the connection with that V_Name. */
	String connection(String name, String select) throws Exception {
		return mql("query connection type * where 'attribute[PLMInstance.V_Name]==\"" + name + "\"' select " + select + " dump");
	}

	/** The "kind,path,element,physicalid,storedType" lines of every path element. */
	String paths() throws Exception {
		return mql("query path element *");
	}

	String file(String name) throws Exception {
		return new String(Files.readAllBytes(Paths.get(mDir, name)), StandardCharsets.UTF_8);
	}

	/** What the run prints on the standard output. */
	static String output(Run run) throws Throwable {
		PrintStream out = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bytes, true, "UTF-8"));
		try {
			run.run();
		} finally {
			System.setOut(out);
		}
		return bytes.toString("UTF-8");
	}
}
