package kz.lanlerix.aContacts.bday;

import kz.lanlerix.aContacts.TableProvider;

/**
 * Birthdays and anniversaries of the contacts, under the BDays contract.
 */
public class BDaysProvider extends TableProvider {
	public BDaysProvider() {
		// The columns after _id are the date type as text, the date as an integer and the contact
		// id.
		super("aContactsBDays.db", "bdays", BDays.BDay.DATE_TYPE + " TEXT, " + BDays.BDay.DATE + " INTEGER, " + BDays.BDay.CONTACT_ID
				+ " INTEGER", BDays.BDay.DEFAULT_SORT_ORDER, BDays.BDay.CONTENT_TYPE, BDays.BDay.CONTENT_ITEM_TYPE);
	}
}
