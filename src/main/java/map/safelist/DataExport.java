/*
 * Exports the data file to a path on external storage, either copied line for line or decrypted
 * into a tagged plain-text layout. A plain-text export asks for the master password unless the
 * default one is in use, and it runs only when the typed password equals the one in
 * SharedFunctions. doExport splits the path into folder and file name, creates missing folders,
 * writes the output, reports the entry count in a toast and finishes the activity.
 */
package map.safelist;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

public class DataExport extends Activity {
	    
	/**
	 * Read when the activity is created, this supplies the default export path shown in the text
	 * box.
	 */
	File sdCard = Environment.getExternalStorageDirectory();
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.dataexport);
	    
	    TextView ExportText = (TextView) findViewById(R.id.ExportText);
	    
	    final CheckBox chkPlaintext = (CheckBox) findViewById(R.id.chkPlaintext);
	    final EditText ExportPath = (EditText) findViewById(R.id.ExportPath);
	    ExportPath.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
	    
	    chkPlaintext.setChecked(false);
	    
	    ExportText.setText("\n\nExport SafeList Data to:\n");
	    ExportPath.setText(sdCard.toString()+"/SafeList/safelist.out");
	        
	    final Button btnExport = (Button) findViewById(R.id.btnExportData);
	    btnExport.setOnClickListener(new View.OnClickListener() {
	        
	    public void onClick(View v) {
	    	    
		if (chkPlaintext.isChecked())
		{
	    		if (SharedFunctions.defaultPasswordInUse == true)
	    		{
	    			// With the default password in use, no prompt is shown. doExport decrypts with
	    			// the key held in SharedFunctions.
	    			doExport(SharedFunctions.defaultpassword, ExportPath.getText().toString(), 1);
	    		}
	    		else
	    		{
				AlertDialog.Builder alert = new AlertDialog.Builder(DataExport.this);
	    	
	    			alert.setTitle("Export Data as Plain Text");
	    			alert.setMessage("Enter Master Password:");

				// Set an EditText view to get user input 
				final EditText input = new EditText(DataExport.this);
				input.setSingleLine();
				input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD |
					InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
				alert.setView(input);

				alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					String exportPw = input.getText().toString();
					// The typed password is compared with the session password. A wrong one shows
					// an error, exports nothing and leaves the screen open.
					if(SharedFunctions.masterpassword.equals(exportPw))
					{
						doExport(exportPw, ExportPath.getText().toString(), 1);
					}
					else
					{
						new AlertDialog.Builder(DataExport.this)
						.setTitle("ERROR")
						.setMessage("The master password you entered is incorrect. Please try again.")
						.setPositiveButton("Ok", new DialogInterface.OnClickListener() {public void onClick(DialogInterface dialog, int which) {} })
						.show();
					}
				}
				});

				alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
				});
				alert.show();
	    		}
		}
	    	else
	    	{
			// The encrypted export copies lines unchanged, so no password is asked for.
			doExport("", ExportPath.getText().toString(), 0);
	    	}
	    }
	    });
	}

	/**
	 * plainText is 1 for the decrypted tagged layout, and any other value gives a raw copy.
	 */
	public void doExport(String masterPw, String exportPath, Integer plainText)
	{		
		// For example, "/mnt/sdcard/SafeList/safelist.out" splits into "", "mnt", "sdcard",
		// "SafeList" and "safelist.out". The last part is the file name, and parts 1 up to
		// length-2 rebuild the folder "/mnt/sdcard/SafeList/" after the leading "/".
		String[] exportPathParts = exportPath.split("/");
		Integer i = 0;
		String varExportFile = exportPathParts[exportPathParts.length - 1];
		String varExportPath = "/";
		
		for (i = 1; i < (exportPathParts.length - 1); i++)
			varExportPath = varExportPath + exportPathParts[i] + "/";
		
		Global global = new Global();
		String in_filename = global.filename;
		
		try{
			File mainfile = getBaseContext().getFileStreamPath(in_filename);
			
			// If the data file is missing, nothing is written and no message is shown before the
			// activity finishes.
			if(mainfile.exists())
			{
				File dir = new File(varExportPath);
	
				if(!dir.exists())
				  dir.mkdirs();
	
				File file = new File (dir, varExportFile);
				// Without the append flag, this replaces any file already at that path.
				FileOutputStream fOut = new FileOutputStream(file);
				OutputStreamWriter osw = new OutputStreamWriter(fOut);
				
				InputStream in = openFileInput(in_filename);
				i = 0;
									
				if (in != null) 
				{
	        				InputStreamReader input = new InputStreamReader(in);
			    	BufferedReader buffreader = new BufferedReader(input);
				String line;
				
				while ((line = buffreader.readLine()) != null) 
	  		    	{
					if (plainText == 1)
					{
						// The first line of the data file holds the password and settings, so in
						// plain-text mode it becomes only the opening tag.
						if (i == 0)
						{
							osw.write("<safelist>\r\n");
						}
						else
						{
							try {
								// Splitting with a limit of 2 keeps any commas in the name inside
								// part 1, while part 0 is the encrypted notes.
								String[] stage1_parts = SimpleCrypto.decrypt(SharedFunctions.masterpassword+SharedFunctions.nonce, line).split(",", 2);
								String line_stage2 = SimpleCrypto.decrypt(SharedFunctions.masterpassword+SharedFunctions.nonce, stage1_parts[0]);
								// Multi-line notes get "\r\n" line endings to match the rest of
								// the output.
								line_stage2 = line_stage2.replace("\n", "\r\n");
								
								osw.write("<header>\r\n");
								osw.write(stage1_parts[1]+"\r\n");
								osw.write("</header>\r\n");
								osw.write("<body>\r\n");
								osw.write(line_stage2+"\r\n");
								osw.write("</body>\r\n");
							} catch (Exception e) {	
					  			// An item that fails to decrypt is left out of the output but is
					  			// still counted in i.
					  			e.printStackTrace();
					  		    }
						}
					}
					else
					{
						// Raw mode writes each line as it is, so the copy stays encrypted under
						// the current password.
						osw.write(line+"\r\n");
					}
					i++;
						
	  		    	}
				}
				
				if (plainText == 1)
				{
					osw.write("</safelist>\r\n");
				}
				
				osw.flush();
				osw.close();
				in.close();
				
				String export_message = "";
				
				if (file.exists())
				{
					// the first line holds settings, not an entry
					export_message = "Successfully exported " + (i-1) + " entries\nto " + dir + "/" + varExportFile;
					if (plainText == 1)
					{
						export_message = export_message + "\nas Plain Text.";
					}
					Toast.makeText(getBaseContext(),export_message,Toast.LENGTH_LONG).show();
				}
				else
				{
					Toast.makeText(getBaseContext(),"Error: unable to write to " + dir,Toast.LENGTH_LONG).show();
				}
			}
		}
		catch (IOException e) 
		{
			e.printStackTrace();
			// Any IOException, such as the output file failing to open, ends up here, and the
			// message names the rebuilt folder path.
			Toast.makeText(getBaseContext(),"Error: unable to write to " + varExportPath,Toast.LENGTH_LONG).show();
		}
		// This runs after both success and failure, closing the export screen.
		finish();
	}
}
