package pl.com.galnolix.android.orderdisplay;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.Adapter;
import android.widget.GridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

import pl.com.galnolix.android.orderdisplay.activities.ActivityMain;

/**
 * The start of the order display under Robolectric, its Android host here (the README's start
 * command). Robolectric creates TAppOrderDisplay from the manifest, which starts the order server;
 * this sets up ActivityMain, then runs its main looper for -Dseconds (default 60), printing both
 * grids each time they change.
 */
@RunWith(RobolectricTestRunner.class)
public class StartOrderDisplay {

	/**
	 * The host's part of playing the beep: Robolectric's media player needs its media info.
	 */
	static void addBeepMediaInfo() {
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://"
				+ RuntimeEnvironment.getApplication().getPackageName() + "/" + R.raw.item_scan_beep),
				new ShadowMediaPlayer.MediaInfo(150, 0));
	}

	static List<Object> orders(GridView grid) {
		Adapter adapter = grid.getAdapter();
		List<Object> orders = new ArrayList<Object>();
		for (int i = 0; i < adapter.getCount(); i++) {
			orders.add(adapter.getItem(i));
		}
		return orders;
	}

	@Test
	public void run() throws InterruptedException {
		addBeepMediaInfo();
		ActivityMain activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
		GridView gridSend = activity.findViewById(R.id.gv_orders_send);
		GridView gridDone = activity.findViewById(R.id.gv_orders_done);

		long end = System.currentTimeMillis() + 1000L * Long.getLong("seconds", 60);
		String shown = null;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			String grids = "send " + orders(gridSend) + " done " + orders(gridDone);
			if (!grids.equals(shown)) {
				System.out.println(shown = grids);
			}
			Thread.sleep(100);
		}
	}
}
