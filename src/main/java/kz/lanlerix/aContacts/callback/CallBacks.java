package kz.lanlerix.aContacts.callback;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Contract for the call-back reminder provider: its authority, URIs and column names.
 */
public final class CallBacks {
	public static final String AUTHORITY = "kz.lanlerix.aContacts.callback.CallBacks";

	private CallBacks() {
	}

	/**
	 * CallBack table contract
	 */
	public static final class CallBack implements BaseColumns {
		private CallBack() {
		}

		/**
		 * Rows are addressed under the path "callbacks".
		 */
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/callbacks");

		/**
		 * The MIME type of {@link #CONTENT_URI} providing a directory of
		 * callbacks.
		 */
		public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.aContacts.callback";

		/**
		 * The MIME type of a {@link #CONTENT_URI} sub-directory of a single
		 * callback.
		 */
		public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.aContacts.callback";

		/**
		 * The default sort order for this table
		 */
		public static final String DEFAULT_SORT_ORDER = "DateTime";

		/**
		 * The contact name column
		 * <P>
		 * Type: TEXT
		 * </P>
		 */
		public static final String CONTACT_NAME = "ContactName";

		/**
		 * The phone number of contact column
		 * <P>
		 * Type: TEXT
		 * </P>
		 */
		public static final String PHONE_NUMBER = "PhoneNumber";

		/**
		 * The reminder text column
		 * <P>
		 * Type: TEXT
		 * </P>
		 */
		public static final String REMINDER_TEXT = "ReminderText";

		/**
		 * The reminder datetime column
		 * <P>
		 * Type: INTEGER
		 * </P>
		 */
		public static final String DATE_TIME = "DateTime";

		/**
		 * Status of callback request 0 - active 1 - finished
		 * <P>
		 * Type: INTEGER
		 * </P>
		 */
		public static final String STATUS = "Status";

	}

}
