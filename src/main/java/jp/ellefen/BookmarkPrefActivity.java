/*
 * Runs the bookmark screen, where the current server settings can be saved under a name, loaded
 * back or deleted. Each bookmark is its own SharedPreferences file named after the bookmark. The
 * default preferences keep one prefix_prefname key per name, plus a count under
 * pref_preferenceNum. The add, delete and load preferences share one change listener that performs
 * the action and returns false, so their chosen values are never stored themselves. After an add
 * or delete, manageListPref rebuilds the delete and load lists from the default preferences, and
 * dumpPreferences prints preference contents to standard output.
 */
package jp.ellefen;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.widget.Toast;

import java.io.File;
import java.util.Iterator;
import java.util.Set;

public class BookmarkPrefActivity extends PreferenceActivity{
	 
	
	/**
	 * Default preferences of the app; set in onCreate and read by the listener and manageListPref,
	 * so nothing may use it before onCreate runs.
	 */
	SharedPreferences defaultSharedPreferences; 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.bookmarkpref);
		
		ListPreference lp= (ListPreference)findPreference(getString(R.string.pref_load));
		lp.setOnPreferenceChangeListener(onPreferenceChangeListener);
		
		ListPreference ldp= (ListPreference)findPreference(getString(R.string.pref_delete));
		ldp.setOnPreferenceChangeListener(onPreferenceChangeListener);
		
		EditTextPreference editTextPreference= (EditTextPreference)findPreference(getString(R.string.pref_add));
		editTextPreference.setOnPreferenceChangeListener(onPreferenceChangeListener);
		defaultSharedPreferences=PreferenceManager.getDefaultSharedPreferences(this);
		dumpPreferences(defaultSharedPreferences,"default Pref");
		
		// The 9999 default marks a count never written; manageListPref treats it like zero and
		// disables both lists.
		int preferenceNum=defaultSharedPreferences.getInt(getString(R.string.pref_preferenceNum), 9999);
		manageListPref(preferenceNum,(ListPreference) findPreference(getString(R.string.pref_delete)));
		manageListPref(preferenceNum,(ListPreference) findPreference(getString(R.string.pref_load)));
	}

	/**
	 * Acts on whichever of the three preferences changed, told apart by key; every branch returns
	 * false, so Android does not persist the typed name or the picked list entry.
	 */
	Preference.OnPreferenceChangeListener onPreferenceChangeListener= new Preference.OnPreferenceChangeListener() {
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			if(preference.getKey().equals(getString(R.string.pref_add))){
				//edittextpreference
				//the name is also its file's name, so it may hold no path separator
				if(newValue != null && ((String)newValue).length()!=0 && ((String)newValue).indexOf(File.separatorChar) < 0 ){
					//check sameBookmark Name
					Set<String> entryset=defaultSharedPreferences.getAll().keySet();
					Iterator<String> iterator= entryset.iterator();
					while(iterator.hasNext()){
						// A name is taken when its own key, prefix_prefname plus the name, exists.
						if(iterator.next().equals(getString(R.string.prefix_prefname)+newValue)){
							displayToast(R.string.error_same_bookmarkname);
							return false;
						}
					}

					//create copy of now pref
					SharedPreferences newPreference=getSharedPreferences((String)newValue, MODE_PRIVATE);
					// Copies go into the preference file opened under the bookmark name; the
					// commit below writes all copied keys in one go.
					SharedPreferences.Editor newPrefEditor=newPreference.edit();
					Iterator<String> iteratorB= entryset.iterator();
					String key="";
					while(iteratorB.hasNext()){
						// Leaving these keys out means loading a bookmark later never overwrites
						// the list of names, the count or the orientation.
						key=iteratorB.next();
						//skip bookmark names, preferenceNum and orientation
						if(!key.startsWith(getString(R.string.prefix_prefname)) &&  
								!key.equals(getString(R.string.pref_preferenceNum)) && 
								!key.equals(getString(R.string.pref_orientation))){
							// getString throws ClassCastException when the stored value is not a
							// String, so each key is tried as String, then int, then boolean; the
							// fallback defaults are not used because the key is known to exist.
							try{
								newPrefEditor.putString(key,defaultSharedPreferences.getString(key,"999"));
							}catch(ClassCastException e){
								try{
									newPrefEditor.putInt(key,defaultSharedPreferences.getInt(key, 99));
								}catch(ClassCastException f){
									//Checkbox
									newPrefEditor.putBoolean(key,defaultSharedPreferences.getBoolean(key, false));
								}
								
							}
						}
					}
					newPrefEditor.commit();

					//change preferenceNum,pref_prefname
					SharedPreferences.Editor defaultPrefEditor=defaultSharedPreferences.edit();
					// The count goes up by one; the 0 default makes the first bookmark count 1.
					int preferenceNum=defaultSharedPreferences.getInt(getString(R.string.pref_preferenceNum), 0)+1;
					defaultPrefEditor.putInt(getString(R.string.pref_preferenceNum),preferenceNum );
					// Registers the name: the key is the prefix plus the name and the value is the
					// bare name, which manageListPref shows in both lists.
					defaultPrefEditor.putString(getString(R.string.prefix_prefname)+newValue,(String)newValue);
					defaultPrefEditor.commit();

					//change entries on ListPref
					manageListPref(defaultSharedPreferences.getInt(getString(R.string.pref_preferenceNum), 0),(ListPreference) findPreference(getString(R.string.pref_delete)));
					manageListPref(defaultSharedPreferences.getInt(getString(R.string.pref_preferenceNum), 0),(ListPreference) findPreference(getString(R.string.pref_load)));
					//for Debug
					dumpPreferences(defaultSharedPreferences,"now pref");
					dumpPreferences(newPreference,"saved pref");
					
					displayToast(newValue+getString(R.string.message_bookmark_added));
					return false;
				}else{
					// Empty input, or a name holding a path separator, only shows an error.
					displayToast(R.string.error_nobookmark_name);
					return false;
				}

			}else if(preference.getKey().equals(getString(R.string.pref_delete))){
				//delete Bookmark pref

				//delete preference
				SharedPreferences newPreference=getSharedPreferences((String)newValue, MODE_APPEND);
				dumpPreferences(newPreference,"delete pref");
				// Clearing the bookmark file removes every setting in it; the file is reached by
				// the same name that was stored as the list value.
				newPreference.edit().clear().commit();
				
				//delete name in defaultpref
				SharedPreferences.Editor defaultPrefEditor=defaultSharedPreferences.edit();
				defaultPrefEditor.remove(getString(R.string.prefix_prefname)+newValue);
				// The count goes down by one; with no stored count the default 1 yields 0, which
				// disables both lists.
				defaultPrefEditor.putInt(getString(R.string.pref_preferenceNum), defaultSharedPreferences.getInt(getString(R.string.pref_preferenceNum),1)-1);
				
				defaultPrefEditor.commit();
				manageListPref(defaultSharedPreferences.getInt(getString(R.string.pref_preferenceNum), 0),(ListPreference)preference);
				
				//change entries on ListPref(load)
				manageListPref(defaultSharedPreferences.getInt(getString(R.string.pref_preferenceNum), 0),(ListPreference) findPreference(getString(R.string.pref_load)));
				
				//for Debug
				dumpPreferences(defaultSharedPreferences,"now pref");
				displayToast(newValue+getString(R.string.message_bookmark_deleteed));

			}else if(preference.getKey().equals(getString(R.string.pref_load))){
				//load Bookmark pref
				SharedPreferences newPreference=getSharedPreferences((String)newValue, MODE_APPEND);
				dumpPreferences(newPreference,"newPreference");
				// Every key in the bookmark file is written over the default preferences, with the
				// same String, int, boolean fallback as when adding; keys absent from the bookmark
				// keep their current values.
				Set<String> entryset=newPreference.getAll().keySet();

				//set SetPreferences
				SharedPreferences.Editor defaultPrefEditor= defaultSharedPreferences.edit();
				Iterator<String> iterator=entryset.iterator();
				String key="";
				while(iterator.hasNext()){
					key=iterator.next();
					try{
						defaultPrefEditor.putString(key,newPreference.getString(key, "999"));
					}catch(ClassCastException e){
						try{
							defaultPrefEditor.putInt(key,newPreference.getInt(key, 99));
						}catch(Exception f){
							defaultPrefEditor.putBoolean(key,newPreference.getBoolean(key, false));
						}
					}
				}
				// connect in the main activity reads these default preferences, so the next
				// connection uses the loaded bookmark.
				defaultPrefEditor.commit();
				
				dumpPreferences(defaultSharedPreferences,"defaultSharedPreferences");
				displayToast(newValue+getString(R.string.message_bookmark_loaded));
			}
			return false;
		}
	};

	/**
	 * Disables the list when the count is 0 or the unset marker 9999. Otherwise it fills an array
	 * sized by the count with the names stored under prefix_prefname keys, in the map's iteration
	 * order, and uses each name as both label and value. Example: a count of 2 with two stored
	 * names fills slots 0 and 1, and the loop ends.
	 */
	private void manageListPref(int preferenceNum,ListPreference listPref) {
		//if prefNum:9999(not exist),prefnum:0(pref = 0)
		if(preferenceNum==9999||preferenceNum==0){
			listPref.setEnabled(false);
		}else{
			//make entries list
			Set<String> keyset= defaultSharedPreferences.getAll().keySet();
			String[] entries=new String[preferenceNum];
			int i=0;
			for(String presetkey:keyset){
				if(!presetkey.startsWith(getString(R.string.prefix_prefname))){
					continue;
				}
				entries[i]=defaultSharedPreferences.getString(presetkey, "error");
				if(i == preferenceNum){
					break;
				}
				i++;
			}
			listPref.setEntries(entries);
			listPref.setEntryValues(entries);
			listPref.setEnabled(true);
		}
	}

	private void displayToast(String msg){
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}
	private void displayToast(int msgid){
		displayToast(getString(msgid));
	}
	
	/**
	 * Prints each key and value of pref to standard output under the heading msg, reading values
	 * with the same String, int, boolean fallback; the pref_pass key is printed with its value
	 * hidden.
	 */
	private void dumpPreferences(SharedPreferences pref,String msg){
		System.out.println(msg);
		Set<String> entryset=pref.getAll().keySet();
		Iterator<String> iterator=entryset.iterator();
		String key="";
		while(iterator.hasNext()){
			key=iterator.next();
			//never print the password
			if(key.equals(getString(R.string.pref_pass))){
				System.out.println("key:"+key+" value:***");
				continue;
			}
			try{
				System.out.println("key:"+key+" value:"+pref.getString(key,"999"));
			}catch(ClassCastException e){
				try{
					System.out.println("key:"+key+" value:"+pref.getInt(key,999));
				}catch(Exception f){
					System.out.println("key:"+key+" value:"+pref.getBoolean(key,false));
				}
			}
		}
		
	}

}
