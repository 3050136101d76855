/*
 * Feeds a RecyclerView whose first two rows are fixed headers and whose other rows are ads. Row 0
 * is a grid of categories built from the "categories" array in the JSON held by
 * Session.getIndex(). Row 1 shows the story strip from the same JSON's "stories" array, with a
 * slider fed by sliderData below it. Rows 2 and up each show one ad object from the data array.
 * Settings read from Session on each bind choose the layout style, the date field, the price
 * wording and which parts are hidden. Session also stores the last story list and which stories
 * were seen.
 */
package com.sytelor.app.charsoogh.adapters;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.smarteist.autoimageslider.SliderView;
import com.sytelor.app.charsoogh.R;
import com.sytelor.app.charsoogh.activity.ActivityCatArchive;
import com.sytelor.app.charsoogh.activity.ActivitySingleAdvertise;
import com.sytelor.app.charsoogh.activity.MainActivity;
import com.sytelor.app.charsoogh.data.SliderData;
import com.sytelor.app.charsoogh.data.StoryData;
import com.sytelor.app.charsoogh.fragment.CategoryFragment;
import com.sytelor.app.charsoogh.model.Category;
import com.sytelor.app.charsoogh.utils.General;
import com.sytelor.app.charsoogh.utils.Session;
import com.sytelor.app.charsoogh.utils.TextViewPlus;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Row 1 and the ad rows share one view type and layout, so a recycled holder can move between
 * them; every bind therefore sets each part's visibility again.
 */
public class RecyclerItemsWithSlider extends RecyclerView.Adapter<RecyclerItemsWithSlider.VHS> {
    private final int VIEW_TYPE_ITEM = 1;
    private final int VIEW_TYPE_CATEGORY = 2;
    /**
     * Ad objects shown from row 2 on; ad i is drawn at adapter position i + 2.
     */
    public JSONArray data;
    public List<SliderData> sliderData;
    public FragmentActivity context;
    public StoryRecyclerAdapter story_adapter;
    /**
     * Rebuilt by setCategory() on each bind of row 0 and passed to that row's grid adapter.
     */
    ArrayList<Category> categories = new ArrayList<>();

    public RecyclerItemsWithSlider(FragmentActivity c, JSONArray d, List<SliderData> sliderData) {
        this.data = d;
        this.context = c;
        this.sliderData = sliderData;
    }

    /**
     * Appends in place to the existing array, so a caller keeping that array sees the new items
     * too; then redraws every row, the two header rows included.
     */
    public void add(JSONArray newItems) throws JSONException {
        for (int i = 0; i < newItems.length(); i++)
            data.put(newItems.get(i));
        this.notifyDataSetChanged();
    }

    /**
     * Swaps in the given array as a whole instead of copying it; later add() calls then append to
     * that caller's array.
     */
    public void reload(JSONArray newItems) {
        this.data = newItems;
        this.notifyDataSetChanged();
    }

