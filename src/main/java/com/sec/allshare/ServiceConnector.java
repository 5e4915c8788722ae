/*
 * Finds an installed native DLL through Windows registry queries, loads it with System.load and
 * connects to its service over JNI. createServiceProvider stores the listener and starts
 * connectionThread, which initialises the library once and then retries asfconnect every second
 * until it succeeds. asfconnect and asfdisconnect are given, as strings, the names of the private
 * static callbacks connectServiceProviderCB and disconnectServiceProviderCB. The connect callback
 * builds the provider and calls the listener's onCreated or onDeleted on a new thread. All state
 * sits in static fields shared by the caller, the retry thread and the callbacks, so
 * createServiceProvider must run before any callback reads listener.
 */
package com.sec.allshare;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;

/**
 * The Class ServiceConnector is used to start and stop the services. Currently
 * supported services are : Local Server
 */
public class ServiceConnector {
	
	
    public interface IServiceConnectEventListener {
        /**
         * This method will be called once the Service is created and ready for
         * use
         * 
         * @param provider
         *            Service provider interface for this creation process
         * @param state
         *            State of the Service
         */
        void onCreated(ServiceProvider provider, ServiceState state);

        /**
         * This method will be called once the Service connection is disconnected
         * 
         * @param provider
         *            Service provider interface for which the event occured
         */
        void onDeleted(ServiceProvider provider);
    }
    

    public enum ServiceState {

        /** Service has started successfully */
        ENABLED,

        /** Service has terminated successfully */
        DISABLED,

        /** Unable to start Service */
        UNABLE_TO_CONNECT,

        /** Unable to stop Service */
        UNABLE_TO_DISCONNECT,

        /** Service state is unknown */
        UNKNOWN
    };
    
    /**
     * Set by connectServiceProviderCB and read through getProvider; it stays null until the first
     * connect callback.
     */
    private  static ServiceProvider provider;
    /**
     * Set by createServiceProvider; the response threads and disconnectServiceProviderCB
     * dereference it, so it must be set before they run.
     */
    private  static IServiceConnectEventListener listener;
    private static boolean isServiceInstalled = false;
    /**
     * Once true, later passes of connectionThread skip the library load and ConnectionInit and
     * only retry asfconnect.
     */
    private static boolean isConnectionInitSuccess =false;
    /**
     * Holds the registry path that loadNativelibrary loaded the DLL from; connectionThread passes
     * it to ConnectionInit.
     */
    private static String installationPath = null;
    
    
    private static native boolean ConnectionInit(String installationPath);
    private static native boolean asfconnect(String callBack);
    private static native boolean asfdisconnect(String callBack);
    private static native int asfgetDMSConnectionState();
   
   
    
   /** Runs a registry query and returns the value that follows the REG_SZ token, or null. */
   static String getInstalledPath(String Query){
    	
    	final String REG_TOKEN = "REG_SZ";
    	
    	String result = null;
    	String InstalledPath = null;
    	
    	try {
            // Output is drained on a separate StreamReader thread so the child cannot block on a
            // full pipe while waitFor waits for it to exit.
            Process p = Runtime.getRuntime().exec(Query);
            StreamReader reader = new StreamReader(p.getInputStream());

            reader.start();
           
            p.waitFor();
            // join makes sure every byte has been copied before getResult is read.
            reader.join();

            result = reader.getResult();
            
            // Given output such as "INSTALLDIR    REG_SZ    C:\dir\", the text after REG_SZ
            // trimmed is "C:\dir\"; if the token is missing, null is returned.
            int p2 = result.indexOf(REG_TOKEN);
            if (p2 != -1)
           	 InstalledPath = result.substring(p2 + REG_TOKEN.length()).trim();
            
        } catch(Exception e) {
            // Any failure, including a failed exec, leaves the method returning null and marks the
            // service as not installed.
            isServiceInstalled = false;
            System.out.println(e.getMessage());
        }
    	
    	return InstalledPath;
    }
    
    
    
