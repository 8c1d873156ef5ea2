/*
 * Changes the master password by re-encrypting the whole data file. It reads the first line to
 * check the typed current password. It then writes a new first line and every re-encrypted item to
 * a temporary file, copies that file back over the data file, and stores the new password in
 * SharedFunctions. The temporary file is built in full before the data file is opened for writing,
 * so an exception while building it leaves the data file as it was. When the default password is
 * in use, the old-password field is hidden and prefilled.
 */
package map.safelist;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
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

public class ChangePw extends Activity {

	/**
	 * These hold the name and notes of the item line being re-encrypted, and they are reset for
	 * each line.
	 */
	String noteName = "";
	String noteContents = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.changepw);
	    
	    TextView OldPw = (TextView) findViewById(R.id.OldPw);
	    TextView NewPw1 = (TextView) findViewById(R.id.NewPw1);
	    TextView NewPw2 = (TextView) findViewById(R.id.NewPw2);
	    
	    final EditText OldPwString = (EditText) findViewById(R.id.OldPwString);
	    final EditText NewPw1String = (EditText) findViewById(R.id.NewPw1String);
	    final EditText NewPw2String = (EditText) findViewById(R.id.NewPw2String);
	    
	    OldPw.setText("\nCurrent Password:\n");
	    NewPw1.setText("\n\nNew Password:\n");
	    NewPw2.setText("\n\nVerify New Password:\n");
	    
	    if (SharedFunctions.defaultPasswordInUse == true)
	    {
	    	// Prefilling keeps varOldPw equal to the default password, so the current-password
	    	// check below passes without the user typing anything.
	    	OldPwString.setText(SharedFunctions.defaultpassword);
	    	OldPw.setVisibility(View.GONE);
	    	OldPwString.setVisibility(View.GONE);
	    }
	    
	    final Button btnSave = (Button) findViewById(R.id.btnSave);
	    btnSave.setOnClickListener(new View.OnClickListener() {
		public void onClick(View v) {
		    String varOldPw = OldPwString.getText().toString();
		    String varNewPw1 = NewPw1String.getText().toString();
		    String varNewPw2 = NewPw2String.getText().toString();
		    
		    Global global = new Global();
		    String filename = global.filename;
		    String tmp_filename = global.tmp_filename;
		    // Counts the lines read from the data file, so that the first line, which holds the
		    // settings, is handled apart from the item lines.
		    Integer line_counter = 0;
				    	
		    // if the new passwords match and are longer than 3 characters, re-encrypt database
			    if (varNewPw1.equals(varNewPw2)&&(varNewPw1.length() > 3))
			    {
				try {
					File file = getBaseContext().getFileStreamPath(filename);
		
					if(file.exists())
					{
						InputStream in = openFileInput(filename);
						if (in != null) {
							InputStreamReader input = new InputStreamReader(in);
			        			BufferedReader buffreader = new BufferedReader(input);
						
						
							// Only the first line is needed here. The stream is closed, and the
							// file is reopened later to read it from the start.
							String db_MasterPw = buffreader.readLine();
							in.close();
					
							try {
								db_MasterPw = SimpleCrypto.decrypt(SharedFunctions.masterpassword+SharedFunctions.nonce, db_MasterPw);
				  		    } catch (Exception e) {
				  			e.printStackTrace();
				  		    }
							
							// The decrypted first line is the encrypted password followed by
							// comma-separated settings. Field 0 decrypts to the password itself.
							String[] firstlineParts = db_MasterPw.split(",");
						
							try {
								//stop if the current password is wrong
								if(!SimpleCrypto.decrypt(SharedFunctions.masterpassword+SharedFunctions.nonce,firstlineParts[0]).equals(varOldPw))
								{
									Toast.makeText(getBaseContext(),"Password Incorrect!",Toast.LENGTH_LONG).show();
									finish();
									return;
								}

								File Database = getBaseContext().getFileStreamPath(filename);
							
								if(Database.exists())
								{
									// The temporary file is opened in append mode, so a leftover
									// copy from an earlier attempt must be removed first.
									// Otherwise its lines would end up in the data file as well.
									deleteFile(tmp_filename);
									
									FileOutputStream fOut = openFileOutput(tmp_filename, Context.MODE_APPEND);
								    OutputStreamWriter osw = new OutputStreamWriter(fOut);
								    
								    InputStream in_main = openFileInput(filename);
				
									if (in_main != null) 
									{
					        				InputStreamReader input_main = new InputStreamReader(in_main);
									    	BufferedReader buffreader_main = new BufferedReader(input_main);
										String line_main = "";
										String line_decrypted = "";
										
										while ((line_main = buffreader_main.readLine()) != null) {

											if (line_counter == 0) {
												// first line holds the master password and settings
												try {
													// The new first line follows the item layout: the
													// new password encrypted under itself, then fixed
													// settings, all encrypted again with the new key.
													// The old settings are not carried over, and the
													// timeout is written as 120.
													osw.write(SimpleCrypto.encrypt(varNewPw1+SharedFunctions.nonce, SimpleCrypto.encrypt(varNewPw1+SharedFunctions.nonce, varNewPw1)+",relver 0.02,dbver 0.01,120")+"\r\n");
											    	} catch (Exception e) {	
											    		e.printStackTrace();
												}
											} else {
												noteName = "";
												noteContents = "";
												Integer noteStartPos = 0;
												line_decrypted = "";

												try {
													// The outer layer is opened with the key held in
													// SharedFunctions. That key is replaced only after
													// the whole copy has finished.
													line_decrypted = SimpleCrypto.decrypt(SharedFunctions.masterpassword+SharedFunctions.nonce, line_main);
												} catch (Exception e) {
													e.printStackTrace();
												}

												// For example, a decrypted line "X,Bank" splits at
												// index 1 into the encrypted notes "X" and the name
												// "Bank". Only the first comma counts, so a name
												// that contains commas stays whole.
												noteStartPos = line_decrypted.indexOf(",", 0);

												// lines without a separator are dropped
												if (noteStartPos != -1) {
													noteName = line_decrypted.substring(noteStartPos +1);
														
													try {
														// The inner notes layer is opened with the password
														// typed in the old-password field.
														noteContents = SimpleCrypto.decrypt(OldPwString.getText().toString()+SharedFunctions.nonce,line_decrypted.substring(0, noteStartPos));
													} catch (Exception e) {	
														// notes that do not decrypt stop the change, so the database keeps them
														osw.close();
														// Rethrowing jumps to the outer catch, which reports
														// "Password not updated!". The partly written
														// temporary file stays behind until deleteFile
														// clears it on the next attempt.
														in_main.close();
														throw e;
													}

													try {
													osw.write(SimpleCrypto.encrypt(varNewPw1+SharedFunctions.nonce, SimpleCrypto.encrypt(varNewPw1+SharedFunctions.nonce, noteContents)+","+noteName)+"\r\n");
												    } catch (Exception e) {	
												    		e.printStackTrace();
													}
												}
											}
										
										
											line_counter++;
								  	
										}
									
										osw.flush();
										osw.close();
										in_main.close();
									}
								}

								// copy the re-encrypted temporary file over the database
								if (getBaseContext().getFileStreamPath(tmp_filename).exists())
								{
							    		// Private mode truncates the data file, so afterwards it
							    		// holds exactly the temporary file's lines, each ending in
							    		// "\r\n".
							    		FileOutputStream fOut_update = openFileOutput(filename, Context.MODE_PRIVATE);
								    OutputStreamWriter osw_update = new OutputStreamWriter(fOut_update);
								    
								    InputStream in_update = openFileInput(tmp_filename);
								    String line_update = "";
				
									if (in_update != null) 
									{
					        				InputStreamReader input_update = new InputStreamReader(in_update);
								    	BufferedReader buffreader_update = new BufferedReader(input_update);
								    	
										while ((line_update = buffreader_update.readLine()) != null) 
										{
											osw_update.write(line_update+"\r\n");
										}
									}
									osw_update.flush();
								    osw_update.close();
								    in_update.close();
								    
								    deleteFile(tmp_filename);
						    	}
						    	
								// The session key changes only after the file is rewritten, so
								// later reads in this session decrypt with the new password.
								SharedFunctions.defaultPasswordInUse = false;
								SharedFunctions.masterpassword = varNewPw1;
						    	
								Toast.makeText(getBaseContext(),"Password Updated Succesfully",Toast.LENGTH_LONG).show();
								finish();
	
							} catch (Exception e) {	
								e.printStackTrace();
								Toast.makeText(getBaseContext(),"Password not updated!",Toast.LENGTH_LONG).show();
								finish();
							}
						}
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			    }
			    else
			    {
			    	// If the new passwords match here, they must have failed the length rule. For
			    	// example, "abc" (length 3) is rejected, while "abcd" passes.
			    	if (varNewPw1.equals(varNewPw2))
			    	{
			    		Toast.makeText(getBaseContext(),"New Password is too short!",Toast.LENGTH_LONG).show();
			    	}
			    	else
			    	{
			    		Toast.makeText(getBaseContext(),"New Passwords Don't Match!",Toast.LENGTH_LONG).show();
			    	}
			    	finish();
			    }
		}
	    });
	}
}
