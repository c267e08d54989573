/*
 * Stand-in for cardslib's Card (the library is not served by the registry): written from the
 * calls of the forum fragments, with only the members that they and CardViewNative use.
 */
package it.gmariotti.cardslib.library.internal;

import android.content.Context;

/** A card: a header and a body that CardViewNative shows. */
public class Card {
	protected Context mContext;
	protected CardHeader mCardHeader;
	/** Whether the card itself takes taps (set by a(boolean)); rows keep their own listeners. */
	protected boolean mClickable = true;

	public Card(Context context) {
		mContext = context;
	}

	public void a(boolean clickable) {
		mClickable = clickable;
	}

	public boolean isClickable() {
		return mClickable;
	}

	public CardHeader getCardHeader() {
		return mCardHeader;
	}
}
