/*
 * Backs the find-friends result list with PartialUser rows, each showing a username, an avatar and
 * a follow button. The owner sets the click listeners, and getView attaches them only when it
 * inflates a new row, so they must be set before the list draws. Each bind tags the avatar with
 * the user id and the button with its position, so one shared listener can tell rows apart.
 * setFollowList appends to the adapter's own item list, and getAll copies those items out for
 * saving.
 */
package com.calnolia.android.profile;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.calnolia.android.R;
import com.calnolia.android.entities.PartialUser;
import com.calnolia.android.helpers.RoundedTransform;
import com.calnolia.android.helpers.Utilities;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class FollowListAdapter extends ArrayAdapter<PartialUser> {

    private LayoutInflater inflater;
    private View.OnClickListener profileListener;
    private View.OnClickListener followListener;
    private Context c;

    /**
     * Holds one row's views so a recycled row needs no new lookups; it is kept as the row's tag.
     */
    static class ViewHolder {
        private TextView lblUsername;
        private TextView lblUsername2;
        private ImageView imgUserAvatar;
        private Button btnFollow;
    }

    public FollowListAdapter(Context context) {
        // The resource id 0 is never inflated, since getView inflates follow_list_item itself.
        super(context, 0);
        c = context;
        inflater = LayoutInflater.from(context);
    }

    /**
     * Appends rather than replaces, so two pages of 20 users give 40 rows; callers clear the
     * adapter to start over.
     */
    public void setFollowList(List<PartialUser> users) {
        addAll(users);
        notifyDataSetChanged();
    }

    /**
     * Checks with equals and removes only a user that is present; when nothing matches, the list
     * and views stay as they are.
     */
    public void removeUser(PartialUser user) {
        int count = getCount();
        boolean contains = false;

        for (int i = 0; i < count; i++) {
            PartialUser u = getItem(i);
            if (u.equals(user)) {
                contains = true;
                break;
            }
        }

        if (contains) {
            remove(user);
            notifyDataSetChanged();
        }
    }

    /**
     * Returns a new list holding the same PartialUser objects in adapter order; an empty adapter
     * gives an empty list.
     */
    public ArrayList<PartialUser> getAll() {
        ArrayList<PartialUser> list = new ArrayList<>();
        int count = getCount();
        for (int i = 0; i < count; i++) {
            list.add(getItem(i));
        }
        return list;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        PartialUser user = getItem(position);

        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = inflater.inflate(R.layout.follow_list_item,parent,false);
            viewHolder.lblUsername = (TextView) convertView.findViewById(R.id.lblUserName);
            viewHolder.lblUsername2 = (TextView) convertView.findViewById(R.id.lblUsername2);
            viewHolder.imgUserAvatar = (ImageView) convertView.findViewById(R.id.imgUserImg);
            viewHolder.btnFollow = (Button) convertView.findViewById(R.id.btnFollow);

            // Attached only here, so a listener set after a row exists does not reach that row.
            viewHolder.btnFollow.setOnClickListener(followListener);
            viewHolder.imgUserAvatar.setOnClickListener(profileListener);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        viewHolder.lblUsername.setText(user.getUserName());
        // The second label is cleared on every bind so a recycled row shows no leftover text.
        viewHolder.lblUsername2.setText("");
        viewHolder.btnFollow.setText(user.getFollowed() ? "Following" : "Follow");
        // A recycled row may hold a button disabled for a request of the row it showed before.
        viewHolder.btnFollow.setEnabled(true);
        viewHolder.imgUserAvatar.setTag(user.getId());
        // Read back as an Integer by the fragment to find the item and the row to update.
        viewHolder.btnFollow.setTag(position);

        if (!TextUtils.isEmpty(user.getAvatarUri())) {
            // Loads the "small" size of the avatar, rounded and fitted, with a placeholder on
            // error; tagging by context groups the requests of this adapter.
            Picasso.with(c)
                    .load(Utilities.getSizedCoverUrl(user.getAvatarUri(), "small"))
                    .transform(new RoundedTransform())
                    .fit()
                    .placeholder(R.drawable.img_photo_big)
                    .error(R.drawable.img_photo_big)
                    .tag(c)
                    .into(viewHolder.imgUserAvatar);
        } else {
            // A recycled row must not keep the previous user's avatar or its pending load.
            Picasso.with(c).cancelRequest(viewHolder.imgUserAvatar);
            viewHolder.imgUserAvatar.setImageResource(R.drawable.img_photo_big);
        }

        return  convertView;
    }

    public void setOnProfileClickListener(View.OnClickListener onClickListener) {
        profileListener = onClickListener;
    }

    public void setOnFollowClickListener(View.OnClickListener onClickListener) {
        followListener = onClickListener;
    }
}
