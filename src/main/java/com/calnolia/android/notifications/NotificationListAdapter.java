/*
 * Turns a list of Notification entries into list rows. setNotification appends items. getView
 * reuses rows through a ViewHolder, picks the message format by notification type, bolds and
 * colors the leading username, tints new entries, and loads the user avatar and, for mix-related
 * types, the mix cover with Picasso. The avatar and cover views carry the user id and mix id as
 * tags and share the click listeners given through the two setters. Those setters must run before
 * rows are first inflated, because listeners are attached only when a row is created.
 */
package com.calnolia.android.notifications;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calnolia.android.R;
import com.calnolia.android.entities.Notification;
import com.calnolia.android.helpers.Utilities;
import com.squareup.picasso.Picasso;

import java.util.List;

public class NotificationListAdapter extends ArrayAdapter<Notification>
{

	private LayoutInflater inflater;
	private int usernameColor;
	private int newNotificationColor = 0;
	private OnClickListener profileImgClickListener;
	private OnClickListener mixClickListener;
	
	/**
	 * Matched case-insensitively against getNotificationType in getView, so "NEWLIKE" matches
	 * TYPE_LIKE.
	 */
	private static final String TYPE_MIX = "newMix";
	private static final String TYPE_REROCK = "youGotRerocked";
	private static final String TYPE_Comment = "newComment";
	private static final String TYPE_LIKE = "newLike";
	private static final String TYPE_FOLLOWER = "newFollower";
	private static final String TYPE_FOLLOWER_REROCK = "followARerocker";
	private static final String TYPE_MOSTPOP = "dailyMostPopular";
	private static final String TYPE_TRENDING = "dailyTrending";
	
	public NotificationListAdapter(Context c)
	{
		// Resource id 0 is never used, because getView inflates its own row layout.
		super(c, 0);
		inflater = LayoutInflater.from(c);
		usernameColor = c.getResources().getColor(R.color.brblue);
		newNotificationColor = c.getResources().getColor(R.color.LightBlue);
	}
	
