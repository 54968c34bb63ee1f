/*
 * Keeps the user's ordered list of chosen channel ids in memory and persists it as a JSON array in
 * the default shared preferences under channelList. initialize must run first, since it binds the
 * preferences and loads the list, writing a default list the first time. Every edit goes through
 * saveChannelPreference, which removes duplicates and commits. processRSS uses the list to filter
 * and order feed items.
 */
package rthk.prime.channelmanager;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import rthk.prime.node.NewsItem;
import rthk.prime.node.RSS;

public class ChannelManager {

	private Context context;
	private SharedPreferences pref;
	private List<Integer> channelList = new ArrayList<Integer>();
	private Gson gson = new Gson();
	
	/**
	 * The holder class defers creating the single instance to the first getInstance call, and
	 * class initialization makes that creation thread safe.
	 */
	private static class ChannelManagerHolder {
		public static final ChannelManager instance = new ChannelManager();
	}
	
	public static ChannelManager getInstance() {
		return ChannelManagerHolder.instance;
	}
	
	public void initialize(Context ctx){
        context = ctx;
        pref = PreferenceManager.getDefaultSharedPreferences(ctx);
        
		// retrieve channel info
		retrieveChannelInfo();
	}
	
	// retrieve channel info
	private void retrieveChannelInfo(){
		String tmp =  pref.getString("channelList","");
		
		// if there is no saved channel information, then initialize it
    	if (tmp.equals("")) {
    		pref.edit().putString("channelList","[4,2,3,1,7,9,5,6,8]").commit();
    		tmp = "[4,2,3,1,7,9,5,6,8]";
    	}
    	
    	// retrieve channel information
    	channelList = gson.fromJson(tmp, new TypeToken<ArrayList<Integer>>(){}.getType()); 
	}
	
	// keep only the selected channels, in preference order
	public RSS processRSS (RSS r) {
		
		// modify channel RSS
		List<NewsItem> items = new ArrayList<NewsItem>();
		
		// The outer loop over saved ids fixes the output order; e.g. ids [4,2] and items with ids
		// 2,7,4 give items 4,2 and drop 7. The RSS object is changed in place and returned.
		for (int j : channelList) {
			for (int i = 0; i < r.channel.items.size(); i++ ) {
				if (r.channel.items.get(i).id == j){
					items.add(r.channel.items.get(i));
				}
			}
		}
		
		r.channel.items = items;
		
		return r;
	}
	
	/**
	 * Returns the held list itself, so callers that add to it alter the manager's list before any
	 * save.
	 */
	public List<Integer> getChannelPreference() {
		return channelList;
	}
	
	public void saveChannelPreference(List<Integer> channelList) {
		this.channelList = removeDuplicateChannel(channelList);
		String numbersJson = gson.toJson(this.channelList);
		pref.edit().putString("channelList",numbersJson).commit();
	}

	// shift target item to first element by swapping it with the current first one
	public void moveItemToFirst(int targetId) {
		
		// Swaps rather than shifts, e.g. moving 1 in [4,2,3,1] gives [1,2,3,4].
		for (int i =0; i < channelList.size(); i++) { 
			if (channelList.get(i) == targetId) {
				int tmp = channelList.get(0);
				channelList.set(0, targetId);
				channelList.set(i, tmp);
				break;
			}
		}
		
		// Saved even when targetId is absent and nothing moved.
		saveChannelPreference(channelList);
		
	}
	
	public void deleteItem(int targetId) {
		
		for (int i =0; i < channelList.size(); i++) { 
			if (channelList.get(i) == targetId) {
				channelList.remove(i);
				break;
			}
		}
		
		saveChannelPreference(channelList);
		
	}
	
	public void reorderItems(List<Integer> channelList) {
		saveChannelPreference(channelList);
	}
	
	public List<Integer> removeDuplicateChannel(List<Integer> channelList) {
		// Keeps the first copy of each id and edits the given list in place; m-- revisits the
		// index that now holds the next element, e.g. [4,2,4,2] becomes [4,2].
		for (int i =0; i < channelList.size(); i++) { 
			for (int m =0; m < channelList.size(); m++) {
				Integer first = channelList.get(i);
				Integer second = channelList.get(m);
				if (first == null ? second == null : first.equals(second)) {
					if (i != m) {
						channelList.remove(m);
						m--;
					}
				}
			}
		}
		
		return channelList;
	}
	
}
