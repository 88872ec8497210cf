/*
 * Keeps one TCP connection from the app to a fixed server and relays traffic both ways through
 * broadcasts limited to this package. onStartCommand starts a connectSocket thread. Its run method
 * reads lines from the server and broadcasts each one. When the link drops, it schedules a Timer
 * whose task calls reconect, which broadcasts the offline state and calls run again. Bound clients
 * reach the instance through LocalBinder and call sendMessage or sendMessagewithoutcache, which
 * write to the shared out writer on their own threads and treat a null or failed out as offline.
 */
package com.example.printer;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Timer;
import java.util.TimerTask;

public class TCPService extends Service {

	public static final String SERVERIP = "pos-server.example";
	public static final int SERVERPORT = 2221;
	private BufferedReader in;
	/**
	 * Shared by the sender threads and the connect thread. If it is null, or its checkError
	 * reports a failure, the senders take the offline path. The reconnect task sets it back to
	 * null before each attempt.
	 */
	PrintWriter out ;
	
	 InetAddress serverAddr;
	 Socket socket;
	 Timer timer;
	/**
	 * Keeps the read loop running; onDestroy clears it, and the finally block in run checks it to
	 * choose between stopping and scheduling a reconnect.
	 */
	private boolean mRun = false;
	/**
	 * Set by onDestroy so that a connection opened afterwards starts with mRun false.
	 */
	private boolean destroyed = false;
	  private final IBinder myBinder = new LocalBinder();
   

	  /**
	   * Returned from onBind; a bound client calls getService to reach this instance and its send
	   * methods directly.
	   */
	  public class LocalBinder extends Binder {
	  public TCPService getService() {
	    return TCPService.this;
	  }
	}
    @Override
    public IBinder onBind(Intent intent) {
	  return myBinder;
    }
    
    
    @Override
	public void onCreate() {
		
    	super.onCreate();
    	
	}
    public void IsBoundable(){
	}


