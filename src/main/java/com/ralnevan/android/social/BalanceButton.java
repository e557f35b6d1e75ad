package com.ralnevan.android.social;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * A button that shows the user's virtual-currency balance.
 */
public abstract class BalanceButton extends ImageView {
	public BalanceButton(Context context) {
		super(context);
	}

	public BalanceButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BalanceButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * The bitmap the button draws.
	 */
	public abstract Bitmap getImage();

	/**
	 * Places the button within the given bounds.
	 */
	public abstract void initialize(Rect bounds);

	/**
	 * Places the button with its top-left corner at left, top.
	 */
	public abstract void initialize(int left, int top);

	/** Fetches the balance again and redraws it. */
	public abstract void update();
}
