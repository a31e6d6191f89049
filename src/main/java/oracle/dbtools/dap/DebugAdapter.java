package oracle.dbtools.dap;

import com.sun.jdi.AbsentInformationException;
import com.sun.jdi.Bootstrap;
import com.sun.jdi.Field;
import com.sun.jdi.IncompatibleThreadStateException;
import com.sun.jdi.LocalVariable;
import com.sun.jdi.ObjectReference;
import com.sun.jdi.ReferenceType;
import com.sun.jdi.StackFrame;
import com.sun.jdi.ThreadReference;
import com.sun.jdi.VMDisconnectedException;
import com.sun.jdi.Value;
import com.sun.jdi.VirtualMachine;
import com.sun.jdi.connect.Connector;
import com.sun.jdi.connect.IllegalConnectorArgumentsException;
import com.sun.jdi.connect.ListeningConnector;
import com.sun.jdi.connect.VMStartException;
import com.sun.jdi.event.BreakpointEvent;
import com.sun.jdi.event.ClassPrepareEvent;
import com.sun.jdi.event.Event;
import com.sun.jdi.event.EventSet;
import com.sun.jdi.event.LocatableEvent;
import com.sun.jdi.event.StepEvent;
import com.sun.jdi.event.VMDeathEvent;
import com.sun.jdi.event.VMDisconnectEvent;
import com.sun.jdi.event.VMStartEvent;
import com.sun.jdi.request.BreakpointRequest;
import com.sun.jdi.request.ClassPrepareRequest;
import com.sun.jdi.request.ClassUnloadRequest;
import com.sun.jdi.request.EventRequest;
import com.sun.jdi.request.EventRequestManager;
import com.sun.jdi.request.ExceptionRequest;
import com.sun.jdi.request.StepRequest;
import com.sun.jdi.request.ThreadDeathRequest;
import com.sun.jdi.request.ThreadStartRequest;

import java.io.IOException;
import java.io.OutputStream;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.logging.Level;

import oracle.dbtools.arbori.Program;
import oracle.dbtools.arbori.SqlProgram;
import oracle.dbtools.dap.script.ScriptReferenceType;
import oracle.dbtools.dap.script.ScriptThread;
import oracle.dbtools.dap.script.ScriptVM;
import oracle.dbtools.lsp.BackgroundParser;
import oracle.dbtools.lsp.LSP;
import oracle.dbtools.lsp.LanguageServer;
import oracle.dbtools.lsp.dictionary.Item;
import oracle.dbtools.lsp.features.Location;
import oracle.dbtools.parser.LexerToken;
import oracle.dbtools.parser.ParseNode;
import oracle.dbtools.parser.Parsed;
import oracle.dbtools.parser.json.NamedValue;
import oracle.dbtools.parser.json.Util;
import oracle.dbtools.util.Service;

/**
 * TODO:
 * - chiusura e real-fine vm java
 * - chiusura testing dei breakpoints
 * 
 */
public class DebugAdapter {
	private DAP dap;
	//the JDWP
	private OutputStream send;
    
    public DebugAdapter(DAP dap, OutputStream send) {
    	this.dap = dap;
    	this.send = send;
    }
    
    /* UTILITY */
    
    public DAP getDAP() {
    	return dap; 
    }


    /* DAP current support */

    public String cancel(NamedValue param) {
    	// Returns the raw JSON text of requestId.
    	NamedValue requestId = param.child("\"requestId\""); // int
    	return requestId.atomic; // "body": { }, "success": true, "type": "response"
    }

