package kz.lanlerix.aContacts.speeddial;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Defines constants for the speed dial database.
 */
public final class SpeedDials {
        /** Authority for the SpeedDial provider */
        public static final String AUTHORITY = "kz.lanlerix.aContacts.speeddial.SpeedDials";

        // This class cannot be instantiated
        private SpeedDials() {}

        /**
         * SpeedDial table
         */
        public static final class SpeedDial implements BaseColumns {
                /**
                 * URI to the SpeedDial table
                 */
                public static final Uri CONTENT_URI =
                    Uri.parse("content://" + AUTHORITY + "/speeddial");

                /**
                 * MIME type for individual speeddial
                 */
                public static final String CONTENT_ITEM_TYPE =
                    "vnd.android.cursor.item/vnd.aContacts.speeddial";

                /**
                 * MIME type for lists of speeddials.
                 */
                public static final String CONTENT_TYPE =
                    "vnd.android.cursor.dir/vnd.aContacts.speeddial";

                /**
                 * Default sort order
                 */
                public static final String DEFAULT_SORT_ORDER = "SpeedDialNumber";

                /**
                 * ContactName
                 */
                public static final String CONTACT_NAME = "ContactName";

                /**
                 * PhoneNumber
                 */
                public static final String PHONE_NUMBER = "PhoneNumber";

                /**
                 * SpeedDialNumber
                 */
                public static final String SPEED_DIAL_NUMBER = "SpeedDialNumber";

                /**
                 * ContactID
                 */
                public static final String CONTACT_ID = "ContactID";

                // This class cannot be instantiated
                private SpeedDial() {}
                
        }
}