    static boolean loadNativelibrary() {
    	
    	final String REGQUERY_UTIL = "reg query ";
    	
    	String REGSOFTWARE32bitKEY        = "\"HKLM\\SOFTWARE\\Samsung\\DMSASF\"";
    	String REGSOFTWARE32bitinKEY_PARAM = " /v INSTALLDIR";
    	String REGSOFTWARE32bitinKEY      = REGQUERY_UTIL + REGSOFTWARE32bitKEY + REGSOFTWARE32bitinKEY_PARAM;
		
    	String REGSOFTWARE32bitinKEY_64bit = REGSOFTWARE32bitinKEY;	
		
    	String REGSOFTWARE64bitKEY        = "\"HKLM\\SOFTWARE\\WOW6432Node\\Samsung\\DMSASF\"";    	
		String REGSOFTWARE64bitKEY_PARAM  = " /v INSTALLDIR";
		String REGSOFTWARE64bitKEY_Query  = REGQUERY_UTIL + REGSOFTWARE64bitKEY + REGSOFTWARE64bitKEY_PARAM;
		
    	String InstallationPath_32bit = null;
    	String InstallationPath_32bitin64bit = null;
    	String InstallationPath_64bit = null;

    	String Path_32bit="";
    	String Path_64bit="";

    	// Uses the JVM data model property, so any value without "64" (for example "32") takes the
    	// first branch.
    	boolean is32bitOperatingSystem = (System.getProperty("sun.arch.data.model").indexOf("64") == -1); 
    	
	    if(is32bitOperatingSystem==true)
       {
		   
		 try {
			 InstallationPath_32bit= getInstalledPath(REGSOFTWARE32bitinKEY);
			 
			 System.out.println("Installed Path is installedPath32bit = " + InstallationPath_32bit);


			 if (InstallationPath_32bit != null){
					
				 
				// The DLL name is appended with no separator, so the registry value must already
				// end in a backslash.
				Path_32bit = InstallationPath_32bit + "JNIInterface.dll";
				System.out.println("Installation Directory is = " + Path_32bit + "\n");
				
				isServiceInstalled = true;
				
				installationPath = InstallationPath_32bit;
			
				// System.load needs an absolute path; if loading fails, the catch below resets
				// isServiceInstalled to false.
				System.load(Path_32bit);		
				
			}
			else{
				isServiceInstalled = false;	
			} 
	           
		 } catch (Exception | UnsatisfiedLinkError e) {
				isServiceInstalled = false;
			     System.out.println("Try Catch Block of UnsatisfiedLinkError, Message is = " + e.getMessage());		
		
			 }		
		   
    	  
       }
		else{
			
			
			try {
				
				InstallationPath_32bitin64bit= getInstalledPath(REGSOFTWARE32bitinKEY_64bit);
				
				System.out.println("Installed Path is installedPath32bitIn64bit = " + InstallationPath_32bitin64bit);

				 if (InstallationPath_32bitin64bit != null){
					
					Path_32bit = InstallationPath_32bitin64bit + "JNIInterface.dll";
					System.out.println("Installation Directory is = " + Path_32bit + "\n");				

					isServiceInstalled = true;
					installationPath = InstallationPath_32bitin64bit;
					System.load(Path_32bit);
				}	
				 else {
					 	// Reached only when the first query finds no value; the second key is then
					 	// tried, and its DLL is loaded from the "64bit" subfolder.
					 	InstallationPath_64bit= getInstalledPath(REGSOFTWARE64bitKEY_Query);
					 
						 System.out.println("Installed Path is installedPath64bit = " + InstallationPath_64bit);

						 if (InstallationPath_64bit != null){
								
							 Path_64bit = InstallationPath_64bit + "64bit\\JNIInterface.dll";
							System.out.println("Installation Directory is = " + Path_64bit + "\n");				

							isServiceInstalled = true;
							installationPath = InstallationPath_64bit;
							System.load(Path_64bit);
						}else{
							 isServiceInstalled = false;
						} 
					
					
				}
			}catch (UnsatisfiedLinkError e) {
				isServiceInstalled = false;
			     System.out.println("ERROR :: Message is = " + e.getMessage());			     
			}			
		}
       // true only when a registry path was found and System.load did not throw.
       return isServiceInstalled;
    }
    
    
    /** Retries loading the native library and connecting once per second until the connect call succeeds. */
    static class connectionThread extends Thread {
    	
