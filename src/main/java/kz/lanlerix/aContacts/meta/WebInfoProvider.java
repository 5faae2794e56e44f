package kz.lanlerix.aContacts.meta;

import kz.lanlerix.aContacts.TableProvider;

/**
 * Web profiles (Facebook, Twitter, MySpace) of the contacts, under the WebInfo contract.
 */
public class WebInfoProvider extends TableProvider {
	public WebInfoProvider() {
		// The columns after _id are the entry type, the web account and its URL as text, and the
		// contact id.
		super("aContactsWebInfo.db", "webinfo", WebInfo.WebInfoEntry.ENTRY_TYPE + " TEXT, " + WebInfo.WebInfoEntry.WEB_ACCOUNT
				+ " TEXT, " + WebInfo.WebInfoEntry.WEB_URL + " TEXT, " + WebInfo.WebInfoEntry.CONTACT_ID + " INTEGER",
				WebInfo.WebInfoEntry.DEFAULT_SORT_ORDER, WebInfo.WebInfoEntry.CONTENT_TYPE, WebInfo.WebInfoEntry.CONTENT_ITEM_TYPE);
	}
}
