/*
 * Command-line entry point for the migration: it parses options into a key/value map, opens a
 * server context from them, builds an NTMigManager with both, then runs the migration.
 * parseArguments validates each option and records it under a fixed key. connect reads user,
 * password, host and role from that map, and main ties these steps together. Once connected, the
 * context is shut down in a finally block, and any Exception reaching main is rethrown with a
 * "NewTypingMigrator: " prefix.
 */
package com.lanvebex.NewTypingMigration;

import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import matrix.db.Context;

public class NewTypingMigrator {
	
	/** Main method */
	public static void main( String argv[] ) throws Throwable 
	{
		StringBuffer msg = null;
		
		Context ctx = null;
		
		try {
			// Parse args
			HashMap mapArgs = parseArguments( argv );
			
			// Get context from parsed args
			ctx = connect( mapArgs );
			// The manager is built before the argument count is checked, so parsing and connecting
			// have already run even when usage is shown next.
			NTMigManager mig = new NTMigManager(ctx, mapArgs);

			msg = new StringBuffer();
	        msg.append("\nCurrent arguments number : ").append(argv.length);
	        NTMigAccessUtil.trace(10,msg.toString());
            msg.setLength(0);
            
            // Invalid number of arguments
	        if(argv.length <= 1) {
		    	msg.append("\n%%%ERROR: Invalid number of argument ").append("'").append(argv.length).append("'. Number of argument must be greater than 1.");
		    	System.out.println(msg.toString());
	        	msg.setLength(0);
		    	mig.showUsage();
			    
			    return;
	        }
		    
		    boolean isInProcMode = true;
		   	mig.runCommandAsSuperUser( isInProcMode );
		    // try in process mode
		    if (isInProcMode) {
		    	mig.runMigration();
		    }
		    else {
			    // Single thread executor to run the migration
		    	ExecutorService service = Executors.newSingleThreadExecutor();
		        try {
		        	// Launch new thread in order to run migration
		        	boolean res = service.submit(mig).get();	
		        	// Shutdown new thread
		        	if(res) {
		        		service.shutdown();	
		        	}
		        }
		        catch ( final Exception e ) {
		        	service.shutdownNow();
		        	throw e;
		        }
		    }// END - else isInProcMode
	    }
	    // If an error occurs
	    catch(Exception e) {
	    	// Only Exception is wrapped; other Throwables leave main as they are. The new message
	    	// keeps the cause's text, but the cause is not chained, so its stack trace is not
	    	// carried along.
	    	throw new Exception( "NewTypingMigrator: " + e );
	    }
	    finally {
			if ( null != ctx ) {
				try {
					// Shutdown failures are swallowed so they cannot replace an exception already
					// on its way out of main.
					ctx.shutdown();
				}
				catch ( Exception e ) {
				}
			}
	    }
	}
	