    @Override
    public VHS onCreateViewHolder(ViewGroup parent, int viewType) {

        // The style is read only when a holder is created, so a changed setting shows only in
        // holders inflated after the change. Any value other than "small" or "pro" falls back to
        // the main layout.
        String type = Session.getInstance(context).getItemStyle();
        if (viewType == VIEW_TYPE_ITEM) {
            if (type.equalsIgnoreCase("small")) {
                return new VHS(LayoutInflater.from(context).inflate(R.layout.recycler_item_small, parent, false));
            } else if(type.equalsIgnoreCase("pro")) {
                return new VHS(LayoutInflater.from(context).inflate(R.layout.recycler_item_pro, parent, false));
            } else {
                return new VHS(LayoutInflater.from(context).inflate(R.layout.recycler_item_main, parent, false));
            }
        } else {
            return new VHS(LayoutInflater.from(context).inflate(R.layout.recycler_categorty_home, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(final VHS holder, int position) {

        Session session = Session.getInstance(context);
        // Position 0 always holds the category grid, 1 holds stories and slider, and 2 and up map
        // to data; getItemCount() adds 2 to match.
        if (position == 0) {
            //category here
            if (session.getShowCategoryHomeState().equalsIgnoreCase("on")) {
                holder.category_recycler.setVisibility(View.VISIBLE);
                // Must run before the adapter below is built, because setCategory() replaces the
                // categories list with a fresh one.
                setCategory();
                int spanCount = 4;
                int spacing = context.getResources().getDimensionPixelSize(R.dimen.grid_spacing);

                GridLayoutManager gridLayoutManager = new GridLayoutManager(context, spanCount);
                holder.category_recycler.setLayoutManager(gridLayoutManager);
                // A category with children opens CategoryFragment inside the host activity, which
                // must be a MainActivity or the cast fails. A leaf category opens the archive
                // screen with its id and title.
                CategoryHomeAdapter adapter = new CategoryHomeAdapter(context, categories, new CategoryHomeAdapter.ViewHolderClicks() {
                    @Override
                    public void onClickItem(Category c, int pos) {
                        if (c.isHasChildren()) {
                            CategoryFragment fragment = new CategoryFragment();
                            Bundle bundle = new Bundle();
                            bundle.putString("categoryId", String.valueOf(c.getId()));
                            bundle.putString("categoryTitle", c.getName());
                            bundle.putString("hasChildren", String.valueOf(c.isHasChildren()));
                            fragment.setArguments(bundle);
                            ((MainActivity) context).changeColor(((MainActivity) context).bottomNav.findViewById(R.id.cat_iv));
                            ((MainActivity) context).changeFragment(fragment, "CAT");
                        } else {
                            Intent intent = new Intent(context, ActivityCatArchive.class);

                            intent.putExtra("catId", String.valueOf(c.getId()));
                            intent.putExtra("title", c.getName());

                            context.startActivity(intent);
                        }

                    }
                });
                holder.category_recycler.setAdapter(adapter);
            } else {
                holder.category_recycler.setVisibility(View.GONE);

            }

        } else if (position == 1) {
            //story here
            String index = session.getIndex();

            try {
                // Any parse error here, or a missing "stories" key, lands in the outer catch and
                // hides the story strip.
                JSONArray a = new JSONObject(index).getJSONArray("stories");
                if (a.length() > 0) {
                    String jsonString = a.toString();
                    String memoryStory = session.getMemoryStory();

                    // Stays an empty array when the stored list is missing or not valid JSON, so
                    // the check below treats it as a changed list.
                    JSONArray check_story = new JSONArray();
                    try {
                        check_story = new JSONArray(memoryStory);

                    } catch (Exception e) {
                    }
                    try {

                        // The stored list counts as stale when its length differs or its first id
                        // differs. Example: new ids [5,3] against stored [4,3] give the same
                        // length but a different first id, so the list is stored again and the
                        // seen map is cleared. Then every story shows as unseen.
                        if ((a.length() != check_story.length()) || (a.length() > 0 && check_story.length() > 0 && !a.getJSONObject(0).get("id").toString().equalsIgnoreCase(check_story.getJSONObject(0).get("id").toString()))) {
                            session.setMemoryStory(jsonString);
                            session.setStorySeen(new JSONObject().toString());
                        }
                    } catch (Exception e) {
                    }

                    List<StoryData> stories = new ArrayList<>();
                    // The seen map is a JSON object keyed by story id. If it can't be parsed it
                    // stays empty, so every story counts as unseen.
                    JSONObject seen = new JSONObject();
                    try {
                        seen = new JSONObject(session.getStorySeen());
                    } catch (Exception e) {
                    }
                    for (int i = 0; i < a.length(); i++) {
                        try {
                            JSONObject story = a.getJSONObject(i);
                            // A story counts as seen only if its id is a key in the map with a
                            // non-null value. A story missing "image", "title" or "id" is skipped
                            // without ending the loop.
                            boolean isseen = !seen.isNull(story.get("id").toString());
                            stories.add(new StoryData(story.get("image").toString(), story.get("title").toString(), isseen, story.get("id").toString()));
                        } catch (Exception e) {
                        }
                    }
                    if (stories.size() > 0) {
                        story_adapter = new StoryRecyclerAdapter(context, orderDataBySeen(stories));
                        holder.story_recycler.setVisibility(View.VISIBLE);
                        holder.story_recycler.setAdapter(story_adapter);

                        try {
                            // The host keeps this adapter, presumably so it can update seen marks
                            // later; a new adapter is built on each bind of row 1 and replaces the
                            // previous one there.
                            if (context instanceof MainActivity) {
                                ((MainActivity) context).setStoryAdapter(story_adapter);
                            }
                        } catch (Exception e) {

                        }

                        holder.story_recycler.setLayoutManager(new LinearLayoutManager(context, RecyclerView.HORIZONTAL, false));
                    } else {
                        holder.story_recycler.setVisibility(View.GONE);
                    }

                } else {
                    holder.story_recycler.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                holder.story_recycler.setVisibility(View.GONE);
            }
            //--------------------------------slider

            holder.sliderCard.setVisibility(View.VISIBLE);
            holder.slider.setVisibility(View.VISIBLE);
            holder.itemCard.setVisibility(View.GONE);
            // The holder may have shown an ad before, so its tap opens nothing here.
            holder.itemView.setOnClickListener(null);

            // The slider gets 5dp margins on every side and a height of half the screen width only
            // when it has slides. Otherwise it is hidden, and its card keeps only a 1px top
            // margin.
            SliderAdapterMain sliderAdapter = new SliderAdapterMain(context, sliderData);
            if (sliderData.size() > 0) {

                int dps = (int) General.dpToPixel(context, 5.0F);
                LinearLayout.LayoutParams sliderParms = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                sliderParms.setMargins(dps, dps, dps, dps);

                holder.sliderCard.setLayoutParams(new LinearLayout.LayoutParams(sliderParms));

                holder.slider.setVisibility(View.VISIBLE);
                holder.slider.setSliderAdapter(sliderAdapter);
                holder.slider.startAutoCycle();

                // slider height is half of the screen width
                float sliderHeight = context.getResources().getDisplayMetrics().widthPixels / 2.0F;

                // Example: a screen 1080 px wide gives a slider 540 px tall.
                holder.slider.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) sliderHeight));
            } else {
                holder.slider.setVisibility(View.GONE);

                LinearLayout.LayoutParams sliderParms = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                sliderParms.setMargins(0, 1, 0, 0);

                holder.sliderCard.setLayoutParams(new LinearLayout.LayoutParams(sliderParms));
            }
        } else {
            // Hides the header parts in case this holder last showed row 1.
            holder.story_recycler.setVisibility(View.GONE);
            holder.sliderCard.setVisibility(View.GONE);
            holder.itemCard.setVisibility(View.VISIBLE);

            try {
                // The ad row at position p reads data[p - 2]. A missing object or a missing "id"
                // ends this bind, leaving the row with the views it last had. Each field after
                // this has its own try, so one bad field leaves the rest intact.
                final JSONObject json = data.getJSONObject(position - 2);
                final String id = json.get("id").toString();

                try {
                    String title = json.get("title").toString();
                    title = StringEscapeUtils.unescapeHtml4(title);
                    holder.title.setText(title);
                } catch (Exception ex) {}

                try {
                    final String src = json.get("image").toString();
                    // An empty image string loads the session's default image, resized to 400×300.
                    if (src.equalsIgnoreCase("")) {
                        RequestOptions requestOptions = new RequestOptions();
                        requestOptions.override(400, 300);
                        Glide.with(context).load(new Session(context).getDefaultImage()).apply(requestOptions).into(holder.image);
                    } else {
                        Glide.with(context).load(src).apply(new RequestOptions()).into(holder.image);
                    }

                } catch (Exception ex) {}

                try {
                    // Only some layouts contain the featured badge, so a null card means this
                    // style has none. A featured ad gets the premium label and the primary colour,
                    // with "#" put before the stored hex value.
                    if (holder.featuredCard != null) {
                        String featured = json.get("featured").toString();
                        if (featured.equalsIgnoreCase("true")) {
                            holder.featuredCard.setVisibility(View.VISIBLE);
                            holder.featured_title.setText(session.getPremiumName());
                            holder.featuredCard.setCardBackgroundColor(Color.parseColor("#" + session.getPrimaryColor()));
                        } else {
                            holder.featuredCard.setVisibility(View.GONE);
                        }
                    }

                } catch (Exception ex) {
                }

                try {
                    String cat = json.get("cat").toString();
                    holder.cat.setText(cat);
                } catch (Exception ex) {
                }
                try {
                    // "normal" shows the raw "date" field. Any other setting shows the
                    // "human_diff" text.
                    if (session.getDateSelectType().equalsIgnoreCase("normal")) {
                        String tarikh = json.get("date").toString();
                        holder.tarikh.setText(tarikh);

                    } else {
                        String tarikh = json.get("human_diff").toString();
                        holder.tarikh.setText(tarikh);

                    }
                } catch (Exception ex) {
                }
                try {
                    // When the setting is "on" the date row is hidden; nothing here makes it
                    // visible again.
                    if (session.getRemoveDate().equalsIgnoreCase("on")) {
                        holder.ll_tarikh.setVisibility(View.GONE);

                    }
                } catch (Exception ex) {
                }
                try {
                    // Joins the names from "city_categories" with an Arabic comma (U+060C).
                    // Example: names A and B give "A ، B". An empty array, or any parse error,
                    // hides the label.
                    if(holder.district_name_tv!=null) { //load district
                        JSONArray jArray = json.getJSONArray("city_categories");
                        String value = "";
                        for (int i = 0; i < jArray.length(); i++) {
                            JSONObject district = jArray.getJSONObject(i);
                            if (value.length() == 0) {
                                value = value + district.get("name").toString();
                            } else {
                                value = value + " \u060c " + district.get("name").toString();
                            }
                        }
                        if (value.length() > 0) {
                            holder.district_name_tv.setVisibility(View.VISIBLE);
                            holder.district_name_tv.setText(value);
                        } else {
                            holder.district_name_tv.setVisibility(View.GONE);
                        }

                    }
                } catch (Exception ex) {
                    if(holder.district_name_tv!=null) { //load district
                        holder.district_name_tv.setVisibility(View.GONE);
                    }
                }

                    try {
                        String price = json.get("price").toString();
                        // The values "0", empty and "null" all show the session's zero text
                        // instead of a number.
                        if (price.equalsIgnoreCase("0") || price.equalsIgnoreCase("") || price.equalsIgnoreCase("null")) {
                            holder.price.setText("" + session.getZero());
                        } else {

                            try {
                                // Adds grouping separators in the default locale, so "1500000"
                                // becomes 1,500,000 before the currency is appended. Text that
                                // doesn't fit in a long, such as "12.5", is shown as it came.
                                price = String.format("%,d", BigInteger.valueOf(Long.parseLong(price)));
                                holder.price.setText(price + " " + session.getCurrency());
                            } catch (Exception ex) {
                                holder.price.setText(price + " " + session.getCurrency());
                            }

                        }
                    } catch (Exception ex) {
                    }

                    try {
                        String catId = json.get("cat_id").toString();
                        // Whether the price card shows depends only on the ad's category id, as
                        // judged by General.isNone. INVISIBLE keeps the card's space, so rows stay
                        // aligned.
                        if (General.isNone(context, catId)) {
                            holder.priceCard.setVisibility(View.INVISIBLE);
                        } else {
                            holder.priceCard.setVisibility(View.VISIBLE);
                        }

                    } catch (Exception ex) {
                    }
                    // Set again on every bind so a recycled holder opens the ad it now shows.
                    holder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent i = new Intent(context, ActivitySingleAdvertise.class);
                            i.putExtra("postId", id);
                            context.startActivity(i);

                        }
                    });

            } catch (Exception e) {
            }
        }
    }

    // unseen stories first
    List<StoryData> orderDataBySeen(List<StoryData> data) {

        // Sorts the list in place and returns that same list. Unseen stories come first;
        // Collections.sort is stable, so each group keeps its server order.
        Collections.sort(data, new Comparator<StoryData>() {

            @Override
            public int compare(StoryData info1, StoryData info2) {
                // Gives -1 when only the first story is unseen, 1 when only the second is, and 0
                // when both are the same.
                int res = (info1.seen ? 1 : 0) - (info2.seen ? 1 : 0);

                return res;
            }
        });

        return data;
    }

    @Override
    public int getItemCount() {

        // An empty data array still gives 2 rows, the category row and the story/slider row.
        return data.length() + 2;
    }

    /**
     * Parses the categories from the stored index JSON, with no network call. A category has
     * children only when its "children" array exists and is not empty.
     */
    private void setCategory() {
        String index = new Session(context).getIndex();


        categories = new ArrayList<>();
        try {
            JSONArray jArray = new JSONObject(index).getJSONArray("categories");
            for (int i = 0; i < jArray.length(); i++) {
                JSONObject jsonObject = jArray.getJSONObject(i);

                boolean hasChildren = false;
                JSONArray children = jsonObject.optJSONArray("children");
                if (children != null && children.length() > 0) {
                    hasChildren = true;
                }

                // A non-numeric id throws and stops the loop. Categories parsed before it stay in
                // the list, and the ones after it are dropped.
                categories.add(new Category(Integer.parseInt(jsonObject.get("id").toString()), jsonObject.get("title").toString(), jsonObject.get("image").toString(), hasChildren));

            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }


    /**
     * Holds view references for both layouts; ids missing from the inflated layout leave their
     * field null. Binding code null-checks only the featured and district views.
     */
    public class VHS extends RecyclerView.ViewHolder {

        public TextViewPlus price, cat, tarikh, title;
        public ImageView image;
        public CardView priceCard;
        public SliderView slider;
        public CardView itemCard;
        public CardView sliderCard;
        public TextView district_name_tv;
        LinearLayout ll_tarikh;
        RecyclerView story_recycler;
        RecyclerView category_recycler;


        public CardView featuredCard;
        public TextViewPlus featured_title;


        public VHS(View itemView) {
            super(itemView);
            price = itemView.findViewById(R.id.price_tv);
            cat = itemView.findViewById(R.id.cat_name);
            tarikh = itemView.findViewById(R.id.tarikh_tv);
            title = itemView.findViewById(R.id.title_tv);
            image = itemView.findViewById(R.id.image_main);
            priceCard = itemView.findViewById(R.id.price_card);
            slider = itemView.findViewById(R.id.slider);
            itemCard = itemView.findViewById(R.id.card_item);
            sliderCard = itemView.findViewById(R.id.card_slider);
            district_name_tv=itemView.findViewById(R.id.district_name_tv);
            ll_tarikh = itemView.findViewById(R.id.ll_tarikh);
            story_recycler = itemView.findViewById(R.id.story_recycler);
            category_recycler = itemView.findViewById(R.id.category_recycler);

            // The featured card and its label are looked up only when the layout has the card, so
            // both stay null in other styles.
            try {
                if (itemView.findViewById(R.id.featuredCard) != null) {
                    featuredCard = itemView.findViewById(R.id.featuredCard);
                    featured_title = itemView.findViewById(R.id.featured_title);
                }
            } catch (Exception ex) {
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Only position 0 uses the category layout; row 1 uses the ad-row layout, which contains
        // the story and slider views.
        if (position == 0)
            return VIEW_TYPE_CATEGORY;
        else
            return VIEW_TYPE_ITEM;
    }
}
