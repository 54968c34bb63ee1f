/*
 * Shows one NewsItem in a layout chosen by a subclass, handing the inflated view and item to the
 * subclass's onViewCreated hook. While resumed it listens to the default shared preferences and
 * re-sizes every TextView under the content group when the font-size preference changes, applying
 * the current size once on resume. When its view is destroyed it walks the content tree to cancel
 * image loads and clear their bitmaps.
 */
package rthk.prime.content;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelsavex.widget.AdvancedImageView;

import roboguice.fragment.RoboFragment;
import roboguice.inject.InjectView;

import rthk.prime.R;
import rthk.prime.node.NewsItem;

public abstract class AbstractDetailFrag extends RoboFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
	public int index = -1;
	public NewsItem mNewsItem;
	
	@InjectView(R.id.content) ViewGroup content;
	
	public AbstractDetailFrag(NewsItem mNewsItem) {
		this.mNewsItem = mNewsItem;
	}
	
	protected abstract void onViewCreated(View view, NewsItem item);
	
	protected abstract int getDetailLayoutId();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(getDetailLayoutId(), container, false);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Forwards to the abstract overload so subclasses fill the view from the stored item.
		onViewCreated(view, mNewsItem);
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		
		// Runs after the view is torn down, walking content recursively so nested images are
		// cleared too.
		removePhoto(content);
	}
	
	private void removePhoto(ViewGroup l){
		AdvancedImageView tmp;
		for(int i=0;i<l.getChildCount();i++){
			if(l.getChildAt(i) instanceof AdvancedImageView){
				tmp = ((AdvancedImageView)l.getChildAt(i));
				tmp.cancelDisplayTask();
				tmp.setImageBitmap(null);
			}
			else if(l.getChildAt(i) instanceof ViewGroup){
				removePhoto((ViewGroup) l.getChildAt(i));
			}
		}
		
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
		pref.unregisterOnSharedPreferenceChangeListener(this);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
		pref.registerOnSharedPreferenceChangeListener(this);
		
		// Applies the stored size right away, since the listener only fires on later changes.
		onSharedPreferenceChanged(pref, getString(R.string.fontsize_pref));
	}
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences pref, String key) {
		if ( key.contentEquals(getString(R.string.fontsize_pref)) ) {
			// Falls back to the small font size when the preference is unset.
			int new_size = pref.getInt(key, getResources().getInteger(R.integer.fontsize_small));
			changeFontSize(new_size, content);
		}
	}
	
	private void changeFontSize(int new_size, ViewGroup l){
		TextView tmp;
		for(int i=0;i<l.getChildCount();i++){
			if(l.getChildAt(i) instanceof TextView){
				tmp = ((TextView)l.getChildAt(i));
				if(tmp.getTag()!=null){
					if(tmp.getTag().equals("title")){
						// Titles use the chosen size plus 10 sp, so a stored 16 gives 26 sp.
						tmp.setTextSize(TypedValue.COMPLEX_UNIT_SP, new_size+10);
					}
					else if(tmp.getTag().equals("small")){
						// Tagged "small" and "time" text ignores the preference: the small size,
						// and that size minus 5 sp; other tags are left unchanged.
						tmp.setTextSize(TypedValue.COMPLEX_UNIT_SP, getActivity().getResources().getInteger(R.integer.fontsize_small));
					}
					else if(tmp.getTag().equals("time")){
						tmp.setTextSize(TypedValue.COMPLEX_UNIT_SP, getActivity().getResources().getInteger(R.integer.fontsize_small)-5);
					}
				}else{
					// Untagged text takes the chosen size directly.
					tmp.setTextSize(TypedValue.COMPLEX_UNIT_SP, new_size);
				}
			}
			if(l.getChildAt(i) instanceof ViewGroup){
				changeFontSize(new_size, ((ViewGroup)l.getChildAt(i)));
			}
		}
	}
}
