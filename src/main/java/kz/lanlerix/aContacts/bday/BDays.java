/*
 * Holds the names that define the date provider: its authority, the content uri, MIME types and
 * the column names shared by BDayUtils. BDay gets its _ID column from BaseColumns.
 */
package kz.lanlerix.aContacts.bday;

import android.net.Uri;
import android.provider.BaseColumns;

public class BDays {
	
    public static final String AUTHORITY = "kz.lanlerix.aContacts.bday.BDays";

    // This class cannot be instantiated
    private BDays() {
    }
    
    public static final class BDay implements BaseColumns {
    	
        // This class cannot be instantiated
        private BDay() {
        }
        
        public static final Uri CONTENT_URI =
                Uri.parse("content://" + AUTHORITY + "/bdays");
        
        public static final String CONTENT_TYPE =
                "vnd.android.cursor.dir/vnd.aContacts.bday";

		public static final String CONTENT_ITEM_TYPE =
                "vnd.android.cursor.item/vnd.aContacts.bday";

		/**
		 * This is the same column as DATE, so rows come back ordered by stored date.
		 */
		public static final String DEFAULT_SORT_ORDER = "BDate";

        public static final String DATE_TYPE = "DateType";
        public static final String DATE = "BDate";
        public static final String CONTACT_ID = "ContactID";
        
        
    }
}
