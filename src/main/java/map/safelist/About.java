/*
 * Shows a fixed description of the app in a text view and appends the version name read from the
 * config table. It opens DBAdapter just for that one read and closes it straight after.
 */
package map.safelist;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class About extends Activity {

	/**
	 * The adapter is built with this activity as its context, but it touches the database only
	 * once open is called in onCreate.
	 */
	DBAdapter dba = new DBAdapter(this);

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about);
        TextView aboutText = (TextView) findViewById(R.id.About);
        aboutText.setText("\nSafeList\n\n"
						+ "The main use for this app is to have a mobile repository that is safe "
						+ "enough to keep passwords and other information that you prefer to keep secure "
						+ "even in the event the ownership of your device is compromised.\n\n");
        aboutText.append("The program uses AES-128 as its main encryption engine which is one of "
        				+ "the most secure techniques of encrypting data.\n\n");
        aboutText.append("As you may have noticed when installing this app, no access to your "
        				+ "device's networking services are required. This is done to further isolate "
        				+ "your data from the outside world.\n\n");
        dba.open();
        // getConfig returns an empty string when no row matches, so in that case the line reads
        // "Version: " with nothing after it.
        aboutText.append("Version: " + dba.getConfig("version_name") + "\n\n");
        dba.close();
        aboutText.append("(C)2012 J.Doe\n\n");
    }
}
