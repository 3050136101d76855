/*
 * Shows a category tree one level at a time, where each row's JSON `children` array becomes the
 * next level when the row is tapped. `stack` records the path taken: it starts with a root entry
 * whose id is "0", each descent pushes the tapped category, and `popStack` rebuilds the list from
 * whichever entry is then on top. Tapping a category with no children leaves the tree and opens
 * either the new-advertise screen (when `where` is "new") or the category archive. On each descent
 * the optional `fragment` is asked to show its show-all button; failing that, an
 * `ActivitySelectCategory` context shows its back card. The optional `nested` scroll view is reset
 * to the top.
 */
package com.sytelor.app.charsoogh.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.sytelor.app.charsoogh.R;
import com.sytelor.app.charsoogh.activity.ActivityCatArchive;
import com.sytelor.app.charsoogh.activity.ActivityNewAdvertise;
import com.sytelor.app.charsoogh.activity.ActivitySelectCategory;
import com.sytelor.app.charsoogh.data.CatDataModel;
import com.sytelor.app.charsoogh.fragment.CategoryFragment;
import com.sytelor.app.charsoogh.utils.Session;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.VHS> {

    public Context context;
    public List<CatDataModel> data;
    public CategoryFragment fragment;
    /**
     * Path from the root to the level on screen. The first entry is a placeholder with null
     * children, and `popStack` returns before reading it, so only real categories are ever
     * expanded from here.
     */
    public List<CatDataModel> stack;
    public String where;

    /**
     * Optional; when set, each descent scrolls it back to the top-left.
     */
    NestedScrollView nested;
    public void setNested(NestedScrollView nested){
        this.nested=nested;
    }
    public CategoryAdapter(Context context, List<CatDataModel> itemModelsList) {
        this.data = itemModelsList;
        this.context = context;
        stack = new ArrayList<>();
        stack.add(new CatDataModel(null, "0", null, null, null));
    }

    public CategoryAdapter(Context context, List<CatDataModel> itemModelsList, CategoryFragment categoryFragment) {
        this.data = itemModelsList;
        this.context = context;
        stack = new ArrayList<>();
        stack.add(new CatDataModel(null, "0", null, null, null));
        this.fragment = categoryFragment;
    }

    public CategoryAdapter(Context context, List<CatDataModel> itemModelsList,String where) {
        this.data = itemModelsList;
        this.context = context;
        this.where = where;
        stack = new ArrayList<>();
        stack.add(new CatDataModel(null, "0", null, null, null));
    }

    @Override
    public VHS onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.recycler_category_row, parent, false);
        return new VHS(view);
    }


    @Override
    public void onBindViewHolder(VHS holder, int position) {

        CatDataModel model = data.get(position);

        Session session = Session.getInstance(context);

        holder.title.setText(model.title);


        // Rows with no usable image show the generic icon tinted black and padded 8 px. The other
        // branch resets padding and tint because recycled holders may still carry this styling
        // from an earlier row.
        if (model.image.equalsIgnoreCase("false")|| model.image.length()==0) {

            holder.iv.setImageResource(R.drawable.ic_cat_main);
            holder.iv.setColorFilter(Color.BLACK);
            holder.iv.setPadding(8, 8, 8, 8);

        } else {
            holder.iv.setPadding(0,0,0,0);
            holder.iv.clearColorFilter();
            Glide.with(context)
                    .load(model.image)
                    .apply(new RequestOptions().override(150, 150))
                    .into(holder.iv);
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                List<CatDataModel> children = new ArrayList<>();
                // A category with at least one child expands in place; one with null or empty
                // children is a leaf and opens another screen.
                if (model.children!=null&&model.children.length() > 0) {


                    for (int i = 0; i < model.children.length(); i++) {

                        try {
                            JSONObject jb = model.children.getJSONObject(i);
                            // A child missing any of title, id, image, children or count throws
                            // here. It is logged and skipped, and its siblings still load.
                            CatDataModel catDataModel = new CatDataModel(jb.get("title").toString(), jb.get("id").toString(), jb.get("image").toString(), jb.getJSONArray("children"), jb.get("count").toString());
                            children.add(catDataModel);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }


                    // Pushed before `data` is swapped, so that `popStack` can later rebuild this
                    // level from the model's own children.
                    stack.add(model);
                    data = children;
                    notifyDataSetChanged();

                    // The fragment takes priority. The activity's back card is shown only when
                    // there is no fragment and the context is that activity.
                    if (fragment!=null) {
                        fragment.setShowAllButton(model.id, model.title);
                    }else if (context instanceof ActivitySelectCategory){
                        ((ActivitySelectCategory)context).setBackCardVisibility(View.VISIBLE);
                    }

                    if (nested!=null){
                        nested.setScrollX(0);
                        nested.setScrollY(0);
                    }
                } else {

                    // In the "new" flow the picker finishes after launching, and the return keeps
                    // the archive screen from opening as well.
                    if (where!=null&&where.equalsIgnoreCase("new")){
                        Intent intent = new Intent(context, ActivityNewAdvertise.class);
                        intent.putExtra("catId", model.id);
                        intent.putExtra("title", model.title);
                        context.startActivity(intent);
                        ((Activity)context).finish();
                        return;
                    }

                    Intent intent = new Intent(context, ActivityCatArchive.class);
                    intent.putExtra("catId", model.id);
                    intent.putExtra("title", model.title);
                    context.startActivity(intent);
                }
            }

        });

    }

    @Override
    public int getItemCount() {
        return data.size();
    }


    /**
     * Example with [root, A, B]: B is removed, A is now on top, A's children are shown and true is
     * returned. With [root, A], A is removed, only root is left, false is returned and `data` is
     * left unchanged.
     */
    public boolean popStack() {


        int pos = stack.size() - 1;
        stack.remove(pos);

        if (stack.size() == 1 || stack.size() == 0) {
            return false;
        }


        // Every non-root entry was pushed only because it had children, so its `children` array is
        // non-null here.
        CatDataModel model = stack.get(stack.size() - 1);
        List<CatDataModel> children = new ArrayList<>();

        for (int i = 0; i < model.children.length(); i++) {


            try {
                JSONObject jb = model.children.getJSONObject(i);
                CatDataModel catDataModel = new CatDataModel(jb.get("title").toString(), jb.get("id").toString(), jb.get("image").toString(), jb.getJSONArray("children"), jb.get("count").toString());
                children.add(catDataModel);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }


        data = children;
        notifyDataSetChanged();


        return true;
    }


    /**
     * Performs the same descent as a tap on a parent category, without the back card or the scroll
     * reset. A model with no children changes nothing.
     */
    public void setCategoryFromHome(CatDataModel model) {
        List<CatDataModel> children = new ArrayList<>();
        if (model.children != null && model.children.length() > 0) {


            for (int i = 0; i < model.children.length(); i++) {

                try {
                    JSONObject jb = model.children.getJSONObject(i);
                    CatDataModel catDataModel = new CatDataModel(jb.get("title").toString(), jb.get("id").toString(), jb.get("image").toString(), jb.getJSONArray("children"), jb.get("count").toString());
                    children.add(catDataModel);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }


            stack.add(model);
            data = children;
            notifyDataSetChanged();

            if (fragment!=null) {
                fragment.setShowAllButton(model.id, model.title);
            }
        }
    }

    /**
     * Caches the title and icon views of one `recycler_category_row`.
     */
    public class VHS extends RecyclerView.ViewHolder {


        TextView title;
        ImageView iv;

        public VHS(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.title_cat);
            iv = itemView.findViewById(R.id.iv_cat);
        }
    }


}
