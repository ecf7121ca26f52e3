/*
 * Builds a list of group rows from the groups cursor that TorribexService.mTabCollection returns,
 * and opens a chat box when a row is tapped. showGroupsView walks the cursor once. For each group
 * it inflates a row through drawGroupItem and appends a matching map to listItem, in the same
 * order. The click handler uses the row's position inside llmainLayout to find its map.
 * showFakeWholeThreadView then passes that map's name on to NewChatsBox.
 */
package cn.torribex.view;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.torribex.R;
import cn.torribex.service.TorribexService;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Show the groups in the current main frame.
 */

public class GroupsView extends Activity {

	private final static String TAG = "GroupsView";
	// Placeholder number used for the fake thread view
	public final static String TEST_GROUP_NUMBER = "xxxx";
	/**
	 * Unread labels are cycled by row index rather than read from the cursor. With five entries,
	 * row 6 gets 6 % 5 = 1, which is "3".
	 */
	String[] unreadCounts = new String[] { "23", "3", "0", "0", "6" };

	private GroupsView mContext;
	private SharedPreferences mPrefs;

	// UI composition
	private TextView headerTextView = null;
	private LinearLayout llmainLayout = null;
	private LayoutInflater inflater = null;

	/**
	 * Holds one map per group row, in the order the rows were added to llmainLayout; the click
	 * handler depends on that order.
	 */
	private ArrayList<HashMap<String, Object>> listItem = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "GroupsView - onCreate()!");

		mContext = this;
		// Uses the same preferences file name as NotifyActivity and PreferencesView, so all three
		// read and write one store.
		mPrefs = getSharedPreferences("PerfStatus",
				MODE_PRIVATE);
		inflater = getLayoutInflater();

		registerReceivers();

		showGroupsView();
	}

	private void showGroupsView() {
		setContentView(R.layout.main);
		headerTextView = (TextView) findViewById(R.id.tv_header);
		llmainLayout = (LinearLayout) findViewById(R.id.ll_main);
		headerTextView.setText(R.string.menu_groups);

		// Column 0 is read as the group id and column 1 as the name. An empty cursor adds no rows,
		// and the cursor is closed once the loop ends.
		Cursor cur = TorribexService.mTabCollection.getGroupsList();
		listItem = new ArrayList<HashMap<String, Object>>();
		int index = 0;
		cur.moveToFirst();
		while (!cur.isAfterLast()) {
			// The row and its map are added in the same pass, so child position n and listItem
			// index n always refer to the same group.
			llmainLayout.addView(drawGroupItem(cur, index));

			// Added the item to the item list
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("group_id", cur.getLong(0));
			map.put("image_icon", R.drawable.pop04);
			map
					.put("tv_name", cur
							.getString(1));
			// Must match the text drawGroupItem puts on the row, as both use the same index modulo
			// unreadCounts.length.
			map.put("tv_number", unreadCounts[index % unreadCounts.length]
					+ "条未读");
			map.put("image_goto", R.drawable.goto3);
			listItem.add(map);

			++index;
			cur.moveToNext();
		}
		cur.close();
	}

	private RelativeLayout drawGroupItem(Cursor cur, int index) {

		RelativeLayout rl = (RelativeLayout) inflater.inflate(
				R.layout.item_group, null);
		TextView tv_name = (TextView) rl.findViewById(R.id.tv_name);
		tv_name.setText(cur.getString(1));
		TextView tv_number = (TextView) rl.findViewById(R.id.tv_number);
		tv_number.setText(unreadCounts[index % unreadCounts.length] + "条未读");
		rl.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// indexOfChild gives the tapped row's position among llmainLayout's children. That
				// position matches a listItem index only while ll_main holds nothing but these
				// rows.
				showFakeWholeThreadView(listItem.get(llmainLayout
						.indexOfChild(arg0)));
			}
		});

		return rl;
	}

	private void showFakeWholeThreadView(HashMap<String, Object> hashMap) {
		Intent intent = new Intent(mContext.getApplicationContext(),
				NewChatsBox.class);
		intent.putExtra("name", hashMap.get("tv_name")
				.toString());
		// Every group opens with the same constant number, so only the name extra differs from one
		// group to another.
		intent.putExtra("phoneno", TEST_GROUP_NUMBER);
		startActivity(intent);
	}

	private void registerReceivers() {

	}

	@Override
	public void onDestroy() {
		unregisterReceivers();
		super.onDestroy();
		Log.d(TAG, "GroupsView - OnDestroy()!");
	}

	private void unregisterReceivers() {

	}
}
