/*
 * Runs the main chat screen: the options menu connects or disconnects through HLFacade, and the
 * send button posts the typed line. The activity also receives the facade's callbacks as its
 * HLClientInterface. Incoming chat and join or leave notices are queued in message under its lock.
 * While the activity is resumed, RepaintHandler moves them into the list view on the UI thread
 * every interval milliseconds. userlist maps each sock, as a decimal string, to its nick; it
 * exists only between receiving the user list and close, and the user list menu item is enabled
 * only then.
 */
package jp.ellefen;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import velrerix.hotline.BadMagicException;
import velrerix.hotline.HLException;
import velrerix.hotline.HLProtocol;

public class VelrerixMakaizouActivity extends Activity implements HLClientInterface {
	HLFacade hlfacade;
	/**
	 * Lines waiting for the next repaint; written by receiveMsg and drained by RepaintHandler,
	 * both holding its lock.
	 */
	List<String> message= new ArrayList<String>();
	ListView listView;
	/**
	 * Delay in milliseconds between repaint ticks.
	 */
	long interval=300;
	RepaintHandler handler=null;
	Map<String,String> userlist;
	int fontsize;
	/**
	 * True for five seconds after a back press; a second press in that window exits.
	 */
	boolean exitflag=false;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//DrawableやLayoutをTitleに使用可能にする
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.main);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,R.layout.title);

		//set Orientation
		SharedPreferences pref=PreferenceManager.getDefaultSharedPreferences(this);
		if(pref.getString(getString(R.string.pref_orientation),getString(R.string.pref_orientation_portrait)).equals(getString(R.string.pref_orientation_portrait))){
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}else{
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}


		EditText editText=(EditText) findViewById(R.id.editText1);
		editText.setWidth(editText.getWidth());
		Button button=(Button) findViewById(R.id.sendButton1);
		//TextSize set
		fontsize=Integer.parseInt(pref.getString(getString(R.string.pref_fontsize), getString(R.string.default_fontsize)));
		
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,R.layout.listitem,R.id.listItemText){
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				TextView view = (TextView)super.getView(position, convertView, parent);
				view.setTextSize(TypedValue.COMPLEX_UNIT_SP,fontsize);
				return view;
			}
		};
		
		listView = (ListView) findViewById(R.id.listView1);
		listView.setAdapter(adapter);
		
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EditText editText=(EditText) findViewById(R.id.editText1);
				// Empty input sends nothing. Without a connection hlfacade is null; the resulting
				// NullPointerException is only printed and the text is cleared anyway, while an
				// IOException drops the connection.
				if(editText.getText()==null || editText.getText().length() <= 0){
					return;
				}
				try {
					hlfacade.sendChat(editText.getText().toString());
				}catch(NullPointerException e){
					e.printStackTrace();	
				} catch (IOException e) {
					e.printStackTrace();
					displayToast(getString(R.string.error_communication));
					displayToast(e.toString());
					close();
				}
				editText.setText("");
			}
		});
	}
	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater=getMenuInflater();
		menuInflater.inflate(R.menu.menu,menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The connect item toggles: with a facade it disconnects, without one it connects.
		switch(item.getItemId()){
		case R.id.menuconnect:
			System.out.println("connect()");
			if(hlfacade !=null ){
				close();
				displayToast(getString(R.string.message_disconnected));
			}else{
				connect();
			}
			break;
		case R.id.menupref:
			openPref();
			break;
		case R.id.bookmarkpref:
			openBookmarkPref();
			break;
		case R.id.userlistpref:
			displayUserlist();
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Tears down any connection and disables input. It then clears userlist and hides the user
	 * icon even when nothing was connected, which also turns off the user list menu item.
	 */
	private void close() {
		if (hlfacade != null) {
			try {
				hlfacade.close();
				displayToast(getString(R.string.message_disconnected));
			} catch (IOException e) {
				e.printStackTrace();
				displayToast(e.toString());
			}
			hlfacade = null;
			findViewById(R.id.sendButton1).setEnabled(false);
			findViewById(R.id.editText1).setEnabled(false);
		}
		userlist=null;
		findViewById(R.id.imageView1).setVisibility(View.INVISIBLE);
	}
	
	private void connect() {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		String url = pref.getString(getString(R.string.pref_url),"");

		try{
			// Port is kept as a string preference; a non-numeric value lands in the
			// NumberFormatException catch.
			int port = Integer.parseInt(pref.getString(getString(R.string.pref_port), "0"));
			String loginName = pref.getString(getString(R.string.pref_id), "");
			String password = pref.getString(getString(R.string.pref_pass), "");
			String nick = pref.getString(getString(R.string.pref_nick), "");

			// A connection needs a host, a nonzero port and a nick; login name and password may be
			// empty.
			if(url.length() == 0 || port ==0 || nick.length()==0){
				displayToast(getString(R.string.error_pref_invalid));
				return;
			}

			hlfacade = new HLFacade();
			// On any failure the catches below show a message and call close, leaving hlfacade
			// null so the menu offers connect again.
			hlfacade.login(url, port,loginName, password, nick, this);
		} catch(ClassCastException | NumberFormatException e) {
			displayToast(getString(R.string.error_pref_invalid));
			e.printStackTrace();
			close();
			return ;
		} catch (UnknownHostException e) {
			displayToast(getString(R.string.error_server_notfound));
			e.printStackTrace();
			close();
			return;
		} catch (IOException e) {
			displayToast(getString(R.string.error_connection_failed));
			e.printStackTrace();
			close();
			return;
		} catch (BadMagicException e) {
			displayToast(getString(R.string.error_invalid_response)+"\n"+e);
			e.printStackTrace();
			close();
			return;
		} catch (HLException e) {
			displayToast(getString(R.string.error_something)+"\n"+e);
			e.printStackTrace();
			close();
			return;
		} catch (InterruptedException e) {
			displayToast(getString(R.string.error_something));
			e.printStackTrace();
			close();
			return;
		}
		hlfacade.setHlcInterface(this);
		findViewById(R.id.sendButton1).setEnabled(true);
		findViewById(R.id.editText1).setEnabled(true);
		//リストビュークリア
		((ArrayAdapter)listView.getAdapter()).clear();
		
		//userlist取り出し
		try {
			// The reply arrives later through receiveUserList; until then userlist stays null and
			// manageUser ignores joins and leaves.
			hlfacade.requestUserList();
		} catch (IOException e) {
			displayToast(getString(R.string.error_receive_userlist));
			e.printStackTrace();
		}
		//ユーザーアイコンを表示
		findViewById(R.id.imageView1).setVisibility(View.VISIBLE);
		
		displayToast(getString(R.string.message_connected)+url);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu){
		//接続状態で項目を振り分ける
		if(hlfacade == null){
			menu.findItem(R.id.menuconnect).setTitle(getString(R.string.menu_connect));
			menu.findItem(R.id.menuconnect).setIcon(android.R.drawable.ic_media_play);
			
		}else{
			menu.findItem(R.id.menuconnect).setTitle(getString(R.string.menu_disconnect));
			menu.findItem(R.id.menuconnect).setIcon(android.R.drawable.sym_call_missed);
		}
		
		//userlist未受信時はUserlist使用不可
		if(userlist == null){
			menu.findItem(R.id.userlistpref).setEnabled(false);
		} else { 
			menu.findItem(R.id.userlistpref).setEnabled(true);
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	private void openPref(){
		// Closing first means a later connect reads whatever settings the screen leaves behind.
		close();
		Intent intent = new Intent(VelrerixMakaizouActivity.this,ServerPrefActivity.class);
		startActivity(intent);
	}
	
	private void openBookmarkPref(){
		close();
		Intent intent=new Intent(VelrerixMakaizouActivity.this,BookmarkPrefActivity.class);
		startActivity(intent);
	}


	@Override
	public synchronized void receiveMsg(String msg) {
		//same lock as RepaintHandler, which drains the list on the UI thread
		synchronized (message){
			message.add(msg.trim());
		}
	}

	
	@Override
	protected void onResume() {
		super.onResume();
		handler=new RepaintHandler();
		// A delay of zero shows queued lines at once, then each tick schedules the next one
		// interval later.
		handler.sleep(0);
	}
	
	/**
	 * Bound to the UI thread's looper because onResume creates it there; each tick drains message
	 * into the adapter and scrolls to the last row.
	 */
	class RepaintHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			synchronized (message){
				if (message.size() != 0) {
					ArrayAdapter<String> adapter = (ArrayAdapter)listView.getAdapter();
					for (String s : message){
						adapter.add(s);
					}
					message.clear();
					listView.setSelection(listView.getCount() - 1);
				}
			}
			// onPause nulls handler, so the tick that runs after it does not reschedule and
			// repainting stops until onResume.
			if(handler!= null){
				handler.sleep(interval);
			}
		}

		public void sleep(long delay) {
			// Dropping any pending tick first keeps at most one scheduled at a time.
			removeMessages(0);
			sendMessageDelayed(obtainMessage(0), delay);
		}
	};
	
	@Override
	protected void onPause() {
		super.onPause();
		handler=null;
	}
	
	private void displayToast(String msg){
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}
	
	public synchronized void displayUserlist(){
		String msg = "";
		// Builds one line of nicks separated by two spaces; only reached from the menu item, which
		// is enabled only while userlist is set.
		for(String key:userlist.keySet()){
			msg = msg+userlist.get(key)+"  ";
		}
		Toast.makeText(this,msg,Toast.LENGTH_LONG).show();
		
	}
	
	/**
	 * Loginしたときのユーザー一覧を取得する
	 */
	@Override
	public synchronized void receiveUserList(HLProtocol.UserListComponent[] users) {
		// Each call replaces the whole map; keys are socks in decimal, e.g. sock 12 becomes key
		// "12".
		userlist= new HashMap<String,String>();
		for(HLProtocol.UserListComponent userListComponent : users){
			userlist.put(Integer.toString(userListComponent.sock),userListComponent.nick);
		}
	}
	

	/**
	 * userlistからログイン/ログアウトしたユーザーの追加/削除を行う
	 * @param sock ソケットの値(キー)
	 * @param nick login:ユーザーの名前 logout:null
	 */
	@Override
	public synchronized void manageUser(int sock, String nick) {
		String sockStr= Integer.toString(sock);
		//no list to keep before the user list arrives, or after close
		if(userlist == null){
			return;
		}
		if(nick == null){
			//logout
			receiveMsg("<"+userlist.get(sockStr)+getString(R.string.message_logout)+">");
			userlist.remove(sockStr);
		}else if(!userlist.containsKey(sockStr)){
			//login
			userlist.put(sockStr, nick);
			receiveMsg("<"+nick+getString(R.string.message_login)+">");
		}else{
			//nick change
			userlist.put(sockStr, nick);
		}
	}


	@Override
	protected void onDestroy() {
		close();
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		if(exitflag){
			close();
			super.onBackPressed();
			finish();
		} else {
			displayToast(getString(R.string.message_confirm_exit));
		}
		// Each press starts a thread that raises exitflag and lowers it again five seconds later,
		// so only a press inside that window passes the check above.
		new Thread() {
			@Override
			public void run() {
				try {
					exitflag=true;
					sleep(5000);
					exitflag=false;
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}.start();
	}
	
}
