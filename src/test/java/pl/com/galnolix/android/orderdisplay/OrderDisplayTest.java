/*
 * Runs the display end to end: each test sets up ActivityMain under Robolectric, writes JSON lines
 * to the order server over a loopback socket, then idles the main looper until the items of both
 * grids match an expected list text. The helpers connect, send and await carry that path, and
 * sendOrders joins them for the common case of filling one grid. Preference changes are made while
 * the activity is paused, and the activity is then resumed. The server is stopped after each test,
 * because the next test's application binds port 5000 again.
 */
package pl.com.galnolix.android.orderdisplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import pl.com.galnolix.android.orderdisplay.activities.ActivityMain;
import pl.com.galnolix.android.orderdisplay.activities.ActivityPreferences;
import pl.com.galnolix.android.orderdisplay.main.TAppOrderDisplay;

/**
 * The app as the manifest starts it: TAppOrderDisplay with its order server on port 5000, and
 * ActivityMain taking the lines sent to it through a real socket.
 */
@RunWith(RobolectricTestRunner.class)
public class OrderDisplayTest {

	/**
	 * Kept so that tests can pause and resume the same activity.
	 */
	private ActivityController<ActivityMain> controller;
	private ActivityMain activity;
	private GridView gridSend;
	private GridView gridDone;
	private SharedPreferences sharedPref;
	/**
	 * Set by the create listener to the shadow of the most recently created media player, so tests
	 * can read the beep's state.
	 */
	private ShadowMediaPlayer beep;

	@Before
	public void start() {
		// Must come before setup, so that the player the activity creates finds media info for the
		// beep resource.
		StartOrderDisplay.addBeepMediaInfo();
		// Registered before setup so that the activity's own player is the one captured.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> beep = shadow);
		controller = Robolectric.buildActivity(ActivityMain.class).setup();
		activity = controller.get();
		gridSend = activity.findViewById(R.id.gv_orders_send);
		gridDone = activity.findViewById(R.id.gv_orders_done);
		sharedPref = PreferenceManager.getDefaultSharedPreferences(activity);
	}

	@After
	public void stop() {
		// Every test's application binds the port again
		TAppOrderDisplay.getInstance().stopServer();
	}

	/**
	 * Values are joined in as they are, so callers pass only plain digits and state words that
	 * need no escaping.
	 */
	private static String kitchen(String orderNo, String state, String operation) {
		return "{\"type\":\"kitchenServer\",\"orderNo\":\"" + orderNo + "\",\"state\":\"" + state
				+ "\",\"operation\":\"" + operation + "\"}";
	}

	// The server binds in its own thread, so the first connects may be refused
	private static Socket connect(int port) throws Exception {
		// Tries up to 50 times, 100 ms apart (about 5 s), then rethrows the last ConnectException.
		for (int tries = 1; ; tries++) {
			try {
				Socket socket = new Socket("127.0.0.1", port);
				// A read timeout makes a read that gets no data fail after 5 s instead of blocking
				// the test.
				socket.setSoTimeout(5000);
				return socket;
			} catch (ConnectException e) {
				if (tries == 50) throw e;
				Thread.sleep(100);
			}
		}
	}

	private static void send(Socket socket, String... lines) throws IOException {
		for (String line : lines) {
			// Each JSON object gets a trailing newline so that it forms one line of its own.
			socket.getOutputStream().write((line + "\n").getBytes(StandardCharsets.UTF_8));
		}
		// Flushed once, after the last line, so several lines can arrive together.
		socket.getOutputStream().flush();
	}

	private static void idle() {
		// Runs the tasks posted to the main thread; the grids change only while this runs.
		shadowOf(Looper.getMainLooper()).idle();
	}

	// Runs the main looper, where the server's lines reach the grids, until both show the orders
	private void await(String ordersSend, String ordersDone) throws InterruptedException {
		// Polls up to 100 times, 50 ms apart. The comparison uses List.toString, for example "[12,
		// 13]".
		for (int tries = 0; tries < 100; tries++) {
			idle();
			if (StartOrderDisplay.orders(gridSend).toString().equals(ordersSend)
					&& StartOrderDisplay.orders(gridDone).toString().equals(ordersDone)) return;
			Thread.sleep(50);
		}
		// Reached only after a timeout; the asserts report the expected and the actual list text.
		assertEquals(ordersSend, StartOrderDisplay.orders(gridSend).toString());
		assertEquals(ordersDone, StartOrderDisplay.orders(gridDone).toString());
	}