	/**
	 * Walks argv once, matching options case-insensitively. A value option consumes the next
	 * argument unless there is none or it starts with "-"; a flag stores its own key as its value.
	 * A validation problem sets errString and stops the loop, and it is thrown after the loop; an
	 * unknown option throws at once.
	 */
	private static HashMap parseArguments(String[] argv) throws Throwable
	{
        // 6 is only the initial capacity; any number of keys may be stored.
        HashMap ret = new HashMap(6);
		//Parse args and get parameters
		String arg       = null;
		String argkey    = null;
		String argvalue  = null;
		String errString = "";
		int numArgs      = argv.length;
		StringBuffer msg = null;
		// With no arguments lastIndex is -1 and the loop does not run, so an empty map is
		// returned.
		int lastIndex    = numArgs -1 ;

		for ( int i=0; i < numArgs; i++ ) {
			arg = argv[i];
			// Only the final argument is cleaned of its first carriage return here; its value, if
			// any, is cleaned again at the end of the pass.
			if ( i ==lastIndex ) {
				arg = arg.replaceFirst("\r", "");
			}

			if( arg.equalsIgnoreCase( "-user" ) ) {
				argkey = "user";
				i++;
				// Because a following "-..." counts as missing, a value can never begin with a
				// dash: "-user -password x" fails with the user error.
				if ( i < numArgs && !argv[i].startsWith("-") ) {
					argvalue = argv[i];
				}
				else {
					errString = "Must enter a valid value for user.";
					break;
				}
			}

			else if ( arg.equalsIgnoreCase("-password") ) {
				argkey = "password";
				i++;
				if ( i < numArgs && !argv[i].startsWith("-") ) {
					argvalue = argv[i];
				}
				else {
					errString= "Must enter a valid value for password.";
					break;
				}
			}

			else if ( arg.equalsIgnoreCase("-host") ) {
				argkey = "host";
				i++;
				if ( i < numArgs && !argv[i].startsWith("-") ) {
					argvalue = argv[i];
				}
				else {
					errString= "Must enter a valid value for host.";
					break;
				}
			}
			// if context is given
			else if( arg.equalsIgnoreCase( "-role" ) ) {
				argkey = "role";
				i++;
				if ( i < numArgs && !argv[i].startsWith("-") ) {
					argvalue = argv[i];
				}
				else {
					errString = "Must enter a valid value for role.";
					break;
				}
			}

			// files directory
			else if ( arg.equalsIgnoreCase("-dir") ) {
				argkey = "dir";
				i++;
				if ( i < numArgs && !argv[i].startsWith("-") ) {
					argvalue = argv[i];
				}
				else {
					errString= "Must enter a valid value for files directory.";
					break;
				}
			}

			// generate all files
			else if( arg.equalsIgnoreCase( "-genAllFiles" ) ) {
				argkey      = "genAllFiles";
				argvalue    = "genAllFiles";
			}

			// generate files
			else if( arg.equalsIgnoreCase( "-genFiles" ) ) {
				argkey      = "genFiles";
				argvalue    = "genFiles";
			}

			// all in one
			else if( arg.equalsIgnoreCase( "-allInOne" ) ) {
				argkey      = "allInOne";
				argvalue    = "allInOne";
			}

			// limit: positive integer
			else if ( arg.equalsIgnoreCase("-limit") ) {
				argkey      = "limit";
				i++;
				if ( i < numArgs && !argv[i].startsWith("-") ) {
					argvalue = argv[i];
					// A non-numeric value makes parseInt throw NumberFormatException straight out
					// of the method rather than through errString. A negative value such as
					// "-limit -5" never gets here: "-5" starts with "-" and is reported as
					// missing.
					int limit = Integer.parseInt(argvalue);
					if ( limit < 1)
					{
						errString= " Limit value must be a positive value.";
						break;
					}
				}
				else {
					errString= "Must enter a valid value for limit.";
					break;
				}
			}

			// transaction size: positive integer
			else if ( arg.equalsIgnoreCase("-tsize") ) {
				argkey      = "tsize";
				i++;
				if ( i < numArgs && !argv[i].startsWith("-") ) {
					argvalue = argv[i];
					int tsize = Integer.parseInt(argvalue);
					if ( tsize < 1)
					{
						errString= " tSize (transaction size) value must be a positive value.";
						break;
					}
				}
				else {
					errString= "Must enter a valid value for limit.";
					break;
				}
			}
			
            else if( arg.equalsIgnoreCase("-types") )
            {
                argkey      = "types";
                i++;
                if( i < numArgs && !argv[i].startsWith("-") )
                {
                    argvalue = argv[i];
                }
                else
                {
                    errString= "Must enter a valid value for types." ;
                    break;
                }
            }

			// migration step: 1 to 5, or all (stored as 6)
			else if ( arg.equalsIgnoreCase("-step") ) {
				argkey = "step";
				i++;
				boolean isValidValue = false;
				if ( i < numArgs && !argv[i].startsWith("-") ) {
					argvalue = argv[i];
					// "6" and "7" are rejected as typed, so 6 can only come from "all". For
					// example "-step ALL" is stored as "6", "-step 3" as "3", and "-step 0" fails
					// the range check below.
					if(argvalue.equals("6") || argvalue.equals("7") ) {
						errString= " Step value must be equal to 1, 2, 3, 4, 5, all.";
						break;
					}
					else if( argvalue.equalsIgnoreCase("all") ) argvalue="6";

					try {
						int step = Integer.parseInt(argvalue);
						if ( step >= 1 && step <= 6 )	isValidValue = true;
					}
					catch(Exception e ) {
						errString= " Step value must be equal to 1, 2, 3, 4, 5, all.";
						break;
					}

					if( !isValidValue )
					{
						errString= " Step value must be equal to 1, 2, 3, 4,5, all.";
						break;
					}
				}
				else {
					errString= "Must enter a valid value for step.";
					break;
				}
			} //END Step

			// clean, with an optional positive integer value
			else if ( arg.equalsIgnoreCase("-clean") )
			{
				argkey = "clean";
				argvalue = argkey;
				// The value is optional. A following argument not starting with '-' must parse to
				// an integer of at least 0, or parsing fails. Without one, the stored value is
				// "clean".
				if ( i+1 < numArgs && !argv[i+1].startsWith("-") )
				{
					int valueClean = -1;
					String cleanValue = argv[i+1];
					try {
							valueClean = Integer.parseInt(cleanValue);
					}
					catch(Exception e) { valueClean = -1;}

					if( valueClean < 0 )
					{
						errString= " Must enter valid value for clean : an integer value that is greater than or equal to zero.";
						break;
					}
					else {
						argvalue = cleanValue;
						i++;
					}
				}
			}

			// update impacted: non-negative integer
			else if ( arg.equalsIgnoreCase("-updateImpacted") || arg.equalsIgnoreCase("-ui") ) 
			{
				boolean isValidValue = false;
				// "-ui" and "-updateImpacted" share this key, so whichever comes last wins.
				argkey = "updateImpacted";
				i++;
				if ( i < numArgs && !argv[i].startsWith("-") )
				{
					argvalue = argv[i];
					try {
							int valueUpdateImpacted = Integer.parseInt(argvalue);
							if ( valueUpdateImpacted >= 0 )
							{
								isValidValue = true;
							}
					}
					catch(Exception e) { isValidValue = false; }

					if( !isValidValue )
					{
						errString= " Must enter valid value for updateImpact : an integer value that is greater than or equal to zero.";
						break;
					}
				}
				else
				{
					errString= "Must enter valid value for updateImpact : an integer value that is greater than or equal to zero.";
					break;
				}
			} //END - update impacted

			// check mode
			else if ( arg.equalsIgnoreCase("-check") )
			{
				argkey = "check";
				argvalue      = argkey;
			}

			// commit mode
			else if ( arg.equalsIgnoreCase("-commit") )
			{
				argkey = "commit";
				argvalue      = argkey;
			}

			// user additional request used as filter
			else if( arg.equalsIgnoreCase( "-filter" ) ) {
				argkey = "filter";
				i++;
				if ( i < numArgs && !argv[i].startsWith("-"))
				{
					argvalue = argv[i];
					// Splitting on either a single quote or a semicolon, with -1 keeping empty
					// pieces, gives more than one piece whenever either character appears
					// anywhere, e.g. "a;b" or a trailing "x'".
					String[] stringTab = argvalue.split("[';]", -1);
					if(stringTab.length>1) {
						errString= "Filter must not contain \"';\" characters.";
						break;
					}
				}
				else {
					errString= "Must enter a valid value for user additional request.";
					break;
				}
			}

			// stop date
			else if( arg.equalsIgnoreCase( "-stopat" ) ) {
				// Stored under "stopAt" with a capital A; the yyyyMMdd@HHmm format named in the
				// error text is not checked here.
				argkey = "stopAt";
				i++;
				if ( i < numArgs && !argv[i].startsWith("-"))
				{
					argvalue = argv[i];
				}
				else {
					errString= "Must enter a valid value for stop date: yyyyMMdd@HHmm.";
					break;
				}
			}
			
			// DBDI flag
			else if( arg.equalsIgnoreCase( "-dbdi" ) )
			{
			    argkey = "dbdi";
			    argvalue = argkey;
			}

			else {
				// Unlike validation errors, an unknown option aborts parsing at once.
				throw new Exception( "Unknown argument option: " + argv[i] );
			}
			
			// i now points at the consumed value, so a value given as the last argument is
			// stripped too; for a flag given last, argvalue is just its key.
			if ( i == lastIndex ) {
				argvalue = argvalue.replaceFirst("\r", "");
			}

			// The password is never traced, and a step of 6 is shown as "all", the only input that
			// produces it.
			if(argkey.equalsIgnoreCase("password") ) {
				msg = new StringBuffer();
				msg.append("  Argument entry : ").append(argkey).append(" = ").append("********");
				NTMigAccessUtil.trace(10,msg.toString());
	            msg.setLength(0);
			}
			else if(argkey.equalsIgnoreCase("step") && argvalue.equals("6") )
			{
                msg = new StringBuffer();
                msg.append("  Argument entry : ").append(argkey).append(" = ").append("all");
                NTMigAccessUtil.trace(10,msg.toString());
                msg.setLength(0);
			}
			else {
				msg = new StringBuffer();
                msg.append("  Argument entry : ").append(argkey).append(" = ").append(argvalue);
                NTMigAccessUtil.trace(10,msg.toString());
                msg.setLength(0);
			}

			// Put overwrites, so a repeated option keeps its last value.
			ret.put(argkey, argvalue);
		} //END - for

		// Error on command
		if ( !errString.isEmpty() ) {
			throw new Exception(errString);
		}

		return ret;
	}


