/*
 * Binds a list of cloud messages to list rows, reusing each inflated row through a holder kept in
 * the view's tag. Each row shows the author's name and Glide-loaded avatar, and the message text,
 * prefixed by an "at" string when the message addresses someone. It also shows a posting time that
 * is relative for recent posts and absolute for older ones, an unread dot decided by AlarmMonitor,
 * and a thumbnail chosen from the first attachment. The static formatters turn seconds since the
 * epoch into clock or date strings for the older cases.
 */
package com.car.control.carlife;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.car.cloud.CloudData.CloudMessage;
import com.car.control.R;
import com.car.control.cloud.AlarmMonitor;
import com.car.control.share.Attachment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class CarLifeMessageAdapter extends BaseAdapter {
	/**
	 * Caches the row's child views so a recycled row is rebound without repeating the findViewById
	 * lookups.
	 */
	private static class MessageViewHolder {
		public TextView authorText;
		public ImageView authorImage;
		public TextView messageText;
		public TextView timeText;
		public ImageView thumbnail;
		public ImageView redPoint;
	}
	
    /**
     * Kept by reference, not copied: getCount, getItem and getView read the caller's list
     * directly.
     */
    private List<CloudMessage> messages;
    private LayoutInflater inflater;
    private Context context;

    public CarLifeMessageAdapter(Context context, List<CloudMessage> messages) {
    	this.context = context;
        this.messages = messages;
        inflater = LayoutInflater.from(context);
    }

    /**
     * Takes seconds, not milliseconds, and multiplies by 1000 before building the Date. It formats
     * in the default time zone, and Locale.US keeps the digits ASCII.
     */
    public static String formatTime(long time) {
    	SimpleDateFormat format = new SimpleDateFormat("HH:mm", Locale.US);
    	Date date = new Date(time * 1000L);
    	
    	return format.format(date);
    }
    
    public static String formatDateTime(long time) {
    	SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
    	Date date = new Date(time * 1000L);
    	
    	return format.format(date);
    }

    @Override
    public int getCount() {
        return messages.size();
    }

    @Override
    public Object getItem(int position) {
        return messages.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so ids change whenever items are inserted or removed ahead
        // of a row.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CloudMessage message = messages.get(position);

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.carlife_message_item, null);
        }

        // The holder is checked apart from the null convertView test, so a recycled row without a
        // tag still gets one.
        MessageViewHolder holder = (MessageViewHolder) convertView.getTag();
        if (holder == null) {
            holder = new MessageViewHolder();
            holder.authorText = (TextView) convertView.findViewById(R.id.carlife_message_author);
            holder.messageText = (TextView) convertView.findViewById(R.id.carlife_message_msg);
            holder.timeText = (TextView) convertView.findViewById(R.id.carlife_message_time);
            holder.authorImage = (ImageView) convertView.findViewById(R.id.carlife_message_authorimg);
            holder.redPoint = (ImageView) convertView.findViewById(R.id.carlife_message_redpoint);
            holder.thumbnail = (ImageView) convertView.findViewById(R.id.carlife_message_thumbnail);

            convertView.setTag(holder);
        }

        // A non-zero at field selects the formatted prefix built from atAuthor. Zero leaves the
        // message text bare.
        String at = message.at != 0 ? String.format(context.getString(R.string.comment_at),
        		message.atAuthor) : "";
        holder.authorText.setText(message.author);
        holder.messageText.setText(at + message.message);
        
        Glide.with(context).load(message.authorImg)
		.placeholder(R.drawable.head_img).error(R.drawable.head_img).override(200, 200).into(holder.authorImage);
        
        // elapsed time in seconds since the message was posted
        long diffTime = System.currentTimeMillis() / 1000L - message.time;
        // Ladder from newest to oldest. A message 300 s old gives 300/60 = 5 joined to the minutes
        // string, and integer division shows 179 s as 2. A time ahead of the clock gives a
        // negative difference and lands in the first branch. Past an hour, the message time is
        // compared against the start of today and then yesterday, and anything older gets the full
        // date.
        if (diffTime < 120) {
        	holder.timeText.setText(context.getString(R.string.post_view_time_inside2));
        } else if (diffTime < 3600) {
        	holder.timeText.setText(diffTime/60 + context.getString(R.string.post_view_time_inside60));
        } else if (message.time > TimeUtil.getTodayStart()) {
        	holder.timeText.setText(context.getString(R.string.post_view_time_insidetoday)
        			+ formatTime(message.time));
        } else if (message.time > TimeUtil.getYesterdayStart()) {
        	holder.timeText.setText(context.getString(R.string.post_view_time_insideyesterday)
        			+ formatTime(message.time));
        } else {
        	holder.timeText.setText(formatDateTime(message.time));
        }
        
        // INVISIBLE rather than GONE keeps the dot's space in the layout, so text does not shift
        // between read and unread rows.
        if (AlarmMonitor.getInstance().isUnread(message)) {
        	holder.redPoint.setVisibility(View.VISIBLE);
        } else 
        	holder.redPoint.setVisibility(View.INVISIBLE);
        
        String thumbUrl = "";
        // Only the first attachment is considered, and attachments must not be null. A non-empty
        // thumbnailUrl on the message takes precedence. Otherwise images and videos get different
        // query suffixes on the attachment URL, and any other type falls back to the default
        // image.
        if (message.attachments.size()>0) {
        	Attachment attachment = message.attachments.get(0);
        	int tp = attachment.type;
        	if (message.thumbUrl!=null && message.thumbUrl.length()>0) {
        		thumbUrl = message.thumbUrl + "?imageView2/1/w/300/h/300";
        	} else if (tp==Attachment.TYPE_IMAGE)
        		thumbUrl = attachment.url + "?imageView2/1/w/300/h/300";
        	else if (tp==Attachment.TYPE_VIDEO) 
        		thumbUrl = attachment.url + "?vframe/jpg/offset/3/w/300/h/300";
        	
        	if (thumbUrl.length()>0) {
        		Glide.with(context).load(thumbUrl)
        		.placeholder(R.drawable.thumbnail_default).error(R.drawable.thumbnail_default).centerCrop().into(holder.thumbnail);
        	} else {
        		// Set explicitly so a recycled row never keeps the previous row's thumbnail.
        		holder.thumbnail.setImageResource(R.drawable.thumbnail_default);
        	}
        	
        } else {
        	holder.thumbnail.setImageResource(R.drawable.thumbnail_default);
        }

        return convertView;
    }
}
