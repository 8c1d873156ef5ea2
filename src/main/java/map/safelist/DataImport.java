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
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

/**
 * Activity that copies an export file into the app's private SafeList file, either line by line as
 * already encrypted data or by parsing plain text tags and encrypting each entry.
 */
public class DataImport extends Activity {
	File sdCard = Environment.getExternalStorageDirectory();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.dataimport);
	
	    final TextView ImportText = (TextView) findViewById(R.id.ImportText);
	    final EditText ImportPath = (EditText) findViewById(R.id.ImportPath);
	    ImportPath.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
	    final CheckBox chkPlaintext = (CheckBox) findViewById(R.id.chkPlaintext);
	    chkPlaintext.setChecked(false);
	    	
	    ImportText.setText(
	    		"\n\nImport Path:\n"
	    );
	    
	    // Default file path for import from sdcard: /sdcard/SafeList/safelist.out
	    ImportPath.setText(sdCard.toString() + "/SafeList/" + "safelist.out");
	
	    final Button btnImport = (Button) findViewById(R.id.btnImportData);
	    btnImport.setOnClickListener(new View.OnClickListener() {
	    	public void onClick(View view) {
	    		if (chkPlaintext.isChecked()) {
	    			// Import plaintext data
	    			
	    			// First: check if Default password is in use. If so, import; if not, request master password
	    			if (SharedFunctions.defaultPasswordInUse) {
	    				// The default password serves as the key here, so the user is not asked
	    				// for a master password.
	    				doImport(SharedFunctions.defaultpassword, ImportPath.getText().toString(), 1);
	    			} else {
	    				// set prompts for master password
	        		    AlertDialog.Builder alert = new AlertDialog.Builder(DataImport.this);
	
	        		    alert.setTitle("Import Data as Plain Text");
	        		    alert.setMessage("Enter new Master Password:");
	
	        		    // Set an EditText view to get user input 
	        		    final EditText input = new EditText(DataImport.this);
	        		    input.setSingleLine();
	        		    input.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS); 
	        		    alert.setView(input);
	
	        		    alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
	        		    	public void onClick(DialogInterface dialog, int whichButton) {
	        		    		String importPw = input.getText().toString();
	        		    		
	        		    		// The typed password is only compared with the current master
	        		    		// password; it does not replace it, and the file is re-encrypted
	        		    		// under that same password.
	        		    		if (SharedFunctions.masterpassword.equals(importPw)) {
	        		    			doImport(importPw, ImportPath.getText().toString(), 1);
	        		    		} else {
	        		    			new AlertDialog.Builder(DataImport.this)
	        		    			.setTitle("ERROR")
	        		    			.setMessage("The master password you entered is incorrect. Please try again.")
	        		    			.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
	        		    		    	public void onClick(DialogInterface dialog, int which) { 
	        		    		    	}
	        		    			})
	        		    			.show();
	        		    		}
	        		    	}
	        		    });
	
	        		    alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
	        		    	public void onClick(DialogInterface dialog, int whichButton) {
	        		    	  // Do nothing
	        		    	}
	        		    });
	
	        		    alert.show();
	    			}
	    		} else {
	    			// Import encrypted data.
	    			doImport("", ImportPath.getText().toString(), 0);
	    		}
	    	}
	    });
	}
	
	/**
	 * Splits importPath on "/" and rebuilds an absolute directory from every part except the last,
	 * which becomes the file name. Example: "/mnt/sdcard/SafeList/safelist.out" gives directory
	 * "/mnt/sdcard/SafeList/" and file "safelist.out". Part 0 is skipped because a leading "/"
	 * yields an empty first part, so a relative path would lose its first directory.
	 */
	public void doImport(String masterPw, String importPath, Integer plainText) {
		String[] importPathParts = importPath.split("/");
		
		Integer pathPart = 0;
		String importFileName = importPathParts[importPathParts.length -1];
		String importDirPath = "/";
		for (pathPart = 1; pathPart < importPathParts.length -1; pathPart++) { 
			importDirPath += importPathParts[pathPart] + "/";
		}
		
	    Global global = new Global();             /** retrieve global filename **/
	    String out_filename = global.filename;  /** export to SafeList file **/
	    
	    try {
	    	File dir = new File(importDirPath);
    		File importfile = new File(dir, importFileName);
		    
		    if (importfile.exists()) {
			    File outfile = getBaseContext().getFileStreamPath(out_filename);
			    // The import is written to the temp file, which replaces the SafeList file only
			    // when it holds a header, so a failed import keeps the stored entries.
			    FileOutputStream fOut = openFileOutput(global.tmp_filename, MODE_PRIVATE);
			    OutputStreamWriter osw = new OutputStreamWriter(fOut);
			    
			    // Open import file for reading (imported data)
		    	InputStream in = new FileInputStream(importfile);
			    Integer item_counter = 0;
				
			    InputStreamReader input = new InputStreamReader(in);
		        BufferedReader buffreader = new BufferedReader(input);
		        String line = null;
		        
		        Integer file_header = 0;
		        Integer in_header = 0;
		        Integer in_body = 0;
		        String itemHeader = "";
		        String itemBody = "";
		        Integer header_complete = 0;
		        
		        while ((( line = buffreader.readLine()) != null)) {
		        	if (plainText == 1) {
		        		// Check for opening header tag of new plaintext entry
		        		if (file_header == 0) {
			        		// Parse file header
			        		String file_header_tag = "<safelist>";
			        		// This fixed header text is written as the second half of the new file
			        		// header, so it must match what readers of the SafeList format expect.
			        		String file_header_extra = "relver 0.02,dbver 0.01,120";
			        		if (line.equals(file_header_tag)) {
			        			// Write file header to export file, using SafeList data format specs
			        			try {
									// The first line stores the password encrypted with itself
									// plus a nonce, followed by the header text, and the whole
									// line is encrypted again with the same key.
									osw.write(SimpleCrypto.encrypt(masterPw + SharedFunctions.nonce, SimpleCrypto.encrypt(masterPw + SharedFunctions.nonce, masterPw) + "," + file_header_extra) + "\r\n");
								} catch (Exception e) {
									e.printStackTrace();
								}
				        		
				        		// File header successful. Set file_header to 1 to start parsing item header.
				        		file_header = 1;
			        		}
			        		
		        		} else if (header_complete == 0) {
		        			// Parse Item Header
		        			if (in_header == 0) {
		        				String header_tag_open = "<header>";
		        				// Lines before "<header>" are ignored, so text between entries is
		        				// skipped.
		        				if (line.equals(header_tag_open)) {
		        					// <header>
		            				in_header = 1;
		            				itemHeader = "";
		            				itemBody = "";
			        			}
			        		} else {
		        				String header_tag_close = "</header>";
		        				if (line.equals(header_tag_close)) {
		        					// </header>
		        					// Parsing item header complete.
			        				header_complete = 1;
		        				} else {
			        				// Only the last line before "</header>" is kept, so a header
			        				// spread over several lines keeps just its final line.
			        				itemHeader = line;
		        				}
		        			}
		        		} else if (in_body == 0) {
		        			// <body> check
		        			String body_tag_open = "<body>";
		        			if (line.equals(body_tag_open)) {
		    					// <body>
			        			in_body = 1;
		        				// Every line after "<body>" up to "</body>" is added with a
		        				// trailing "\n", so the stored body ends with a newline.
		        				itemBody = "";
		        			}
			        	} else {
		        			// </body> check
		        			String body_tag_close = "</body>";
		        			if (line.equals(body_tag_close)) {
		    					// </body>

		    					// Write this item to ouput file
					        	try {
									// Entry line layout is encrypt(key, encrypt(key, body) + "," +
									// header). Readers find the name after the first comma.
									osw.write(SimpleCrypto.encrypt(masterPw + SharedFunctions.nonce, SimpleCrypto.encrypt(masterPw + SharedFunctions.nonce, itemBody) + "," + itemHeader) + "\r\n");
					        	} catch (Exception e) {
									e.printStackTrace();
					        	}

					        	// Reset parse statuses and prepare for next entry.
					        	itemHeader = "";
			        			itemBody = "";
			        			in_body = 0;
			        			in_header = 0;
			        			header_complete =0;
			        			
			        			// Increase counter for entire import/export
			        			item_counter++;
			        		} else {
				        		// add line to itemBody
			        			itemBody += line + "\n";
					        }
			        	}
		        	} else { 
		        		// Stream contents of all lines to the temp file, which then replaces out_filename
		        		osw.write(line + "\r\n");
			        	
			        	// Increase counter for entire import/export
			        	item_counter++;
		        	}
		        }
		        osw.flush();
		        osw.close();
				in.close();
		
				if ((plainText == 1 ? file_header == 1 : item_counter > 0)
						&& getBaseContext().getFileStreamPath(global.tmp_filename).renameTo(outfile)) {
				    if (plainText == 0) {
				    	// The header line was counted as an entry in encrypted mode; subtracting
				    	// one gives the real entry count.
				    	item_counter -= 1;
				    }
				    String import_message = "Successfully imported " + item_counter + " entries";
				    if (plainText == 1) {
						import_message +=  "\nfrom plain text";
				    }
				    Toast.makeText(getBaseContext(), import_message + ".", Toast.LENGTH_LONG).show();
				} else {
				    Toast.makeText(getBaseContext(), "Error: unable to import from " + importfile, Toast.LENGTH_LONG).show();
				}
		    } else {
		    	// Import file not found.
		    	Toast.makeText(getBaseContext(), "Import file not found", Toast.LENGTH_LONG).show();
		    }
    
	    } catch (IOException e) {
	    	e.printStackTrace();
	    	Toast.makeText(getBaseContext(), "Error: unable to import from " + importPath, Toast.LENGTH_LONG).show();
	   }
	    // The activity closes after any outcome, including after an IOException.
	    finish();
	}
}
