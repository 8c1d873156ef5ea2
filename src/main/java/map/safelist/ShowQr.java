/*
 * Shows a screen with a QR-code layout and a caption telling the user to scan it.
 */
package map.safelist;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class ShowQr extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.showqr);

		final TextView ShowQrLabel = (TextView) findViewById(R.id.ShowQrText);

		ShowQrLabel.setText("\nScan this QR-Code to navigate to the Google Play website for this application.\n\n");

	}
}
