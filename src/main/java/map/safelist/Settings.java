/*
 * Runs the settings screen. Four buttons each open another screen through open, and a fifth shows
 * a dialog for the idle timeout. The dialog reads the stored "timeout" config value into a number
 * field and writes the entry back when Set is pressed. The DBAdapter is opened only around each
 * single read or write and closed straight after, so it is not held open while the dialog waits.
 */
package map.safelist;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class Settings extends Activity {

	/**
	 * Built with this activity as its context. Each use below opens it, makes one config call and
	 * closes it again.
	 */
	DBAdapter dba = new DBAdapter(this);

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.settings);

	    TextView SettingsText = (TextView) findViewById(R.id.Settings);
	    SettingsText.setText("\nSettings\n");

	    open(R.id.btnChangePw, ChangePw.class);
	    open(R.id.btnExport, DataExport.class);
	    open(R.id.btnImport, DataImport.class);
	    open(R.id.btnShowQr, ShowQr.class);

	    final Button btnSetTimeout = (Button) findViewById(R.id.btnSetTimeout);
	    btnSetTimeout.setOnClickListener(new View.OnClickListener() {
		public void onClick(View v) {
		    AlertDialog.Builder alert = new AlertDialog.Builder(Settings.this);

		    alert.setTitle(R.string.auto_timeout);
		    alert.setMessage("Close screens after this many " + getString(R.string.secs) + " without use:");

		    // digits only, as the screens parse the timeout as a number
		    final EditText input = new EditText(Settings.this);
		    input.setSingleLine();
		    input.setInputType(InputType.TYPE_CLASS_NUMBER);
		    // Fills the field with the current value, so pressing Set without editing writes back
		    // the same timeout.
		    dba.open();
		    input.setText(dba.getConfig("timeout"));
		    dba.close();
		    alert.setView(input);

		    alert.setPositiveButton(R.string.set, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			    String timeout = input.getText().toString();
			    // an empty entry keeps the timeout as it was
			    if (timeout.length() > 0) {
				dba.open();
				dba.setConfig("timeout", timeout);
				dba.close();
			    }
			}
		    });

		    // Cancel only closes the dialog and leaves the stored timeout as it was.
		    alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		    });
		    alert.show();
		}
	    });
	}

	// the button opens that screen
	private void open(int button, final Class<?> screen) {
	    findViewById(button).setOnClickListener(new View.OnClickListener() {
		public void onClick(View v) {
		    // screen is a final parameter so that this anonymous listener can capture it.
		    startActivity(new Intent(Settings.this, screen));
		}
	    });
	}
}
