/*
 * Draws one contact as a fixed 100-by-100 tile: a rounded frame, the contact's photo once loaded,
 * and the name centred on one or two short lines. The constructor sets the model first, so its
 * contactID becomes the view id, and createVC then fixes the size and builds the paints and the
 * frame path. Press and focus changes pick the colour of the frame and text before a redraw.
 * startLoadPhoto fills the shared model's bitmap on a background thread and then asks for a
 * redraw, so onDraw shows the name alone until the photo arrives.
 */
package kz.lanlerix.aContacts.vc;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.text.TextPaint;
import android.text.TextUtils;
import android.widget.ImageView;

import kz.lanlerix.aContacts.ContactsCommonActivity;
import kz.lanlerix.aContacts.Utils;

public class ContactVC extends ImageView implements ContactComp
{

	private static final int StateDefault = 0;
	private static final int StateFocused = 1;
	private static final int StatePressed = 2;
	private int mState = StateDefault;

	private Paint paint;
	private Paint paintText;
	private Paint paintBitmap;
	private Path path;
	/**
	 * Copied once from ContactsCommonActivity.isRTL in the constructor, so later changes to that
	 * flag don't reach a view that already exists.
	 */
	private boolean isRTL = false;
	public ContactVCModel cvcModel;
	private static final int offset = 10;
	private Context context;

	public ContactVC(Context context, ContactVCModel cvcModel)
	{
		super(context);
		this.context = context;
		// Must run before createVC and needs a non-null model, since setCVCModel reads contactID
		// for the view id.
		setCVCModel(cvcModel);
		isRTL = ContactsCommonActivity.isRTL;
		createVC();
	}

	public void createVC()
	{
		setCompHeight();
		setCompWidth();
		preparePaintTools();
	}

	public void setCVCModel(ContactVCModel cvcm)
	{
		cvcModel = cvcm;
		// The view id is the contact id, so replacing the model also changes the id.
		setId(cvcModel.contactID);
	}

	private void preparePaintTools()
	{
		paintText = new Paint();
		paintText.setAntiAlias(true);
		paintText.setTextSize(15);

		paintBitmap = new Paint();
		paintBitmap.setAntiAlias(true);

		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setStrokeWidth(3);
		paint.setStyle(Paint.Style.STROKE);

		path = new Path();
		// The frame spans 10 to 96 on both axes with corner radius 10, so the 82-pixel photo drawn
		// at 12 ends at 94, inside it.
		path.addRoundRect(new RectF(offset, offset, 96, 96), offset, offset, Path.Direction.CCW);
	}

	@Override
	protected void drawableStateChanged()
	{
		// Pressed is checked before focus, so a pressed tile that also has focus draws green.
		if (isPressed())
		{
			mState = StatePressed;
		} else if (hasFocus())
		{
			mState = StateFocused;
		} else
		{
			mState = StateDefault;
		}
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas)
	{

		switch (mState)
		{

			case StateDefault:
				paint.setColor(ContactsCommonActivity.COLOR_ROW1);
				paintText.setColor(ContactsCommonActivity.COLOR_ROW1);
				break;
			case StateFocused:
				paint.setColor(Color.RED);
				paintText.setColor(Color.RED);
				break;
			case StatePressed:
				paint.setColor(Color.GREEN);
				paintText.setColor(Color.GREEN);
				break;
		}

		Bitmap tmpPhoto;
		// With a photo the name is an optional overlay; without one the name is always drawn in
		// its place.
		if (cvcModel != null)
		{
			tmpPhoto = cvcModel.mBitmapPhoto;

			if (tmpPhoto != null)
			{
				int temp = offset + 2;
				canvas.drawBitmap(tmpPhoto, temp, temp, paintBitmap);
				if (ContactsCommonActivity.isDisplayContactName)
				{
					drawText(canvas, cvcModel.contactName, paintText);
				}
			} else
			{
				drawText(canvas, cvcModel.contactName, paintText);
			}
		}
		// The frame is stroked last so it sits above the photo and the text.
		canvas.drawPath(path, paint);
	}

