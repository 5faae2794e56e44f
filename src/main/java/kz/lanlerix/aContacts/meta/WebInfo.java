package kz.lanlerix.aContacts.meta;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Contract for the web info content provider: authority, table URI and column names.
 */
public class WebInfo {
    public static final String AUTHORITY = "kz.lanlerix.aContacts.meta.WebInfo";
    
    private WebInfo() {}
    
    public static final class WebInfoEntry implements BaseColumns {
        private WebInfoEntry() {}
        
        public static final Uri CONTENT_URI = Uri.parse("content://" + WebInfo.AUTHORITY + "/webinfo");
        
        /**
         * Read and written as "facebook", "twitter" or "myspace" by the code that uses this table.
         */
        public static final String ENTRY_TYPE = "ENTRY_TYPE"; // facebook, twitter, myspace, etc.
       
        public static final String WEB_ACCOUNT = "WEB_ACCOUNT";
        
        public static final String WEB_URL = "WEB_URL";
        
        /**
         * Holds the row id of the owning contact; queries filter on it to list one contact's
         * entries.
         */
        public static final String CONTACT_ID = "ContactID";

        /**
         * The MIME type of {@link #CONTENT_URI} providing a directory of web info entries.
         */
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.aContacts.WebInfoEntry";

        /**
         * The MIME type of a {@link #CONTENT_URI} sub-directory of a single web info entry.
         */
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.aContacts.WebInfoEntry";

        /**
         * The default sort order for this table
         */
        public static final String DEFAULT_SORT_ORDER = "ENTRY_TYPE";
    }
}
