package pl.com.galnolix.android.orderdisplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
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
 * The app as the manifest starts it: TAppOrderDisplay, which starts the order server, and
 * ActivityMain.
 */
@RunWith(RobolectricTestRunner.class)
public class OrderDisplayTest {

	private ActivityController<ActivityMain> controller;
	private ActivityMain activity;
	private GridView gridSend;
	private GridView gridDone;
	private SharedPreferences sharedPref;
	private ShadowMediaPlayer beep;

	@Before
	public void start() {
		StartOrderDisplay.addBeepMediaInfo();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> beep = shadow);
		controller = Robolectric.buildActivity(ActivityMain.class).setup();
		activity = controller.get();
		gridSend = (GridView) activity.findViewById(R.id.gv_orders_send);
		gridDone = (GridView) activity.findViewById(R.id.gv_orders_done);
		sharedPref = PreferenceManager.getDefaultSharedPreferences(activity);
	}

	@After
	public void stop() {
		// Every test's application binds the port again
		TAppOrderDisplay.getInstance().stopServer();
	}

	@Test
	public void startShowsEmptyGridsAndOpensThePreferences() {
		assertEquals(0, gridSend.getCount());
		assertEquals(0, gridDone.getCount());
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

		activity.findViewById(R.id.lt_orders_send_header).performClick();
		activity.findViewById(R.id.lt_orders_done_header).performClick();
		activity.findViewById(R.id.imageView).performLongClick();
		ShadowActivity shadowActivity = shadowOf(activity);
		Intent intent = null;
		for (int i = 0; i < 3; i++) {
			intent = shadowActivity.getNextStartedActivity();
			assertEquals(ActivityPreferences.class.getName(), intent.getComponent().getClassName());
		}

		ActivityPreferences preferences = Robolectric.buildActivity(ActivityPreferences.class, intent).setup().get();
		for (String key : new String[] { "prefOtherSound", "prefBackgroundOn", "prefBackgroundMode",
				"prefOrderBackgroundMode", "prefHeaderFontSize", "prefOrderFontSize", "prefOrderRows",
				"prefServerPort" }) {
			assertNotNull(key, preferences.findPreference(key));
		}
	}
}
