/*
 * Shows a list of categories read from the index JSON stored in the session. The list holds either
 * the top-level categories or the children of one category chosen by the "categoryId" argument.
 * Both loaders parse the "categories" array, build CatDataModel items and give them to a new
 * CategoryAdapter, which also gets the nested scroll view and this fragment. categoryIndexList
 * keeps the full top-level list, so myBackFunction can compare ids to tell whether the adapter is
 * at the top level. setShowAllButton ties the header to one category and opens ActivityCatArchive
 * with that category's id and title. The loaders and the header need the views that onCreateView
 * looks up, so it must run first.
 */
package com.sytelor.app.charsoogh.fragment;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.sytelor.app.charsoogh.R;
import com.sytelor.app.charsoogh.activity.ActivityCatArchive;
import com.sytelor.app.charsoogh.adapters.CategoryAdapter;
import com.sytelor.app.charsoogh.data.CatDataModel;
import com.sytelor.app.charsoogh.utils.Session;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class CategoryFragment extends Fragment {
    // Store instance variables

    RecyclerView category_recycler;
    /**
     * Top-level categories, built once from categoryIndex. They are kept only as the reference
     * list that back navigation compares the adapter's data against.
     */
    List<CatDataModel> categoryIndexList;
    ConstraintLayout show_all_cl;
    ImageView show_all_iv;
    TextView show_all_tv;
    CardView card_back;
    /**
     * The most recently parsed "categories" array. makeCategoryIndexList reads it, so it must be
     * assigned before that method is called.
     */
    JSONArray categoryIndex;
    NestedScrollView nested;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The shared resources configuration is switched before inflating, so the layout picks up
        // the matching direction. A default_lang of "en" gives English left-to-right; any other
        // value gives Persian.
        if (getResources().getString(R.string.default_lang).equalsIgnoreCase("en")) {
            Configuration config = getResources().getConfiguration();
            config.setLayoutDirection(Locale.ENGLISH);
            config.setLocale(Locale.ENGLISH);
            getResources().updateConfiguration(config, getResources().getDisplayMetrics());
        } else {
            Configuration config = getResources().getConfiguration();
            config.setLayoutDirection(new Locale("fa"));
            config.setLocale(new Locale("fa"));
            getResources().updateConfiguration(config, getResources().getDisplayMetrics());
        }

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_category, container, false);

        show_all_cl = view.findViewById(R.id.show_all_cl);
        show_all_iv = view.findViewById(R.id.show_all_iv);
        show_all_tv = view.findViewById(R.id.show_all_tv);
        card_back = view.findViewById(R.id.card_back);
        category_recycler = view.findViewById(R.id.recycler_category);
        nested = view.findViewById(R.id.nested);


        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // With no arguments, a missing id or the id "-1", the top-level list is shown and the
        // header is reset. Any other id loads that category's children.
        Bundle bundle = this.getArguments();
        if (bundle != null) {
            String currentCatId = bundle.getString("categoryId");
            String currentCatTitle = bundle.getString("categoryTitle");
            String hasChildren = bundle.getString("hasChildren");
            if (currentCatId != null && !currentCatId.equals("-1")) {
                loadSubCategories(currentCatId, currentCatTitle);
            } else {
                makeInitialAdapter();
                setShowAllButton("-1", getString(R.string.show_all_ads_of_cat));
                int pd = 8 ;
                // setPadding takes pixels, so this is 8 px and is not scaled for screen density.
                show_all_iv.setPadding(pd, pd, pd, pd);
            }
        } else {
            makeInitialAdapter();
            setShowAllButton("-1", getString(R.string.show_all_ads_of_cat));
            int pd = 8 ;
            show_all_iv.setPadding(pd, pd, pd, pd);
        }
    }

    /**
     * Finds the category by a linear search of the top-level array only. An id that belongs to a
     * deeper child matches nothing, so the adapter is given an empty list. For example, if id "5"
     * is the third entry and has 3 children, the adapter shows those 3 items, and the parent is
     * passed to it through setCategoryFromHome.
     */
    private void loadSubCategories(String currentCatId, String currentCatTitle) {
        List<CatDataModel> subcategoryIndexList = new ArrayList<>();
        Session session = new Session(getActivity());
        String catIndex = session.getIndex();

        CatDataModel selectedParent=null;

        try {
            JSONObject cat = new JSONObject(catIndex);
            categoryIndex = cat.getJSONArray("categories");

            if (categoryIndexList == null) {
                // Built lazily the first time, so myBackFunction has the top-level list to compare
                // against even when the fragment opens straight into a subcategory.
                makeCategoryIndexList();
            }

            int i =0 ;
            while (i < categoryIndex.length()) {
                JSONObject categoriesObject = categoryIndex.getJSONObject(i);

                if (categoriesObject.getString("id").equals(currentCatId)) {

                    selectedParent = new CatDataModel(categoriesObject.get("title").toString(),
                            categoriesObject.get("id").toString(),
                            categoriesObject.get("image").toString(),
                            categoriesObject.getJSONArray("children"),
                            categoriesObject.get("count").toString());

                    JSONArray currentChildrens = categoriesObject.getJSONArray("children");

                    for (int h = 0; h < currentChildrens.length(); h++) {

                        JSONObject currentChildObj = currentChildrens.getJSONObject(h);

                        CatDataModel currentCatDataModel = new CatDataModel(currentChildObj.getString("title"),
                                currentChildObj.getString("id"),
                                currentChildObj.getString("image"),
                                currentChildObj.getJSONArray("children"),
                                currentChildObj.getString("count"));

                        subcategoryIndexList.add(currentCatDataModel);

                    }

                    // The loop stops at the first matching id, so any later entry with the same id
                    // is ignored.
                    break;
                }
                i++;
            }

            category_recycler.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
            CategoryAdapter categoryAdapter = new CategoryAdapter(getActivity(), subcategoryIndexList, this);
            categoryAdapter.setNested(nested);
            category_recycler.setAdapter(categoryAdapter);

            // When no category matched, the empty adapter is installed without a parent.
            if (selectedParent!=null){
                categoryAdapter.setCategoryFromHome(selectedParent);
            }

        } catch (Exception e) {
            // A missing key or malformed index is printed. If it happens before the adapter is
            // set, the recycler keeps whatever it showed before.
            e.printStackTrace();
        }
    }

    /**
     * Builds one item for each top-level entry, in index order. The result has the same ids as
     * categoryIndexList, which is how checkCatEquality later recognises the top level. Errors are
     * swallowed silently, so a bad index leaves the previous adapter in place.
     */
    public void makeInitialAdapter() {
        Session session = new Session(getActivity());
        String catIndex = session.getIndex();
        List<CatDataModel> baseCategoryIndexList = new ArrayList<>();

        try {
            JSONObject cat = new JSONObject(catIndex);
            categoryIndex = cat.getJSONArray("categories");

            if (categoryIndexList == null) {
                makeCategoryIndexList();
            }

            for (int i = 0; i < categoryIndex.length(); i++) {
                JSONObject categoriesObject = categoryIndex.getJSONObject(i);
                CatDataModel currentCatDataModel = new CatDataModel(categoriesObject.get("title").toString(),
                        categoriesObject.get("id").toString(),
                        categoriesObject.get("image").toString(),
                        categoriesObject.getJSONArray("children"),
                        categoriesObject.get("count").toString());

                baseCategoryIndexList.add(currentCatDataModel);
            }

            category_recycler.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
            CategoryAdapter categoryAdapter = new CategoryAdapter(getActivity(), baseCategoryIndexList, this);
            categoryAdapter.setNested(nested);
            category_recycler.setAdapter(categoryAdapter);
        } catch (Exception e) {

        }
    }

    /**
     * Requires categoryIndex to be set. If an entry fails to parse, the items added before it stay
     * in the list, so the list can be partial.
     */
    private void makeCategoryIndexList() {
        categoryIndexList = new ArrayList<>();

        try {
            for (int i = 0; i < categoryIndex.length(); i++) {
                JSONObject categoriesObject = categoryIndex.getJSONObject(i);
                CatDataModel currentCatDataModel = new CatDataModel(categoriesObject.get("title").toString(),
                        categoriesObject.get("id").toString(),
                        categoriesObject.get("image").toString(),
                        categoriesObject.getJSONArray("children"),
                        categoriesObject.get("count").toString());

                categoryIndexList.add(currentCatDataModel);
            }
        } catch (Exception e) {

        }
    }

    public void setShowAllButton(final String catId, final String title) {
        // "-1" stands for the top level: the header shows the generic label, and the back card is
        // hidden but still takes space, with its listener removed. Any other id appends the title
        // to the label and makes the back card run myBackFunction.
        if (catId.equalsIgnoreCase("-1")) {
            show_all_tv.setText(getString(R.string.show_all_ads_of_cat));
            card_back.setVisibility(View.INVISIBLE);
            card_back.setOnClickListener(null);
        } else {
            show_all_tv.setText(getString(R.string.show_all_ads_custom_cat) + " " + title);
            card_back.setVisibility(View.VISIBLE);
            card_back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    myBackFunction();
                }
            });
        }

        // The listener is replaced on each call and captures this call's id and title. At the top
        // level, "-1" itself is passed on to the archive activity.
        show_all_cl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent goInternal = new Intent(getActivity(), ActivityCatArchive.class);
                goInternal.putExtra("catId", catId);
                goInternal.putExtra("title", title);
                startActivity(goInternal);
            }
        });
    }

    /**
     * Returns false only when the adapter shows the top-level list, which leaves the back press to
     * the caller. In every other case the back is handled here and true is returned, including
     * when no adapter is set yet.
     */
    public boolean myBackFunction() {
        CategoryAdapter adapter = (CategoryAdapter) category_recycler.getAdapter();
        if (adapter == null) {
            return true;
        } else {

            boolean imInMainList = checkCatEquality(adapter.data, categoryIndexList);


            if (imInMainList) {

                return false;
            } else {

                // With an empty category stack, the back press is passed to the host activity.
                if (adapter.stack == null || adapter.stack.isEmpty()) {

                    getActivity().onBackPressed();

                } else {

                    // If popStack returns false, the top-level list is rebuilt and the header is
                    // reset. If it returns true, the header points at the category now last on the
                    // stack.
                    boolean popedInMain = adapter.popStack();

                    if (!popedInMain) {

                        makeInitialAdapter();
                        setShowAllButton("-1", getString(R.string.show_all_ads_of_cat));

                    } else {

                        List<CatDataModel> temp = adapter.stack;

                        // If the stack is empty after the pop, the header is left unchanged.
                        if (!temp.isEmpty()) {

                            CatDataModel reelCatModel = temp.get(temp.size() - 1);
                            setShowAllButton(reelCatModel.id, reelCatModel.title);

                        }

                    }

                }

            }

        }

        return true;
    }

    /**
     * True only when both lists are non-null, the same size, and have matching ids pairwise in
     * order, compared without case. Other fields are ignored. For example, ids [1,2] against [2,1]
     * give false, and two empty lists give true.
     */
    boolean checkCatEquality(List<CatDataModel> firstArray, List<CatDataModel> secondArray) {
        boolean equality = false;

        if (firstArray != null && secondArray != null) {

            int countFA = firstArray.size();
            int countSA = secondArray.size();

            if (countFA == countSA) {

                equality = true;
                for (int i = 0; i < firstArray.size(); i++) {

                    CatDataModel firstCat = firstArray.get(i);
                    CatDataModel secondCat = secondArray.get(i);
                    boolean idCatEq = firstCat.id.equalsIgnoreCase(secondCat.id);

                    if (!idCatEq) {

                        equality = false;

                        break;
                    }

                }

            }
        }


        return equality;
    }

}
