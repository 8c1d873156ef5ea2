/*
 * Holds static state that the app's activities share: the master password, a nonce joined to it as
 * the decryption key, flags that stop each screen's timeout from closing it, and scroll position.
 * It also has helpers that hash text to lowercase hex and find an item's line in the stored file.
 */
package map.safelist;

import android.app.Activity;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SharedFunctions extends Activity {
	
	/* Defaults */
	static String masterpassword = "";
	static String defaultpassword = "S3cret!";
	static Boolean defaultPasswordInUse;
	static String nonce = "F^s#2dq5M,pZ*ei%8]l" ;
	static Boolean stopItemsRunnable;
	static Boolean stopShowItemsRunnable;
	static Boolean stopEditItemsRunnable;
	static String readresult = "";
	static String relVer = "";
	static String dbVer = "";
	static Integer scrollIndex = 0;
	static Integer scrollTop = 0;

	private static char[] hextable = 
		{'0', '1', '2', '3', '4', '5', '6','7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

	/**
	 * Turns each byte into two hex characters, so an empty array gives "". For example, byte -1
	 * becomes 255 after adding 256 and masking, which gives "ff"; byte 10 becomes 266 and then 10,
	 * which gives "0a".
	 */
	public static String byteArrayToHex(byte[] buffer) {

		String s = "";
		for (int i = 0; i < buffer.length; ++i) {
			int di = buffer[i];
			di += 256; // values -128 .. 127 -> 128..255, 0..127
			di &= 0xff; // clear out higher bits
			s += hextable[(di >> 4) & 0x0f];
			s += hextable[(di) & 0x0f];
		}
		return s;
	}

	public static String digest(String word, String algorithm) {

		MessageDigest mdAlgorithm;
		String readabledigest = null ;
		try {
			mdAlgorithm = MessageDigest.getInstance(algorithm);
			// getBytes() uses the platform's default charset, so the same word may hash
			// differently under another charset.
			mdAlgorithm.update(word.getBytes());
			readabledigest = byteArrayToHex(mdAlgorithm.digest());
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			// If the algorithm name is not known, the input comes back unchanged rather than a hex
			// digest.
			return word;
		}
		return readabledigest ;
	}



	public static String md5(String word) {
		return digest(word, "MD5");
	}

	/**
	 * Returns the 1-based number of the first line whose text after its first comma equals
	 * itemName exactly. Each line is compared as stored, with no decryption. Lines without a comma
	 * still count toward the number. It returns 0 when the file is missing, nothing matches, or
	 * reading fails.
	 */
	public Integer itemLineNr(String itemName) {

		/* Looks for a match and returns Line Number, or 0 when there is none */

		Integer item_linenr = 0;
		Integer found_linenr = 0;

		Global global = new Global();
		String filename = global.filename;

		Integer noteStartPos = 0;		

		try {
			File dbfile = this.getFileStreamPath(filename);
			if (dbfile.exists()) {
				InputStream inputStream = openFileInput(filename);
				if ( inputStream != null ) {
					InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
					BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
					String receiveString = "";
					while ( (receiveString = bufferedReader.readLine()) != null ) {
						item_linenr++;

						/* read next line and look for first ',' */

						noteStartPos = 0;
						noteStartPos = receiveString.indexOf(",", noteStartPos);
						if (noteStartPos == -1) { //note without a name? try next line
							continue;
						}
						if (receiveString.substring(noteStartPos+1).equals(itemName)) {
							found_linenr = item_linenr;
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
		return(found_linenr);

	}

}
