/*
 * Keeps the ids of items marked as read, stored as a JSON array under one key in the default
 * shared preferences. initialize must run with a Context before any other call, because it sets
 * pref and loads the saved list. addReaded appends an id and saves. Every save removes duplicates
 * and trims the list before writing it back.
 */
package rthk.prime.readedindicatormanager;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

public class ReadedIndicaotrManager {
	private Context context;
	private List<Integer> readedList = new ArrayList<Integer>();
	private Gson gson = new Gson();
	private SharedPreferences pref;
	
	public static ReadedIndicaotrManager getInstance() {
		return ReadedIndicaotrManagerHolder.instance;
	}

	/**
	 * The holder class creates the single instance lazily and thread-safely on the first
	 * getInstance call.
	 */
	private static class ReadedIndicaotrManagerHolder {
		public static final ReadedIndicaotrManager instance = new ReadedIndicaotrManager();
	}

	public void initialize(Context context) {
		this.context = context;
		pref = PreferenceManager.getDefaultSharedPreferences(context);
		retrieveReadedInfo();
	}
	
	private void retrieveReadedInfo() {
		// A missing key falls back to an empty JSON array, giving an empty list.
		String tmp = pref.getString("readedList", "[]");
		readedList = gson.fromJson(tmp, new TypeToken<ArrayList<Integer>>() {
		}.getType());
	}

	public List<Integer> getReadedPreference() {
		return readedList;
	}
	
	public void addReaded(int id) {
		readedList.add(id);
		saveReadedPreference(readedList);
	}

	public void saveReadedPreference(List<Integer> readedList) {
		this.readedList = removeDuplicateReaded(readedList);

		String numbersJson = gson.toJson(this.readedList);
		pref.edit().putString("readedList", numbersJson).commit();
	}

	// Removes duplicate ids and drops the oldest entry once the list grows past 100.
	private List<Integer> removeDuplicateReaded(List<Integer> readedList) {
		// Each pass of i removes at most one matching entry, at any position, so survivors can
		// shift. For example, [5,7,5,5] becomes [5,7,5] at i=0, then [7,5] at i=2.
		for (int i = 0; i < readedList.size(); i++) {
			for (int j = 0; j < readedList.size(); j++) {
				Integer current = readedList.get(i);
				if ((current == null ? readedList.get(j) == null : current.equals(readedList.get(j))) && (i != j)) {
					readedList.remove(j);
					break;
				}
			}
		}
		// Only one entry is trimmed per save, so a list that reaches 101 drops its oldest id and
		// goes back to 100.
		if(readedList.size()>100){
			readedList.remove(0);
		}
		return readedList;
	}
}