	/**
	 * Waits until the grid for the given state shows exactly these orders in order and the other
	 * grid is empty. For example, sendOrders("DONE", "31", "32") awaits "[]" for send and "[31,
	 * 32]" for done. Any other state expects both grids empty.
	 */
	private void sendOrders(String state, String... orderNos) throws Exception {
		try (Socket socket = connect(5000)) {
			for (String orderNo : orderNos) {
				send(socket, kitchen(orderNo, state, "MODIFY"));
			}
			String shown = Arrays.asList(orderNos).toString();
			await(state.equals("SEND") ? shown : "[]", state.equals("DONE") ? shown : "[]");
		}
	}

	/**
	 * Returns the dialog so that callers can check its message after the button has acted.
	 */
	private static AlertDialog answer(GridView grid, int position, int button) {
		grid.performItemClick(null, position, 0);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		dialog.getButton(button).performClick();
		idle();
		return dialog;
	}

	@Test
	public void startShowsEmptyGridsAndOpensThePreferences() {
		assertEquals(0, gridSend.getCount());
		assertEquals(0, gridDone.getCount());
		// The activity keeps the screen on while it is shown.
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

		// Each of these three actions starts ActivityPreferences; the loop below takes the three
		// started intents in order.
		activity.findViewById(R.id.lt_orders_send_header).performClick();
		activity.findViewById(R.id.lt_orders_done_header).performClick();
		activity.findViewById(R.id.imageView).performLongClick();
		ShadowActivity shadowActivity = shadowOf(activity);
		Intent intent = null;
		for (int i = 0; i < 3; i++) {
			intent = shadowActivity.getNextStartedActivity();
			assertEquals(ActivityPreferences.class.getName(), intent.getComponent().getClassName());
		}

		// Built from the last intent; every key listed must exist in the preference screen.
		ActivityPreferences preferences = Robolectric.buildActivity(ActivityPreferences.class, intent).setup().get();
		for (String key : new String[] { "prefOtherSound", "prefBackgroundOn", "prefBackgroundMode",
				"prefOrderBackgroundMode", "prefHeaderFontSize", "prefOrderFontSize", "prefOrderRows",
				"prefServerPort" }) {
			assertNotNull(key, preferences.findPreference(key));
		}
	}

	@Test
	public void kitchenServerLinesAddMoveAndDeleteOrders() throws Exception {
		// Order 12 moves from send to done through a MODIFY with state DONE. A DELETE then removes
		// 12 and 13 from whichever grid holds them.
		try (Socket socket = connect(5000)) {
			send(socket, kitchen("12", "SEND", "MODIFY"), kitchen("13", "SEND", "MODIFY"));
			await("[12, 13]", "[]");
			send(socket, kitchen("12", "DONE", "MODIFY"));
			await("[13]", "[12]");
			send(socket, kitchen("12", "DONE", "DELETE"), kitchen("13", "SEND", "DELETE"));
			await("[]", "[]");
		}
	}

	@Test
	public void remoteControlReplacesBothGrids() throws Exception {
		// Order 9 is shown first. The remoteControl line replaces it, shows the repeated "1" only
		// once, and fills the done grid from ordersPickup.
		sendOrders("SEND", "9");
		try (Socket socket = connect(5000)) {
			send(socket, "{\"type\":\"remoteControl\",\"ordersSend\":[\"1\",\"2\",\"1\"],\"ordersPickup\":[\"3\"]}");
			await("[1, 2]", "[3]");
		}
	}

	@Test
	public void badLinesAreSkippedOrEndTheirConnection() throws Exception {
		try (Socket socket = connect(5000)) {
			// The READY state and the MOVE operation change nothing, yet order 6, sent after them
			// on the same connection, is still added.
			send(socket, kitchen("5", "READY", "MODIFY"), kitchen("5", "SEND", "MOVE"), kitchen("6", "SEND", "MODIFY"));
			await("[6]", "[]");
			// A line that is not JSON makes the server close this connection, so read returns -1
			// (end of stream) rather than timing out.
			send(socket, "no json");
			assertEquals(-1, socket.getInputStream().read());
		}
		// A fresh connection still works, so the server keeps accepting connections after the bad
		// one.
		sendOrders("SEND", "6", "7");
	}