	/**
	 * Sends one command on a new thread. When offline, it queues certain commands or reports the
	 * offline state by broadcast. Commands containing ADDBELEG, ADDKUNDENBELEG, JOURNALLOGIN,
	 * JOURNALLOGOUT or ADDSPLITSTEUER are appended to the "cachedaddbeleg" preference in both the
	 * online and the offline path.
	 */
	public void sendMessage(final String tosend){
		
    	  Thread thread = new Thread(new Runnable() {
    	        @Override
    	        public void run() {
    	    	  // Holding the service's lock makes each read-append-save of the cache finish
    	    	  // before another sendMessage thread starts its own, so no appended entry is lost
    	    	  // to an interleaved save.
    	    	  synchronized (TCPService.this) {
    	        	try{
    	    				String message = tosend;
    	    				// Removes quotes and semicolons; for example "ADDBELEG;12'3" becomes
    	    				// "ADDBELEG123", which stays one cache entry.
    	    				message=message.replace("'", "");
    	    				message=message.replace(";", "");
    	    				functions funk = new functions();
    	    			
    	    				 
    	    				  
    	    				System.out.println("Message zum senden: "+message);
    	    			 	// PrintWriter swallows IO exceptions, and checkError flushes and
    	    			 	// returns true once any earlier write failed, so a dropped link is
    	    			 	// noticed on the next send.
    	    			 	if( (out == null) || (out.checkError()) ){
    	    					System.out.println("Offline also cachen "+message);
    	    					// The checks run in order and the first match wins. GETLASTDRIVES
    	    					// gets a GETLASTDRIVESoffline broadcast instead of being cached. A
    	    					// command matching none of them is dropped after a CLIENTOFFLINE
    	    					// broadcast.
    	    					if(message.contains("ADDBELEG")){
    	    			 			System.out.println("ADDBELEG commando abspeichern und bei reconnect erneut senden");
    	    			 			String dassende = functions.getprefs("cachedaddbeleg", TCPService.this);
    	    						// Entries are stored back to back, each ended by ';'; for
    	    						// example, stored "A;" plus message "B" saves "A;B;".
    	    						dassende = dassende+message+";";
    	    						funk.savetoprefs("cachedaddbeleg", dassende, TCPService.this);
    	    			 		}else if(message.contains("GETLASTDRIVES")){
    	    			 			System.out.println("Wir sind offline **********************");
    	    			 			Intent broadcast = new Intent();
    	    			 			broadcast.setAction("com.example.printer.TCPbroadcast");
    	    			 				broadcast.putExtra("tcpmessage", "GETLASTDRIVESoffline");
    	    			 				broadcast.setPackage(getPackageName());
    	    							sendBroadcast(broadcast);	
    	    			 			
    	    			 		}else if (message.contains("ADDKUNDENBELEG")){
    	    			 			 
    	    			 			System.out.println("ADDKUNDENBELEG commando abspeichern und bei reconnect erneut senden");
    	    			 			String dassende = functions.getprefs("cachedaddbeleg", TCPService.this);
    	    						dassende = dassende+message+";";
    	    						funk.savetoprefs("cachedaddbeleg", dassende, TCPService.this);
    	    			 		}else if (message.contains("JOURNALLOGOUT")){
    	    			 			System.out.println("JOURNALLOGOUT commando abspeichern und bei reconnect erneut senden");
    	    			 			String dassende = functions.getprefs("cachedaddbeleg", TCPService.this);
    	    						dassende = dassende+message+";";
    	    						funk.savetoprefs("cachedaddbeleg", dassende, TCPService.this);
    	    			 		}else if (message.contains("ADDSPLITSTEUER")){
    	    			 			System.out.println("ADDSPLITSTEUER commando abspeichern und bei reconnect erneut senden");
    	    			 			String dassende = functions.getprefs("cachedaddbeleg", TCPService.this);
    	    						dassende = dassende+message+";";
    	    						funk.savetoprefs("cachedaddbeleg", dassende, TCPService.this);
    	    			 		}else if (message.contains("JOURNALLOGIN")){
    	    			 			System.out.println("JOURNALLOGIN commando abspeichern und bei reconnect erneut senden");
    	    			 			String dassende = functions.getprefs("cachedaddbeleg", TCPService.this);
    	    						dassende = dassende+message+";";
    	    						funk.savetoprefs("cachedaddbeleg", dassende, TCPService.this);
    	    			 		}else if (message.contains("ADDSPLITSTEUER")){
    	    			 			System.out.println("ADDSPLITSTEUER commando abspeichern und bei reconnect erneut senden");
    	    			 			String dassende = functions.getprefs("cachedaddbeleg", TCPService.this);
    	    						dassende = dassende+message+";";
    	    						funk.savetoprefs("cachedaddbeleg", dassende, TCPService.this);
    	    			 		}else{
    	    			 			Intent broadcast = new Intent();
    	    						 broadcast.setAction("com.example.printer.TCPbroadcast");
    	    							 broadcast.putExtra("tcpmessage", "CLIENTOFFLINE");
    	    							 broadcast.setPackage(getPackageName());
    	    							 sendBroadcast(broadcast);						 
    	    			 		}
    	    			 		
    	    	             }else{
		    	            	System.out.println("in sendMessage "+message+" hier ende");
		    	            	// Belegbefehle auch online zwischenspeichern
		    	            	if(message.contains("ADDBELEG") || message.contains("ADDKUNDENBELEG")
		    	            			|| message.contains("JOURNALLOGIN") || message.contains("JOURNALLOGOUT")
		    	            			|| message.contains("ADDSPLITSTEUER")){
		    	            		// The entry is cached before the write, so it is stored even
		    	            		// if the write then fails.
		    	            		String dassende = functions.getprefs("cachedaddbeleg", TCPService.this);
		    	            		dassende = dassende+message+";";
		    	            		funk.savetoprefs("cachedaddbeleg", dassende, TCPService.this);
		    	            	}
		        	 			try{
		        	 				out.println(message);
		        	 			}catch(Exception dd){
		        	 				System.out.println(dd.toString());
		        	 			}
		    	 				out.flush();
    	    	             }
    	    			
    					
    	        	}catch(Exception dd){
    	        		
    	        		// Reached when the first attempt threw. The command is cleaned and checked
    	        		// again without looking at out, so the five cached command types are still
    	        		// queued and GETLASTDRIVES still gets its offline broadcast. Any other
    	        		// command is dropped with no broadcast.
    	        		try{
    	    				String message = tosend.replace("'", "").replace(";", "");
    	    				
    	    			
    	    			 		// Stripped as in the first path, since ";" separates the cache's entries.
    	    			 		if(message.contains("ADDBELEG")){
    	    			 			System.out.println("ADDBELEG commando abspeichern und bei reconnect erneut senden");
    	    			 			functions funk = new functions();
    	    			 			String dassende = functions.getprefs("cachedaddbeleg", TCPService.this);
    	    						dassende = dassende+message+";";
    	    						funk.savetoprefs("cachedaddbeleg", dassende, TCPService.this);
    	    			 		}else if(message.contains("GETLASTDRIVES")){
    	    			 			System.out.println("Wir sind offline **********************");
    	    			 			Intent broadcast = new Intent();
    	    			 			broadcast.setAction("com.example.printer.TCPbroadcast");
    	    			 				broadcast.putExtra("tcpmessage", "GETLASTDRIVESoffline");
    	    			 				broadcast.setPackage(getPackageName());
    	    							sendBroadcast(broadcast);	
    	    			 			
    	    			 		}else if (message.contains("ADDKUNDENBELEG")){
    	    			 			System.out.println("ADDKUNDENBELEG commando abspeichern und bei reconnect erneut senden");
    	    			 			functions funk = new functions();
    	    			 			String dassende = functions.getprefs("cachedaddbeleg", TCPService.this);
    	    						dassende = dassende+message+";";
    	    						funk.savetoprefs("cachedaddbeleg", dassende, TCPService.this);
    	    			 		}else if (message.contains("JOURNALLOGOUT")){
    	    			 			System.out.println("JOURNALLOGOUT commando abspeichern und bei reconnect erneut senden");
    	    			 			functions funk = new functions();
    	    			 			String dassende = functions.getprefs("cachedaddbeleg", TCPService.this);
    	    						dassende = dassende+message+";";
    	    						funk.savetoprefs("cachedaddbeleg", dassende, TCPService.this);
    	    			 		}else if (message.contains("JOURNALLOGIN")){
    	    			 			functions funk = new functions();
    	    			 			System.out.println("JOURNALLOGIN commando abspeichern und bei reconnect erneut senden");
    	    			 			String dassende = functions.getprefs("cachedaddbeleg", TCPService.this);
    	    						dassende = dassende+message+";";
    	    						funk.savetoprefs("cachedaddbeleg", dassende, TCPService.this);
    	    			 		}else if (message.contains("ADDSPLITSTEUER")){
    	    			 			System.out.println("ADDSPLITSTEUER commando abspeichern und bei reconnect erneut senden");
    	    			 			functions funk = new functions();
    	    			 			String dassende = functions.getprefs("cachedaddbeleg", TCPService.this);
    	    						dassende = dassende+message+";";
    	    						funk.savetoprefs("cachedaddbeleg", dassende, TCPService.this);
    	    			 		}
	    	    			
    	    	         
    	    		
    	        	}catch(Exception tt){
    	        		System.out.println("ERROR in TCP class: "+tt.toString());
    	        	}	
    	        		
    	        		
    	        }
    	    	  }
    	        }});
              thread.start();
        
      }
    @Override
 	public int onStartCommand(Intent intent, int flags, int startId) {
 		super.onStartCommand(intent, flags, startId);
 		
          System.out.println("I am in on start - TCP Service");
        
     
               Runnable connect = new connectSocket();
               new Thread(connect).start();
               
           

  
 		
 		return START_STICKY;
 	}
      /**
       * The first attempt runs on its own thread and later ones on the reconnect Timer's thread,
       * since reconect calls run directly; run blocks in the read loop until the link ends.
       */
      class connectSocket implements Runnable{
	 