	public void setNotification(List<Notification> list)
	{
		// addAll appends, so a second call adds to the rows already shown instead of replacing
		// them.
		addAll(list);
		notifyDataSetChanged();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ViewHolder holder;
		Notification notification = getItem(position);
		String avatarUrl = notification.getUser().getAvatarUri();
		String username = notification.getUser().getUserName();
		SpannableString msg;
		int usernameLength = username.length();
		boolean loadMixImage = false;
	    // Views are looked up and listeners attached only when a row is first inflated. Recycled
	    // rows reuse the holder stored in the tag.
	    if(convertView == null)
	    {
	      holder = new ViewHolder();
	      convertView = inflater.inflate(R.layout.notification_list_row,parent,false);
	      holder.notificationText = (TextView)convertView.findViewById(R.id.lblUserName);
	      holder.timeAgo = (TextView) convertView.findViewById(R.id.lblTimeAgo);
	      holder.imgUserAvatar = (ImageView) convertView.findViewById(R.id.imgUserImg);
	      holder.newIndicator = (ImageView) convertView.findViewById(R.id.newIndicator);
	      holder.mixImgCover = (ImageView) convertView.findViewById(R.id.mixImageCover);
	      holder.mixImgCover.setOnClickListener(mixClickListener);
	      holder.imgUserAvatar.setOnClickListener(profileImgClickListener);
	      convertView.setTag(holder);
	    }
	    else
	    {
	      holder = (ViewHolder)convertView.getTag();
	    }
	    
	    // Rewritten on each bind, because the same view and shared listener serve different
	    // positions as rows are reused.
	    holder.imgUserAvatar.setTag(notification.getUser().getId());
	    
	    // This branch and the next four for mix types call getMix().getTitle() directly. Only the
	    // two daily types below fall back to a fixed title when the mix is null.
	    if (TYPE_Comment.equalsIgnoreCase(notification.getNotificationType()))
	    {	
	    	msg = new SpannableString(
	    			getContext().getString(R.string.notification_new_comment, username, notification.getMix().getTitle()));
			loadMixImage = true;
	    }
	    else if (TYPE_FOLLOWER.equalsIgnoreCase(notification.getNotificationType()))
		{
	    	msg = new SpannableString(
	    			getContext().getString(R.string.notification_new_follower, username));
			// A follower row has no mix, so the cover is hidden.
			holder.mixImgCover.setVisibility(View.GONE);
		}
	    else if (TYPE_FOLLOWER_REROCK.equalsIgnoreCase(notification.getNotificationType()))
		{
	    	msg = new SpannableString(
	    			getContext().getString(R.string.notification_new_follow_rerock, username, notification.getMix().getTitle()));
	    	loadMixImage = true;
		}
	    else if (TYPE_LIKE.equalsIgnoreCase(notification.getNotificationType()))
		{
	    	msg = new SpannableString(
	    			getContext().getString(R.string.notification_new_like, username, notification.getMix().getTitle()));
			loadMixImage = true;

		}
	    else if (TYPE_MIX.equalsIgnoreCase(notification.getNotificationType()))
		{
	    	msg = new SpannableString(
	    			getContext().getString(R.string.notification_new_mix, username, notification.getMix().getTitle()));
			loadMixImage = true;
		}
	    else if (TYPE_REROCK.equalsIgnoreCase(notification.getNotificationType()))
		{
	    	msg = new SpannableString(
	    			getContext().getString(R.string.notification_new_rerock, username, notification.getMix().getTitle()));
			loadMixImage = true;
		}
	    else if (TYPE_MOSTPOP.equalsIgnoreCase(notification.getNotificationType()))
		{
	    	String title;
	    	if (notification.getMix() == null){
	    		title = "One of your mixes";
	    	} else {
	    		title = notification.getMix().getTitle();
	    	}
	    	
	    	msg = new SpannableString(
	    			getContext().getString(R.string.notification_most_popular, title));
			loadMixImage = true;
		}
	    else if (TYPE_TRENDING.equalsIgnoreCase(notification.getNotificationType()))
		{
	    	String title;
	    	if (notification.getMix() == null){
	    		title = "One of your mixes";
	    	} else {
	    		title = notification.getMix().getTitle();
	    	}
	    	
	    	msg = new SpannableString(
	    			getContext().getString(R.string.notification_trending, title));
			loadMixImage = true;
		}
	    else
		{
	    	// Unknown types get a fixed text and no cover.
	    	msg = new SpannableString("Unknown notification type");
			holder.mixImgCover.setVisibility(View.GONE);
		}
	    
	    // Transparent clears a highlight a recycled row may still carry from a new notification.
	    int color = Color.TRANSPARENT;
	    if (notification.getIsNew()){
	    	color = newNotificationColor;
	    }
	    
	    convertView.setBackgroundColor(color);
	    
	    // Colors and bolds the first username.length() characters of the message, which covers the
	    // username when the format string starts with it. For example, username "ann" styles
	    // characters 0 to 3.
	    msg.setSpan(new ForegroundColorSpan(usernameColor), 0, usernameLength, 0);
	    msg.setSpan(new StyleSpan(Typeface.BOLD), 0, usernameLength, 0);
	    holder.notificationText.setText(msg, TextView.BufferType.SPANNABLE);
	    
	    holder.timeAgo.setText(Utilities.getTimeAgo(notification.getEventDate()));
	    
	    if (!TextUtils.isEmpty(avatarUrl)){
	    	Picasso.with(getContext())
		    	.load(Utilities.getSizedCoverUrl(avatarUrl, "small"))
		    	.fit()
		    	.placeholder(R.drawable.img_photo_big)
		    	.error(R.drawable.img_photo_big)
		    	.into(holder.imgUserAvatar);
        } else {
	    	// A recycled row would keep the last user's avatar, or get it from a pending load.
	    	Picasso.with(getContext()).cancelRequest(holder.imgUserAvatar);
	    	holder.imgUserAvatar.setImageResource(R.drawable.img_photo_big);
        }
	    
	    // Daily notifications may come without a mix
	    if(loadMixImage && notification.getMix() != null){
	    	// Recycled rows may have had the cover hidden
	    	holder.mixImgCover.setVisibility(View.VISIBLE);
	    	// The tag is set on every bind, so a reused cover view always names the mix of its
	    	// current row.
	    	holder.mixImgCover.setTag(notification.getMix().getId());
	    	if (!TextUtils.isEmpty(notification.getMix().getCoverUri())){
	    		Picasso.with(getContext())
	    			.load(Utilities.getSizedCoverUrl(notification.getMix().getCoverUri(), "small"))
	    			.fit()
	    			.placeholder(R.drawable.img_photo_big)
	    			.error(R.drawable.img_photo_big)
	    			.into(holder.mixImgCover);
	    	} else {
	    		Picasso.with(getContext()).cancelRequest(holder.mixImgCover);
	    		holder.mixImgCover.setImageResource(R.drawable.album_placeholder);
	    	}
	    } else {
	    	// A recycled row may still show the cover and mix id of its last notification.
	    	holder.mixImgCover.setVisibility(View.GONE);
	    }
	    
	    return convertView;
	  }
	  
	  /**
	   * Holds the row's child views so reused rows skip findViewById.
	   */
	  static class ViewHolder
	  {
		  private TextView notificationText;
		  private TextView timeAgo;
		  private ImageView imgUserAvatar;
		  private ImageView newIndicator;
		  private ImageView mixImgCover;
	  }

	/**
	 * Only rows inflated after this call get the listener, since getView attaches it at inflation.
	 */
	public void setOnMixClickListener(OnClickListener onClickListener)
	{
		this.mixClickListener = onClickListener;
		
	}

	public void setOnProfileClickListener(OnClickListener onClickListener)
	{
		this.profileImgClickListener = onClickListener;
		
	}
}
