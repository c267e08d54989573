/*
 * Stand-in for cardslib's CardHeader (the library is not served by the registry): written from
 * the calls of the forum fragments.
 */
package it.gmariotti.cardslib.library.internal;

import android.content.Context;
import android.view.View;

/** A card's header: CardViewNative inflates its layout, then hands the view to a(View). */
public class CardHeader {
	public String mTitle;
	private final int layoutId;

	public CardHeader(Context context, int layoutId) {
		this.layoutId = layoutId;
	}

	public int getLayoutId() {
		return layoutId;
	}

	/** Binds the header to its inflated layout; subclasses fill it in. */
	public void a(View view) {
	}
}
