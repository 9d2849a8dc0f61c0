/*
 * Shows two grids of order strings, one for orders still in progress ("send") and one for finished
 * orders ("done"), and keeps them in step with a server through the ServerListener callbacks:
 * orders() replaces both lists, order() applies one change. Each grid owns an OrdersAdapter
 * wrapped around one of the activity's lists, and every change ends with notifyDataSetChanged so
 * the grid redraws. Server callbacks post their work to the UI thread, and taps on a cell move or
 * drop an order locally after a confirm dialog. reloadView copies display settings from the
 * default SharedPreferences into the cfg fields, which the callbacks and getView read later.
 */
package pl.com.galnolix.android.orderdisplay.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import pl.com.galnolix.android.orderdisplay.R;
import pl.com.galnolix.android.orderdisplay.main.ServerListener;
import pl.com.galnolix.android.orderdisplay.main.TAppOrderDisplay;
import pl.com.galnolix.android.orderdisplay.main.TOrderDisplayServer;

public class ActivityMain extends Activity implements ServerListener {

	/**
	 * Request code passed to the image picker and checked in onActivityResult to recognise its
	 * result.
	 */
	public static final int RESULT_LOAD_IMAGE = 5321;
	/**
	 * The cfg fields hold the settings read by reloadView; each resume rereads them, so changes
	 * made in the preferences screen take effect on return.
	 */
	private boolean cfgPlaySound;
	private boolean cfgBackgroundOn;
	private String cfgBackgroundMode;
	private String cfgOrderBackgroundMode;
	private int cfgHeaderFontSize;
	private int cfgOrderFontSize;
	private int cfgOrderRows;
	private GridView gridviewOrdersSend;
	private GridView gridviewOrdersDone;

	private OrdersAdapter ordersSendAdapter;
	private OrdersAdapter ordersDoneAdapter;

	/**
	 * These same list objects are handed to the adapters, which change them in place, so the
	 * adapters always see these contents.
	 */
	private List<String> listOrdersSend;
	private List<String> listOrdersDone;

	private MediaPlayer mp;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		listOrdersSend = new ArrayList<String>();
		listOrdersDone = new ArrayList<String>();

		// The state given to each adapter selects the colour its cells get in getView.
		ordersSendAdapter = new OrdersAdapter(listOrdersSend, TOrderDisplayServer.ORDER_STATE.SEND);
		ordersDoneAdapter = new OrdersAdapter(listOrdersDone, TOrderDisplayServer.ORDER_STATE.DONE);

		gridviewOrdersSend = findViewById(R.id.gv_orders_send);
		gridviewOrdersSend.setAdapter(ordersSendAdapter);

		gridviewOrdersDone = findViewById(R.id.gv_orders_done);
		gridviewOrdersDone.setAdapter(ordersDoneAdapter);

		// The order is captured when the dialog opens and found again by its text when the user
		// confirms, as a server update may change the list in between.
		gridviewOrdersSend.setOnItemClickListener((av, v, position, id) -> {
            String order = (String) ordersSendAdapter.getItem(position);
            AlertDialog.Builder alert = new AlertDialog.Builder(ActivityMain.this);
            alert.setMessage(getResources().getString(R.string.order_send_desc) + " " + order + "?");
            // Confirming moves the order: it is appended to the done list, skipped if already
            // there, then removed from the send list by its text.
            alert.setPositiveButton(R.string.order_yes, (dialog, whichButton) -> {
                ordersDoneAdapter.addOrder(order);
                ordersDoneAdapter.notifyDataSetChanged();
                ordersSendAdapter.removeOrder(order);
                ordersSendAdapter.notifyDataSetChanged();
            });
            alert.setNegativeButton(R.string.order_no, (dialog, whichButton) -> dialog.dismiss());
            alert.create().show();
        });

		gridviewOrdersDone.setOnItemClickListener((av, v, position, id) -> {
            String order = (String) ordersDoneAdapter.getItem(position);
            AlertDialog.Builder alert = new AlertDialog.Builder(ActivityMain.this);
            alert.setMessage(getResources().getString(R.string.order_done_desc) + " " + order + "?");
            // Confirming only drops the order from the done list; nothing is added elsewhere.
            alert.setPositiveButton(R.string.order_yes, (dialog, whichButton) -> {
                ordersDoneAdapter.removeOrder(order);
                ordersDoneAdapter.notifyDataSetChanged();
            });
            alert.setNegativeButton(R.string.order_no, (dialog, whichButton) -> dialog.dismiss());
            alert.create().show();
        });