    	public void run() {
    			
    		
    		for(;;)
    		{    		
	    		
	    		// The library load and ConnectionInit are retried on each pass until
	    		// ConnectionInit returns true.
	    		if(isConnectionInitSuccess == false){
	    		  
	    			boolean isInstalled = loadNativelibrary();
	    			if(isInstalled) {
	    				System.out.println("loadNativelibrary is Sucess\n");
	    				boolean isDllLoaded = ConnectionInit(installationPath);
	    				if (isDllLoaded) {
	    					System.out.println("ConnectionInit is Sucess\n");
	    					isConnectionInitSuccess = true;
	    					
	    				} 
	    			}
	    			
	    		}
	    		if(isConnectionInitSuccess){
	    			
	    			// The string names the static callback in this class that receives the connect
	    			// result.
	    			boolean RetValue = asfconnect("connectServiceProviderCB");
	    			
	        		if(RetValue == true)
	        		{		
	        	        System.out.println("asfconnect is Sucess\n");
	        	        // The only way out of the loop; until asfconnect succeeds, the thread
	        	        // repeats every second.
	        	        break;        
	        		}
	        		else{
	        			System.out.println("asfconnect is failed\n");
	        		}			
	    		}
	    		 
	    		try
	             {
	    			 // Waits one second between attempts; an interrupt is printed and the loop
	    			 // goes on.
	    			 Thread.sleep(1000);
	             }
	             catch (InterruptedException e)
	             {
	                    e.printStackTrace();
	             }
    		
	      }   		
    	}
    	
    }
    
    static class connectionResponseThread extends Thread {	
    	
    	public void run() {
			 // Runs on its own thread so the listener is not called on the thread that invoked the
			 // callback.
			 ServiceState state = ServiceState.ENABLED;
			 
	         listener.onCreated(provider, state);  	
    	}
    }
    
    
    static class disconnectionResponseThread extends Thread {	
		
		public void run() {   			
				 
			 ServiceState state = ServiceState.DISABLED;
			 // The provider is cleared before the listener is told.
			 provider = null;
			 listener.onDeleted(provider);					
		}
    }
    
   
    ServiceConnector()
    {
       
    }
   
    static  class StreamReader extends Thread
    {
          private InputStream is;
          private StringWriter sw;
          
          StreamReader(InputStream is)
          {
                this.is = is;
                sw = new StringWriter();
          }
          
          public void run()
          {
                try
                {
                      int c;
                      // Reads one byte at a time and writes each byte as a single char, so bytes
                      // are not decoded as multi-byte text; an IOException ends reading and keeps
                      // what was already read.
                      while ((c = is.read()) != -1)
                            sw.write(c);
                }
                catch (IOException e)
                { 
                }
          }
          
          String getResult()
          {
                return sw.toString();
          }
    } 
   
   /**
    * Connect to Service
    */
    public static void createServiceProvider(IServiceConnectEventListener l) {
        // Returns as soon as the thread starts; the result reaches the listener later through
        // onCreated or onDeleted.
        System.out.println("Java API ::createServiceProvider Entry");
        listener = l;
        
       
        System.out.println("Java API :: Before ConnectionInit ");
        Thread connection = new connectionThread();  
         
        connection.start();    
      }

    /** Disconnect from Service
    * @param p - Service Provider to be closed
    * @return status
    */  
    public static boolean deleteServiceProvider(ServiceProvider p) {
        
        // The result of asfdisconnect is not checked; the method returns true in every case, and
        // the parameter is not used.
        asfdisconnect("disconnectServiceProviderCB");	
       
        return true;
    }
    
   /** Get the Service Provider
   * @return Service Provider
   */  
   static ServiceProvider getProvider() {
        // null until connectServiceProviderCB has run, and again after a failed connect.
        return provider;
    }
   
   
   
   
   /** Called back by the native library after a disconnect request. */
   static private void disconnectServiceProviderCB(boolean val){
	   
	   
	   // Called on the thread that invoked this callback, unlike the connect path, which starts a
	   // new thread.
	   listener.onDeleted(provider);	   
   }
   
   
   /** Called back by the native library after a connect request. */
   static private void connectServiceProviderCB(boolean val){

	   
	   // A new provider is created whether val is true or false; on false the disconnection thread
	   // clears it again.
	   provider = new ServiceProviderImpl();
	 
	   if(val == true)
		   {
		   Thread connection = new connectionResponseThread();  
	         
		   connection.start();
	    
		   }
	   else 
		   {
		   	 Thread disconnection = new disconnectionResponseThread();  
	         
		   disconnection.start();
	    
		  
	
		   }
   	}
   
   
}
