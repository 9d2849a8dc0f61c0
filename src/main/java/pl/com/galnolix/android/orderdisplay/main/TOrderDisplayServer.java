/*
 * Runs a TCP server on a background thread that accepts connections and gives each client its own
 * thread. Each client sends one JSON object per line, which is parsed and handed to the registered
 * ServerListener. Type remoteControl carries two lists of order numbers, and kitchenServer carries
 * one order with a state and an operation. The shared fields are volatile because stopServer and
 * registerServerListener run on other threads than the loops that read them.
 */
package pl.com.galnolix.android.orderdisplay.main;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class TOrderDisplayServer {

	volatile ServerListener listener;
	/**
	 * Checked by the accept loop and by every client loop before each pass; stopServer clears it.
	 */
	volatile boolean serverOn = true;
	volatile ServerSocket serverSocket;
	Thread serverThread = null;
	
	public TOrderDisplayServer(){
		this.listener = null;
	}

	public enum ORDER_STATE{DONE, SEND};
	public enum ORDER_OPERATION{MODIFY, DELETE};
	
	public void startServer(  final int _port ){
		serverThread = new Thread() {
			public void run() {
				try { 
					serverSocket = new ServerSocket( _port );
										
					// accept() blocks, so clearing serverOn alone does not end this loop; closing
					// the socket makes accept throw into the catch below.
					while( serverOn ){
						Socket socket = serverSocket.accept();
						System.out.println("Client accepted " + socket.getLocalAddress().toString() );
						ClientServiceThread cliThread  = new ClientServiceThread( socket );
						new Thread(cliThread).start();
					}
				}
				catch (Exception e){
					e.printStackTrace();
				}
				finally {
				    try {
				        if (serverSocket != null ) serverSocket.close();
				    } 
				    catch (IOException e) {
				        e.printStackTrace();
				    }
				}
			}
		};
		serverThread.start();
    }
	
	public void stopServer(){
		serverOn = false;
		// Closing the socket ends the blocked accept() and frees the port at once.
		try {
			if (serverSocket != null ) serverSocket.close();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}

	class ClientServiceThread implements Runnable {   
		private boolean terminate = false;
		private Socket clientSocket;

		public ClientServiceThread(Socket clientSocket) {
			this.clientSocket = clientSocket;
		}
		    
		public void run() {
			BufferedReader reader = null;
		    try {				    	
		    	reader = new BufferedReader( new InputStreamReader( clientSocket.getInputStream(),"UTF8" ) );
		        // A client thread keeps reading lines until the peer closes, sends an empty line,
		        // or the server is stopped.
		        while ( serverOn && !terminate ) {
		        	if( !clientSocket.isClosed() ){
						String message = reader.readLine();
						if( message != null && message.length() != 0 ){
							JSONTokener tokenerServerKitchen = new JSONTokener( message );
							JSONObject objectServerKitchen = new JSONObject( tokenerServerKitchen );

							System.out.println( "ClientServiceThread " + objectServerKitchen.toString()	);
							
							// Errors in one message are caught here, so a missing field or an
							// unknown enum name drops only that line. Malformed JSON, thrown by
							// the JSONObject constructor above, escapes to the outer catch and
							// closes the connection instead.
							try {
								String typeServerKitchen = objectServerKitchen.getString("type");

								if( typeServerKitchen.equals("remoteControl") ){		
									List<String> ordersSend = new ArrayList<String>();
									List<String> ordersPickup = new ArrayList<String>();
									
									// optJSONArray returns null when the key is absent, so a
									// missing list gives an empty list rather than an error. For
									// example, {"type":"remoteControl","ordersSend":["12"]} yields
									// ordersSend [12] and an empty ordersPickup.
									JSONArray orders = objectServerKitchen.optJSONArray("ordersSend");	
									if( orders != null ) {
										for( int i = 0; i < orders.length(); i++ ){
											ordersSend.add( orders.getString(i) );
										}
									}

									orders = objectServerKitchen.optJSONArray("ordersPickup");	
									if( orders != null ) {
										for( int i = 0; i < orders.length(); i++ ){
											ordersPickup.add( orders.getString(i) );
										}
									}

									listener.orders( ordersSend, ordersPickup );
								}	
								
								if( typeServerKitchen.equals("kitchenServer") ){
									String orderNo = objectServerKitchen.getString("orderNo");
									// valueOf needs the exact constant name, such as DONE or SEND;
									// any other text throws and the message is dropped.
									ORDER_STATE orderState = ORDER_STATE.valueOf( objectServerKitchen.getString("state") );
									ORDER_OPERATION operation = ORDER_OPERATION.valueOf(objectServerKitchen.getString("operation"));
									
									listener.order(orderNo, orderState, operation );					
								}			
							}
							catch(Exception ex){
								ex.printStackTrace();
							}
						}
						else{
							// readLine returns null at end of stream; that, or an empty line, ends
							// this client.
							terminate = true;
						}
		        	}
		        	else {
		        		terminate = true;
		        	}
		        }
		    } 
		    catch (Exception e) {
		    	e.printStackTrace();
		    }
		    finally{
		    	try{
		    		// reader stays null when the input stream could not be opened
		    		if( reader != null ) reader.close();
			    	clientSocket.close();
		    	}
		    	catch( IOException ex ){
		    		ex.printStackTrace();
		    	}
		    }
		}
	}
	
	/**
	 * Replaces any earlier listener; client threads read the field each time they dispatch a
	 * message.
	 */
	public void registerServerListener( ServerListener listener ){
		this.listener = listener;
	}
}
