/*
 * Lists the names of the stored items, decrypted from the app's private store file and sorted
 * without regard to case, and closes itself after a configured idle timeout. onCreate reads every
 * line after the first, decrypts it with SharedFunctions.masterpassword plus the nonce, and keeps
 * the text after the first comma as the item name. The long-press menu opens ShowItem or EditItem
 * for a name, or deletes it by copying the file through a temporary file.
 * SharedFunctions.stopItemsRunnable is set before another screen is launched so the pending timer
 * does nothing. A child returning result 0 makes this activity restart itself to reload the list.
 */
package map.safelist;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class Items extends Activity {
	/**
	 * Snapshot of the sorted names, taken after sorting, so a context-menu position indexes the
	 * same name the adapter shows.
	 */
	private String[] memoList;
	private Handler myHandler = new Handler();
	private List<String> memos = new ArrayList<String>();
	DBAdapter dba = new DBAdapter(this);

	/**
	 * Fires after the timeout and finishes the activity unless stopItemsRunnable was set by a
	 * navigation away from this screen.
	 */
	private Runnable closeControls = new Runnable() {
		public void run() {
			if (SharedFunctions.stopItemsRunnable == false) {
				finish();
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.items);

		Integer itemCounter = 0;

		// The timeout is stored as text in seconds and turned into milliseconds, so "120" gives
		// 120000; a non-numeric value makes parseInt throw.
		dba.open();
			myHandler.postDelayed(closeControls,
					Integer.parseInt(dba.getConfig("timeout")) * 1000);
		dba.close();

		SharedFunctions.stopItemsRunnable = false;

		Global global = new Global();
		String filename = global.filename;

		try {
			InputStream in = openFileInput(filename);
			if (in != null) {
				InputStreamReader input = new InputStreamReader(in);
				BufferedReader buffreader = new BufferedReader(input);
				Integer readline = 0;

				while (true) {
					String line = buffreader.readLine();

					if (line != null) {
						if (readline != 0) {
							// decrypt line and get item
							String line_decrypted = "";
							try {
								// If decryption throws, line_decrypted stays empty, indexOf
								// returns -1 and the line is silently left out of the list.
								line_decrypted = SimpleCrypto.decrypt(
										SharedFunctions.masterpassword
												+ SharedFunctions.nonce, line);
							} catch (Exception e) {
								e.printStackTrace();
							}
							// Only the first comma splits the line, so a decrypted "x,My Note,
							// old" yields the name "My Note, old".
							Integer noteStartPos = line_decrypted.indexOf(",");

							// add to list
							if (noteStartPos != -1) {
								String noteName = line_decrypted
										.substring(noteStartPos + 1);
								memos.add(noteName);
								itemCounter++;
							}
						}
						readline++;
					} else {
						// end of file reached
						in.close();
						break;
					}

				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		// sort items list
		Collections.sort(memos, new Comparator<String>() {
			@Override
			public int compare(String o1, String o2) {
				return o1.compareToIgnoreCase(o2);
			}
		});

		// show memo items
		memoList = memos.toArray(new String[memos.size()]);
		final ListView list = (ListView) findViewById(R.id.list);
		final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1, memos);
		list.setAdapter(adapter);
		registerForContextMenu(list);

		// itemCounter is incremented once per added name, so it always equals memos.size().
		setTitle("SafeList Items (" + itemCounter + ")");

		list.setAdapter(adapter);

		// check if scrollTop and scrollIndex must be set by restoring the
		// previous saved state
		if (SharedFunctions.scrollIndex > 0) {
			list.setSelectionFromTop(SharedFunctions.scrollIndex,
					SharedFunctions.scrollTop);
		}
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, final View view,
					int position, long id) {
				// save scrollIndex and scrollTop values
				SharedFunctions.scrollIndex = list.getFirstVisiblePosition();
				// getChildAt(0) is null when no row is visible, so the saved pixel offset falls
				// back to 0.
				View firstRow = list.getChildAt(0);
				SharedFunctions.scrollTop = (firstRow == null) ? 0 : firstRow.getTop();

				// load Show Item activity
				SharedFunctions.stopItemsRunnable = true;
				// The clicked row is the simple_list_item_1 TextView, so its text is the item name
				// passed to ShowItem.
				String item = ((TextView) view).getText().toString();
				Intent intent = new Intent(Items.this, ShowItem.class);
				intent.putExtra("SelectedItem", item);
				startActivityForResult(intent, 0);
			}
		});

		// New Button
		Button btnNew = (Button) findViewById(R.id.btnNew);
		btnNew.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// load New Item activity
				SharedFunctions.stopItemsRunnable = true;
				Intent intent = new Intent(Items.this, AddItem.class);
				startActivityForResult(intent, 0);
			}
		});

	}

	// context menu in case of long-click on itemname
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		if (v.getId() == R.id.list) {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			// info.position matches the memoList index because both come from the same sorted
			// list.
			menu.setHeaderTitle(memoList[info.position]);
			String[] menuItems = getResources().getStringArray(R.array.menu);
			for (int i = 0; i < menuItems.length; i++) {
				menu.add(Menu.NONE, i, i, menuItems[i]);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		int menuItemIndex = item.getItemId();
		String[] menuItems = getResources().getStringArray(R.array.menu);
		// Menu ids were assigned as array indexes, so the id maps back to its label; the options
		// are then told apart by the exact labels "Show", "Edit" and "Delete".
		String menuItemName = menuItems[menuItemIndex];
		String listItemName = memoList[info.position];

		// context menu show option
		if (menuItemName.equals("Show")) {
			SharedFunctions.stopItemsRunnable = true;
			Intent intent = new Intent(this, ShowItem.class);
			intent.putExtra("SelectedItem", listItemName);
			startActivityForResult(intent, 0);
		}

		// context menu edit option
		if (menuItemName.equals("Edit")) {
			SharedFunctions.stopItemsRunnable = true;
			Intent intent = new Intent(this, EditItem.class);
			intent.putExtra("SelectedItem", listItemName);
			startActivityForResult(intent, 0);
		}

		// context menu delete option
		if (menuItemName.equals("Delete")) {
			Global global = new Global();
			String filename = global.filename;
			String tmp_filename = global.tmp_filename;

			try {
				File file = getBaseContext().getFileStreamPath(filename);

				// write contents to tmp file
				OutputStreamWriter osw;
				if (file.exists()) {
					// The temp file is opened in append mode, so any leftover copy must be removed
					// first or the old lines would be kept.
					deleteFile(tmp_filename);
					FileOutputStream fOut = openFileOutput(tmp_filename,
							Context.MODE_APPEND);
					osw = new OutputStreamWriter(fOut);

					InputStream in = openFileInput(filename);
					if (in != null) {
						InputStreamReader input = new InputStreamReader(in);
						BufferedReader buffreader = new BufferedReader(input);
						Integer readline_nr = 0;
						while (true) {
							String line = buffreader.readLine();
							if (line == null)
								break;

							// decrypt and check if line needs to be deleted
							String line_decrypted = "";
							try {
								line_decrypted = SimpleCrypto.decrypt(
										SharedFunctions.masterpassword
												+ SharedFunctions.nonce, line);
							} catch (Exception e) {
								e.printStackTrace();
							}
							Integer noteStartPos = line_decrypted.indexOf(",");

							// Comma-less lines are kept only when they are the header; any other
							// line without a comma, including one that fails to decrypt and stays
							// empty, is dropped.
							if (noteStartPos == -1) {
								// line without itemname
								if (readline_nr == 0)
									osw.write(line + "\r\n");
							} else {
								// line with itemname
								String noteName = line_decrypted.substring(
										noteStartPos + 1);

								// only save line if itemname doesn't match with
								// selected one
								if (!noteName.equals(listItemName)) {
									// Every line whose name equals the selected one is skipped, so
									// duplicate names are all deleted together.
									osw.write(line + "\r\n");
								}
							}
							readline_nr++;
						}
						osw.flush();
						osw.close();
						in.close();

					}

				}

				// write contents to db file
				if (getBaseContext().getFileStreamPath(tmp_filename).exists()) {
					// MODE_PRIVATE truncates the store, so the second pass replaces it wholly with
					// the filtered copy.
					FileOutputStream fOut = openFileOutput(filename,
							Context.MODE_PRIVATE);
					osw = new OutputStreamWriter(fOut);

					InputStream in = openFileInput(tmp_filename);
					if (in != null) {
						InputStreamReader input = new InputStreamReader(in);
						BufferedReader buffreader = new BufferedReader(input);
						while (true) {
							String line = buffreader.readLine();
							if (line == null)
								break;
							osw.write(line + "\r\n");
						}
						osw.flush();
						osw.close();
						in.close();
						deleteFile(tmp_filename);

						// reload list and show items minus the deleted item
						startActivity(getIntent());
						finish();
					}
				}

			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Every context choice is reported as handled, including labels that match none of the
		// three options.
		return true;
	}

	// show options menu
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.options_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.about:
			SharedFunctions.stopItemsRunnable = true;
			Intent AboutActivity = new Intent(this, About.class);
			// Started for a result, so coming back from About reloads the list in onActivityResult.
			startActivityForResult(AboutActivity, 0);
			return true;
		case R.id.settings:
			SharedFunctions.stopItemsRunnable = true;
			Intent intent = new Intent(this, Settings.class);
			startActivityForResult(intent, 0);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A child that finishes without setting a result returns RESULT_CANCELED, so most returns
		// reload the list.
		if (resultCode == RESULT_CANCELED) {
			startActivity(getIntent());
			finish();
		}
	}

	// on back press finish activity
	@Override
	public void onBackPressed() {
		finish();
	}

	// stop and prevent run of closeControls runnable if user is busy
	@Override
	public void onUserInteraction() {
		// Each touch or key cancels the pending close and posts it again with the full timeout, so
		// the screen closes only after that many idle seconds.
		myHandler.removeCallbacks(closeControls);
		dba.open();
			myHandler.postDelayed(closeControls,
					Integer.parseInt(dba.getConfig("timeout")) * 1000);
		dba.close();
	}

}
