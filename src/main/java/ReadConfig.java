/*
 * Loads the balancer's configuration by reading the whole file and then parsing it line by line.
 * Parsing sets static flags and command settings on the balancer and builds ServiceClass and
 * VirtualClass objects from blocks closed by a brace. The public services and virtuals vectors
 * hold the closed blocks in file order. A missing or unreadable file, or any line that cannot be
 * parsed, ends in an exception whose message names the line.
 */
import java.io.File;
import java.io.FileReader;
import java.util.StringTokenizer;
import java.util.Vector;

class ReadConfig {

    private loadbalanced balancer;
    private boolean		LOGGING;
    /**
     * An object is added only when its block's closing brace is read, so a block still open at the
     * end of the file is never added.
     */
    public Vector		services, virtuals;


    public ReadConfig(loadbalanced first, String filepath) throws Exception {
		File	file = new File(filepath);
		virtuals = new Vector(10);
		services = new Vector(10);
		balancer = first;
		// This is a copy taken now, so a LOGGING line in the file changes loadbalanced.LOGGING but
		// not the checks made later in this object.
		LOGGING = loadbalanced.LOGGING;

		if (file.exists()) {
			int		size = (int) file.length();
			char	conf[] = new char[size];

			System.out.println("Found " + size + " byte configuration file: " + filepath);
			if (LOGGING) first.logEvent("Found " + size + " byte configuration file: " + filepath);

			try {
				FileReader reader = new FileReader(filepath);
				reader.read(conf,0,size);
				reader.close();
			} catch (Exception e) {
				System.out.println("Exception: "+e);
				first.logEvent("Configuration File Error");
				throw new Exception("ReadConfig Exception: "+e);
			}
	        processconfig(new String(conf));
		} else {
			System.out.println("No configuration file found");
			if (LOGGING) first.logEvent("No configuration file found");
			throw new Exception("ReadConfig Error: No configuration file found");
		}
    } 