	/**
	 * Builds and connects a Context from the parsed user, password, host and role, always using
	 * the vault "vplm". Any failure is printed and rethrown as an Exception prefixed
	 * "NewTypingMigrator Connect failed:", so callers see a single exception type.
	 */
	private static Context connect(HashMap mapArgs) throws Throwable
	{
	    // Connect to server
	    String name             = null;
	    String password         = null;
	    String host             = null;
	    String role             = null;
	    Context ctx        		= null;
	    StringBuffer msg        = null;
	    /* We need to get all the parameters
	     * name,password
	     */
	    try
	    {
		    name       = (String)mapArgs.get("user");
		    password   = (String)mapArgs.get("password");
		    host       = (String)mapArgs.get("host");
		    String mode = System.getenv("ODT_INPROCESS_MODE"); 

		    // Any value of ODT_INPROCESS_MODE, even an empty one, switches to an empty host name
		    // and overrides -host.
		    if ( mode != null) { 
		    	 System.out.println("NewTypingMigrationTest_InProc:>> ODT is 'In Process' mode"); 
		    	    host = "";		    	
		    } 

		    role       = (String)mapArgs.get("role");
		    // add ctx:: to role if necessary
		    if ( role != null  && !role.isEmpty() && !role.startsWith("ctx::") ) {
		    	role =  "ctx::" + role;
		    }
		    
			ctx = new Context(host);
			ctx.setUser(name);
			ctx.setPassword(password);
			ctx.setRole(role);
			ctx.setVault("vplm");
			ctx.connect();

			msg = new StringBuffer();
			msg.append("NewTypingMigrator is connected to <").append(host).append(">");
			NTMigAccessUtil.trace(10,msg.toString());
			
	    }
	    catch( Throwable t ) {
			t.printStackTrace();
			throw new Exception( "NewTypingMigrator Connect failed:" + t );
	    }

	    return ctx;
	}
}
