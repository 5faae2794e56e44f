/*
 * Binds the shared TableProvider to the speed dial database and its speeddial table.
 */
package kz.lanlerix.aContacts.speeddial;

import kz.lanlerix.aContacts.TableProvider;

/**
 * Speed dials, one number for each key 2-9, under the SpeedDials contract.
 */
public class SpeedDialsProvider extends TableProvider {
	public SpeedDialsProvider() {
		// Four columns follow TableProvider's own _id; the contract's default sort order is used
		// whenever a query gives none.
		super("aContactsSpeedDial.db", "speeddial", SpeedDials.SpeedDial.CONTACT_NAME + " TEXT, " + SpeedDials.SpeedDial.PHONE_NUMBER
				+ " TEXT, " + SpeedDials.SpeedDial.SPEED_DIAL_NUMBER + " INTEGER, " + SpeedDials.SpeedDial.CONTACT_ID + " INTEGER",
				SpeedDials.SpeedDial.DEFAULT_SORT_ORDER, SpeedDials.SpeedDial.CONTENT_TYPE, SpeedDials.SpeedDial.CONTENT_ITEM_TYPE);
	}
}