	/**
	 * Opens the port dialog by clicking the list row whose item is this preference, types the text
	 * and presses OK.
	 */
	private static void enterPort(ActivityPreferences preferences, String port) {
		EditTextPreference preference = (EditTextPreference) preferences.findPreference("prefServerPort");
		ListAdapter list = preferences.getListView().getAdapter();
		for (int i = 0; i < list.getCount(); i++) {
			// Identity comparison finds the row that the port preference occupies in the adapter.
			if (list.getItem(i) == preference) preferences.getListView().performItemClick(null, i, 0);
		}
		preference.getEditText().setText(port);
		((AlertDialog) preference.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	@Test
	public void changedPortMovesTheServer() throws Exception {
		// Paused so that the resume below runs with the new preference values.
		controller.pause();
		ActivityPreferences preferences = Robolectric.buildActivity(ActivityPreferences.class).setup().get();
		// Empty text makes parseInt throw, the listener returns false, and the stored value stays
		// "5000".
		enterPort(preferences, "");
		assertEquals("5000", sharedPref.getString("prefServerPort", null));
		// The listener starts the server on 5001 before the value is stored.
		enterPort(preferences, "5001");
		assertEquals("5001", sharedPref.getString("prefServerPort", null));
		controller.resume();

		// Only the moved server is expected to answer; stop in the @After method stops it
		// afterwards.
		try (Socket socket = connect(5001)) {
			send(socket, kitchen("8", "SEND", "MODIFY"));
			await("[8]", "[]");
		}
	}

	// The server's line changes the grids while the dialog for the second order is open; Yes still acts on that order
	private void answerYesAfter(GridView grid, String line, String ordersSend, String ordersDone) throws Exception {
		// Opens the dialog for the item at position 1 before the line changes the grids.
		grid.performItemClick(null, 1, 0);
		try (Socket socket = connect(5000)) {
			send(socket, line);
			await(ordersSend, ordersDone);
		}
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	@Test
	public void sendOrderTapAsksThenMovesItToDone() throws Exception {
		sendOrders("SEND", "21", "22", "23");
		// No leaves all three orders in place; the message ends with the order number and a
		// question mark.
		AlertDialog dialog = answer(gridSend, 1, DialogInterface.BUTTON_NEGATIVE);
		assertEquals(activity.getString(R.string.order_send_desc) + " 22?", shadowOf(dialog).getMessage());
		await("[21, 22, 23]", "[]");
		// Order 21 is deleted while the dialog for 22 is open. Yes still moves 22, although
		// position 1 now holds 23, leaving [23] in send and [22] in done.
		answerYesAfter(gridSend, kitchen("21", "SEND", "DELETE"), "[22, 23]", "[]");
		await("[23]", "[22]");
	}

	@Test
	public void doneOrderTapAsksThenRemovesIt() throws Exception {
		sendOrders("DONE", "31", "32", "33");
		answer(gridDone, 0, DialogInterface.BUTTON_NEGATIVE);
		await("[]", "[31, 32, 33]");
		// Order 31 is deleted while the dialog for 32 is open; Yes removes 32, leaving [33].
		answerYesAfter(gridDone, kitchen("31", "DONE", "DELETE"), "[]", "[32, 33]");
		await("[]", "[33]");
	}

	/**
	 * Converts sp to pixels with the display metrics, the unit in which TextView reports its text
	 * size.
	 */
	private float sp(int size) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size, activity.getResources().getDisplayMetrics());
	}

	@Test
	public void settingsApplyOnResume() throws Exception {
		sendOrders("SEND", "4");
		TextView tile = (TextView) gridSend.getAdapter().getView(0, null, gridSend);
		assertEquals(activity.getColor(R.color.colorOrderSend), ((ColorDrawable) tile.getBackground()).getColor());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.lt_graphic).getVisibility());