    public String initialize(NamedValue param) {
    	//all debuggers always offer 'termination'
    	return 
        "{" +
          "\"supportsCancelRequest\": true ," +
          "\"supportsCompletionsRequest\": true ," + // evaluate REPL
          "\"completionTriggerCharacters\": [\".\"] ," +  // evaluate REPL
          "\"supportsConfigurationDoneRequest\": true ," +
          "\"supportsDisassembleRequest\": true ," + // show wrapped
          "\"supportsEvaluateForHovers\": true ," + // evaluate REPL
          "\"supportsExceptionFilterOptions\": false ," +
          "\"supportsExceptionInfoRequest\": true ," +
          "\"supportsRestartFrame\": true ," +
          "\"supportsGotoTargetsRequest\": true ," +
          "\"supportsStepInTargetsRequest\": true ," +
          "\"supportsModulesRequest\": true ," +
          "\"supportsRestartRequest\": true ," +
          "\"supportsExceptionOptions\": true ," +
          "\"supportsValueFormattingOptions\": true ," +
          "\"supportsDelayedStackTraceLoading\": true ," + // lazy trace
          "\"supportsLogPoints\": true ," +
          "\"supportsReadMemoryRequest\": true ," + // lazy trace
          "\"supportsSetExpression\": true ," +
          "\"supportsSetVariable\": true ," +
          "\"supportsSteppingGranularity\": true ," +
          "\"supportSuspendDebuggee\": true ," + //TERMINATE LAUNCHED
          "\"supportTerminateDebuggee\": true ," + //TERMINATE LAUNCHED
          "\"supportsWriteMemoryRequest\": true " + // lazy trace
        "}";
    }
    public String setBreakpoints(NamedValue arguments) {
    	StringBuilder ret = new StringBuilder("{ \"breakpoints\": [");     
        int cnt =  0; 
        for (Breakpoint b : breakpoints(arguments)) {
	        if(0 < cnt) {
	        	ret.append(",");
	        }
        	ret.append(b.toJson()); //Json string
	        cnt ++;        	
		}
        ret.append("] } ");
        return ret.toString();
    }
    public String setExceptionBreakpoints(NamedValue arguments) {
    	// No exception breakpoints are supported, so the list is always empty.
    	return "{ \"breakpoints\": [] } ";
    }
        
    // this should be done by the attaching socket
    public String scopes(NamedValue param) {
    	// The frame id is kept for variables(). Exactly one scope is reported, with
    	// variablesReference 1000.
    	frameId = Integer.parseInt(param.child("\"frameId\"").atomic);  	
    	return "{\"scopes\":[{\"name\":\"Locals\",\"variablesReference\":1000,\"expensive\":false}]}";
    }

    /* ORACLE vs VT */
    // primitive emulator: command in/response out (vs debug_driver.py)
    //SETUP phase
    
    private TreeMap<String, List<Breakpoint>> breakpoints = new TreeMap<String, List<Breakpoint>>();	
    VirtualMachine vm;

	/*
	 * paths may contain backslashes (and they may be JSON-escaped) remove JSON
	 * escaping. May be done by the init class when passing into djava_debug
	 * the cleaned up string to be send both to Oracle and tested.
	 */
	public List<Breakpoint> getBreakpoints(String filename) {
		return breakpoints.get(filename);
	}
    
    /**
     * VT - OK
     * @param param
     * @return the breakpoints registered for the source file of the request
     */
    private List<Breakpoint> breakpoints(NamedValue param) {
    	NamedValue breakpoints = param.child("\"breakpoints\"");
    	
    	NamedValue source = param.child("\"source\"");
    	NamedValue path = source.child("\"path\"");	                        
        // The path arrives as a quoted JSON string: drop the surrounding quotes, undo JSON
        // escaping, then turn backslashes into forward slashes so the same file always maps to the
        // same key.
        String filename = Util.cleanText(path.atomic.substring(1, path.atomic.length()-1));
        filename = filename.replace('\\', '/');  
        
        List<Breakpoint> ret = this.breakpoints.get(filename);
        if (ret == null) {
			ret = new LinkedList<Breakpoint>();
			this.breakpoints.put(filename, ret);
		}
        // Each setBreakpoints request carries the full set for one source, so the old list is
        // emptied and refilled rather than merged. The same list object stays in the map, so
        // anyone already holding it from getBreakpoints sees the new contents.
        ret.clear();
        for (NamedValue bp : breakpoints.composite) {
        	NamedValue ln = bp.child("\"line\"");
        	int line = Integer.parseInt(ln.atomic);
        	Breakpoint breakpoint = new Breakpoint(line, true);
        	ret.add(breakpoint);
		}
        return ret;
    }

	String startDebugUrl = null;
    public Connection conn = null;
    
