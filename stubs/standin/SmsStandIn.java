/*
 * Stand-in for the phone's SMS service ("isms"), which Robolectric does not have: without it
 * SmsManager refuses to split a text. It is not part of the app: StandIns registers it. It answers
 * only what SmsManager asks of it when the app texts a group: the subscription texts go out from
 * and that they go out in the plain format, not over IMS. The texts themselves are recorded by
 * Robolectric's SmsManager, not sent.
 */
package standin;

import android.os.Binder;

import com.android.internal.telephony.ISms;

import org.robolectric.shadows.ShadowServiceManager;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class SmsStandIn
{
	/** The phone's one subscription, the one it sends texts from. */
	private static final int SUBSCRIPTION = 1;

	static void register()
	{
		ISms sms = (ISms) Proxy.newProxyInstance(ISms.class.getClassLoader(), new Class<?>[] { ISms.class }, SmsStandIn::answer);
		ShadowServiceManager.addBinderService("isms", ISms.class, sms);
	}

	private static Object answer(Object proxy, Method method, Object[] args)
	{
		switch (method.getName())
		{
			case "asBinder":
				return new Binder();
			case "getPreferredSmsSubscription":
				return SUBSCRIPTION;
			case "isImsSmsSupportedForSubscriber":
				return false;
			default:
				// Other calls throw here, unlike the phone's SMS service, which implements every
				// ISms method.
				throw new UnsupportedOperationException("the SMS stand-in does not answer " + method.getName());
		}
	}
}
