/*
 * Shows one stored item, named by the "SelectedItem" extra. It reads the stored file line by line,
 * decrypts each line with the master password plus the nonce, and keeps the first line whose text
 * after the first comma equals that name. The part before the comma is decrypted a second time
 * when Show is pressed. A Handler posts a close after the configured timeout, and each user
 * interaction restarts it. The close is skipped while the shared stopShowItemsRunnable flag is
 * true, which Keep Open and Edit set.
 */
package map.safelist;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class ShowItem extends Activity {

	private Handler myHandler = new Handler();

	DBAdapter dba = new DBAdapter(this);

	String noteName = "";
	String noteContents = "";
	boolean found_item = false;
	boolean show_notes = false;
	boolean keep_open = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.showitem);

		final Button btnKeepOpen = (Button) findViewById(R.id.btnKeepOpen);
		btnKeepOpen.setVisibility(View.GONE);

		/* Call function to see when we have elapsed TIMEOUT seconds, upon which
		   this Activity will be closed. 
		 */

		dba.open();
		// The "timeout" setting is read as whole seconds, so "60" schedules the close 60000 ms
		// later.
		myHandler.postDelayed(closeControls, Integer.parseInt(dba.getConfig("timeout"))*1000);
		dba.close();

		// The flag is static and may still be true from an earlier Keep Open or Edit, so it is
		// reset to let the timeout close this screen.
		SharedFunctions.stopShowItemsRunnable = false;

		Intent intent=getIntent();

		final String selectedItemName = intent.getStringExtra("SelectedItem");

		final TextView ItemName = (TextView) findViewById(R.id.ItemName);
	    final TextView ItemNotes = (TextView) findViewById(R.id.ItemNotes);

		Global global = new Global();
		String filename = global.filename;

		try {
			Integer noteStartPos = 0;		
			File dbfile = this.getBaseContext().getFileStreamPath(filename);
			if (dbfile.exists()) {
				InputStream inputStream = openFileInput(filename);
				if ( inputStream != null ) {
					InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
					BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
					String receiveString = "";

					while ( (receiveString = bufferedReader.readLine()) != null ) {
						noteName = "";
						noteContents = "";

						/* read next line and look for first ',' */

						noteStartPos = 0;

						String line_decrypted = "";

						try {
							// If decryption throws, line_decrypted stays "", indexOf then returns
							// -1, and the line is skipped.
							line_decrypted = SimpleCrypto.decrypt(SharedFunctions.masterpassword+SharedFunctions.nonce, receiveString);
						}
						catch(Exception e){
							e.printStackTrace();
						}

						noteStartPos = line_decrypted.indexOf(",", noteStartPos);
						if (noteStartPos == -1) { //note without a name? try next line
							continue;
						}
						// The name is everything after the first comma, later commas included. For
						// "xyz,Bank", the contents are "xyz" and the name is "Bank".
						noteName = line_decrypted.substring(noteStartPos+1);
						if (noteName.equals(selectedItemName)) {
							found_item = true;
							noteContents = line_decrypted.substring(0,noteStartPos);
							break;
						}
					}
					inputStream.close();
				}
			}
		}
		catch (IOException ioe) {
			ioe.printStackTrace();
		}


		if (found_item) {
			ItemName.setText("\n" + noteName + "\n");
		}
		else {
			ItemName.setText("\n(not found)");
		}

		final Button btnShowNotes = (Button) findViewById(R.id.btnShowNotes);

		btnShowNotes.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				if (!show_notes) {

					try {
						// The stored contents are decrypted again with the same key. If this
						// throws, the text is left as it was, but the button still switches to
						// Hide.
						ItemNotes.setText("\n" + SimpleCrypto.decrypt(SharedFunctions.masterpassword+SharedFunctions.nonce, noteContents));
					}
					catch(Exception e){
						e.printStackTrace();
					}

					btnShowNotes.setText("Hide");
					show_notes = true;
					ItemNotes.append("\n" + "\n" + "\n");
					btnKeepOpen.setText("Keep Open");
					btnKeepOpen.setVisibility(View.VISIBLE);
				}
				else {
					ItemNotes.setText("\n");
					btnShowNotes.setText("Show");
					show_notes = false;
					// Hiding the notes also ends Keep Open and lets the pending timeout close the
					// screen again.
					keep_open = false;
					SharedFunctions.stopShowItemsRunnable = false;
					btnKeepOpen.setVisibility(View.GONE);

				}
			}
		});

		btnKeepOpen.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				if (!keep_open) {
					// The pending close still fires, but closeControls does nothing while this
					// flag is true. A second press closes the screen at once.
					SharedFunctions.stopShowItemsRunnable = true;
					btnKeepOpen.setText("Cancel");
					keep_open = true;
				}
				else {
					finish();
				}
			}
		});

		final Button btnEdit = (Button) findViewById(R.id.btnEditNotes);

		btnEdit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				Intent i = new Intent(ShowItem.this, EditItem.class);
				i.putExtra("SelectedItem", selectedItemName);
				startActivityForResult(i, 0);
				SharedFunctions.stopShowItemsRunnable = true;
				finish();
			}
		});
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// When the editor is cancelled, this screen restarts with its original intent, so the same
		// item is loaded again.
		if (resultCode == RESULT_CANCELED) {
			startActivity(getIntent());
			finish();
		}
	}

	@Override
	public void onUserInteraction(){

		// Removing the old callback first keeps a single pending close, which starts counting from
		// the latest interaction.
		myHandler.removeCallbacks(closeControls);
		dba.open();
		myHandler.postDelayed(closeControls, Integer.parseInt(dba.getConfig("timeout"))*1000);
		dba.close();
	}

	private Runnable closeControls = new Runnable() {

		@Override
		public void run() {
			// The flag is checked when the close fires, not when it was posted.
			if (!SharedFunctions.stopShowItemsRunnable) {
				finish();
			}
		}
	};
}
