/*
 * Adapts a growing list of Mix objects to following_mix_item rows. Each row shows the title,
 * author, counts, age, tags, featured badge, rerock line and a rounded cover. Row views are looked
 * up once and cached in a ViewHolder stored as the row's tag. The cover image is tagged with the
 * mix owner's user id and carries the profile listener, so one listener serves every row.
 * setOnProfileClickListener must be called before rows are created, because the listener is
 * attached only when a row is inflated. setMixes appends, getList copies the current order, and
 * updateMix swaps a changed mix in by id.
 */
package com.calnolia.android.mixes;

import android.content.Context;
import android.content.res.Resources;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calnolia.android.R;
import com.calnolia.android.entities.Mix;
import com.calnolia.android.helpers.RoundedTransform;
import com.calnolia.android.helpers.Utilities;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class FollowingMixAdapter extends ArrayAdapter<Mix> {

	private LayoutInflater inflater;
	private Resources res;
	private View.OnClickListener profileListener;

	/**
	 * Holds the looked-up views so recycled rows skip findViewById.
	 */
	static class ViewHolder {
		private TextView lblTitle;
		private TextView lblAuthor;
		private ImageView imgItemCover, isFeaturedIcon;
		private TextView lblMixItemPlays;
		private TextView lblMixItemLikes;
		private TextView lblMixItemComments;
		private TextView lblRerock;
		private TextView lblMixDate;
		private TextView lblRerockCount;
		private TextView lblTags;
	}

	public FollowingMixAdapter(Context context) {
		// Resource 0 is passed because getView inflates its own layout.
		super(context, 0);
		res = context.getResources();
		inflater = LayoutInflater.from(context);
	}

	/**
	 * Appends to the existing items rather than replacing them, so successive pages build up one
	 * list.
	 */
	public void setMixes(List<Mix> mixes) {
		addAll(mixes);
		notifyDataSetChanged();
	}

	/**
	 * Returns a new list in adapter order; later adapter changes do not alter it.
	 */
	public List<Mix> getList() {
		List<Mix> mix = new ArrayList<Mix>();
		int mixSize = getCount();
		for (int i = 0; i < mixSize; i++) {
			mix.add(getItem(i));
		}
		return mix;
	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		final Mix mix = getItem(position);

		final ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.following_mix_item,
					parent, false);
			holder.lblTitle = (TextView) convertView
					.findViewById(R.id.lblMixTitle);
			holder.lblAuthor = (TextView) convertView
					.findViewById(R.id.lblMixAuthor);
			holder.imgItemCover = (ImageView) convertView
					.findViewById(R.id.imgItemCover);
			holder.lblMixItemPlays = (TextView) convertView
					.findViewById(R.id.lblMixPlays);
			holder.lblMixItemLikes = (TextView) convertView
					.findViewById(R.id.lblMixItemLikes);
			holder.lblMixItemComments = (TextView) convertView
					.findViewById(R.id.lblMixComments);
			holder.lblMixDate = (TextView) convertView
					.findViewById(R.id.lblMixItemDate);
			holder.lblRerock = (TextView) convertView
					.findViewById(R.id.lblRerock);
			holder.lblRerockCount = (TextView) convertView
					.findViewById(R.id.lblMixItemRerock);
			holder.lblTags = (TextView) convertView
					.findViewById(R.id.lblTags);
			holder.isFeaturedIcon = (ImageView) convertView.findViewById(R.id.isFeaturedIcon);

			// Attached only at inflation, so a listener set afterwards reaches only newly inflated
			// rows.
			holder.imgItemCover.setOnClickListener(profileListener);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.lblTitle.setText(mix.getTitle());
		holder.lblAuthor.setText(mix.getUser().getUserName());
		holder.lblMixItemComments.setText(String.valueOf(mix
				.getCommentsCount()));
		holder.lblMixItemLikes.setText(String.valueOf(mix.getFavoritersCount()));
		holder.lblMixItemPlays.setText(String.valueOf(mix.getListensCount()));
		holder.lblMixDate.setText(Utilities.getTimeAgo(mix.getDateCreated()));
		holder.lblRerockCount.setText(String.valueOf(mix.getRerocksCount()));
		holder.isFeaturedIcon.setVisibility(mix.isFeatured() ? View.VISIBLE : View.GONE);
		// getTags must not return null here. An empty string hides the tag label.
		int tagTextLength = mix.getTags().length();
		holder.lblTags.setVisibility(tagTextLength>0? View.VISIBLE : View.GONE);
		if (tagTextLength>0){
			holder.lblTags.setText(mix.getTags());
		}

		if (mix.getIsRerocked()) {
			// One rerock is left out of the count, e.g. 3 rerocks give quantity 2. That quantity
			// and the rerocking user's name fill the plural string, which is parsed as HTML.
			int r = mix.getRerocksCount() - 1;
			String rText = res.getQuantityString(R.plurals.rerock_text, r, mix
					.getRerockedUser().getUserName(), r);
			holder.lblRerock.setText(Html.fromHtml(rText));
			holder.lblRerock.setVisibility(View.VISIBLE);
		} else {
			holder.lblRerock.setVisibility(View.GONE);
		}

		// Re-tagged on every bind so a recycled row's cover points at the current mix's owner.
		holder.imgItemCover.setTag(mix.getUser().getId());

		if (!TextUtils.isEmpty(mix.getCoverUrl())) {
			Picasso.with(getContext())
					.load(Utilities.getSizedCoverUrl(mix.getCoverUrl(), "medium"))
					.transform(new RoundedTransform()).fit()
					.placeholder(R.drawable.img_photo_big).tag(getContext())
					.into(holder.imgItemCover);

		} else {
			// Cancelling stops an earlier request for this recycled view from later drawing
			// another mix's cover.
			Picasso.with(getContext()).cancelRequest(holder.imgItemCover);
			holder.imgItemCover.setImageResource(R.drawable.img_photo_big);
		}

		return convertView;
	}

	public void setOnProfileClickListener(View.OnClickListener onClickListener) {
		profileListener = onClickListener;
	}

	/**
	 * 
	 * @param desiredMixId
	 *            The mix id to check for
	 * @return Returns the position of the given id or -1 if it is not found
	 */
	public int getIndexById(String desiredMixId) {
		// Linear scan returning the first match; each item's id must be non-null.
		int mixSize = getCount();
		for (int i = 0; i < mixSize; i++) {
			Mix m = getItem(i);
			if (m.getId().equals(desiredMixId)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Updates mix in adapter
	 */
	public void updateMix(Mix m) {
		// Removes m and reinserts it at the index found by id, so the row keeps its place. A null
		// m, or an id not listed, changes nothing.
		if (m != null) {
			int indx = getIndexById(m.getId());
			if (indx > -1) {
				remove(m);
				insert(m, indx);
				notifyDataSetChanged();
			}
		}
	}


}