    	 //im Error Modus soll der Socket neu gestartet werden
    	  public void reconect(){
    		  
    		  
    		  // Cancelling the timer first ends its two-second repeats, so each failure leads to
    		  // one attempt; a further failure inside run schedules a fresh timer. A task may
    		  // cancel its own Timer, and the running task still completes.
    		  try{
    			  System.out.println("IN TIMER");
    			  timer.cancel();
    				
    			  }catch(Exception aa){
    				  System.out.println("Fehler beim Timerabbruch");
    			  }
    			  try{
    	    			Intent broadcast = new Intent();
    	 				broadcast.setAction("com.example.printer.TCPbroadcast");
    	 					broadcast.putExtra("tcpmessage", "noconnect");
    	 					broadcast.setPackage(getPackageName());
    	 					sendBroadcast(broadcast);
    	 					}catch(Exception aa){
    	 						System.out.println("failed to send broadcast 1 : "+aa.toString());
    	 			
    					}
    				try{
    					Intent broadcast = new Intent();
   	 					broadcast.setAction("com.example.printer.TCPbroadcast");
   	 						broadcast.putExtra("tcpmessage", "CLIENTOFFLINE");
   	 						broadcast.setPackage(getPackageName());
   	 						sendBroadcast(broadcast);
   	 					}catch(Exception aa){
   	 						System.out.println("failed to send broadcast 2 : "+aa.toString());
    					}
    					// Runs on the cancelled Timer's thread, which the read loop then occupies
    					// until the connection ends.
    					run();
    	  }

    	  
     	 @Override
     	 public void run() {
     		 try{
    		 
     			// A failure to resolve the host or open the socket jumps to the outer catch, which
     			// schedules the retry timer.
     			serverAddr = InetAddress.getByName(SERVERIP);

          System.out.println("TCP Client C: Connecting...");
 	
 					socket = new Socket(serverAddr, SERVERPORT);
 				 try{
 					
 					// A connection that comes up after onDestroy reads nothing and ends.
 					mRun=!destroyed;
 					 
 					// Autoflush is on, so each println from the send methods is flushed to the
 					// socket at once.
 					out = new PrintWriter(new BufferedWriter(
                              new OutputStreamWriter(socket.getOutputStream())),
                              true);
 					
 				
           
       
          in = new BufferedReader(new InputStreamReader(socket
      			.getInputStream()));
         
            while (mRun) {
           
               
              
              
                      // readLine returns null when the server closes the stream; that ends the loop.
                      String serverMessage = in.readLine();

                     if (serverMessage != null) {

                          
                            try{
                               
                                	// A line equal to "Connected" also produces CLIENTONLINE, sent
                                	// ahead of the usual broadcast of the raw line.
                                	if(serverMessage.equals("Connected")){
                                    Intent broadcast = new Intent();
                 				broadcast.setAction("com.example.printer.TCPbroadcast");
                 					broadcast.putExtra("tcpmessage", "CLIENTONLINE");
                 					broadcast.setPackage(getPackageName());
                 					sendBroadcast(broadcast);    
                    		 }
                          
                            }catch(Exception ee){
                            	System.out.println("Fehler bei Listview: "+ee.toString());
                            }

                            // Every non-null line, "Connected" included, is broadcast unchanged in
                            // the tcpmessage extra.
                            Intent broadcast = new Intent();
             				broadcast.setAction("com.example.printer.TCPbroadcast");
             					broadcast.putExtra("tcpmessage", serverMessage);
             					broadcast.setPackage(getPackageName());
             					sendBroadcast(broadcast);
                   
                    } else {
                        break;
                    }
                   
                    
                    Log.d("NULL",
                               "########TCP Server gibt jetzt NULL retour########");
                      
  }

  
                                      
     			}catch(Exception dd){
     				System.out.println("Sollte ich hier die message auch cachen? TCP S: Error " + dd.toString());
     				
     			}
                finally {
                      // Runs after a break, an exception or a cleared mRun ends the loop; the old
                      // timer is cancelled and the socket closed before any new timer is made.
                      System.out.println("S: Error - socket.close() TIMER start");
              try{
              timer.cancel();
              }catch(Exception dd){
              System.out.println("Fehler beim Timerabbruch: "+dd.toString());
              }
              socket.close();
              // onDestroy cleared mRun: a destroyed service schedules no reconnect.
              if (!mRun) {
                  return;
              }
             // Cleared here and set again by the next run once its socket exists.
             mRun=false;
           
          
            // The first attempt comes after one second; the task would repeat every two seconds,
            // but reconect cancels this timer as its first step.
            timer = new Timer();
   		    timer.scheduleAtFixedRate(new TimerTask() {
   			@Override
   			public void run() {
   				out=null;
   				reconect();
   				
   				}
   		      }, 1000, 2000);
                }
     		}catch(Exception cc){
     			// Reached when resolving, connecting or closing the socket throws; the same
     			// one-second retry timer is scheduled.
     			System.out.println("TCP C: Error TIMER start: " + cc.toString());
     			try{
    				timer.cancel();
    				}catch(Exception tt){
    				System.out.println("Fehler beim Timerabbruch: "+tt.toString());
    				}
    				try{
    				 timer = new Timer();
 		    		    timer.scheduleAtFixedRate(new TimerTask() {
 		    			@Override
 		    			public void run() {
 		    				out=null;
 		    				reconect();
 		    					}
 		    		      }, 1000, 2000);
 		    		    }catch(Exception hh){}

     		}
           }
     	}
    
