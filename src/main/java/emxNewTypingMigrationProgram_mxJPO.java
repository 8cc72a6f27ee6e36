/*
 * Entry points that run the typing migration inside the eMatrix platform. mxMain and ntMigrateDBDI
 * both call ntMigrate, which checks the transaction state and turns the argument tokens into an
 * option map with parseArguments. It then builds an NTMigManager from that map and runs the
 * migration on the caller's thread. NewTypingMigrationTest drives mxMain several times from packed
 * JPO arguments, and testOrphanSRs hands its context to NTMigManager.testOrphan.
 */
import com.lanvebex.NewTypingMigration.NTMigAccessUtil;
import com.lanvebex.NewTypingMigration.NTMigManager;

import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import matrix.db.Context;
import matrix.db.JPO;

public class emxNewTypingMigrationProgram_mxJPO
{
	/**
	 * Constructor
	 * 
	 * @param context : the eMatrix <code>Context</code> object
	 * @param args : legacy code originally unpacked arguments. Can not contain
	 *            anything
	 * @throws Exception : when operation fails
	 */
	public emxNewTypingMigrationProgram_mxJPO(Context context, String[] args) throws Exception
	{
	}

	/**
	 * Standard JPO entry point: runs the migration, failing if a transaction is already active
	 */
	public int mxMain(Context context, String[] args) throws Throwable
	{
		return ntMigrate(context,args,false);
	}
	
	/**
	 * DBDI variant of mxMain => will not generate an error if a transaction is already running 
	 * and then will run as super user
	 * 
	 */
	public int ntMigrateDBDI(Context context, String[] args) throws Throwable
	{
		// DBDI version, hence will be run with a transaction opened
		return ntMigrate(context,args,true);
	}
	
	/**
	 * Returns 0 when runMigration finishes without an exception, 1 when any Exception escapes
	 * (including an argument error from parseArguments), and -1 when too few argument tokens are
	 * given. With dbdi false, an already active transaction raises an exception and gives 1. With
	 * dbdi true, the manager is also told runCommandAsSuperUser(true).
	 */
	public int ntMigrate(Context context, String[] args, boolean dbdi) throws Throwable
	{
		int iRetour = 0;
		try
		{
	    
			if(context.isTransactionActive() && ! dbdi) 
			{
				throw new Exception( "emxNewTypingMigrationProgram_mxJPO: TRANSACTION MUST NOT BE ALREADY STARTED!! ");
			}
			
			// Arguments parsing
			HashMap<String,String> args_map = parseArguments( args );
	        
			// Create the configuration object
			NTMigManager mig = new NTMigManager( context, args_map );

			if ( dbdi ) 
			{
				mig.runCommandAsSuperUser(true);
			}
			
			// Counts raw tokens, not options: "-dir x" is two tokens and passes, while a lone flag
			// such as "-check" returns -1 although it parsed. Parsing runs before this check, so
			// an invalid option fails with 1 before usage is shown.
			int nombreArguments = args.length;
			NTMigAccessUtil.trace(10, "\nCurrent arguments number : " + nombreArguments );
			if (nombreArguments <= 1) 
			{
				// 2 arguments minimum are required for the program
				System.out.println("\n%%%ERROR: Invalid number of argument '" + nombreArguments + "'. Number of argument must be greater than 1.");
				mig.showUsage();
				return -1;
			}

			boolean executeInMainThread = true;
			if(executeInMainThread) 
			{
				// Running program in the current thread
				mig.runMigration();
			} 
			else 
			{
				ExecutorService executor = Executors.newSingleThreadExecutor();
				try 
				{
					Future<Boolean> future = executor.submit( mig );
					if(future.get()) {
						executor.shutdown();
					}
				} 
				catch (Exception e)
				{
					executor.shutdownNow();
					e.printStackTrace();
					iRetour = 1;
				}
			}
			
		} 
		catch (Exception e)
		{
			// Errors and other throwables that are not Exceptions are not caught here and reach
			// the caller.
			e.printStackTrace();
			iRetour = 1;
		}

		return iRetour;
	}

