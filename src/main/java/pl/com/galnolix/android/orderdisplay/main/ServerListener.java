/*
 * Callback contract through which the socket server passes each parsed order message to its
 * consumer.
 */
package pl.com.galnolix.android.orderdisplay.main;

import java.util.List;

public interface ServerListener {
	public void order( String orderNo, TOrderDisplayServer.ORDER_STATE orderState, TOrderDisplayServer.ORDER_OPERATION operation );
	public void orders( List<String> ordersSend, List<String> ordersPickup  );
}
