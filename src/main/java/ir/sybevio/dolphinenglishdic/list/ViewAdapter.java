/*
 * Binds dictionary entries from live Realm results into list rows. Each row shows the word and its
 * metadata and stores the entry ID as a tag on the word view. Each of the two talk buttons is
 * shown only when the entry has the matching voice value. The three click listeners are passed
 * once to the constructor and attached to every holder as it is created, so the same listener
 * instances serve every row.
 */
package ir.sybevio.dolphinenglishdic.list;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import io.realm.RealmBasedRecyclerViewAdapter;
import io.realm.RealmResults;
import io.realm.RealmViewHolder;

import ir.sybevio.dolphinenglishdic.MyApp;
import ir.sybevio.dolphinenglishdic.R;
import ir.sybevio.dolphinenglishdic.database.models.DicItem;
import ir.sybevio.inside.sharedlibs.$;

public class ViewAdapter
		extends RealmBasedRecyclerViewAdapter<DicItem, ViewAdapter.ViewHolder> {

	/**
	 * Shared by all rows; the inner ViewHolder class reads these fields in its constructor, when
	 * each holder is built.
	 */
	View.OnClickListener clickListener;
	View.OnClickListener talkClick;
	View.OnClickListener talk2Click;

	public ViewAdapter(
			Context context,
			RealmResults<DicItem> realmResults,
			boolean automaticUpdate,
			boolean animateResults,
			String animateExtraColumnName,
			View.OnClickListener onWordClick,
			View.OnClickListener talkClick,
			View.OnClickListener talk2Click
	) {
		super(context,
				realmResults,
				automaticUpdate,
				animateResults,
				animateExtraColumnName);

		this.clickListener = onWordClick;
		this.talkClick = talkClick;
		this.talk2Click = talk2Click;
	}

	@Override
	public ViewHolder onCreateRealmViewHolder(ViewGroup viewGroup, int viewType) {
		View v = inflater.inflate(R.layout.row, viewGroup, false);
		return new ViewHolder((RelativeLayout) v);
	}

	@Override
	public void onBindRealmViewHolder(ViewHolder viewHolder, int position) {
		final DicItem model = realmResults.get(position);
		viewHolder.item.setText(model.getWord());
		// The entry ID stored as the tag lets code that holds the word view look up the entry that
		// row shows.
		viewHolder.item.setTag(model.getID());
		viewHolder.meta.setText(model.getMetas());

		String am = model.getVoice_am();
		String br = model.getVoice_br();

		// Visibility is set on the button's parent, so GONE collapses the whole wrapper. It is set
		// on every bind because a recycled row keeps the visibility from the entry it showed
		// before.
		ViewGroup talkParent = (ViewGroup) viewHolder.talkButton.getParent();
		talkParent.setVisibility($.notEmpty(am) ? View.VISIBLE : View.GONE);

		ViewGroup talkParent2 = (ViewGroup) viewHolder.talkButton2.getParent();
		talkParent2.setVisibility($.notEmpty(br) ? View.VISIBLE : View.GONE);
	}

	public class ViewHolder extends RealmViewHolder {
		public TextView item;
		public TextView meta;
		public Button button;
		public Button talkButton;
		public Button talkButton2;
		public RelativeLayout container;

		public ViewHolder(RelativeLayout container) {
			super(container);
			this.container = container;
			this.item = (TextView) container.findViewById(R.id.item);
			this.meta = (TextView) container.findViewById(R.id.row_meta);
			this.button = (Button) container.findViewById(R.id.button);
			this.talkButton = (Button) container.findViewById(R.id.talk);
			this.talkButton2 = (Button) container.findViewById(R.id.talk_2);

			// The font is applied once per holder rather than on every bind, because it is the
			// same for every entry.
			item.setTypeface(MyApp.font);

			button.setOnClickListener(clickListener);
			talkButton.setOnClickListener(talkClick);
			talkButton2.setOnClickListener(talk2Click);
		}
	}
}
