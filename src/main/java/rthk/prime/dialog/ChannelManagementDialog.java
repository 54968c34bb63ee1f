/*
 * Shows a menu for one channel id with three actions: move it to the front, reorder all channels,
 * or delete it. The constructor injects the string resources, builds the option list, then creates
 * and shows a separate AlertDialog from a Builder holding that list; mDialog is pointed at that
 * shown dialog so the click handler can close it. Move and delete go through the ChannelManager
 * singleton and then ask the host activity to redraw. Reorder hands the current feed's titles,
 * photos and ids to DragAndDropListActivity.
 */
package rthk.prime.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

import roboguice.RoboGuice;
import roboguice.inject.InjectResource;

import rthk.prime.HomePageFragAct;
import rthk.prime.R;
import rthk.prime.channelmanager.ChannelManager;
import rthk.prime.channelmanager.DragAndDropListActivity;
import rthk.prime.node.RSS;

public class ChannelManagementDialog extends AlertDialog {

	@InjectResource(R.string.channel_management_dialog_title)
	String channel_management_dialog_title;

	@InjectResource(R.string.channel_management_dialog_move_to_first)
	String channel_management_dialog_move_to_first;

	@InjectResource(R.string.channel_management_dialog_reorder)
	String channel_management_dialog_reorder;

	@InjectResource(R.string.channel_management_dialog_delete)
	String channel_management_dialog_delete;

	@InjectResource(R.string.dialog_button_ok)
	String dialog_button_ok;

	Context mContext;

	/**
	 * Starts as this object but is replaced in the constructor by the Builder-made dialog;
	 * handlers read the field at click time, so they close the dialog that is actually on screen.
	 */
	AlertDialog mDialog = ChannelManagementDialog.this;

	HomePageFragAct mActivity;
	
	int mTargetId;

	View layout;

	public ChannelManagementDialog(final Context context, int targetId) {
		super(context);
		// Resource strings must be injected before they go into the adapter and title below, or
		// those would be null.
		RoboGuice.getInjector(context).injectMembersWithoutViews(
				ChannelManagementDialog.this);
		mContext = context;
		// The context must be a HomePageFragAct; any other context throws ClassCastException here.
		mActivity = (HomePageFragAct) context;
		mTargetId = targetId;

		LayoutInflater inflater = getLayoutInflater();
		layout = inflater.inflate(R.layout.rearrangechanneldialog,
				(ViewGroup) findViewById(R.id.rearrangechannel_dialog));
		ListView platformListView = (ListView) layout
				.findViewById(R.id.ListView01);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,
				android.R.layout.simple_list_item_1, new String[] {
						channel_management_dialog_move_to_first,
						channel_management_dialog_reorder,
						channel_management_dialog_delete });

		platformListView.setAdapter(adapter);
		platformListView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// Positions follow the adapter array order: 0 is move to first, 1 is
						// reorder, 2 is delete.
						if (position == 0) {
							
							ChannelManager.getInstance().moveItemToFirst(mTargetId);
							
							mActivity.redraw();
							mDialog.dismiss();
							
						} else if (position == 1) {

							RSS rss = mActivity.rthkRSS;
							Intent intent = new Intent(mContext,
									DragAndDropListActivity.class);

							// The three lists are built in the same index order over
							// rss.channel.items, so entry i of boxTitles, boxPhotos and ids
							// describes the same channel; with 3 items, each list gets 3 entries.
							ArrayList<String> boxTitles = new ArrayList<String>();
							for (int i = 0; i < rss.channel.items.size(); i++) {
								boxTitles
										.add(rss.channel.items.get(i).box_title);
							}
							intent.putExtra("boxTitles", boxTitles);

							ArrayList<String> boxPhotos = new ArrayList<String>();
							for (int i = 0; i < rss.channel.items.size(); i++) {
								boxPhotos
										.add(rss.channel.items.get(i).box_photo);
							}
							intent.putExtra("boxPhotos", boxPhotos);
							
							ArrayList<Integer> ids = new ArrayList<Integer>();
							for (int i = 0; i < rss.channel.items.size(); i++) {
								ids.add(rss.channel.items.get(i).id);
							}
							intent.putExtra("ids", ids);
							
							mActivity.startActivity(intent);
							
							mDialog.dismiss();
							
						} else if (position == 2) {
							
							ChannelManager.getInstance().deleteItem(mTargetId);
							
							mActivity.redraw();
							mDialog.dismiss();
						}
					}
				});

		mDialog = new AlertDialog.Builder(context)
				.setTitle(channel_management_dialog_title)
				.setView(layout)
				.setPositiveButton(dialog_button_ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dismiss();
							}
						}).create();

		mDialog.show();
	}
}
