/*
 * Drives VelrerixMakaizouActivity and its settings and bookmark screens under Robolectric against
 * a HotlineServer from stubs, started afresh for each test on a temporary folder. The static
 * helpers store preferences, open the activity, fire options-menu items and read list rows after
 * running the main looper. Replies come in from other threads, so tests poll with bounded sleep
 * loops of at most 50 tries 100 ms apart, and rows idles the looper on each check so posted UI
 * updates land. Extra HLClient connections from other are gathered in others and closed before the
 * server stops.
 */
package jp.ellefen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

import stubs.HotlineServer;
import velrerix.hotline.HLClient;

/**
 * The app's jobs, through its activities as Robolectric runs them, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class AppTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	HotlineServer server;
	int port;
	List<HLClient> others = new ArrayList<>();

	@Before
	public void startServer() throws Exception
	{
		// As HLClientTest's serve shows, the last two arguments are the server version, 151 here,
		// and the agreement text, none here; start returns the port the settings must point at.
		server = new HotlineServer(0, tmp.newFolder(), 151, null);
		port = server.start();
	}

	@After
	public void stop() throws Exception
	{
		// Clients are closed first so they leave while the server still runs.
		for (HLClient c : others)
			c.close();
		server.stop();
	}

	static String string(int id)
	{
		return RuntimeEnvironment.getApplication().getString(id);
	}

	static SharedPreferences prefs()
	{
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/** Stores the server settings as the settings screen does: every value a String. */
	static void settings(String url, int port, String login, String nick)
	{
		// commit writes synchronously, so the values are in place before the next activity is
		// built and reads them.
		prefs().edit().putString(string(R.string.pref_url), url).putString(string(R.string.pref_port), "" + port)
			.putString(string(R.string.pref_id), login).putString(string(R.string.pref_nick), nick).commit();
	}

	static VelrerixMakaizouActivity open()
	{
		// setup runs the activity through create, start and resume, so its views exist and are
		// laid out when the helper returns.
		return Robolectric.buildActivity(VelrerixMakaizouActivity.class).setup().get();
	}

	static void menu(Activity a, int id)
	{
		a.openOptionsMenu();
		// Idling lets the menu panel be built before the item is invoked; without it the item may
		// not be found yet.
		shadowOf(Looper.getMainLooper()).idle();
		a.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, id, 0);
	}

	static Menu preparedMenu(Activity a)
	{
		// A PopupMenu only provides an empty Menu to fill, so the items' enabled state and titles
		// can be read as onPrepareOptionsMenu leaves them, without any panel showing.
		Menu menu = new PopupMenu(a, a.findViewById(R.id.listView1)).getMenu();
		a.onCreateOptionsMenu(menu);
		a.onPrepareOptionsMenu(menu);
		return menu;
	}

	/** What the framework does when a user enters or picks a value. */
	static void choose(Preference p, String value)
	{
		// Throws NullPointerException if p has no change listener, so each preference passed here
		// must have one.
		p.getOnPreferenceChangeListener().onPreferenceChange(p, value);
	}

	static List<String> rows(Activity a)
	{
		// Runs queued and due delayed main-looper tasks over 400 ms of looper time, so list
		// changes posted there reach the adapter before it is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		ListView list = a.findViewById(R.id.listView1);
		List<String> rows = new ArrayList<>();
		// Each adapter item is cast to String, so a row of another type fails here.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			rows.add((String)list.getAdapter().getItem(i));
		return rows;
	}

	/** Waits until the list shows row. */
	static void awaitRow(Activity a, String row) throws InterruptedException
	{
		// Each check costs a real 100 ms sleep, so the wait ends after about 5 s of real time.
		for (int tries = 0; tries < 50 && !rows(a).contains(row); tries++)
			Thread.sleep(100);
		// Checked again after the loop so a timeout fails with the rows as they stand.
		assertTrue(row + " not in " + rows(a), rows(a).contains(row));
	}

	/**
	 * The login and nick used come from the stored settings, so callers store them with settings
	 * first.
	 */
	static VelrerixMakaizouActivity connected(String nick) throws InterruptedException
	{
		VelrerixMakaizouActivity a = open();
		menu(a, R.id.menuconnect);
		// Returns even if userlist never gets set; the caller's later assertions then fail
		// instead.
		for (int tries = 0; tries < 50 && a.userlist == null; tries++)
			Thread.sleep(100);
		return a;
	}

	HLClient other(String nick) throws Exception
	{
		HLClient c = new HLClient("127.0.0.1", port, "", "", nick, (short)1);
		// Set before connect, since component text is decoded with the protocol's encoding; this
		// lets a non-Latin nick go out and come back intact.
		c.setEncoding("Shift_JIS");
		// Added before connecting so a client whose connect or login throws is still closed in
		// stop.
		others.add(c);
		c.connect();
		c.login();
		return c;
	}

	@Test
	public void chatScreenOpensWithTitleListAndInput()
	{
		// A fresh, unconnected activity: input disabled, the icon hidden, no rows, portrait by
		// default.
		VelrerixMakaizouActivity a = open();
		assertEquals(string(R.string.app_name), ((TextView)a.findViewById(R.id.titletext)).getText().toString());
		assertEquals(string(R.string.version), ((TextView)a.findViewById(R.id.versiontext)).getText().toString());
		assertEquals(View.INVISIBLE, a.findViewById(R.id.imageView1).getVisibility());
		assertFalse(a.findViewById(R.id.sendButton1).isEnabled());
		assertFalse(a.findViewById(R.id.editText1).isEnabled());
		assertEquals(0, ((ListView)a.findViewById(R.id.listView1)).getCount());
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, a.getRequestedOrientation());
	}

	@Test
	public void orientationAndFontSizeComeFromTheSettings()
	{
		// Stored before open because the activity applies orientation and font size when it is
		// created.
		prefs().edit().putString(string(R.string.pref_orientation), "landscape")
			.putString(string(R.string.pref_fontsize), "24").commit();
		VelrerixMakaizouActivity a = open();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, a.getRequestedOrientation());
		// receiveMsg adds a row without any server traffic.
		a.receiveMsg("a line");
		ListView list = a.findViewById(R.id.listView1);
		// Called only to idle the looper so row 0 exists.
		rows(a);
		TextView row = (TextView)list.getAdapter().getView(0, null, list);
		// The setting is in sp and getTextSize is in pixels, so 24 sp is converted with the
		// display metrics before comparing.
		assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 24, a.getResources().getDisplayMetrics()),
			row.getTextSize(), 0.01);
	}

	@Test
	public void connectLogsInAndShowsTheUserList() throws Exception
	{
		settings("127.0.0.1", port, "", "alice");
		VelrerixMakaizouActivity a = open();
		// Before connecting, the user list item is disabled.
		assertFalse(preparedMenu(a).findItem(R.id.userlistpref).isEnabled());
		menu(a, R.id.menuconnect);
		// The toast is message_connected followed by the host.
		assertEquals(string(R.string.message_connected) + "127.0.0.1", ShadowToast.getTextOfLatestToast());
		assertTrue(a.findViewById(R.id.sendButton1).isEnabled());
		assertTrue(a.findViewById(R.id.editText1).isEnabled());
		assertEquals(View.VISIBLE, a.findViewById(R.id.imageView1).getVisibility());
		for (int tries = 0; tries < 50 && a.userlist == null; tries++)
			Thread.sleep(100);
		Menu menu = preparedMenu(a);
		assertTrue(menu.findItem(R.id.userlistpref).isEnabled());
		assertEquals(string(R.string.menu_disconnect), menu.findItem(R.id.menuconnect).getTitle().toString());
		menu(a, R.id.userlistpref);
		// The user list toast ends each nick with two spaces; with only alice on, it reads exactly
		// "alice  ".
		assertEquals("alice  ", ShadowToast.getTextOfLatestToast());
	}

	/** Whether a toast showed text since the last call; the connect errors close and toast again after it. */
	static boolean toasted(String text)
	{
		boolean shown = ShadowToast.showedToast(text);
		// Resetting means the next call sees only toasts shown after this one.
		ShadowToast.reset();
		return shown;
	}

	@Test
	public void connectErrorsEachGiveTheirToast() throws Exception
	{
		VelrerixMakaizouActivity a = open();
		menu(a, R.id.menuconnect);
		// With no settings stored at all the connect is refused before any facade is made.
		assertTrue(toasted(string(R.string.error_pref_invalid)));
		assertNull(a.hlfacade);

		settings("127.0.0.1", port, "", "alice");
		// A blank port is also rejected as invalid settings.
		prefs().edit().putString(string(R.string.pref_port), "").commit();
		menu(a, R.id.menuconnect);
		assertTrue(toasted(string(R.string.error_pref_invalid)));

		// The .invalid top-level name never resolves, which yields the server-not-found toast.
		settings("no.such.host.invalid", port, "", "alice");
		menu(a, R.id.menuconnect);
		assertTrue(toasted(string(R.string.error_server_notfound)));

		// Binding and then closing a ServerSocket gives a port with no listener, so connecting is
		// refused.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		settings("127.0.0.1", closed.getLocalPort(), "", "alice");
		menu(a, R.id.menuconnect);
		assertTrue(toasted(string(R.string.error_connection_failed)));

		// A listener that answers with HTTP text instead of the Hotline magic; reading one byte
		// holds the socket open until the client closes it.
		ServerSocket web = new ServerSocket(0);
		new Thread(() -> {
			try (java.net.Socket s = web.accept())
			{
				s.getOutputStream().write("HTTP/1.0 400\r\n".getBytes());
				s.getInputStream().read();
			}
			catch (Exception ignored)
			{
			}
		}).start();
		settings("127.0.0.1", web.getLocalPort(), "", "alice");
		menu(a, R.id.menuconnect);
		// The toast appends the exception's own text after a newline.
		assertTrue(toasted(string(R.string.error_invalid_response) + "\nHLException[not a Hotline server: bad magic]"));
		web.close();

		// The server refuses the login "nobody"; afterwards the facade is gone and input stays
		// disabled.
		settings("127.0.0.1", port, "nobody", "alice");
		menu(a, R.id.menuconnect);
		assertTrue(toasted(string(R.string.error_something) + "\nHLException[incorrect login or password]"));
		assertNull(a.hlfacade);
		assertFalse(a.findViewById(R.id.sendButton1).isEnabled());
	}

	@Test
	public void sendPassesTheLineAndClearsTheField() throws Exception
	{
		settings("127.0.0.1", port, "", "alice");
		VelrerixMakaizouActivity a = connected("alice");
		EditText field = a.findViewById(R.id.editText1);
		field.setText("hello");
		a.findViewById(R.id.sendButton1).performClick();
		// Sending clears the field at once, before the echoed line arrives.
		assertEquals("", field.getText().toString());
		awaitRow(a, "alice: hello");

		// Sending with an empty field adds no row: there is still one row after 300 ms.
		a.findViewById(R.id.sendButton1).performClick();
		Thread.sleep(300);
		assertEquals(1, rows(a).size());
	}

	@Test
	public void receivedChatAppearsWithNewlines() throws Exception
	{
		settings("127.0.0.1", port, "", "alice");
		// Touch mode is turned off because a ListView only keeps a selected item outside touch
		// mode, and the selection is checked below.
		ShadowInstrumentation.getInstrumentation().setInTouchMode(false);
		VelrerixMakaizouActivity a = connected("alice");
		// The carriage return shows as a newline and the trailing space is gone in the expected
		// row.
		other("太郎").sendChat("first\rsecond ");
		awaitRow(a, "太郎: first\nsecond");
		ListView list = a.findViewById(R.id.listView1);
		assertFalse(list.isInTouchMode());
		// The last row is selected, so the list follows the newest line.
		assertEquals(list.getCount() - 1, list.getSelectedItemPosition());
	}

	@Test
	public void usersComingAndGoingAreShownAndKept() throws Exception
	{
		settings("127.0.0.1", port, "", "alice");
		VelrerixMakaizouActivity a = connected("alice");
		HLClient bob = other("bob");
		awaitRow(a, "<bob" + string(R.string.message_login) + ">");
		// The user list map keeps nicks as values, so the rename shows as "david" being present.
		bob.sendUserChange("david", (short)1);
		for (int tries = 0; tries < 50 && !a.userlist.containsValue("david"); tries++)
			Thread.sleep(100);
		menu(a, R.id.userlistpref);
		assertTrue(ShadowToast.getTextOfLatestToast().contains("david  "));
		bob.close();
		// The leave row uses the nick as last changed, not the one bob logged in with.
		awaitRow(a, "<david" + string(R.string.message_logout) + ">");
		assertFalse(a.userlist.containsValue("david"));
		// events that come after Disconnect find no list, and change nothing
		menu(a, R.id.menuconnect);
		a.manageUser(9, "carol");
		a.manageUser(9, null);
		assertNull(a.userlist);
	}

	@Test
	public void disconnectClosesAndDisablesInput() throws Exception
	{
		settings("127.0.0.1", port, "", "alice");
		VelrerixMakaizouActivity a = connected("alice");
		// The connect item toggles: pressed while connected it disconnects.
		menu(a, R.id.menuconnect);
		assertEquals(string(R.string.message_disconnected), ShadowToast.getTextOfLatestToast());
		assertNull(a.hlfacade);
		assertFalse(a.findViewById(R.id.sendButton1).isEnabled());
		assertFalse(a.findViewById(R.id.editText1).isEnabled());
		assertEquals(View.INVISIBLE, a.findViewById(R.id.imageView1).getVisibility());
		// After disconnecting the item's title is back to Connect.
		assertEquals(string(R.string.menu_connect), preparedMenu(a).findItem(R.id.menuconnect).getTitle().toString());
	}

	@Test
	public void backTwiceExits() throws Exception
	{
		VelrerixMakaizouActivity a = open();
		a.onBackPressed();
		assertEquals(string(R.string.message_confirm_exit), ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());
		// exitflag may be set after the toast, so this polls up to 200 times 10 ms before the
		// second press.
		for (int tries = 0; tries < 200 && !a.exitflag; tries++)
			Thread.sleep(10);
		a.onBackPressed();
		assertTrue(a.isFinishing());
	}

	@Test
	public void serverSettingsScreenEditsTheSettings()
	{
		VelrerixMakaizouActivity a = open();
		menu(a, R.id.menupref);
		// Robolectric records started activities without launching them, so the screen is built
		// separately below.
		assertEquals(ServerPrefActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		ServerPrefActivity p = Robolectric.buildActivity(ServerPrefActivity.class).setup().get();
		int[] keys = {R.string.pref_url, R.string.pref_port, R.string.pref_id, R.string.pref_pass, R.string.pref_nick};
		for (int key : keys)
			((EditTextPreference)p.findPreference(string(key))).setText("v" + key);
		for (int key : keys)
			assertEquals("v" + key, prefs().getString(string(key), null));
		ListPreference orientation = (ListPreference)p.findPreference(string(R.string.pref_orientation));
		// Defaults before any change: portrait orientation and the default font size.
		assertEquals(string(R.string.pref_orientation_portrait), orientation.getValue());
		orientation.setValue("landscape");
		ListPreference font = (ListPreference)p.findPreference(string(R.string.pref_fontsize));
		assertEquals(string(R.string.default_fontsize), font.getValue());
		font.setValue("24");
		assertEquals("24", prefs().getString(string(R.string.pref_fontsize), null));
		// A newly opened main activity takes the orientation just saved.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, open().getRequestedOrientation());
	}

	@Test
	public void bookmarksAddLoadAndDelete()
	{
		// These settings are what the bookmark below saves.
		settings("home.example", 5500, "", "alice");
		VelrerixMakaizouActivity a = open();
		menu(a, R.id.bookmarkpref);
		assertEquals(BookmarkPrefActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		BookmarkPrefActivity b = Robolectric.buildActivity(BookmarkPrefActivity.class).setup().get();
		ListPreference load = (ListPreference)b.findPreference(string(R.string.pref_load));
		ListPreference delete = (ListPreference)b.findPreference(string(R.string.pref_delete));
		EditTextPreference add = (EditTextPreference)b.findPreference(string(R.string.pref_add));
		// With no bookmarks yet, load and delete are disabled.
		assertFalse(load.isEnabled());
		assertFalse(delete.isEnabled());

		choose(add, "");
		assertEquals(string(R.string.error_nobookmark_name), ShadowToast.getTextOfLatestToast());
		// Reset so the next assertion can only pass on a toast shown after it.
		ShadowToast.reset();
		choose(add, "home/work");
		assertEquals(string(R.string.error_nobookmark_name), ShadowToast.getTextOfLatestToast());
		// a name that ends a setting's key (pref_url) is free
		choose(add, "url");
		assertEquals("url" + string(R.string.message_bookmark_added), ShadowToast.getTextOfLatestToast());
		assertTrue(load.isEnabled());
		// The load list's entries are the bookmark names.
		assertEquals("url", load.getEntries()[0].toString());
		choose(add, "url");
		assertEquals(string(R.string.error_same_bookmarkname), ShadowToast.getTextOfLatestToast());

		// Different settings are stored first so loading visibly brings back the bookmarked host,
		// port and nick.
		settings("other.example", 6600, "", "bob");
		choose(load, "url");
		assertEquals("url" + string(R.string.message_bookmark_loaded), ShadowToast.getTextOfLatestToast());
		assertEquals("home.example", prefs().getString(string(R.string.pref_url), null));
		// The port comes back as a String, as settings stores it.
		assertEquals("5500", prefs().getString(string(R.string.pref_port), null));
		assertEquals("alice", prefs().getString(string(R.string.pref_nick), null));

		choose(delete, "url");
		assertEquals("url" + string(R.string.message_bookmark_deleteed), ShadowToast.getTextOfLatestToast());
		// Deleting the only bookmark disables load and delete again.
		assertFalse(load.isEnabled());
		assertFalse(delete.isEnabled());
	}

	@Test
	public void resourceIdsAreTheNumbersAaptGives() throws Exception
	{
		// The aapt.r system property names a generated R source; each static final class block and
		// each hex int field in it is compared with the R class compiled here.
		String aapt = new String(Files.readAllBytes(new File(System.getProperty("aapt.r")).toPath()));
		Matcher m = Pattern.compile("static final class (\\w+) \\{([^}]*)\\}").matcher(aapt);
		int compared = 0;
		while (m.find())
		{
			Matcher f = Pattern.compile("int (\\w+)=(0x[0-9a-f]+);").matcher(m.group(2));
			while (f.find())
			{
				// R$ plus the block's name is the binary name of the nested class, such as
				// R$string.
				Field field = Class.forName("jp.ellefen.R$" + m.group(1)).getField(f.group(1));
				assertEquals(f.group(1), Integer.decode(f.group(2)).intValue(), field.getInt(null));
				compared++;
			}
		}
		int fields = 0;
		for (Class<?> c : R.class.getClasses())
			fields += c.getFields().length;
		// The count check makes sure R holds no field that the parsed file lacks.
		assertEquals(fields, compared);
	}
}
