/*
 * Array adapter that shows comments as rows with the author's name, the comment text and a rounded
 * avatar loaded through Picasso. Rows are recycled, and ViewHolder caches their child views in the
 * row's tag.
 */
package com.calnolia.android.mixes;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calnolia.android.R;
import com.calnolia.android.entities.Comment;
import com.calnolia.android.helpers.RoundedTransform;
import com.calnolia.android.helpers.Utilities;
import com.squareup.picasso.Picasso;

import java.util.List;

public class CommentListAdapter extends ArrayAdapter<Comment>{
	   private final LayoutInflater inflater;
	   private final Context c;

	public CommentListAdapter(Context context, List<Comment> objects) {
		super(context, 0, objects);
		c=context;
		inflater = LayoutInflater.from(context);
		
	}

	/**
	 * Adds the comments after any already held rather than replacing them, then refreshes the
	 * list.
	 */
	public void setCommentList(List<Comment> comments){
		addAll(comments);
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder;
		Comment comment=getItem(position);
		
		

		// A new row is inflated and its views cached in a ViewHolder only when there is no
		// recycled view; a recycled row reuses the holder stored in its tag.
		if(convertView == null){
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.comment_row,parent, false);
			holder.lblUsername = (TextView) convertView.findViewById(R.id.lblusername);
			holder.imgUserAvatar = (ImageView) convertView.findViewById(R.id.profileImage);
			holder.lblConent = (TextView) convertView.findViewById(R.id.lblContent);
			convertView.setTag(holder);

		}else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.lblUsername.setText(comment.user.getUserName());
		holder.lblConent.setText(comment.content);
		if(!TextUtils.isEmpty(comment.user.getAvatarUri())){
			// The request is tagged with the context, so all avatar loads from this adapter can be
			// paused or cancelled as a group.
			Picasso.with(c)
			.load(Utilities.getSizedCoverUrl(comment.user.getAvatarUri(),"medium"))
			.transform( new RoundedTransform())
			.placeholder(R.drawable.img_photo_big)
			.tag(c)
			.into(holder.imgUserAvatar);
		}else{
			// Cancelling matters on recycled rows: an avatar still loading for an earlier comment
			// would otherwise land on this row after the placeholder.
			Picasso.with(c).cancelRequest(holder.imgUserAvatar);
			holder.imgUserAvatar.setImageResource(R.drawable.img_photo_big);
		}
		return convertView;
	}

 static class ViewHolder {	
		private TextView lblUsername,lblConent;
		private ImageView imgUserAvatar;

	}

}
