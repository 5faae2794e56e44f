/*
 * Binds the shared TableProvider to the call reminder database, with a callbacks table of name,
 * number, reminder text, time and status.
 */
package kz.lanlerix.aContacts.callback;

import kz.lanlerix.aContacts.TableProvider;

/**
 * Call reminders under the CallBacks contract; a new reminder is active (Status 0).
 */
public class CallBacksProvider extends TableProvider {
	public CallBacksProvider() {
		// TableProvider adds the _id key column itself, so this string holds only the other five
		// column definitions, joined by commas.
		super("aContactsCallBack.db", "callbacks", CallBacks.CallBack.CONTACT_NAME + " TEXT, " + CallBacks.CallBack.PHONE_NUMBER
				+ " TEXT, " + CallBacks.CallBack.REMINDER_TEXT + " TEXT, " + CallBacks.CallBack.DATE_TIME + " INTEGER, "
				+ CallBacks.CallBack.STATUS + " INTEGER DEFAULT 0", CallBacks.CallBack.DEFAULT_SORT_ORDER,
				CallBacks.CallBack.CONTENT_TYPE, CallBacks.CallBack.CONTENT_ITEM_TYPE);
	}
}