    private void processconfig(String configuration) throws Exception {
        int				line=0, service=0, virtual=0;
        StringTokenizer tokens;
        String			linedata=null, key, value;
        VirtualClass	vserver=null;
        ServiceClass	server=null;

	// a space before each newline keeps empty lines as tokens, so that line counts every line
	tokens = new StringTokenizer(configuration.replace("\n"," \n"),"\n");
	if(LOGGING) balancer.logEvent("Processing");
	try {
	    while (tokens.hasMoreTokens()) {
		linedata = tokens.nextToken();
		linedata = linedata.trim();
		line++;

		// Blank lines and lines starting with # are skipped but still counted in line.
		if ((linedata.length() == 0) || linedata.startsWith("#")) 
		    continue;
		
		if (linedata.startsWith("LOGGING")) {
		    // The default delimiters split on any whitespace, so a key with no value makes
		    // nextToken() throw, and the outer catch reports that line.
		    StringTokenizer tk = new StringTokenizer(linedata);
		    key = tk.nextToken();
		    value = tk.nextToken();
		    key = key.trim();
		    value = value.trim();
		    // Any value other than exactly false turns logging on, so "LOGGING no" enables it. A
		    // longer key such as LOGGINGX passes startsWith, fails this check and is skipped
		    // without error.
		    if (key.equals("LOGGING")) {
			if(value.equals("false")) {
			    loadbalanced.LOGGING = false;
			} else {
			    loadbalanced.LOGGING = true;
			}
		    }
		    continue;
		}
		
		if (linedata.startsWith("THREAD_LOGGING")) {
		    StringTokenizer tk = new StringTokenizer(linedata);
		    key = tk.nextToken();
		    value = tk.nextToken();
		    key = key.trim();
		    value = value.trim();
		    if (key.equals("THREAD_LOGGING")) {
			if(value.equals("false")) {
			    loadbalanced.THREAD_LOGGING = false;
			} else {
			    loadbalanced.THREAD_LOGGING = true;
			}
		    }
		    continue;
		}
		
		if (linedata.startsWith("VERBOSE")) {
		    // this is not yet used
		    continue;
		}
		
		if (linedata.startsWith("PASSWORD")) {
		   StringTokenizer tk = new StringTokenizer(linedata);
		   key = tk.nextToken().trim();
		   value = tk.nextToken().trim();
		   if (key.equals("PASSWORD")) {
		       balancer.setCommandPassword(value);
		   }
		   continue;
		}
		
		if (linedata.startsWith("COMMAND_PORT")) {
		   StringTokenizer tk = new StringTokenizer(linedata);
		   key = tk.nextToken().trim();
		   value = tk.nextToken().trim();
		   if (key.equals("COMMAND_PORT")) {
		       // A non-numeric value makes parseInt throw, which is reported as an error on this
		       // line.
		       balancer.setCommandPort(Integer.parseInt(value));
		   }
		   continue;
		}
		
		if (linedata.startsWith("COMMAND_TIMEOUT")) {
		   StringTokenizer tk = new StringTokenizer(linedata);
		   key = tk.nextToken().trim();
		   value = tk.nextToken().trim();
		   if (key.equals("COMMAND_TIMEOUT")) {
		       balancer.setCommandTimeout(Integer.parseInt(value));
		   }
		   continue;
		}
		
		if (linedata.startsWith("PROMPT")) {
		   StringTokenizer tk = new StringTokenizer(linedata);
		   key = tk.nextToken().trim();
		   value = tk.nextToken().trim();
		   if (key.equals("PROMPT")) {
		       balancer.setCommandPrompt(value);
		   }
		   continue;
		}
		
		if (linedata.startsWith("service")) {
		    StringTokenizer tk = new StringTokenizer(linedata," ");
		    tk.nextToken();
		    // Opening a service block ends any virtual block still open, and that object is
		    // dropped; an unfinished service object is replaced in the same way.
		    server = new ServiceClass(balancer);
		    server.setName(tk.nextToken());
		    service = 1;
		    virtual = 0;
		    continue;
		}
		
		if (linedata.startsWith("virtual")) {
		    StringTokenizer tk = new StringTokenizer(linedata," ");
		    tk.nextToken();
		    vserver = new VirtualClass(balancer);
		    vserver.setVirtualName(tk.nextToken());
		    virtual = 1;
		    service = 0;
		    continue;
		}
		
		if (linedata.startsWith("}")) {
		    // Only the kind of block that is currently open gets added, so a stray } outside any
		    // block does nothing.
		    if(virtual == 1) {
			virtual = 0;
			virtuals.add(vserver);
		    }
		    if(service == 1) {
			service = 0;
			services.add(server);
		    }
		    service = 0;
		    continue;
		}
		
		// The match is exact, not by prefix. It sets the open block's status to shutdown, and
		// outside any block it is accepted and ignored.
		if (linedata.equals("shutdown")) {
		    if(virtual==1) vserver.setStatus(linedata);
		    if(service==1) server.setStatus(linedata);
		    continue;
		}
		
		// "sticky", "address" and "port" are matched by prefix, so an "add" line may name any
		// service; "add" is matched by substring, so "keepalive_..." lines must not contain "add".
		if (linedata.startsWith("sticky") && (virtual == 1)) {
			// A sticky line outside a virtual block falls through every later test and is reported
			// as an unknown line.
			StringTokenizer tk = new StringTokenizer(linedata," "); 
			tk.nextToken();
			vserver.setStickyTime(Integer.valueOf(tk.nextToken()));
		    continue;
		}
		
		// When neither kind of block is open, address and port lines are accepted and ignored.
		if (linedata.startsWith("address")) {
		    if(virtual == 1) {
			StringTokenizer tk = new StringTokenizer(linedata," ");
			tk.nextToken();
			vserver.setAddress(tk.nextToken());
		    }
		    if(service == 1) {
			StringTokenizer tk = new StringTokenizer(linedata," ");
			tk.nextToken();
			server.setAddress(tk.nextToken());
		    }
		    continue;
		}
		
		if (linedata.startsWith("port")) {
		    if(virtual == 1) {
			StringTokenizer tk = new StringTokenizer(linedata," ");
			tk.nextToken();
			vserver.setPort(Integer.valueOf(tk.nextToken()));
		    }
		    if(service == 1) {
			StringTokenizer tk = new StringTokenizer(linedata," ");
			tk.nextToken();
			server.setPort(Integer.valueOf(tk.nextToken()));
		    }
		    continue;
		}

		if(linedata.indexOf("add") != -1) {
		    if(virtual==1) {
			StringTokenizer tk = new StringTokenizer(linedata," ");
			tk.nextToken();
			String servername = tk.nextToken();
			// Only services already closed are searched, so a service must be defined above the
			// virtual that adds it. Every service with a matching name is added, and an unknown
			// name is ignored.
			for(int i = 0; i < services.size(); i++) {
			    ServiceClass s1 = (ServiceClass) services.elementAt(i);
			    if(s1.getName().equals(servername)) {
				vserver.addService(s1);
			    }
			}
		    }
		    continue;
		}

		if(linedata.indexOf("keepalive_timeout") != -1) {
		    // keepalive_ lines inside a virtual block, or outside any block, are accepted and
		    // ignored.
		    if(service == 1) {
			StringTokenizer tk = new StringTokenizer(linedata," ");
			tk.nextToken();
			server.setKeepAliveTimeOut(Integer.valueOf(tk.nextToken()));
		    }
		    continue;
		}

		if(linedata.indexOf("keepalive_frequency") != -1) {
		    if(service == 1) {
			StringTokenizer tk = new StringTokenizer(linedata," ");
			tk.nextToken();
			server.setKeepAliveFrequency(Integer.valueOf(tk.nextToken()));
		    }
		    continue;
		}

		if(linedata.indexOf("keepalive_maxfails") != -1) {
		    if(service == 1) {
			StringTokenizer tk = new StringTokenizer(linedata," ");
			tk.nextToken();
			server.setKeepAliveMaxFailure(Integer.valueOf(tk.nextToken()));
		    }
		    continue;
		}

		throw new Exception("Unknown Configuration Error Line "+line+" -- "+linedata);
	    }
	} catch (Exception e) {
	    System.out.println("Exception: "+e);
	    System.out.println("Error Processing Configuration File Line "+line+" -- "+linedata);
	    if(LOGGING) balancer.logEvent("Error Processing Configuration File "+line+" -- "+linedata);
	    throw new Exception("Error Processing Configuration File "+line+" -- "+linedata);
	}

	// This is logged whether or not LOGGING is on.
	balancer.logEvent("Completed");

	// These summaries use this object's LOGGING copy, not the value the file may have set.
	for(int i = 0; i < virtuals.size(); i++) {
	    VirtualClass vs = (VirtualClass) virtuals.elementAt(i);
	    if(LOGGING) balancer.logEvent("Virtual: "+vs.getVirtualName()+" "+vs.getAddress()+":"+vs.getPort()+" Status: "+vs.getStatus());
	}

	for(int j = 0; j < services.size(); j++) {
	    ServiceClass s1 = (ServiceClass) services.elementAt(j);
	    if(LOGGING) balancer.logEvent("Service: "+s1.getName()+" "+s1.getAddress()+":"+s1.getPort()+" Status: "+s1.getStatus());
	}
    }
}
