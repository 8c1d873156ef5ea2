/*
 * Shows the login screen for the encrypted store file and opens the item list once the entered
 * password proves correct. On start it increments a usage counter and records the installed app
 * version in the config database, showing a message on the 100th start or after a version change.
 * initDb creates the store file with the default password and one welcome item when it is missing,
 * and sets SharedFunctions.defaultPasswordInUse by testing the existing header against the default
 * password. Login decrypts the first line with the typed password plus the nonce, and on a match
 * stores the version fields and the password in SharedFunctions, where Items reads them.
 */
package map.safelist;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

public class SafeList extends Activity {

	TextView results, contents;
	DBAdapter dba = new DBAdapter(this);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.main);

		// get app version
		PackageInfo pinfo=null;
		try {
			 pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	    // The installed version code is compared below with the one recorded in the config table.
	    Integer instAppVersionCode = pinfo.versionCode;
	    String instAppVersionName = pinfo.versionName;

	    dba.open();

		// update usage_counter
		Integer usage_counter  = Integer.parseInt(dba.getConfig("usage_counter")) + 1;
		dba.setConfig("usage_counter", Integer.toString(usage_counter));

		// check if new version has been installed, if so: show What's New?
		Integer db_app_version_code = Integer.parseInt(dba.getConfig("version_code"));
		Integer show_whatsnew = 0;
		// A stored code of 0 means no version was recorded; both branches record the installed
		// code and name, so the What's New dialog appears once per version.
		if (db_app_version_code == 0) {
			// previously not installed
			show_whatsnew = 1;
			dba.setConfig("version_code", Integer.toString(instAppVersionCode));
			dba.setConfig("version_name", instAppVersionName);
		} else if (db_app_version_code.intValue() != instAppVersionCode.intValue()) {
			// previously installed, but old version
			show_whatsnew = 1;

			dba.setConfig("version_code", Integer.toString(instAppVersionCode));
			dba.setConfig("version_name", instAppVersionName);
		}

		dba.close();

		//retrieve password text
		final EditText MasterPw = (EditText) findViewById(R.id.MasterPw);
		results = (TextView) findViewById(R.id.results);
		contents = (TextView) findViewById(R.id.contents);
		// Cleared before initDb so no earlier password stays in the static field while the login
		// screen is shown.
		SharedFunctions.masterpassword = "";
		initDb();

		Button btnLogin = (Button) findViewById(R.id.btnLogin);
		btnLogin.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				SharedFunctions.masterpassword = MasterPw.getText().toString();

				// force default password if defaultPasswordInUse flag is true
				if (SharedFunctions.defaultPasswordInUse) {
					// With the default password still in use, an empty field stands for the
					// default password, so pressing Login on a fresh store succeeds.
					if (SharedFunctions.masterpassword.length() == 0) {
						SharedFunctions.masterpassword = SharedFunctions.defaultpassword;
					}
				}

				Global global = new Global();
				String filename = global.filename;

				File file = getBaseContext().getFileStreamPath(filename);
				long fileSize = file.length();
				// A missing or zero-length file is deleted, reported and made again by initDb.
				if (file.exists() && (fileSize > 0)) {
					// system file found and larger than zero bytes

					try {
						InputStream in = openFileInput(filename);
						if (in != null) {
							// read first line (password and version info)
							InputStreamReader input = new InputStreamReader(in);
							BufferedReader buffreader = new BufferedReader(
									input);
							// Only the header line is needed for the check, so the stream is
							// closed right after it is read.
							String line = buffreader.readLine();
							in.close();

							// decrypt line
							try {
								// The header written by initDb decrypts to comma-separated fields:
								// the password encrypted again with the same key, then a release
								// tag, a database tag and one more field.
								line = SimpleCrypto.decrypt(
										SharedFunctions.masterpassword
												+ SharedFunctions.nonce, line);
							} catch (Exception e) {
								// If this outer decryption fails, line keeps the raw text and the
								// check below runs on it; any exception there is reported as an
								// incorrect password.
								e.printStackTrace();
							}

							// get password from line (for check if password has
							// changed)
							String[] firstlineParts = line.split(",");
							// password needs the nonce to be valid as
							// encryption key, app version is separate from the
							// password

							try {
								// The password is correct only when the inner field decrypts back
								// to exactly the typed password.
								if (SimpleCrypto.decrypt(
										SharedFunctions.masterpassword
												+ SharedFunctions.nonce,
										firstlineParts[0]).equals(
										SharedFunctions.masterpassword)) {
									SharedFunctions.relVer = firstlineParts[1];
									SharedFunctions.dbVer = firstlineParts[2];

									// password correct, erase field and forward
									// to main program activity
									MasterPw.setText("");
									results.setText("");
									Intent intent = new Intent(SafeList.this,
											Items.class);
									// Started for a result so onActivityResult can refresh the
									// password notice when the list closes.
									startActivityForResult(intent, 0);
								} else {
									// password incorrect
									results.setText("\n\nPassword Incorrect");
								}
							} catch (Exception e) {
								// failed to decrypt file
								e.printStackTrace();
								results.setText("\n\nPassword incorrect, please try again");
							}
						} else {
							// file exist but read error
							file.delete();
							results.setText("\n\nSafeList File corrupt, defaults loaded.\nPlease try again.");
							MasterPw.setText("");
						}
					} catch (IOException ioe) {
						ioe.printStackTrace();
					}

				} else {
					// file doesn't exist or has size of zero bytes
					file.delete();
					results.setText("\n\nPassword File corrupt, defaults loaded.\nPlease try again..");
					MasterPw.setText("");
					contents.setText("");
					initDb();
				}
			}
		});

		// Compared for equality, so this dialog appears on the 100th start only.
		if (usage_counter == 100) {
			// show message
			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			dialog.setTitle("SafeList");
			dialog.setMessage(
					"Thanks for using SafeList. " +
					"Please leave a postive comment for my app next time you're on Google Play.\nThank you! :-)"
					).setPositiveButton("Ok",
					new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog,
					int which) {
					}}).show();
		}

		if (show_whatsnew == 1) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("SafeList upgraded!");
			builder.setMessage("The latest version of SafeList has been succesfully installed. " +
					"What's new in version " + instAppVersionName + ":\n" +
					"- list now ignores uppercase and lowercase in sorting item names\n" +
					"- remember list position after deleting an item\n" +
					"- auto-close timeout can now be adjusted (default is 120 seconds)\n" +
					"- removed the reset database button (this can still be done from Android app management)\n" +
					"- added import and export of plain text files");

			builder.setCancelable(true);
			builder.setPositiveButton("Ok",
			new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog,
			int which) {
			}});
			AlertDialog dlg = builder.create();
			dlg.show();
		}
	}

	// init database and add default item if database does not exist yet
	public int initDb() {
		Global global = new Global();
		String filename = global.filename;
		SharedFunctions.defaultPasswordInUse = true;

		try {
			File file = getBaseContext().getFileStreamPath(filename);
			if (!file.exists()) {
				// MODE_APPEND creates the file, since this branch runs only when it does not
				// exist.
				FileOutputStream fOut = openFileOutput(filename,
						Context.MODE_APPEND);
				OutputStreamWriter osw = new OutputStreamWriter(fOut);
				try {
					// add first line (ciphered default pw string and app version)
					// (password needs the nonce to be valid, app version
					// is separate from the password)
					osw.write(SimpleCrypto.encrypt(
							SharedFunctions.defaultpassword + SharedFunctions.nonce,
							SimpleCrypto.encrypt(
									SharedFunctions.defaultpassword +
									SharedFunctions.nonce,
									SharedFunctions.defaultpassword) + ",relver 0.02,dbver 0.01,120") + "\r\n");

					// add first item to memo
					osw.write(SimpleCrypto.encrypt(
									SharedFunctions.defaultpassword	+ SharedFunctions.nonce,
									SimpleCrypto.encrypt(
										SharedFunctions.defaultpassword	+ SharedFunctions.nonce,
										"Welcome to SafeList!"
									)	+ "," + "Default Note")
							+ "\r\n"
					);

				} catch (Exception e) {
					// If encryption throws, the file is still closed; with nothing written it is
					// empty, which the Login handler treats as corrupt and deletes.
					e.printStackTrace();
				}
				osw.flush();
				osw.close();
			} else {
				long fileSize = file.length();
				if (file.exists() && (fileSize > 0))
				{
					// system file found and larger than zero bytes
					try {
						InputStream in = openFileInput(filename);
						if (in != null) {
							// read first line (password and version info)
							InputStreamReader input = new InputStreamReader(in);
							BufferedReader buffreader = new BufferedReader(
									input);
							String line = buffreader.readLine();
							in.close();

							// decrypt line
							try {
								// The same two-layer check as Login, but with the default password
								// as key, to learn whether the user has set their own password.
								line = SimpleCrypto.decrypt(
										SharedFunctions.defaultpassword
												+ SharedFunctions.nonce, line);
							} catch (Exception e) {
								e.printStackTrace();
							}

							// get password from line (for check if default
							// password is used)
							String[] firstlineParts = line.split(",");
							// password needs the nonce to be valid as
							// encryption key, app version is separate from the
							// password

							try {
								if (SimpleCrypto.decrypt(
										SharedFunctions.defaultpassword
												+ SharedFunctions.nonce,
										firstlineParts[0]).equals(
										SharedFunctions.defaultpassword)) {
									// default password still in use
								} else {
									SharedFunctions.defaultPasswordInUse = false;
								}
							} catch (Exception e) {
								// A header that cannot be decrypted with the default key means
								// another password is in use.
								SharedFunctions.defaultPasswordInUse = false;
								// failed to decrypt file
								e.printStackTrace();
							}
						}
					} catch (IOException ioe) {
						ioe.printStackTrace();
					}
				}

			}
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}

		if (SharedFunctions.defaultPasswordInUse) {
			// append rather than setText, so the notice is added to whatever the layout already
			// shows.
			contents.append("Password not set!\n\nAfter logging in (just press the Login button) "
						+ "please set a new password from the Settings menu.");
		} else {
			contents.setText("");
		}
		return 0;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Re-evaluates the notice from the static flag as it stands when a child screen returns
		// with RESULT_CANCELED.
		if (resultCode == RESULT_CANCELED) {
			if (SharedFunctions.defaultPasswordInUse) {
				contents.setText("Password not set!\n\nAfter logging in (just press the Login button) "
							+ "please set your own password from the Settings menu.");
			} else {
				contents.setText(" ");
			}
		}
	}

	// on back press exit application
	@Override
	public void onBackPressed() {
		// Ending the process clears every static in SharedFunctions, including the stored master
		// password.
		System.exit(0);
	}
}
