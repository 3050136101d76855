/*
 * Binds each StoryData to a story_layout row with a title, an image loaded by Glide, and a ring
 * coloured by the seen flag. A tap merges the story id into the JSON seen map in Session, sets the
 * in-memory flag and opens FullScreenImageActivity with the image URL. The tap does not notify the
 * adapter, so the ring is recoloured only the next time the row is bound.
 */
package com.sytelor.app.charsoogh.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.sytelor.app.charsoogh.R;
import com.sytelor.app.charsoogh.activity.FullScreenImageActivity;
import com.sytelor.app.charsoogh.data.StoryData;
import com.sytelor.app.charsoogh.utils.Session;

import java.util.List;

import org.json.JSONObject;

/**
 * The home story row. An unseen story has a ring in the primary colour, a seen one a grey ring.
 * A tap records the story as seen and shows its image full screen.
 */
public class StoryRecyclerAdapter extends RecyclerView.Adapter<StoryRecyclerAdapter.VHST> {

    Context context;
    List<StoryData> data;

    public StoryRecyclerAdapter(Context context, List<StoryData> data) {
        this.context = context;
        this.data = data;
    }

    @Override
    public VHST onCreateViewHolder(ViewGroup parent, int viewType) {
        return new VHST(LayoutInflater.from(context).inflate(R.layout.story_layout, parent, false));
    }

    @Override
    public void onBindViewHolder(VHST holder, int position) {
        final StoryData story = data.get(position);
        Session session = Session.getInstance(context);
        holder.storyTitle.setText(story.getTitle());
        Glide.with(context).load(story.getImage()).into(holder.storyImage);
        // The stored primary colour has "#" put in front, so a value like "FF5722" becomes
        // "#FF5722". A value that is not a valid colour makes parseColor throw.
        holder.storyRing.setBackgroundColor(story.isSeen() ? Color.LTGRAY : Color.parseColor("#" + session.getPrimaryColor()));

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The seen map is a JSON object keyed by story id, as RecyclerItemsWithSlider reads it.
                JSONObject seen = new JSONObject();
                // A missing or unreadable stored map is swallowed here, which leaves seen as an
                // empty object, so the first tap starts a new map.
                try {
                    seen = new JSONObject(session.getStorySeen());
                } catch (Exception e) {
                }
                // Example: the stored map {"12":true} plus a tap on story "15" gives
                // {"12":true,"15":true}, and tapping again rewrites the same key. If put fails,
                // the exception is swallowed and the map is saved without this story.
                try {
                    seen.put(story.getId(), true);
                } catch (Exception e) {
                }
                session.setStorySeen(seen.toString());
                // Updates the shared StoryData object so the next bind draws the grey ring without
                // reading the session again.
                story.setSeen(true);

                Intent intent = new Intent(context, FullScreenImageActivity.class);
                // The image URL goes under the key "p2", and the receiving screen must read that
                // same key.
                intent.putExtra("p2", story.getImage());
                context.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    public class VHST extends RecyclerView.ViewHolder {

        ImageView storyImage;
        View storyRing;
        TextView storyTitle;

        public VHST(View itemView) {
            super(itemView);
            storyImage = itemView.findViewById(R.id.storyImage);
            storyRing = itemView.findViewById(R.id.storyRing);
            storyTitle = itemView.findViewById(R.id.storyTitle);
        }
    }
}
