/*
 * Stand-in for cardslib's CardWithList (the library is not served by the registry): written from
 * the calls of the forum fragments.
 */
package it.gmariotti.cardslib.library.prototypes;

import android.content.Context;
import android.view.View;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;

import java.util.ArrayList;
import java.util.List;

/** A card whose body is one row per child; init() builds header, card and children. */
public abstract class CardWithList extends Card {
	private List<ListObject> children = new ArrayList<ListObject>();

	public CardWithList(Context context) {
		super(context);
	}

	public void init() {
		mCardHeader = initCardHeader();
		initCard();
		children = initChildren();
	}

	public List<ListObject> getChildren() {
		return children;
	}

	protected abstract CardHeader initCardHeader();

	protected abstract void initCard();

	protected abstract List<ListObject> initChildren();

	/** Layout inflated for each row. */
	public abstract int getChildLayoutId();

	/** Binds one child to its inflated row and returns the row. */
	public abstract View a(ListObject object, View view);

	public interface ListObject {
		OnItemClickListener getOnItemClickListener();
	}

	public interface OnItemClickListener {
		void a(ListObject object);
	}

	public static class DefaultListObject implements ListObject {
		private OnItemClickListener listener;

		public DefaultListObject(Card parentCard) {
		}

		public void setOnItemClickListener(OnItemClickListener listener) {
			this.listener = listener;
		}

		@Override
		public OnItemClickListener getOnItemClickListener() {
			return listener;
		}
	}
}
