/*
 * A GridView with a public busy flag and an optional listener for left and right gestures; only
 * the listener-taking constructor stores that listener, while the other three mirror GridView's
 * and leave it null.
 */
package kz.lanlerix.aContacts.vc;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class GridContact extends GridView
{
    
    public boolean mBusy = false;
    LeftRightGestureListener mGestListener;

    public GridContact(Context context)
    {
        super(context);
    }

    public GridContact(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public GridContact(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    public GridContact(Context context, LeftRightGestureListener gestListener)
    {
        super(context);
        mGestListener=gestListener;
    }

    public interface LeftRightGestureListener
    {

        public void startOnLeftGesture();

        public void startOnRightGesture();
    }

}
