/*
 * Holds the database, table and file names that the activities share.
 */
package map.safelist;

public class Global {
	/**
	 * dbName = name of db file
	 **/
	String dbName          = "passwd.db";
	String tbl_meta        = "tbl_meta";
	String tbl_passwd      = "tbl_passwd";
	String filename        = "safelist.txt";
	String tmp_filename    = "safelist.tmp";
}
