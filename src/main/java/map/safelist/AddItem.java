/*
 * Collects an item name and notes, refuses an empty name with an error dialog, and appends one
 * encrypted line for the item to the app's data file. The key is the master password plus nonce
 * held in SharedFunctions, so both must already be set when save runs. Nothing is written when the
 * data file does not exist yet, but the activity still finishes.
 */
package map.safelist;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

public class AddItem extends Activity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.additem);
	        
	    TextView titleText = (TextView) findViewById(R.id.AddItem);
	    
	    final EditText ItemName = (EditText) findViewById(R.id.ItemName);
	    // Turning suggestions off keeps the keyboard from offering suggestions for the typed text.
	    ItemName.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
	    
	    final EditText ItemNotes = (EditText) findViewById(R.id.ItemNotes);
	    ItemNotes.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
	    
	    titleText.setText("\nItem Name:\n");
	    
	    final Button btnSave = (Button) findViewById(R.id.btnSave);
	    btnSave.setOnClickListener(new View.OnClickListener() {
		public void onClick(View v) {    
		    // Only the name is checked, so empty notes are accepted and saved as an empty string.
		    if (ItemName.getText().length() < 1)
		    {
		    	new AlertDialog.Builder(AddItem.this)
		    	.setTitle("ERROR")
		    	.setMessage("The Item Name cannot be empty. Please enter a name.")
		    	.setPositiveButton("Ok", new DialogInterface.OnClickListener() {public void onClick(DialogInterface dialog, int which) {} })
		    	.show();
		    }
		    else
		    {
			doSave(ItemName.getText().toString(),ItemNotes.getText().toString());
		    }
		}
	    });
	}

	/**
	 * Each record has two layers. The notes are encrypted alone and joined to the name with a
	 * comma, and then that whole string is encrypted again with the same key. Readers split the
	 * decrypted outer layer at its first comma. For example, notes "pin 1234" and name "Bank" give
	 * encrypt(key, encrypt(key, "pin 1234") + ",Bank").
	 */
	public void doSave(String ItemName, String ItemNotes)
	{
	    	Global global = new Global();
	    	String filename = global.filename;

	    	try{
			File file = getBaseContext().getFileStreamPath(filename);
			if(file.exists())
			{
			    // Append mode keeps the existing records, including the settings line at the top,
			    // and adds this record at the end.
			    FileOutputStream fOut = openFileOutput(filename, Context.MODE_APPEND);
			    OutputStreamWriter osw = new OutputStreamWriter(fOut);
			    
			    try {
	  
				osw.write(SimpleCrypto.encrypt(SharedFunctions.masterpassword+SharedFunctions.nonce, SimpleCrypto.encrypt(SharedFunctions.masterpassword+SharedFunctions.nonce, ItemNotes)+","+ItemName)+"\r\n");
				
	  		    } catch (Exception e) {	
	  			// If encryption throws, nothing is written for the item, but the stream is still
	  			// flushed and closed and the activity finishes.
	  			e.printStackTrace();
	  		    }
	  		  	
	  		    osw.flush();
	  		    osw.close();
  				
			}
		}
		catch (IOException ioe) 
		{
			ioe.printStackTrace();
		}
	  		  	
		// This runs whether or not the write happened, so the screen closes in both cases.
		finish();
	}
}