    /**
     * Clearing the flags comes before closing the socket, because the close makes the blocked
     * readLine throw and the finally block in run must then see mRun false to stop without
     * reconnecting. Each close has its own try, so a field that was never set does not stop the
     * rest from closing.
     */
    @Override
	public void onDestroy() {
		super.onDestroy();
		
		try{
		mRun = false;
		destroyed = true;
	}catch(Exception dd){
		System.out.println("MRun: "+dd.toString());
	}
		try{
		       socket.close();
	}catch(Exception dd){
		System.out.println("Socket: "+dd.toString());
	}

		try{
			  out.close();
		}catch(Exception dd){
			System.out.println("OUT: "+dd.toString());
		}
		try{
			 in.close();
	}catch(Exception dd){
		System.out.println("IN: "+dd.toString());
	}
		try{
			timer.cancel();
			}catch(Exception cc){
			System.out.println("Fehler beim Timerabbruch: "+cc.toString());
			}
	}
    

    
    /**
     * Writes a cleaned command on a new thread without taking the lock or touching the cache; when
     * out is null or failed, the command is dropped with no broadcast.
     */
    public void sendMessagewithoutcache(final String tosend){
		
  	  Thread thread = new Thread(new Runnable() {
  	        @Override
  	        public void run() {
  	    	
  	        	try{
  	    				String message = tosend;
  	    				message=message.replace("'", "");
  	    				message=message.replace(";", "");
  	    			
  	    				
  	    				System.out.println("send ohne cache: "+message);
  	    			 	if( (out == null) || (out.checkError()) ){
  	    	    			 		
  	    	             }else{
  		        	 			try{
  		        	 				out.println(message);
  		        	 			}catch(Exception dd){
  		        	 				System.out.println(dd.toString());
  		        	 			}
  		    	 				out.flush();
  	    	             }
  	    			
  					
  	        	}catch(Exception dd){
  	        		
  	        }	
  	        
  	        			
  	        			
  	          }});
               thread.start();
      }
}
