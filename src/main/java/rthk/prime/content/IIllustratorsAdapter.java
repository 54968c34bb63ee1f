/*
 * Declares what an activity must expose for an illustrator picker: a spinner, channel data, a view
 * pager and its current page. The nested helper wraps such an activity and delegates those four
 * getters to it. It fills the spinner with one entry per channel item and links spinner selections
 * to pager pages. Before the spinner is prepared, callOnCreate arms a flag so that the first
 * selection event restores the activity's current page rather than jumping to the selected
 * position.
 */
package rthk.prime.content;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.pelsavex.widget.AdvancedImageView;

import java.util.List;
import java.util.Vector;

import rthk.prime.R;
import rthk.prime.content.channel.HKIllustratorChannelFragAct;
import rthk.prime.content.channel.SohaChannelFragAct;
import rthk.prime.node.Channel;

public interface IIllustratorsAdapter {
	Spinner getIllustratorsSpinner();

	Channel getChannelData();

	ViewPager getViewPager();

	int getCurrentPage();

	static public class IllustratorsSupportActivityBase implements
			IIllustratorsAdapter {
		/**
		 * Both fields hold the same object passed to the constructor, typed once as an Activity
		 * and once as the interface.
		 */
		Activity mActivityAdaptee = null;
		private IIllustratorsAdapter mIllustratorsSupportAdaptee = null;
		/**
		 * Set by callOnCreate and cleared by the first onItemSelected call, so only that one event
		 * takes the restore path.
		 */
		boolean firstTimeSetSelection = false;

		/**
		 * The intersection bound only accepts an object that is both an Activity and an
		 * IIllustratorsAdapter, which lets one argument fill both fields.
		 */
		public <IllustratorActivity extends Activity & IIllustratorsAdapter> IllustratorsSupportActivityBase(
				IllustratorActivity act) {
			this.mIllustratorsSupportAdaptee = act;
			this.mActivityAdaptee = act;
		}

		@Override
		public Spinner getIllustratorsSpinner() {
			return this.mIllustratorsSupportAdaptee.getIllustratorsSpinner();
		}

		@Override
		public Channel getChannelData() {

			return this.mIllustratorsSupportAdaptee.getChannelData();
		}

		@Override
		public ViewPager getViewPager() {
			return this.mIllustratorsSupportAdaptee.getViewPager();
		}

		@Override
		public int getCurrentPage() {
			return this.mIllustratorsSupportAdaptee.getCurrentPage();
		}

		/**
		 * Spinner positions are item indexes, and the pager shows numberOfFragPerPage items per
		 * page, which must be nonzero because it is used as a divisor. For example, with 6 per
		 * page, position 14 gives page 14 / 6 = 2 and offset 14 % 6 = 2.
		 */
		public void onPrepareIllustratorSpinner(
				final int numberOfFragPerPage) {
			Channel channel = getChannelData();
			Vector<SpinnerEntry> mSpinnerItems = new Vector<SpinnerEntry>();

			// One entry per channel item, in item order, so spinner position equals item index.
			// When no image field is set, tmp keeps the title with no image and is still added,
			// keeping positions aligned.
			for (int i = 0; i < channel.items.size(); i++) {
				SpinnerEntry tmp = new SpinnerEntry(channel.items.get(i).title, null);
				if (channel.items.get(i).image != null) {
					tmp = new SpinnerEntry(channel.items.get(i).title,
							channel.items.get(i).image);
				} else if (channel.items.get(i).profile_photo != null) {
					tmp = new SpinnerEntry(channel.items.get(i).title,
							channel.items.get(i).profile_thumbnail);
				} else if (channel.items.get(i).thumbnail != null) {
					tmp = new SpinnerEntry(channel.items.get(i).title,
							channel.items.get(i).thumbnail);
				}else if (channel.items.get(i).photo != null) {
					tmp = new SpinnerEntry(channel.items.get(i).title,
							channel.items.get(i).photo);
				}
				mSpinnerItems.add(tmp);
			}

			MyCustomAdapter adapter = new MyCustomAdapter(mSpinnerItems,
					mActivityAdaptee);
			getIllustratorsSpinner().setAdapter(adapter);
			getIllustratorsSpinner().setOnItemSelectedListener(
					new AdapterView.OnItemSelectedListener() {
						@Override
						public void onItemSelected(AdapterView<?> adapterView,
								View view, int position, long id) {
							// The first event after callOnCreate moves the pager to
							// getCurrentPage() and selects that page's first item. For example,
							// page 2 with 6 per page selects item 12.
							if (firstTimeSetSelection) {
								getViewPager()
										.setCurrentItem(getCurrentPage());
								setSpinnerSelection(getCurrentPage()
										* numberOfFragPerPage);
								firstTimeSetSelection = false;
							} else {
								// The offset within the page is recorded only on the two known
								// activity types; for any other activity only the page changes.
								if (mActivityAdaptee instanceof HKIllustratorChannelFragAct) {
									((HKIllustratorChannelFragAct) mActivityAdaptee).offset = position
											% numberOfFragPerPage;
								} else if (mActivityAdaptee instanceof SohaChannelFragAct) {
									((SohaChannelFragAct) mActivityAdaptee).offset = position
											% numberOfFragPerPage;
								}
								getViewPager().setCurrentItem(position
										/ numberOfFragPerPage);
							}
						}

						@Override
						public void onNothingSelected(AdapterView arg0) {
						}
					});
		}

		public void setSpinnerSelection(int i) {
			this.getIllustratorsSpinner().setSelection(i);
		}

		/**
		 * Neither parameter is read; the call only arms the first-selection flag.
		 */
		public void callOnCreate(Bundle savedInstanceState, Channel channel) {
			firstTimeSetSelection = true;
		}

		/**
		 * Backs the spinner with the entry list, using each position as its id.
		 */
		public class MyCustomAdapter extends BaseAdapter implements
				SpinnerAdapter {
			private List<SpinnerEntry> content;
			private Activity activity;

			MyCustomAdapter(List<SpinnerEntry> content, Activity activity) {
				this.content = content;
				this.activity = activity;
			}

			@Override
			public int getCount() {
				return content.size();
			}

			@Override
			public Object getItem(int position) {
				return content.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView,
					ViewGroup parent) {
				// A new row is inflated on every call because convertView is never reused. An
				// entry with no image field set passes a null URL to the image view.
				View spinnerEntry = activity.getLayoutInflater().inflate(
						R.layout.spinner_item_with_img, null);
				TextView name = (TextView) spinnerEntry.findViewById(R.id.tv);

				AdvancedImageView image = (AdvancedImageView) spinnerEntry
						.findViewById(R.id.aiv);

				SpinnerEntry currentEntry = content.get(position);
				name.setText(currentEntry.name);
				image.setImageHttpUrlWithNoAnimation(currentEntry.thumbnail);
				return spinnerEntry;
			}
		}

		/**
		 * Pairs an item title with the image URL shown beside it in a spinner row.
		 */
		private class SpinnerEntry {
			String name;
			String thumbnail;

			private SpinnerEntry() {
				this.name = "";
				this.thumbnail = "";
			}

			private SpinnerEntry(String name, String thumbnail) {
				this.name = name;
				this.thumbnail = thumbnail;
			}
		}
	}
}