	public Object configurationDone(NamedValue arguments) throws Exception {
    	// Current URL is launching the debug
    	LanguageServer langServer = LSP.getServer();
    	if (langServer==null) {
    		throw new Exception("langServer == null");
    	}
    	startDebugUrl = langServer.getLastUrl();
    	if (startDebugUrl == null) {
    		String message = "VT: no current editor?";
			LSP.windowShowMessage("VT: no current editor?", 1);
			return new Exception("VT: no current editor?");
		}
    	BackgroundParser parser = langServer.getParser(startDebugUrl);
    	String plSqlBlock = parser.text;
	
    	boolean isBlock = true;
		// isBlock becomes false only when neither the root nor its first child contains
		// block_stmt. A root with no children counts as a block.
		if (! parser.root.contains("block_stmt")) {
   		    Iterator iterator = parser.root.children().iterator();
    		if(iterator.hasNext()) {
    			ParseNode child = (ParseNode)iterator.next();
    			if (! child.contains("block_stmt")) {
    				isBlock = false;
    			}
    		}
		}
    	String connstr = langServer.associatedFullConnStr(startDebugUrl);
    	if (connstr == null) {
    		String message = "Not connected";
			LSP.windowShowMessage("Not connected", 1);
			return new Exception("Not connected");
		}

		conn = DriverManager.getConnection(connstr);
		if (conn==null) {
    		String message = "Not connected";
			LSP.windowShowMessage("Not connected", 1);
			return new Exception("Not connected");
		}
		
		// A unit that is not an anonymous block cannot be run directly. If a starter block can be
		// generated, it is written to a new file and an Exception is returned rather than thrown,
		// so no session starts; the user debugs the generated file instead.
		if (! isBlock) {			
			// will not suspend RDBMS execution - abandon at constructor
			StarterBlock block = generatePLSQLStarter(parser);
			if (block!= null) {
				String debuggeeName = block.getFullName();
				debuggeeName = debuggeeName.replace("\"", "");
				String url = langServer.rootUri+"/debug "+debuggeeName+".sql"; //TODO: check naming convention
				langServer.getLSP().createFile(url, block.toString(), true);
				String message = "Generated starter block: "+url;
				LSP.windowShowMessage(message, 3);
				return new Exception(message);
			}
			/*
			 * debug of a java.lang.Thread to employ @param 'text'
			 */
			vm = new ScriptVM(parser, this);
		    createBreakpointRequests(vm, new ClassPrepareEvent() {
				@Override
				public VirtualMachine virtualMachine() {
					return vm;
				}
				
				@Override
				public EventRequest request() {
					return null;
				}
				
				@Override
				public ThreadReference thread() {
					return ScriptThread.instance;
				}
				
				@Override
				public ReferenceType referenceType() {
					return new ScriptReferenceType(parser);
				}
			});
			vm.resume();
		} else {
			// This blocks in accept until the database session, started by the thread in
			// connectAndLaunchVM, connects back on port 4000.
			vm = connectAndLaunchVM();
			enableClassPrepareRequest(vm); //invert listener and vm control
		}
		new Thread() { //debugger thread
			public void run() {
				try {
					EventSet eventSet = null;
					while ( ( eventSet = vm.eventQueue().remove()) != null ) {   // event handling and vm control
					    for (Event event : eventSet) {	
				            DAP.LOG.log(Level.INFO, event.toString());
				        	if(event instanceof VMStartEvent) {
				    			startSession();
				    		}	        	    
				        	if (event instanceof ClassPrepareEvent) {
				        		createBreakpointRequests(vm, (ClassPrepareEvent) event);
				            }
				        	if (event instanceof BreakpointEvent) {
				        	    BreakpointEvent bkptEvent = (BreakpointEvent) event;
				        	    //not the case from java tutorial
				        	    event.request().disable();

				        	    // The client is sent stopped, continued, stopped in this order,
				        	    // and the last event carries the real reason. All events use
				        	    // threadId 1, which matches the single thread reported by
				        	    // threads().
				        	    dap.event("stopped", "{\"reason\":\"entry\",\"threadId\":1}");
				        	    dap.event("continued", "{\"threadId\":1}");
					        	dap.event("stopped", "{\"reason\":\"breakpoint\", \"description\":\"my bkpt\",\"threadId\":1}"); //EVENT - finegrain
			
				        	    // The frames are captured while the thread is suspended. The
				        	    // continue skips vm.resume below, so the debuggee stays stopped
				        	    // until next, stepIn or resume. current is the thread later step
				        	    // requests are created on.
				        	    captureStackFrames(bkptEvent);
				        	    current = bkptEvent.thread();
				        	    continue;
				            } else if (event instanceof StepEvent) {
				            	StepEvent stepEvent = (StepEvent) event;
				            	//not the case from java tutorial
				        	    stepEvent.request().disable();

				        	    dap.event("stopped", "{\"reason\":\"entry\",\"threadId\":1}");
				        	    dap.event("continued", "{\"threadId\":1}");
					        	dap.event("stopped", "{\"reason\":\"step\", \"description\":\"my step\",\"threadId\":1}"); //EVENT - finegrain

				        	    captureStackFrames(stepEvent);
				        	    current = stepEvent.thread();
				        	    continue;
				            } else if(event instanceof VMDeathEvent) {
				    			vm.dispose();
				    			break;
							} else if(event instanceof VMDisconnectEvent) {
								break;
							}
				        	// Any event not handled above, such as class prepare or VM start,
				        	// resumes the VM straight away.
				        	vm.resume();
					    }//for
					    if (eventSet.size() == 0) {
					    	DAP.LOG.log(Level.INFO, "eventSet.size() == 0");
					    }
					} //while
					if (eventSet == null) {
				    	DAP.LOG.log(Level.INFO, "eventSet == null");
				    }		    
				} catch (VMDisconnectedException e) {
		        	e.printStackTrace();
					LSP.windowShowMessage("Virtual Machine is disconnected.", 3);
					return;
				} catch (Exception e) {
					e.printStackTrace();
					return;
				} finally {
					endSession();
				}
			}
		}.start();
		return null;
	}

