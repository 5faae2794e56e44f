/*
 * Builds the palette in code: the caller's colour goes first, then the fixed colours that differ
 * from it. Each swatch's click passes its own colour and the constructor's key to the listener,
 * then dismisses the dialog.
 */
package kz.lanlerix.aContacts.vc;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import kz.lanlerix.aContacts.R;

/**
 * Dialog with a row of colour swatches, the current colour first; a tap hands the colour and the
 * preference key to the listener and closes the dialog.
 */
public class ColorPickerDialog extends Dialog
{
	public interface OnColorChangedListener
	{
		void colorChanged(int color, String key);
	}

	/**
	 * The initial colour is compared with these by exact int value, alpha included.
	 */
	private static final int[] COLORS = { Color.WHITE, Color.LTGRAY, Color.GRAY, Color.BLACK, Color.RED, Color.GREEN,
			Color.BLUE, Color.YELLOW, Color.CYAN, Color.MAGENTA };

	private final OnColorChangedListener mListener;
	private final int mInitialColor;
	private final String mKey;

	public ColorPickerDialog(Context context, OnColorChangedListener listener, int initialColor, String key)
	{
		super(context);
		mListener = listener;
		mInitialColor = initialColor;
		mKey = key;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setTitle(R.string.pick_color);

		LinearLayout palette = (LinearLayout) getLayoutInflater().inflate(R.layout.color_picker, null);
		addSwatch(palette, mInitialColor);
		for (int color : COLORS)
		{
			// If the initial colour is one of the ten, it is skipped here so it appears once,
			// giving 10 swatches; any other colour makes 11.
			if (color != mInitialColor)
				addSwatch(palette, color);
		}
		setContentView(palette);
	}

	private void addSwatch(LinearLayout palette, final int color)
	{
		View swatch = new View(getContext());
		swatch.setBackgroundColor(color);
		// Width 0 with weight 1 lets every swatch share the row's width equally; 48 is a height in
		// pixels.
		swatch.setLayoutParams(new LinearLayout.LayoutParams(0, 48, 1));
		swatch.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// color is the final parameter captured by this listener, so each swatch reports
				// its own colour, not the last one added.
				mListener.colorChanged(color, mKey);
				dismiss();
			}
		});
		palette.addView(swatch);
	}
}
