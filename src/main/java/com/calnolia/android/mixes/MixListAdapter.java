/*
 * Binds a list of Mix objects to recycled list rows. Each row shows the title, author, counts,
 * tags, a lock icon for non-public mixes, a featured badge and a cover image that Picasso loads.
 * Click listeners for the cover, delete and edit controls must be set before rows are first
 * inflated, because getView attaches them only when it creates a new row. Rows pass data to those
 * listeners through view tags: the cover carries the author's user id and both buttons carry the
 * row position. The current user's id, read once at construction, decides which rows show edit and
 * delete.
 */
package com.calnolia.android.mixes;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.support.v4.content.res.ResourcesCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.calnolia.android.R;
import com.calnolia.android.entities.Mix;
import com.calnolia.android.helpers.RoundedTransform;
import com.calnolia.android.helpers.Utilities;
import com.calnolia.android.profile.UserManager;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class MixListAdapter extends ArrayAdapter<Mix> {
    private final Context context;
    private LayoutInflater inflater;
    private View.OnClickListener profileListener;
    private View.OnClickListener deleteMixListener;
    private View.OnClickListener editMixListener;
    private Resources res;
    private String userId;

    /**
     * Passes 0 as the resource id because getView inflates its own layout. The user id is cached
     * here, so a change of signed-in user after construction is not reflected by this adapter.
     */
    public MixListAdapter(Context context) {
        super(context, 0);
        this.context = context;
        this.res = context.getResources();
        inflater = LayoutInflater.from(context);
        userId = UserManager.with(context).getUser().getId();
    }

    /**
     * Appends rather than replaces, so calling this twice with the same list shows every mix
     * twice.
     */
    public void setMixes(List<Mix> mixes) {
        addAll(mixes);
        notifyDataSetChanged();
    }

    /**
     * Removes the item currently at that position, so the position must be within 0 to getCount()
     * - 1.
     */
    public void removeMix(int position) {
        remove(getItem(position));
        notifyDataSetChanged();
    }

    /**
     * Copies the current items into a new list, so changes the caller makes to it do not alter the
     * adapter's contents.
     */
    public List<Mix> getList() {
        List<Mix> mix = new ArrayList<>();

        int mixSize = getCount();
        for (int i = 0; i < mixSize; i++) {
            mix.add(getItem(i));
        }
        return mix;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        Mix mix = getItem(position);

        // Listeners are attached only when a row is first built, so a listener set after some rows
        // exist will not reach those recycled rows.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.mix_list_item, parent, false);
            holder.lblTitle = (TextView) convertView.findViewById(R.id.lblMixTitle);
            holder.lblAuthor = (TextView) convertView.findViewById(R.id.lblMixAuthor);
            holder.imgItemCover = (ImageView) convertView.findViewById(R.id.imgItemCover);
            holder.lblMixItemPlays = (TextView) convertView.findViewById(R.id.lblMixPlays);
            holder.lblMixItemLikes = (TextView) convertView.findViewById(R.id.lblMixItemLikes);
            holder.lblMixItemComments = (TextView) convertView.findViewById(R.id.lblMixComments);
            holder.lblMixDate = (TextView) convertView.findViewById(R.id.lblMixItemDate);
            holder.lblRerocks = (TextView) convertView.findViewById(R.id.lblMixItemRerock);
            holder.btnDeleteMix = (ImageButton) convertView.findViewById(R.id.btnDeleteMix);
            holder.btnEditMix = (ImageButton) convertView.findViewById(R.id.btnEditMix);
            holder.lblTags = (TextView) convertView.findViewById(R.id.lblMixTags);
            holder.isFeaturedIcon = (ImageView) convertView.findViewById(R.id.isFeaturedIcon);

            holder.imgItemCover.setOnClickListener(this.profileListener);
            holder.btnDeleteMix.setOnClickListener(this.deleteMixListener);
            holder.btnEditMix.setOnClickListener(this.editMixListener);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Both branches set the drawable because a recycled row may still carry the lock icon from
        // a previously shown private mix.
        if (!mix.isPublic()) {
            Drawable lockDrawable = ResourcesCompat.getDrawable(res, R.drawable.icon_locked, null);
            holder.lblTitle.setCompoundDrawablesWithIntrinsicBounds(lockDrawable, null, null, null);
        } else {
            holder.lblTitle.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        }

        // Only the owner of a mix may edit or delete it
        if (mix.getUser().getId().equalsIgnoreCase(userId)) {
            holder.btnDeleteMix.setVisibility(View.VISIBLE);
            holder.btnEditMix.setVisibility(View.VISIBLE);
        } else {
            holder.btnDeleteMix.setVisibility(View.GONE);
            holder.btnEditMix.setVisibility(View.GONE);
        }

        holder.lblTitle.setText(mix.getTitle());
        holder.lblAuthor.setText(mix.getUser().getUserName());
        holder.lblMixItemComments.setText(String.valueOf(mix.getCommentsCount()));
        holder.lblMixItemLikes.setText(String.valueOf(mix.getFavoritersCount()));
        holder.lblMixItemPlays.setText(String.valueOf(mix.getListensCount()));
        holder.lblMixDate.setText(Utilities.getTimeAgo(mix.getDateCreated()));
        holder.lblRerocks.setText(String.valueOf(mix.getRerocksCount()));
        // The buttons' position tags are refreshed on every bind, so after removeMix the rebinding
        // rows report their shifted positions.
        holder.imgItemCover.setTag(mix.getUser().getId());
        holder.btnDeleteMix.setTag(position);
        holder.btnEditMix.setTag(position);
        holder.isFeaturedIcon.setVisibility(mix.isFeatured() ? View.VISIBLE : View.GONE);

        // An empty tag string hides the label; text is only replaced when tags exist, so a hidden
        // label may keep older text.
        int tagTextLength = mix.getTags().length();
        holder.lblTags.setVisibility(tagTextLength <= 0 ? View.GONE : View.VISIBLE);

        if (tagTextLength > 0) {
            holder.lblTags.setText(mix.getTags());
        }

        // Tagging the request with the context lets callers pause or cancel all of this adapter's
        // loads together. The else branch cancels any pending load, so a late image for a
        // previously bound mix cannot overwrite the placeholder.
        if (!TextUtils.isEmpty(mix.getCoverUrl())) {
            Picasso.with(getContext())
                    .load(Utilities.getSizedCoverUrl(mix.getCoverUrl(), "medium"))
                    .transform(new RoundedTransform())
                    .placeholder(R.drawable.img_photo_big)
                    .fit()
                    .error(R.drawable.img_photo_big)
                    .tag(context)
                    .into(holder.imgItemCover);
        } else {
            Picasso.with(getContext()).cancelRequest(holder.imgItemCover);
            holder.imgItemCover.setImageResource(R.drawable.img_photo_big);
        }

        return convertView;
    }

    public void setOnProfileClickListener(View.OnClickListener onClickListener) {
        this.profileListener = onClickListener;
    }

    public void setDeleteMixListener(View.OnClickListener onClickListener) {
        this.deleteMixListener = onClickListener;
    }

    public void setEditMixListener(View.OnClickListener onClickListener) {
        this.editMixListener = onClickListener;
    }

    /**
     * Linear scan returning the first matching index, or -1 when no mix has that id.
     */
    public int getIndexById(String id) {
        int index = -1;
        int mixSize = getCount();
        for (int i = 0; i < mixSize; i++) {
            Mix m = getItem(i);
            if (m.getId().equals(id)) {
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * Keeps the mix in place. For example, a mix found at index 3 is removed and then inserted
     * back at 3. remove locates the stored entry through Mix.equals.
     */
    public void updateMix(Mix m) {
        if (m != null) {
            int indx = getIndexById(m.getId());
            if (indx > -1) {
                remove(m);
                insert(m, indx);
                notifyDataSetChanged();
            }
        }
    }

    /**
     * Caches view lookups so findViewById runs once per inflated row rather than on every bind.
     */
    static class ViewHolder {
        private TextView lblTitle;
        private TextView lblMixDate;
        private TextView lblAuthor;
        private TextView lblMixItemPlays;
        private TextView lblMixItemLikes;
        private TextView lblMixItemComments;
        private ImageView imgItemCover;
        private TextView lblRerocks;
        private ImageButton btnDeleteMix;
        private ImageButton btnEditMix;
        private TextView lblTags;
        private ImageView isFeaturedIcon;
    }
}