    private StarterBlock generatePLSQLStarter(BackgroundParser parser) {		    	
    	if(! parser.root.contains("create_plsql"))
    		return null;
    	
		Parsed target = new Parsed(parser.text, parser.src, parser.root);
		
		//TODO - code produced by Arbori: keeps just the first top-level child
		try {
			//TODO cache Arbori
			String prg = Service.readFile(DebugAdapter.class, "module.arbori");			
		    //anchor of the parse tree where to start introspection (create_plsql)
			int pos = parser.getLastCharPos();
			int srcPos = LexerToken.char2lex(parser.src, pos);
			
			StarterBlock struct = new StarterBlock(srcPos);
			Program program = new SqlProgram(prg, struct);
			program.eval(target);
			return struct;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public void startRDBMSdebug() throws Exception {
		 CallableStatement cs = null;
		 try {
			 	// this piece should be shared with deploy() function - TODO from deploy - compile with debug if procedure body and proc is selected
		    	LanguageServer langServer = LSP.getServer();
		    	String lastUrl = langServer.getLastUrl();
		    	BackgroundParser parser = langServer.getParser(lastUrl);
		    	String plSqlBlock = parser.text;
	    		// For a non-block unit, only the text of the first top-level child is run, from
	    		// the start of its first token up to the start of its last token.
	    		if (! parser.root.contains("block_stmt")) {
	    		    Iterator iterator = parser.root.children().iterator();
	    			ParseNode firstChild = null;
	    			if(iterator.hasNext()) {
		    			ParseNode child = (ParseNode)iterator.next();
    					firstChild = child;
		    		}
	    			plSqlBlock = parser.text.substring(parser.src.get(firstChild.from).begin, parser.src.get(firstChild.to).begin);	    		
	    		}
	    		// The connect call is spliced in right after the first BEGIN token, so the text
	    		// must contain one; ins is a character offset taken from the full source. Example:
	    		// for "BEGIN x; END;", ins is 5 and the call lands just after BEGIN.
	    		int ins = -1;
	    		for (LexerToken t : parser.src) {
	    			if ("BEGIN".equalsIgnoreCase(t.content)) {
						ins = t.end;
						break;
					}
				}
				 plSqlBlock =  plSqlBlock.substring(0, ins) 
				+ "\n  dbms_debug_jdwp.connect_tcp('127.0.0.1', 4000);\n"
				+ plSqlBlock.substring(ins);
	    		
	    		cs = conn.prepareCall(plSqlBlock); //breakpoint
		        cs.execute(); // meant to be blocking?
		        //TODO handle execution completed
			} finally {
				 if (cs != null) {
					 try {
						 cs.close();
					 } catch (SQLException e) {
						 e.printStackTrace();
					 }
				 }
			}
	}

    public String launch(NamedValue param) throws Exception {
    	// Launch only reads its argument; the session itself starts in configurationDone.
    	param.child("\"startPlsqlBlock\"");    
        return null;
    }

    ThreadReference current = null;
	public String next(NamedValue param) throws Exception {
		clearPreviousStep(current);
	   	// The count filter of 1 makes this request fire once, for the next step only.
	   	StepRequest stepRequest = vm.eventRequestManager().createStepRequest(current, StepRequest.STEP_MIN, StepRequest.STEP_OVER);
	   	stepRequest.addCountFilter(1); // next step only
	   	stepRequest.enable();
    	// stacktrace improved and moved @event(BreakpointEvent)
	   	vm.resume();
		return null;
	}
	private void clearPreviousStep(ThreadReference thread) {
		//remove existing STEPs for this thread
		EventRequestManager mgr = vm.eventRequestManager();
		// JDI allows at most one step request per thread, so deleting the first match is enough
		// before a new one is created.
		for (StepRequest request : mgr.stepRequests()) {
		    if (request.thread().equals(thread)) {
		    	mgr.deleteEventRequest(request);
		    	break;
		    }
		}
		// This re-enables breakpoints that were disabled when they were hit.
		for (BreakpointRequest request : mgr.breakpointRequests()) {
		    request.enable();
		}
	}

    public String resume(NamedValue arguments) {
		clearPreviousStep(current);
    	vm.resume();
		return null;
	}

    int frameId = 0; //consolidated at SCOPES
    
	List<StackFrame> stackFrames = new LinkedList<StackFrame>();

	/**
	 * TODO - CHECK: line information is reserved for types that inherit from Location
	 * @param param
	 * @return
	 * @throws Exception
	 */
	public String stackTrace(NamedValue param) throws Exception {
    	 StringBuilder ret = new StringBuilder("{\"stackFrames\":[");
	    	NamedValue levels = param.child("\"levels\"");
	    	NamedValue startFrame = param.child("\"startFrame\"");
	    	//properties not parsed: threadid, format - extensions
	    	int from = Integer.parseInt( startFrame.atomic);
	    	// The range is clamped to the frames captured. Example: startFrame 0, levels 20 and 3
	    	// frames give to = 3 and totalFrames 3.
	    	int to = from + Integer.parseInt( levels.atomic);
	    	if (stackFrames.size() < to ) {
	    		to = stackFrames.size();
	    	}
	    	for(int i=from; i<to; i++) {	
	    		StackFrame sf = stackFrames.get(i);
	         	if (from < i) {
	         		ret.append(",");
	         	}
				ret.append("{\"id\":"+i);
				String path = startDebugUrl;
				if (path.charAt(0) == '"') {
					path = path.substring(1, path.length() - 1);
				}            					
    			// JDI lists frames innermost first, so the last, outermost frame belongs to the
    			// block in the editor that started the debug. Every other frame is resolved to its
    			// dictionary source file.
    			if (i < stackFrames.size()-1) {
    				path = sourcePath(sf); //get the dictionary source file
    			}
    			ret.append(",\"source\":{\"name\":\""+sf.location().sourceName()+"\"");
    			ret.append(",\"path\":\""+path+"\"");
    			ret.append(",\"sourceReference\":0,\"adapterData\":\"mock-adapter-data\"");
    			ret.append("}");
    			ret.append(",\"line\":"+sf.location().lineNumber()+",\"column\":0,\"name\":\""+sf.location().sourceName()+"\"}");
			}
	    	ret.append("],\"totalFrames\":"+(to-from)+"}");
		return ret.toString();
	}

	public String stepIn(NamedValue arguments) {
		clearPreviousStep(current);
	   	StepRequest stepRequest = vm.eventRequestManager().createStepRequest(current, StepRequest.STEP_MIN, StepRequest.STEP_INTO);
	   	stepRequest.addCountFilter(1); // next step only
	   	stepRequest.enable();
    	// stacktrace improved and moved @event(BreakpointEvent)
	   	vm.resume();
		return null;
	}

	public String threads() {
		   StringBuilder ret = new StringBuilder("{ \"threads\": [");     
		   ret.append("{\"id\": 1, \"name\": \"SQL Debugger single thread\" }");
		   ret.append("] } ");
		   return ret.toString();
	}

	public String variables() throws SQLException, IOException, AbsentInformationException {
    	 StringBuilder ret = new StringBuilder("{\"variables\":[");
		   int cnt =  0; 
	       // Uses the frame chosen at the last scopes request.
	       StackFrame currentFrame = stackFrames.get(frameId); // consolidated at SCOPES - TODO: double check with id at SCOPE, LOCALS 1000
	       Map<LocalVariable,Value> visibleVariables = currentFrame.getValues(currentFrame.visibleVariables());
	       for (LocalVariable lv : visibleVariables.keySet()) {
	        	if(0 < cnt) {
	        		ret.append(",");
	        	}            	
	        	cnt ++;
	            Value val = visibleVariables.get(lv);
	            
	            // Every visible value is treated as an object reference. Its shown value comes
	            // from the last non-null field whose name contains "value", or from "NULL" when
	            // there is none.
	            ObjectReference obj = (ObjectReference) val;
	            ReferenceType refType = obj.referenceType();
	            
	            // IntelliJ 'NULL' would be typed, and attribute type would increase the flexibility TODO: most likely worth to revise expose of %datatatype
	            String value = "\"NULL\"";
	            for (Field field : refType.fields()) {
					if(field.name().contains("value")) {
						Value fv = obj.getValue(field);
						if(fv != null) {
							value = fv.toString();
						}
					}            	
				}
	            ret.append("{\"name\":\""+lv.name()+"\", \"value\":"+value+",\"variablesReference\": 0}");
	       }
		   ret.append("] } ");
		   return ret.toString();
	}

	public Object evaluate(NamedValue param) throws Exception {
		// * "expression": "f",
		// * "line": 11,
		// * "column": 0,
		// * "source": "smdb/1",
		String expression = param.child("\"expression\"").atomic;
		// The expression is stripped of its JSON quotes. Matching upper-cases it and compares it
		// to the variable name as stored.
		expression = expression.substring(1, expression.length() - 1);
		int frame = Integer.parseInt( param.child("\"frameId\"").atomic); //frameId
		StackFrame currentFrame = stackFrames.get(frame); 

		Map<LocalVariable,Value> visibleVariables = currentFrame.getValues(currentFrame.visibleVariables());
       for (LocalVariable lv : visibleVariables.keySet()) {
        	if (! expression.toUpperCase().equals(lv.name()))
        		continue;
            Value val = visibleVariables.get(lv);
            
            ObjectReference obj = (ObjectReference) val;
            ReferenceType refType = obj.referenceType();
            
            // IntelliJ 'NULL' would be typed, and attribute type would increase the flexibility TODO: most likely worth to revise expose of %datatatype
            String value = "\"NULL\"";
            for (Field field : refType.fields()) {
				if(field.name().contains("value")) {
					Value fv = obj.getValue(field);
					if(fv != null) {
						value = fv.toString();
					}
				}            	
			}
            return "{\"result\":"+value+"}";
       }
       // An unknown name is returned as an Exception, not thrown.
       return new Exception("VT: unreferenced "+expression);
	}
    Map<String, String> dbSources = new HashMap<String, String>();
	private String sourcePath(StackFrame frame) throws Exception {
		String dbLocation = frame.location().sourcePath();
		String file = dbSources.get(dbLocation);
		if(file == null) {
			// Same class-name layout as in createBreakpointRequests: skip the first token, then
			// read type, schema and object.
			StringTokenizer st = new StringTokenizer(dbLocation, "\\."); // unpack schema.object
	  		st.nextToken(); //schema opaque by naming convention - TODO check anyway
	  		String type = st.nextToken().toUpperCase();
	  		// JDWP encoding: PACKAGEBODY -> PACKAGE BODY
	  		if (type.startsWith("PACKAGE") && "PACKAGE".length() < type.length()) {
	  			type = "PACKAGE "+type.substring("PACKAGE".length());
	  		}
	  		if("BLOCK".equals(type)) {
    			throw new AssertionError("\"BLOCK\".equals(type)");
	  		}
			String schema = st.nextToken();
			String object = st.nextToken();
			Item item = new Item(object, type, schema);
			LanguageServer langServer = LSP.getServer();
			BackgroundParser parser = null;
			parser = langServer.getParser(startDebugUrl);
    		// Only a resolved Location is cached. When the lookup yields neither a Location nor an
    		// Exception, null is returned and the lookup is retried on the next call.
    		Object location = parser.getRegistry().locate(item, true);
    		if(location instanceof Exception) {
    			throw (Exception) location;
    		}
    		else if(location instanceof Location) {
    			file = ((Location)location).url;
    			dbSources.put(dbLocation, file);
    		}
		}
		return file;
	}

	/**
	 * VT - OK
	 * @param arguments
	 * @return
	 */
	public String disconnect(NamedValue arguments) {
		LSP.windowShowMessage("Debugging Stopped", 3);
		endSession();
		return null;
	}

	private VirtualMachine connectAndLaunchVM() throws IOException, IllegalConnectorArgumentsException, VMStartException {
		//TODO if needed in case java debuggee is not supplied then will work with pl/sql only - WORK NOT STARTED YET 
		new Thread() { // runs the PL/SQL block that connects back to the listener below
			public void run() {
				try {
					// The 100 ms delay gives the listener below time to start accepting before the
					// database connects back. Nothing here guarantees that ordering.
					Thread.sleep(100); // await full protocol, TODO: need synch tool with REPL
					startRDBMSdebug();
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					DAP.LOG.log(Level.INFO, "startRDBMSdebug() completed");
					// When the PL/SQL call returns, for any reason, the whole debug session is
					// ended.
					endSession();
				}
			}
		}.start();
		
		ListeningConnector connector = getAttachingConnector();
		Map<String, Connector.Argument> arguments = connector.defaultArguments();
		// This port must match the one in the connect_tcp call spliced in by startRDBMSdebug.
		arguments.get("port").setValue("4000");		//TODO: generate port number as property but keep this code just in case	
        VirtualMachine vm = connector.accept(arguments); //TODO EXCEPTION
        return vm;
	}
	
	private static ListeningConnector getAttachingConnector() {
		List<?> connectors = Bootstrap.virtualMachineManager().listeningConnectors();
		for (int i = 0; i < connectors.size(); i++) {
			ListeningConnector c = (ListeningConnector)connectors.get(i);
		    if ("com.sun.jdi.SocketListen".equals(c.name())) {
		        return c;
		    }
		}
		// Returns null when no com.sun.jdi.SocketListen connector is available.
		return null;
	}
	private void enableClassPrepareRequest(VirtualMachine vm) { //TODO class unloaded???
	    ClassPrepareRequest classPrepareRequest =
	        vm.eventRequestManager().createClassPrepareRequest();
	    //TODO add refTypeFilter to restrict the classname (target method being debugged, or action on
	    classPrepareRequest.addClassFilter("$Oracle.Procedure.*");
	    classPrepareRequest.addClassFilter("$Oracle.PackageBody.*");
	    classPrepareRequest.enable();
	}
	public void createBreakpointRequests(VirtualMachine vm, ClassPrepareEvent event) throws AbsentInformationException {
	    ReferenceType classType = event.referenceType();
	    for (String source : breakpoints.keySet()) {
		    String dictionaryUri = LSP.getServer().dictionaryUri;
	    	String name = classType.name();
	  		// The delimiters are the backslash and the dot characters. Example:
	  		// "$Oracle.PackageBody.HR.EMP_PKG" yields type PACKAGEBODY, rewritten to "PACKAGE
	  		// BODY", then schema HR and object EMP_PKG.
	  		StringTokenizer st = new StringTokenizer(name, "\\."); // unpack schema.object
	  		st.nextToken(); //schema opaque by naming convention - TODO check anyway
	  		String type = st.nextToken().toUpperCase();
	  		// JDWP encoding: PACKAGEBODY -> PACKAGE BODY
	  		if (type.startsWith("PACKAGE") && "PACKAGE".length() < type.length()) {
	  			type = "PACKAGE "+type.substring("PACKAGE".length());
	  		}
	  		if("BLOCK".equals(type)) {
    			throw new AssertionError("\"BLOCK\".equals(type)");
	  		}
			// For the four stored-unit types, a source file applies only if its upper-cased path
			// contains " SCHEMA/" and its original-case path contains the object name. Any other
			// type, SCRIPT included, applies every source's breakpoints with no filtering.
			if (!"PACKAGE".equals(type) && !"PACKAGE BODY".equals(type)
					&& !"PROCEDURE".equals(type) && ! "FUNCTION".equals(type)) {
				if("SCRIPT".equals(type)) { //dynamically compiled scripts inside the jvm
				}
			}
			else {
				String schema = st.nextToken();
				if (! source.toUpperCase().contains(" "+schema+"/")) {
					continue;
				}
				String object = st.nextToken();
				if (! source.contains(object)) {
					continue;
				}
			}
	        for (Breakpoint breakpoint : breakpoints.get(source)) { //TODO verify filename
		        // Lines with no executable code return no locations and are skipped. Otherwise
		        // only the first location on the line gets a breakpoint.
		        List<com.sun.jdi.Location> locationsOfLine = classType.locationsOfLine(breakpoint.line);
		        if (locationsOfLine.size() == 0) {
		            continue; // maybe log this case for debugging
		        }
		        com.sun.jdi.Location location = locationsOfLine.get(0);
		        BreakpointRequest bpReq = vm.eventRequestManager().createBreakpointRequest(location);
		        bpReq.enable();
			}
		}
    }

	/**
	 * TODO: audit which step breakpoint requires to consolidate before the trace
	 * see also: eventTracker -> step -> location
	 * @param event
	 * @throws IncompatibleThreadStateException
	 * @throws AbsentInformationException
	 */
    public void captureStackFrames(LocatableEvent event) throws IncompatibleThreadStateException, AbsentInformationException {
      // The frames stay valid only while the thread remains suspended.
      stackFrames  = event.thread().frames();		 
	}
    
	private void startSession() { 
		// https://docs.oracle.com/en/java/javase/14/docs//api/jdk.jdi/com/sun/jdi/request/package-summary.html
		// enable requests needed to view and control aspects of the jdwp target.srv.
		EventRequestManager em = vm.eventRequestManager();
		// Class prepare and exception events suspend the whole VM. Class unload and thread start
		// and death events are only reported.
		ClassPrepareRequest classPrepareRequest = em.createClassPrepareRequest();
		classPrepareRequest.setSuspendPolicy(EventRequest.SUSPEND_ALL);
		classPrepareRequest.enable();

		ClassUnloadRequest classUnloadRequest = em.createClassUnloadRequest();
		classUnloadRequest.setSuspendPolicy(EventRequest.SUSPEND_NONE);
		classUnloadRequest.enable();
		ThreadStartRequest threadStartRequest = em.createThreadStartRequest();
		threadStartRequest.setSuspendPolicy(EventRequest.SUSPEND_NONE);
		threadStartRequest.enable();
		ThreadDeathRequest threadDeathRequest = em.createThreadDeathRequest();
		threadDeathRequest.setSuspendPolicy(EventRequest.SUSPEND_NONE);
		threadDeathRequest.enable();
		ExceptionRequest exceptionRequest = em.createExceptionRequest(null, false, true);
		exceptionRequest.setSuspendPolicy(EventRequest.SUSPEND_ALL);
	 	exceptionRequest.enable();
	}
    /**
     * This can be reached from the event thread, from the PL/SQL thread and from disconnect.
     */
    private void endSession() {
		dap.event("terminated", null );
		dap.event("exited", "{\"exitCode\":0}");
		endVM();
		if (conn != null) {
			try {
				conn.close();
				conn = null;
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

	private void endVM() {
		// vm is cleared in finally, so a second call does nothing, even after a failed exit.
		if(vm != null) {
			try {
				vm.exit(0);
				vm.dispose();
			} catch (Exception e) {
				e.printStackTrace();
			}
			finally {
				vm = null;
			}
		}
	}
}