	public void drawText(Canvas canvas, String text, Paint paintText)
	{
		if (!TextUtils.isEmpty(text))
		{
			float txtLen = paintText.measureText(text);

			int textLen = text.length();
			boolean isTextRTL = false;

			if (isRTL && Utils.isTextRTL(text))
			{
				isTextRTL = true;
			}

			// Short text fits on one line centred in a 90-pixel span: a name 40 pixels wide starts
			// at (90 - 40) / 2 = 25, with baseline 50.
			if (txtLen < 60)
			{
                canvas.drawText((isTextRTL) ? TextUtils.getReverse(text, 0, textLen).toString() : text, (90 - txtLen) / 2, 50, paintText);
            } else
            {
                // Too wide for one line: split at the first space into two lines of at most 9 chars each
                int idx = text.indexOf(" ");
                // idx > 0 skips a leading space, which would leave an empty first line; such text
                // falls through to the single trimmed line.
                if (idx > 0)
                {
                    String firstName = text.substring(0, idx);
                    String lastName = text.substring(idx + 1, textLen);
                    int fnLen = firstName.length();
                    int lnLen = lastName.length();
				
				if (fnLen > 9)
				{
					if (isTextRTL)
					{
						// For right-to-left text, getReverse with end 9 reverses only the first
						// nine characters, so trimming and reversal happen in one step.
						firstName = TextUtils.getReverse(firstName, 0, 9).toString();
					} else
					{
						firstName = firstName.substring(0, 9);
					}
				} else
				{
					if (isTextRTL)
					{
						firstName = TextUtils.getReverse(firstName, 0, fnLen).toString();
					}

				}
				if (lnLen > 9)
				{
					if (isTextRTL)
					{
						lastName = TextUtils.getReverse(lastName, 0, 9).toString();
					} else
					{
						lastName = lastName.substring(0, 9);
					}
				} else
				{
					if (isTextRTL)
					{
						lastName = TextUtils.getReverse(lastName, 0, lnLen).toString();
					}
				}
				canvas.drawText(firstName, (90 - paintText.measureText(firstName)) / 2, 50, paintText);
				// The second line's baseline is 20 pixels lower; a wide "abcdefghijkl xyz" draws
				// "abcdefghi" at 50 and "xyz" at 70.
				canvas.drawText(lastName, (90 - paintText.measureText(lastName)) / 2, 50 + 20, paintText);
			} else
			{
				// Long text with no usable space is cut to its first nine characters on a single
				// line.
				if (textLen > 9)
				{
					if (isTextRTL)
					{
						text = TextUtils.getReverse(text, 0, 9).toString();
					} else
					{
						text = text.substring(0, 9);
					}

				} else
				{
					if (isTextRTL)
					{
						text = TextUtils.getReverse(text, 0, textLen).toString();
					}
				}
				canvas.drawText(text, (90 - paintText.measureText(text)) / 2, 50, paintText);
			}
                }
            }
        }	
	/**
	 * Measures with a fresh default TextPaint, not the 15-size paintText used for drawing; the call
	 * log's name trimming rests on these widths, while drawText measures with its own paint.
	 */
	public static float calculateTextLen(String strTxt)
	{
		return (new TextPaint()).measureText(strTxt);
	}

	@Override
	public void setCompHeight()
	{
		// Max and minimum are both 100, pinning the tile to the size the frame and photo positions
		// assume.
		setMaxHeight(100);
		setMinimumHeight(100);
	}

	@Override
	public void setCompWidth()
	{
		setMaxWidth(100);
		setMinimumWidth(100);
	}

	@Override
	public ContactVCModel getCVCmodel()
	{
		return cvcModel;
	}

	/**
	 * Loads the photo on a new thread, then asks for a redraw so the view shows it.
	 */
	public void startLoadPhoto()
	{
		Thread t = new Thread()
		{

			@Override
			public void run()
			{
				loadPhoto();
				// postInvalidate rather than invalidate, because this runs off the UI thread.
				postInvalidate();
			}

		};
		t.start();
	}

	public void loadPhoto()
	{
		// isHavePhoto starts true, so the first call tries a fetch; a failed fetch clears it, and
		// later calls skip the lookup.
		if (cvcModel.mBitmapPhoto == null && cvcModel.isHavePhoto)
		{
			Bitmap bm = Utils.getContactPhotoBT(context, cvcModel.contactID, 0);
			if (bm != null)
			{
				cvcModel.mBitmapPhoto = Bitmap.createScaledBitmap(bm, 82, 82, true);
				cvcModel.isHavePhoto = true;
			} else
			{
				cvcModel.mBitmapPhoto = null;
				cvcModel.isHavePhoto = false;
			}
		}
	}


	@Override
	public String toString()
	{
		return cvcModel.contactName + " " + cvcModel.contactMobile;
	}

}