	/**
	 * Parse the program arguments into a map of options
	 * 
	 * @param args
	 *            program arguments
	 * @return Map of arguments
	 * @throws Exception
	 *             when argument parsing fails
	 */
	private static HashMap<String,String> parseArguments( String[] args ) throws Exception
	{
		// Keys are option names without the dash. A flag stores its own key as the value, so
		// -commit gives commit=commit.
		HashMap<String,String> iargmap = new HashMap<String,String>(6);
		String arg;
		int iargs = args.length;
		String skey = "";
		// error message: parsing stops at the first error and it is thrown
		String errorMessage = "";

		int i = 0;
		int lastArgIndex = iargs - 1;

		for ( ; i < iargs; i++)
		{
			String argumentValue = null;
			arg = args[i];
			
			// replaceFirst removes one \r anywhere in the token, so "-check\r" as the last token
			// still matches -check.
			if ( i == lastArgIndex) 
			{
				// remove the \r from the last argument
				arg = arg.replaceFirst("\r","");
			}
      
			if (arg.equalsIgnoreCase( "-dir"))
			{
				skey = "dir";
				// The pre-increment consumes the value token. A missing value, or one starting
				// with "-", stops parsing, so a negative number such as "-5" counts as a missing
				// value.
				if (++i >= iargs || args[i].startsWith("-"))
				{
					errorMessage = "Must enter a valid value for files directory.";
					break;
				}
				argumentValue = args[i];
			}
			else if (arg.equalsIgnoreCase("-genAllFiles"))
			{
				skey = "genAllFiles";
				argumentValue = skey;
			}
			else if (arg.equalsIgnoreCase("-genFiles"))
			{
				skey = "genFiles";
				argumentValue = skey;
			}
			else if (arg.equalsIgnoreCase("-allInOne"))
			{
				skey = "allInOne";
				argumentValue = skey;
			}
			else if ( arg.equalsIgnoreCase("-limit") )
			{
				skey = "limit";
				if (++i >= iargs || args[i].startsWith("-"))
				{
					errorMessage = "Must enter a valid value for limit.";
					break;
				}
				argumentValue = args[i];
				// For a non-numeric value such as "ten", parseInt throws NumberFormatException at
				// once instead of going through errorMessage; -tsize behaves the same.
				if ( Integer.parseInt( argumentValue ) < 1)
				{
					errorMessage = " Limit value must be a positive value.";
					break;
				}
			}
			else if ( arg.equalsIgnoreCase("-tsize") )
			{
				skey = "tsize";
				if (++i >= iargs || args[i].startsWith("-"))
				{
					errorMessage = "Must enter a valid value for limit.";
					break;
				}
				argumentValue = args[i];
				if ( Integer.parseInt( argumentValue ) < 1)
				{
					errorMessage = " tSize (transaction size) value must be a positive value.";
					break;
				}
			}
			else if ( arg.equalsIgnoreCase("-types") )
			{
				skey = "types";
				if (++i >= iargs || args[i].startsWith("-"))
				{
					errorMessage = "Must enter a valid value for types.";
					break;
				}
				argumentValue = args[i];
			}
			else if ( arg.equalsIgnoreCase("-step") )
			{
				skey = "step";
				if (++i >= iargs || args[i].startsWith("-"))
				{
					errorMessage = "Must enter a valid value for step.";
					break;
				}
				argumentValue = args[i];
				// "6" and "7" are not accepted as numeric step values, "all" maps to 6
				if (argumentValue.equals("6") || argumentValue.equals("7"))
				{
					errorMessage = " Step value must be equal to 1, 2, 3, 4, 5, all.";
					break;
				}
				if (argumentValue.equalsIgnoreCase("all"))
				{
					argumentValue = "6";
				}
				int step;
				try
				{
					step = Integer.parseInt( argumentValue );
				}
				catch (Exception e)
				{
					errorMessage = " Step value must be equal to 1, 2, 3, 4, 5, all.";
					break;
				}
				// Only 1 to 5, or all stored as "6", get through; 0 and 31 (Step_3_1's code) fail
				// here.
				if (step <1 || step > 6)
				{
					errorMessage = " Step value must be equal to 1, 2, 3, 4,5, all.";
					break;
				}
			}
			else if ( arg.equalsIgnoreCase("-clean") )
			{
				skey = "clean";
				argumentValue = skey;
				// The value is optional. "-clean 3" stores clean=3 and consumes the token, and
				// "-clean -commit" stores clean=clean and leaves -commit for the next pass.
				// "-clean x" fails because x is turned into -1.
				if (i+1 < iargs && !args[i+1].startsWith("-"))
				{
					String cleanValue = args[i+1];
					int valueClean;
					try
					{
						valueClean = Integer.parseInt( cleanValue );
					}
					catch (Exception e)
					{
						valueClean = -1;
					}
					if (valueClean < 0)
					{
						errorMessage = " Must enter valid value for clean : an integer value that is greater than or equal to zero.";
						break;
					}
					argumentValue = cleanValue;
					i++;
				}   
			}
			else if ( arg.equalsIgnoreCase("-replug") )
			{
				skey = "replug";
				argumentValue = skey;
				// Same optional-value rule as -clean, and it reports the same error text.
				if (i+1 < iargs && !args[i+1].startsWith("-"))
				{
					String replugValue = args[i+1];
					int valueReplug;
					try
					{
						valueReplug = Integer.parseInt( replugValue );
					}
					catch (Exception e)
					{
						valueReplug = -1;
					}
					if (valueReplug < 0)
					{
						errorMessage = " Must enter valid value for clean : an integer value that is greater than or equal to zero.";
						break;
					}
					argumentValue = replugValue;
					i++;
				}   
			}
			else if ( arg.equalsIgnoreCase("-check") )
			{
				skey = "check";
				argumentValue = skey;
			}
			else if ( arg.equalsIgnoreCase("-updateImpacted") || arg.equalsIgnoreCase("-ui"))
			{
				// Both spellings store under one key. Unlike -clean, the value is required and
				// must parse as an integer of at least zero.
				skey = "updateImpacted";
				if (++i >= iargs || args[i].startsWith("-"))
				{
					errorMessage = "Must enter valid value for updateImpact : an integer value that is greater than or equal to zero.";
					break;
				}
				argumentValue = args[i];
				int valueUpdateImpacted;
				try
				{
					valueUpdateImpacted = Integer.parseInt( argumentValue );
				}
				catch (Exception e)
				{
					errorMessage = " Must enter valid value for updateImpact : an integer value that is greater than or equal to zero.";
					break;
				}
				if( valueUpdateImpacted < 0 ) {
					errorMessage = " Must enter valid value for updateImpact : an integer value that is greater than or equal to zero.";
					break;
				}
			}
			else if ( arg.equalsIgnoreCase("-commit"))
			{
				skey = "commit";
				argumentValue = skey;
			}
			else if ( arg.equalsIgnoreCase("-filter") )
			{
				skey = "filter";
				if (++i >= iargs || args[i].startsWith("-"))
				{
					errorMessage = "Must enter a valid value for user additional request.";
					break;
				}
				argumentValue = args[i];
				// A split with limit -1 has more than one part exactly when the value contains
				// "';". For example "a';b" gives two parts, and so does a value ending in "';",
				// since trailing empty parts are kept.
				if( argumentValue.split("';", -1).length > 1 ) {
					errorMessage="Filter must not contain \"';\" character.";
					break;
				}
			}
			else if ( arg.equalsIgnoreCase("-onODT") )
			{
				skey = "onODT";
				argumentValue = skey;
			}
			else if ( arg.equalsIgnoreCase("-stopat") )
			{
				skey = "stopAt";
				if (++i >= iargs || args[i].startsWith("-"))
				{
					errorMessage = "Must enter a valid value for stop date: yyyyMMdd@HHmm.";
					break;
				}
				argumentValue = args[i];
			}
			else if ( arg.equalsIgnoreCase("-dbdi") )
			{
				skey = "dbdi";
				argumentValue = skey;
			}
			else 
			{  
				// An unknown option throws immediately. It is not collected into errorMessage like the
				// value errors.
				throw new Exception( "Unknown argument option: " + args[i] );
			}

			// After a value option has consumed its token, i points at that value, so this strips
			// the \r when the value is the final token. The strip at the top of the loop only
			// covered an option token.
			if ( i == lastArgIndex )
			{
				// remove the \r from the last argument
				argumentValue = argumentValue.replaceFirst("\r","");
			}
			
			if ( skey.equalsIgnoreCase("password")) {
				NTMigAccessUtil.trace(10, "  Argument entry : " + skey + " = ********");
			} else if ( skey.equalsIgnoreCase("step") && argumentValue.equals("6")) {
				// keep understandable trace :
				NTMigAccessUtil.trace(10, "  Argument entry : " + skey + " = all");
			} else {
				NTMigAccessUtil.trace(10, "  Argument entry : " + skey + " = " + argumentValue);
			}
			
			// A repeated option overwrites the earlier entry, so "-step 1 -step 2" keeps 2.
			iargmap.put( skey , argumentValue );

		}
		
		// Errors that ended the loop with break are thrown only here, and the entries parsed
		// before the error are discarded with the map.
		if ( ! errorMessage.isEmpty() ) {
			throw new Exception( errorMessage );
		}
	
		return iargmap;
	}

	
	/**
	 * Returns 0 on success and 1 when testOrphan throws an Exception, after printing its stack
	 * trace.
	 */
	public int testOrphanSRs(Context context, String[] args) throws Throwable
	{
		int iRetour = 0;

		try
		{
			NTMigManager.testOrphan( context );
		}
		catch (Exception e)
		{
			e.printStackTrace();
			iRetour = 1;
		}

		return iRetour;
	}
	
	
	/**
	 * Returns the last exit code as a string: the update-impacted run's code when that run
	 * happens, otherwise the commit or non-commit run's code. It returns 100 when anything thrown
	 * reaches this method, for example from unpackArgs.
	 */
	public String NewTypingMigrationTest( Context context, String[] args) throws Exception 
	{

		System.out.println(new Date().toString() +" NewTypingMigrationTest:> Strated ...");

		int iRetour = 0;
		try {
			// Retrieve arguments chosen
			HashMap commandMap = (HashMap) JPO.unpackArgs(args);
			
			String ntmTypes = (String)commandMap.get( "ntmTypes" );
			String ntmDir = (String)commandMap.get( "ntmDir" );
			
			String sTempDirectory = System.getProperty("java.io.tmpdir");
			String sFileSeparator = System.getProperty("file.separator");
			if( ! sTempDirectory.endsWith(sFileSeparator) ) {
				sTempDirectory = sTempDirectory + sFileSeparator;
			}
			// ntmDir is always placed under the JVM temp directory: "/tmp" and "mig" give
			// "/tmp/mig". A null ntmDir is appended as the text "null".
			ntmDir = sTempDirectory + ntmDir;

			String ntmStep = (String)commandMap.get( "ntmStep" );
			String ntmFilter = (String)commandMap.get( "ntmFilter" );
			String ntmCommit = (String)commandMap.get( "ntmCommit" );
			// Read from the environment, not from the packed map; when it is unset, the
			// update-impacted run is skipped.
			String ntmUpdateImpacted = System.getenv("NTMigUpdateImpacted");
			
			// The result of this generation run is not kept. Only the later runs set iRetour.
			// Options match case-insensitively, so "-GenFiles" is accepted.
			mxMain( context, new String[] {"-dir", ntmDir, "-GenFiles"});
			System.out.println(new Date().toString() +" NewTypingMigrationTest:>>  Generating CSV files ended.");

			if ( ntmCommit != null && ntmCommit.equalsIgnoreCase("yes") ) {
				
				// run the migration with commit
				iRetour = mxMain( context, new String[] {"-dir", ntmDir, "-types", ntmTypes , "-step", ntmStep , "-filter" , ntmFilter , "-commit","-onODT"});

				if ( ntmUpdateImpacted != null ) {
					// then run the migration with update impacted types 
					iRetour = mxMain( context, new String[] {"-dir", ntmDir, "-ui", ntmUpdateImpacted });
				}
				
			} else {
				
				iRetour = mxMain( context, new String[] {"-dir", ntmDir, "-types", ntmTypes , "-step", ntmStep , "-filter" , ntmFilter});
			}
			
		}
		catch (Throwable e) 
		{
			e.printStackTrace();
			iRetour = 100;
		}

		return Integer.toString( iRetour );
		
	}
}
