/*
 * Stand-in for cardslib's CardViewNative (the library is not served by the registry): written
 * from the calls of the forum fragments. It renders a card's header and, for a CardWithList, one
 * row per child; a tap on a row calls that child's listener.
 */
package it.gmariotti.cardslib.library.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;
import it.gmariotti.cardslib.library.prototypes.CardWithList;
import it.gmariotti.cardslib.library.prototypes.CardWithList.ListObject;

public class CardViewNative extends LinearLayout {
	private Card card;

	public CardViewNative(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
	}

	public Card getCard() {
		return card;
	}

	public void setCard(Card card) {
		this.card = card;
		removeAllViews();
		setClickable(card.isClickable());
		LayoutInflater inflater = LayoutInflater.from(getContext());
		CardHeader header = card.getCardHeader();
		if (header != null) {
			View view = inflater.inflate(header.getLayoutId(), this, false);
			header.a(view);
			addView(view);
		}
		if (card instanceof CardWithList) {
			CardWithList list = (CardWithList) card;
			for (final ListObject child : list.getChildren()) {
				View row = list.a(child, inflater.inflate(list.getChildLayoutId(), this, false));
				row.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						if (child.getOnItemClickListener() != null) {
							child.getOnItemClickListener().a(child);
						}
					}
				});
				addView(row);
			}
		}
	}

	/** Shows another card in place of the current one. */
	public void replaceCard(Card card) {
		setCard(card);
	}
}