		// Created once and restarted by each server callback when cfgPlaySound is set.
		mp = MediaPlayer.create(this, R.raw.item_scan_beep);

		// Must run before registering the listener, because the callbacks read cfgPlaySound and
		// getView reads cfgOrderBackgroundMode, which is null until reloadView sets it.
		reloadView();

		TAppOrderDisplay.getInstance().registerServerListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		TAppOrderDisplay.getInstance().registerServerListener(this);

		// Reapplies the settings, then scrolls to position getCount(), one past the last cell,
		// where the newest order sits, and redraws so cells pick up new font size and colours.
		runOnUiThread(() -> {
            reloadView();
            System.out.println("ordersDoneAdapter.getCount() " + ordersDoneAdapter.getCount());
            System.out.println("ordersSendAdapter.getCount() " + ordersSendAdapter.getCount());
            gridviewOrdersDone.smoothScrollToPosition(ordersDoneAdapter.getCount());
            gridviewOrdersSend.smoothScrollToPosition(ordersSendAdapter.getCount());
            ordersDoneAdapter.notifyDataSetChanged();
            ordersSendAdapter.notifyDataSetChanged();
        });
	}

	/**
	 * Reads every display setting and applies it to the views; the numeric settings are stored as
	 * strings and fall back on a bad value, e.g. prefOrderRows "abc" gives 2 columns. Listeners
	 * set here replace those from earlier calls.
	 */
	private void reloadView() {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		String backgroundGfx = sharedPref.getString("prefBackgroundGfx", null);
		cfgPlaySound = sharedPref.getBoolean("prefOtherSound", false);
		cfgBackgroundOn = sharedPref.getBoolean("prefBackgroundOn", true);
		cfgBackgroundMode = sharedPref.getString("prefBackgroundMode", "fullscreen");
		cfgOrderBackgroundMode = sharedPref.getString("prefOrderBackgroundMode", "filled");
		cfgHeaderFontSize = parseInt(sharedPref.getString("prefHeaderFontSize", "35"), 35);
		cfgOrderFontSize = parseInt(sharedPref.getString("prefOrderFontSize", "35"), 35);
		cfgOrderRows = parseInt(sharedPref.getString("prefOrderRows", "2"), 2);

		ImageView imageView = findViewById(R.id.imageView);
		// Returning true marks the long press as handled, so the plain click listener below does
		// not also open the picker.
		imageView.setOnLongClickListener(v -> {
            Intent myIntent = new Intent(getApplicationContext(), ActivityPreferences.class);
            startActivity(myIntent);
            return true;
        });
		imageView.setOnClickListener(v -> {
            Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            startActivityForResult(i, RESULT_LOAD_IMAGE);
        });
		LinearLayout layoutOrdersSendHeader = findViewById(R.id.lt_orders_send_header);
		layoutOrdersSendHeader.setOnClickListener(v -> {
            Intent myIntent = new Intent(getApplicationContext(), ActivityPreferences.class);
            startActivity(myIntent);
        });

		LinearLayout layoutOrdersDoneHeader = findViewById(R.id.lt_orders_done_header);
		layoutOrdersDoneHeader.setOnClickListener(v -> {
            Intent myIntent = new Intent(getApplicationContext(), ActivityPreferences.class);
            startActivity(myIntent);
        });

		// With no saved picture path nothing is changed; "fullscreen" puts the picture behind the
		// whole main layout and clears the image view, any other mode shows it in the image view,
		// cropped to fill.
		if (backgroundGfx != null) {
			if (cfgBackgroundMode.equals("fullscreen")) {
				LinearLayout ltView = findViewById(R.id.lt_main);
				Bitmap bitmap = BitmapFactory.decodeFile(backgroundGfx);
				ltView.setBackgroundDrawable(new BitmapDrawable(bitmap));
				imageView.setImageBitmap(null);
			} else {
				imageView.setImageBitmap(BitmapFactory.decodeFile(backgroundGfx));
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			}
		}

		LinearLayout ltGfx = findViewById(R.id.lt_graphic);
		LinearLayout ltMain = findViewById(R.id.lt_main);

		// Hiding the graphic panel also lowers the main layout's weight sum by one, from 3 to 2.
		if (!cfgBackgroundOn) {
			ltGfx.setVisibility(View.GONE);
			ltMain.setWeightSum(2);
		} else {
			ltGfx.setVisibility(View.VISIBLE);
			ltMain.setWeightSum(3);
		}

		TextView headerSend = findViewById(R.id.tv_orders_send_header);
		headerSend.setTextSize(cfgHeaderFontSize);

		TextView headerDone = findViewById(R.id.tv_orders_done_header);
		headerDone.setTextSize(cfgHeaderFontSize);

		// The prefOrderRows value sets the column count of both grids; these are the same views
		// held in the fields.
		GridView gvOrdersSend = findViewById(R.id.gv_orders_send);
		gvOrdersSend.setNumColumns(cfgOrderRows);

		GridView gvOrdersDone = findViewById(R.id.gv_orders_done);
		gvOrdersDone.setNumColumns(cfgOrderRows);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only a successful pick from this activity's own request with result data is handled; the
		// picked content URI is resolved to a file path through the MediaStore DATA column.
		if (requestCode == RESULT_LOAD_IMAGE && resultCode == RESULT_OK && null != data) {
			Uri selectedImage = data.getData();
			String[] filePathColumn = { MediaStore.Images.Media.DATA };

			Cursor cursor = getContentResolver().query(selectedImage,
					filePathColumn, null, null, null);
			String picturePath = null;
			if (cursor.moveToFirst()) {
				int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
				if (columnIndex != -1) picturePath = cursor.getString(columnIndex);
			}
			cursor.close();
			// A picture with no path to read leaves the background unchanged, as a cancelled pick does.
			if (picturePath == null) return;
			ImageView imageView = findViewById(R.id.imageView);

			// Applies the picture with the same two modes as reloadView.
			if (cfgBackgroundMode.equals("fullscreen")) {
				LinearLayout ltView = findViewById(R.id.lt_main);
				Bitmap bitmap = BitmapFactory.decodeFile(picturePath);
				ltView.setBackgroundDrawable(new BitmapDrawable(bitmap));
				imageView.setImageBitmap(null);
			} else {
				imageView.setImageBitmap(BitmapFactory.decodeFile(picturePath));
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			}

			SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			SharedPreferences.Editor editor = sharedPref.edit();

			// Stored so that reloadView, which runs on every resume, shows this picture again.
			editor.putString("prefBackgroundGfx", picturePath);
			editor.commit();
		}

	}


	/**
	 * Back asks before ending the whole process with System.exit. The method returns true for
	 * every key code, so no key press reaches the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setMessage(R.string.app_closeQuestion);
			alert.setPositiveButton(R.string.app_closeQuestion_yes,
                    (dialog, whichButton) -> {
                        dialog.dismiss();
                        System.exit(0);
                    });
			alert.setNegativeButton(R.string.app_closeQuestion_no,
                    (dialog, whichButton) -> dialog.dismiss());
			alert.create().show();
		}
		return true;
	}

	/**
	 * A full snapshot from the server: both lists are cleared before refilling, and addOrder drops
	 * repeats, so ["12","12","13"] shows two cells. The sound plays once per snapshot.
	 */
	@Override
	public void orders(final List<String> ordersSend, final List<String> ordersDone) {
		runOnUiThread(() -> {
            ordersSendAdapter.removeAllPosition();
            ordersDoneAdapter.removeAllPosition();

            for (String o : ordersSend) {
                ordersSendAdapter.addOrder(o);
            }
            for (String o : ordersDone) {
                ordersDoneAdapter.addOrder(o);
            }
            gridviewOrdersSend.smoothScrollToPosition(ordersSendAdapter.getCount());
            gridviewOrdersDone.smoothScrollToPosition(ordersDoneAdapter.getCount());

            ordersDoneAdapter.notifyDataSetChanged();
            ordersSendAdapter.notifyDataSetChanged();

            if (cfgPlaySound) mp.start();
        });
	}

	/**
	 * One change from the server: DELETE removes the text from both grids; MODIFY with SEND
	 * appends it to the send grid; MODIFY with DONE moves it from send to done. Any other
	 * operation changes no list but still scrolls, redraws and plays the sound.
	 */
	@Override
	public void order(String orderText, TOrderDisplayServer.ORDER_STATE state, TOrderDisplayServer.ORDER_OPERATION operation) {
		runOnUiThread(() -> {
            if (operation == TOrderDisplayServer.ORDER_OPERATION.DELETE) {
                ordersSendAdapter.removeOrder(orderText);
                ordersDoneAdapter.removeOrder(orderText);
            }
            if (operation == TOrderDisplayServer.ORDER_OPERATION.MODIFY) {
                if (state == TOrderDisplayServer.ORDER_STATE.SEND) ordersSendAdapter.addOrder(orderText);
                if (state == TOrderDisplayServer.ORDER_STATE.DONE) {
                    ordersSendAdapter.removeOrder(orderText);
                    ordersDoneAdapter.addOrder(orderText);
                }
            }

            gridviewOrdersSend.smoothScrollToPosition(ordersSendAdapter.getCount());
            gridviewOrdersDone.smoothScrollToPosition(ordersDoneAdapter.getCount());
            ordersDoneAdapter.notifyDataSetChanged();
            ordersSendAdapter.notifyDataSetChanged();

            if (cfgPlaySound) mp.start();
        });
	}

	/**
	 * Falls back on the default for null, text that is not a whole number, or a value outside int
	 * range, e.g. "35px" gives 35; negative numbers are returned unchanged.
	 */
	private int parseInt(String s, int defaultValue) {
		try {
			return Integer.parseInt(s);
		} catch (RuntimeException e) {
			return defaultValue;
		}
	}

	/**
	 * Adapter over a list it shares with the activity; the state decides whether its cells use the
	 * done or send colour.
	 */
	public class OrdersAdapter extends BaseAdapter {
		private List<String> orders;
		private TOrderDisplayServer.ORDER_STATE state;

		public OrdersAdapter(List<String> _orders, TOrderDisplayServer.ORDER_STATE _state) {
			this.orders = _orders;
			this.state = _state;

		}

		@Override
		public int getCount() {
			return this.orders.size();
		}

		@Override
		public Object getItem(int position) {
			return this.orders.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every item id is 0.
			return 0;
		}

		/**
		 * Returns the index of the first entry equal to the given text, or -1 when none matches,
		 * e.g. "13" in ["12","13"] gives 1.
		 */
		public int getPosition(String order) {
			if (orders.size() == 0)
				return -1;
			for (int p = 0; p < orders.size(); p++) {
				if (orders.get(p).equals(order))
					return p;
			}
			return -1;
		}

		public void removePosition(int position) {
			orders.remove(position);
		}

		public void removeAllPosition() {
			orders.clear();
		}

		/**
		 * Appends at the end only when the text is not yet present, so the list holds no repeats
		 * and the newest order is last.
		 */
		public void addOrder(String order) {
			if (getPosition(order) == -1) {
				orders.add(order);
			}
		}

		/**
		 * Removes the first entry equal to the text; an absent text leaves the list unchanged.
		 */
		public void removeOrder(String order) {
			orders.remove(order);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new cell is inflated for every position instead of reusing convertView, so font
			// size and colours always come from the current cfg fields.
			View view = getLayoutInflater().inflate(R.layout.view_order, parent, false);
			String order = orders.get(position);

			TextView orderView = view.findViewById(R.id.tv_order);

			orderView.setText(order);
			orderView.setTextSize(cfgOrderFontSize);

			// "filled" colours the cell background; any other mode colours the text instead.
			if (cfgOrderBackgroundMode.equals("filled")) {
				if (this.state == TOrderDisplayServer.ORDER_STATE.DONE) {
					orderView.setBackgroundColor(getResources().getColor(
							R.color.colorOrderDone));
				} else if (this.state == TOrderDisplayServer.ORDER_STATE.SEND) {
					orderView.setBackgroundColor(getResources().getColor(
							R.color.colorOrderSend));
				}
			} else {
				if (this.state == TOrderDisplayServer.ORDER_STATE.DONE) {
					orderView.setTextColor(getResources().getColor(
							R.color.colorOrderDone));
				} else if (this.state == TOrderDisplayServer.ORDER_STATE.SEND) {
					orderView.setTextColor(getResources().getColor(
							R.color.colorOrderSend));
				}
			}

			return view;
		}
	}

}
