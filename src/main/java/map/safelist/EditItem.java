/*
 * Lets the user view and change one entry of the encrypted SafeList file, and closes itself after
 * a configured idle time. onCreate scans the file for the entry whose name matches the
 * "SelectedItem" extra, stores its line number in item_linenr and shows its decrypted notes.
 * doSave then rebuilds the file through a temp file, replacing only that line. A Handler-posted
 * Runnable finishes the activity on timeout unless the shared
 * SharedFunctions.stopEditItemsRunnable flag is set, and every user interaction reposts it. All
 * reads and writes use SharedFunctions.masterpassword plus SharedFunctions.nonce as the key.
 */
package map.safelist;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

public class EditItem extends Activity {
	Integer item_linenr;

	private Handler myHandler = new Handler();
	DBAdapter dba = new DBAdapter(this);
	String item_name = null;
	String item_notes = null;

	String noteName = "";
	String noteContents = "";
	boolean found_item = false;
	boolean show_notes = false;
	boolean keep_open = false;

	/**
	 * Runs once the idle timeout expires; checking the shared flag lets "Keep Open" stop the close
	 * without removing the posted callback.
	 */
	private Runnable closeControls = new Runnable() {
		public void run() {
			if (!SharedFunctions.stopEditItemsRunnable) {
				finish();
			}
		}
    };

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.edititem);
	    
	    dba.open();
    	// The "timeout" config value is taken as seconds, so "60" posts the close after 60000 ms;
    	// the database is opened only for this read.
    	myHandler.postDelayed(closeControls, Integer.parseInt(dba.getConfig("timeout")) * 1000);
		dba.close();
	    
	    // The flag is static and shared, so it is cleared here to keep a Keep Open from an earlier
	    // instance from holding this one open.
	    SharedFunctions.stopEditItemsRunnable = false;
	    
	    // Grab passed item data for selected item
	    final String InstanceItemName = getIntent().getStringExtra("SelectedItem");
	    
	    final EditText ItemName = (EditText) findViewById(R.id.ItemName);
	    ItemName.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
	    
	    final EditText ItemNotes = (EditText) findViewById(R.id.ItemNotes);
	    ItemNotes.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		
	    Global global = new Global();             /** retrieve global filename **/
	    String filename = global.filename;
	    
	    try {
		    File file = getBaseContext().getFileStreamPath(filename);
		    
	        if (file.exists()) {
	            InputStream in = openFileInput(filename);
	            if ( in != null) {
	                 InputStreamReader input = new InputStreamReader(in);
	                 BufferedReader buffreader = new BufferedReader(input);
	                 String line = null;
	                 item_linenr = 0;
	        				
	                 // Each data line decrypts to encrypt(key, notes) + "," + name; the loop stops
	                 // at the first match, leaving item_linenr on that line.
	                 while(((line = buffreader.readLine()) != null)) {
	        	        noteName = "";
	        	        noteContents = "";
	        	        Integer noteStartPos = -1;
	        	        String line_decrypted = "";
	        	        
	        	        // the first line is the file header
	        	        item_linenr++;
	        	        if (item_linenr != 1) {
	            	        // decrypt file data
	        	        	try {
	        	        		// If decryption throws, line_decrypted stays empty, indexOf
	        	        		// returns -1 and the line is skipped.
	        	        		line_decrypted = SimpleCrypto.decrypt(SharedFunctions.masterpassword + SharedFunctions.nonce, line);
	        	        	} catch (Exception e) {
	        	        		e.printStackTrace();
	        	        	}
	        	        	
	        	        	// search ',' separator between data and notes
	        	        	noteStartPos = line_decrypted.indexOf(",");
	        	        	if (noteStartPos != -1) {
	                   	        // name is everything after the separator
	        	        		noteName = line_decrypted.substring(noteStartPos + 1);
	        	        		
	        	        		if (noteName.equals(InstanceItemName)) {
	                    	        // Item found...
	        	        			found_item = true;
	        	        			// For a decrypted line "Q9x,Bank" the name is "Bank" and
	        	        			// noteContents is "Q9x", which is still encrypted and is
	        	        			// decrypted a second time before display.
	        	        			noteContents = line_decrypted.substring(0, noteStartPos);
	                    	        break;
	        	        		}
	        	        	}
	        	        }
	                 }
	                 in.close();
	        	}
	        }
	    } catch (IOException ioe) {
	    	ioe.printStackTrace();
	    }
	    
	    
	    if (found_item) {
	    	ItemName.setText(noteName);
	    	
	    	try {
				// This second decryption turns the inner layer into plain text; if it throws, the
				// notes field is left unset and focus is not moved.
				ItemNotes.setText(SimpleCrypto.decrypt(SharedFunctions.masterpassword + SharedFunctions.nonce, noteContents)); 
				ItemNotes.requestFocus();
	    	} catch (Exception e) {
	    		e.printStackTrace();
	    	}
	    } else {
	    	// When no entry matches, item_linenr is set to 0, which matches no line, so saving writes
	    	// no new entry and only rewrites the existing lines.
	    	item_linenr = 0;
	    	ItemName.setText("(not found)");
	    	ItemNotes.requestFocus();
	    }
	    
	    InputMethodManager imm = (InputMethodManager)getSystemService(
	      Context.INPUT_METHOD_SERVICE);
	    // SHOW_FORCED opens the soft keyboard for the notes field as soon as the screen appears.
	    imm.showSoftInput(ItemNotes, InputMethodManager.SHOW_FORCED);
	    
	    final Button btnSave = (Button) findViewById(R.id.btnSave);
	    btnSave.setOnClickListener(new View.OnClickListener() {
	    	 public void onClick(View v) {
	    		 // An empty name is refused with a dialog, so nothing is written and the activity
	    		 // stays open.
	    		 if(ItemName.getText().length() < 1) {
	    			 new AlertDialog.Builder(EditItem.this)
	    			 .setTitle("ERROR")
	    			 .setMessage("The Item Name cannot be empty. Please enter a name.")
	    			 .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
	    				 public void onClick(DialogInterface dialog, int which) { 
	    				 }
	    			 })
	    			 .show();
	    		 } else {
	    			 // Start saving and encrypting data to SafeList file
	    			 doSave(ItemName.getText().toString(), ItemNotes.getText().toString());
	    		 }
	    	 }
	    });
	    
	    final Button btnKeepOpen = (Button) findViewById(R.id.btnKeepOpen);
	    btnKeepOpen.setOnClickListener(new View.OnClickListener() {
	    	 // The first press sets the shared flag so the pending close does nothing and relabels
	    	 // the button "Cancel"; a second press finishes without saving.
	    	 public void onClick(View v) {
	    		 // If timer is stopped, display "Cancel" button
	    		 if (keep_open) {
	    			 // "Cancel" pressed
	    			 finish();
	    		 } else {
	    			 // "Keep Open" pressed
	    			 SharedFunctions.stopEditItemsRunnable = true;
	    			 btnKeepOpen.setText("Cancel");
	    			 keep_open = true;
	    		 }
	    	 }
	    });
	}
	
	/**
	 * Builds the new file in two passes. First the main file is copied line by line into the temp
	 * file, with line item_linenr replaced by encrypt(key, encrypt(key, notes) + "," + name). Then
	 * the temp file is copied back over the main file and deleted. Both passes end every line with
	 * "\r\n", and the activity finishes afterwards even if an IOException was caught.
	 */
	public void doSave(String ItemName, String ItemNotes) {
		
	    Global global = new Global();             /** retrieve global filename **/
	    String filename = global.filename;
	    String tmp_filename = global.tmp_filename;
	    
	    try {
		    File file = getBaseContext().getFileStreamPath(filename);
		    
	        if (file.exists()) {
	        	// 1/ Remove old temp file
	        	// Deleting first is needed because the temp file is opened in MODE_APPEND and
	        	// would otherwise keep lines from an earlier save.
	        	deleteFile(tmp_filename);
	        	
	        	// 2/ Open temp file for writing
	    	    FileOutputStream fOut = openFileOutput(tmp_filename, MODE_APPEND);
	    	    OutputStreamWriter osw = new OutputStreamWriter(fOut);
	    	    
	    	    // 3/ Open existing file for reading
	            InputStream in = openFileInput(filename);
	            if ( in != null) {
	                 InputStreamReader input = new InputStreamReader(in);
	                 BufferedReader buffreader = new BufferedReader(input);
	                 String line = null;
	                 Integer readline_nr = 0;
	                 
	                 // 4/ Copy each line to the temp file, replacing the edited item with its encrypted new contents
	                 while(( line = buffreader.readLine()) != null) {
		        	        
                    	readline_nr++;
                    	if (readline_nr.equals(item_linenr)) {
                    		try {
                    			osw.write(
                    					SimpleCrypto.encrypt(SharedFunctions.masterpassword + SharedFunctions.nonce,
                    							SimpleCrypto.encrypt(SharedFunctions.masterpassword + SharedFunctions.nonce, ItemNotes)
                    							+ "," + ItemName)
                    					+ "\r\n");
                    		} catch (Exception e) {
                    			e.printStackTrace();
                    		}
                    	} else {
                    		osw.write(line + "\r\n");
                    	}
                 }
                 osw.flush();
	    	     osw.close();
	    	     in.close(); 
	            }
	        }
	        
	        // 5/ Copy temp file back over the SafeList file
		    File tmpfile = getBaseContext().getFileStreamPath(tmp_filename);
	    
		    if (tmpfile.exists()) {
    		    // MODE_PRIVATE truncates the main file before the temp lines are written back into
    		    // it.
    		    FileOutputStream fOut = openFileOutput(filename, MODE_PRIVATE);
    		    OutputStreamWriter osw = new OutputStreamWriter(fOut);
    		    
		    	InputStream in = openFileInput(tmp_filename);
				
		    	if ( in != null) {
				    InputStreamReader input = new InputStreamReader(in);
			        BufferedReader buffreader = new BufferedReader(input);
			        String line = null;
			        while (((line = buffreader.readLine()) != null)) {
			        	osw.write(line + "\r\n");
			        }
			    }
			    osw.flush();
		        osw.close();
				in.close();
	        
	        	// Delete temp file
	        	deleteFile(tmp_filename);
		    }
	        
	    } catch (IOException e) {
	    	e.printStackTrace();
	    }
	    
		finish();
	}
	
	// restart auto-close timer
	@Override
	public void onUserInteraction() {
		// Removing the pending callback before reposting keeps a single close scheduled, so the
		// timeout counts from the latest interaction.
		myHandler.removeCallbacks(closeControls);
		dba.open();
    	myHandler.postDelayed(closeControls, Integer.parseInt( dba.getConfig("timeout") ) * 1000);
		dba.close();
	}
	
	// restart auto-close timer
	public void onKeyDown() {
		myHandler.removeCallbacks(closeControls);
		dba.open();
    	myHandler.postDelayed(closeControls, Integer.parseInt( dba.getConfig("timeout") ) * 1000);
		dba.close();
	}
	
}
