package uk.co.zenretia.mentor.core.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import uk.co.zenretia.mentor.core.R;
import uk.co.zenretia.mentor.core.entities.RssContent;

/**
 * Array adapter for RSS entries that shows title, plain-text description and a thumbnail taken
 * from the description's first src attribute, or else a default one.
 */
public class RssAdapter extends ArrayAdapter<RssContent> {
    Context context;
    int layoutResourceId;
    ArrayList<RssContent> items;
    String defaultThumbnail;
    ItemHolder holder = null;
    Drawable defaultImage;
    LayoutInflater inflater;

    public RssAdapter(Context context,
                      int layoutResourceId,
                      ArrayList<RssContent> contents,
                      String defaultThumbnail) {
        super(context, layoutResourceId, contents);
        this.context = context;
        this.layoutResourceId = layoutResourceId;
        this.items = contents;
        this.defaultThumbnail = defaultThumbnail;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        holder = null;
        RssContent feed = getItem(position);
        if (convertView == null) {
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            convertView = inflater.inflate(layoutResourceId, null);

            holder = new ItemHolder();

            holder.itemImage = (ImageView) convertView
                    .findViewById(R.id.rss_item_imgIcon);
            holder.txtTitle = (TextView) convertView
                    .findViewById(R.id.rss_item_txtTitle);
            holder.txtDesc = (TextView) convertView
                    .findViewById(R.id.rss_item_txtDesc);

            convertView.setTag(holder);
        } else {
            holder = (ItemHolder) convertView.getTag();
        }

        holder.txtTitle.setText(feed.Title);
        // Image tags, each up to its own closing bracket, are stripped before HTML is flattened,
        // then newlines are removed so the description reads as one line.
        String parsedHTML = Html.fromHtml(feed.Description.replaceAll("<img[^>]*>", ""))
                    .toString().replaceAll("\n", "");
        holder.txtDesc.setText(parsedHTML);
        // Use the first src="..." attribute in the description as the image source
        String src;
        if (feed.Description.contains("src=\"")) {
            int start = feed.Description.indexOf("src=\"") + 5;
            int end = feed.Description.indexOf("\"", start);
            src = feed.Description.substring(start, end);
        } else {
            src = feed.Description;
        }
        // The chosen source is used only when it is a web address; otherwise the default
        // thumbnail, or else the entry's own thumbnail or the feed's icon, replaces whatever image
        // a recycled row showed before. The source is kept to this row, so later rows still fall
        // back to the default thumbnail.
        String thumbnail = src.startsWith("http") ? src : defaultThumbnail;
        if (thumbnail != null) {
            if (defaultImage == null) {
                Picasso.with(context)
                        .load(thumbnail)
                        .fit().into(holder.itemImage);
            }
        } else {
            try {
                Picasso.with(context)
                        .load(feed.ThumbnailUrl != null ? feed.ThumbnailUrl : feed.IconLink)
                        .into(holder.itemImage);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return convertView;
    }

    public static class ItemHolder {
        ImageView itemImage;
        TextView txtTitle;
        TextView txtDesc;
    }
}