		controller.pause();
		// "abc" is not a number; the order text size then ends at 35 sp, as asserted below. Three
		// rows give three columns in each grid.
		sharedPref.edit().putString("prefHeaderFontSize", "20").putString("prefOrderFontSize", "abc")
				.putString("prefOrderRows", "3").putBoolean("prefBackgroundOn", false)
				.putString("prefOrderBackgroundMode", "text").commit();
		controller.resume();
		idle();

		assertEquals(sp(20), ((TextView) activity.findViewById(R.id.tv_orders_done_header)).getTextSize(), 0.01);
		assertEquals(3, gridSend.getNumColumns());
		assertEquals(3, gridDone.getNumColumns());
		// With the background off, the graphic panel is gone and the main layout's weight sum is
		// 2.
		assertEquals(View.GONE, activity.findViewById(R.id.lt_graphic).getVisibility());
		assertEquals(2, ((LinearLayout) activity.findViewById(R.id.lt_main)).getWeightSum(), 0);
		tile = (TextView) gridSend.getAdapter().getView(0, null, gridSend);
		assertEquals(sp(35), tile.getTextSize(), 0.01);
		assertEquals(activity.getColor(R.color.colorOrderSend), tile.getCurrentTextColor());
		// The "text" order background mode colours the tile's text and leaves it without a
		// background.
		assertNull(tile.getBackground());
	}

	@Test
	public void pickedPictureShowsAndStays() throws Exception {
		// Clicking the picture starts an image pick from external media, with RESULT_LOAD_IMAGE as
		// the request code.
		activity.findViewById(R.id.imageView).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.intent.getData());
		assertEquals(ActivityMain.RESULT_LOAD_IMAGE, pick.requestCode);

		View main = activity.findViewById(R.id.lt_main);
		// A cancelled pick changes neither the background nor the stored path.
		shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
		assertNull(main.getBackground());
		assertNull(sharedPref.getString("prefBackgroundGfx", null));

		// A picture that the media provider lists with its file in the DATA column
		ContentValues values = new ContentValues();
		// Robolectric's content provider gives back a uri for the new row; a 4x4 PNG is written
		// into it.
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
		Uri uri = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		try (OutputStream out = activity.getContentResolver().openOutputStream(uri)) {
			Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));

		// The picked picture becomes the main layout's background, the image view holds no bitmap,
		// and the path is stored.
		assertNotNull(((BitmapDrawable) main.getBackground()).getBitmap());
		assertNull(((BitmapDrawable) ((ImageView) activity.findViewById(R.id.imageView)).getDrawable()).getBitmap());
		String path = sharedPref.getString("prefBackgroundGfx", null);
		assertNotNull(path);

		// A picture that the provider no longer has keeps the one shown
		Uri gone = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 9999);
		shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(gone));
		assertNotNull(((BitmapDrawable) main.getBackground()).getBitmap());
		assertEquals(path, sharedPref.getString("prefBackgroundGfx", null));

		// In "panel" mode a new activity shows the stored picture in the image view instead.
		sharedPref.edit().putString("prefBackgroundMode", "panel").commit();
		ActivityMain again = Robolectric.buildActivity(ActivityMain.class).setup().get();
		assertNotNull(((BitmapDrawable) ((ImageView) again.findViewById(R.id.imageView)).getDrawable()).getBitmap());
	}

	@Test
	public void updatesBeepWhenSoundIsOn() throws Exception {
		// With the default sound setting, the player is prepared but not started.
		sendOrders("SEND", "41");
		assertEquals(ShadowMediaPlayer.State.PREPARED, beep.getState());

		controller.pause();
		sharedPref.edit().putBoolean("prefOtherSound", true).commit();
		controller.resume();
		// After prefOtherSound is turned on, sending 41 again together with 42 leaves the player
		// started.
		sendOrders("SEND", "41", "42");
		assertEquals(ShadowMediaPlayer.State.STARTED, beep.getState());
	}

	@Test
	public void backKeyAsksBeforeClosing() {
		// Back asks the close question; No dismisses the dialog and the activity keeps running.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(activity.getString(R.string.app_closeQuestion), shadowOf(dialog).getMessage());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(dialog.isShowing());
		assertFalse(activity.isFinishing());
	}
}
