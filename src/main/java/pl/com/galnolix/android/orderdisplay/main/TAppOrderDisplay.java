/*
 * Holds the application-wide order server. onCreate stores the instance in a static field and
 * starts a server on the port taken from the default preferences. The other methods replace or
 * stop that server, or forward listener registration to it.
 */
package pl.com.galnolix.android.orderdisplay.main;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class TAppOrderDisplay extends Application {


	private TOrderDisplayServer serverKitchen = null;
	private static TAppOrderDisplay app;
	
	
	public static TAppOrderDisplay getInstance() {
		return app;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		app = this;
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences( getApplicationContext() );
		
		serverKitchen = new TOrderDisplayServer();
		// The port preference is kept as a string, so it is parsed here; with nothing stored, port
		// 5000 is used.
		serverKitchen.startServer( Integer.parseInt( sharedPref.getString("prefServerPort", "5000") ));
	}
	
	public void dispose(){
		stopServer();
	}
	
	public void startServer(  int port ){
		// The old server is stopped first so its listening socket is closed before the new one
		// tries to bind.
		if( serverKitchen != null ){
			serverKitchen.stopServer();
			serverKitchen = null;
		}
		serverKitchen = new TOrderDisplayServer();
		serverKitchen.startServer( port );
	}
	
	public void stopServer(){
		if( serverKitchen != null ){
			serverKitchen.stopServer();
			serverKitchen = null;
		}
	}
	
	public void registerServerListener( ServerListener listener ){
		serverKitchen.registerServerListener( listener );
	}
}
