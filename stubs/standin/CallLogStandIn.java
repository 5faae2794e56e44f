/*
 * Stand-in for the phone's call log provider (authority "call_log", android.provider.CallLog),
 * which Robolectric does not have. It is not part of the app: the start and the tests register
 * it. Its table "calls" has the columns the app reads, newest call first by default; it is kept
 * the way the app keeps its own tables, in a TableProvider.
 */
package standin;

import android.provider.CallLog;

import kz.lanlerix.aContacts.TableProvider;

public class CallLogStandIn extends TableProvider
{
	public CallLogStandIn()
	{
		super("callLogStandIn.db", "calls", "number TEXT, date INTEGER, duration INTEGER, type INTEGER, new INTEGER,"
				+ " name TEXT, numbertype INTEGER, numberlabel TEXT", CallLog.Calls.DEFAULT_SORT_ORDER, CallLog.Calls.CONTENT_TYPE,
				CallLog.Calls.CONTENT_ITEM_TYPE);
	}
}
