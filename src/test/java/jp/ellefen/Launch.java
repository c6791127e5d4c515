/*
 * Runs the app once as a manual smoke check: starts a HotlineServer on a temporary folder, stores
 * connection settings taken from system properties, launches the app's launcher activity, picks
 * Connect, sends one line, then prints every list row and every toast to standard output. Waits
 * are fixed sleeps, so the output shows only what arrived within them.
 */
package jp.ellefen;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.HotlineServer;
import velrerix.utils.DebuggerOutput;

/**
 * The app's start as Android would run it, under Robolectric, against the stand-in server on a
 * loopback port: stores the settings given on the command line, chooses Connect, sends a line and
 * prints what the screen shows.
 * mvn -B -q test -Dtest=Launch -Dmaven.test.redirectTestOutputToFile=false -Dnick=alice -Dline=hello
 * (also -Dlogin, -Dpassword).
 */
@RunWith(RobolectricTestRunner.class)
public class Launch
{
	@Test
	public void run() throws Exception
	{
		// Silences debug logging so the output holds only the printed rows and toasts.
		DebuggerOutput.setEnabled(false);
		HotlineServer server = new HotlineServer(0, Files.createTempDirectory("files").toFile(), 151, null);
		int port = server.start();
		Application app = RuntimeEnvironment.getApplication();
		PreferenceManager.getDefaultSharedPreferences(app).edit()
			.putString(app.getString(R.string.pref_url), "127.0.0.1").putString(app.getString(R.string.pref_port), "" + port)
			.putString(app.getString(R.string.pref_id), System.getProperty("login", ""))
			.putString(app.getString(R.string.pref_pass), System.getProperty("password", ""))
			.putString(app.getString(R.string.pref_nick), System.getProperty("nick", "")).commit();
		// The activity is taken from the package's launcher intent, so whatever activity the app
		// starts with is the one run.
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity a = Robolectric.buildActivity(Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher)
			.setup().get();
		a.openOptionsMenu();
		shadowOf(Looper.getMainLooper()).idle();
		a.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, R.id.menuconnect, 0);
		// A fixed 500 ms for connect and login; nothing polls, so a slower login shows up as
		// missing rows.
		Thread.sleep(500);
		((EditText)a.findViewById(R.id.editText1)).setText(System.getProperty("line", ""));
		a.findViewById(R.id.sendButton1).performClick();
		Thread.sleep(500);
		// Runs main-looper work due within a second so list updates posted there reach the list.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		ListView list = a.findViewById(R.id.listView1);
		for (int i = 0; i < list.getCount(); i++)
			System.out.println("row: " + list.getItemAtPosition(i));
		// ShadowToast keeps the text in a private field, read here by reflection for each toast
		// shown, in order.
		Field text = ShadowToast.class.getDeclaredField("text");
		text.setAccessible(true);
		for (Toast t : shadowOf(app).getShownToasts())
			System.out.println("toast: " + text.get(shadowOf(t)));
		server.stop();
	}
}
