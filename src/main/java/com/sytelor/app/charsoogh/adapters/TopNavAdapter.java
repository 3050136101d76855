/*
 * Lists top-bar shortcuts, each given as a pair of title and link. Labels come from
 * makeTopNavTitle, which reads Session settings on each bind. A tap on the "select_city_app" link
 * opens the city picker; any other link is opened as a URI. Links that don't start with "http" are
 * kept inside this app's own package. Errors from starting a screen are caught, so a tap that
 * finds no handler does nothing.
 */
package com.sytelor.app.charsoogh.adapters;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.sytelor.app.charsoogh.R;
import com.sytelor.app.charsoogh.activity.SelectCityActivity;
import com.sytelor.app.charsoogh.util.Helper;
import com.sytelor.app.charsoogh.utils.Session;

import java.util.List;

public class TopNavAdapter extends RecyclerView.Adapter<TopNavAdapter.VHTN> {

    Context context;
    /**
     * Each entry holds the label at index 0 and the link at index 1.
     */
    List<String[]> data;

    public TopNavAdapter(Context context, List<String[]> data) {
        this.context = context;
        this.data = data;
    }

    @Override
    public VHTN onCreateViewHolder(ViewGroup parent, int viewType) {
        return new VHTN(LayoutInflater.from(context).inflate(R.layout.top_nav_item, parent, false));
    }

    @Override
    public void onBindViewHolder(VHTN holder, int position) {
        String[] choice = data.get(position);

        String title = makeTopNavTitle(choice[0], choice[1]);
        holder.title_tv.setText(title);

        holder.cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    if (choice[1].equalsIgnoreCase("select_city_app")) {
                        Intent city_go = new Intent(context, SelectCityActivity.class);
                        context.startActivity(city_go);
                    } else {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        if (!choice[1].startsWith("http")) {
                            intent.setPackage(view.getContext().getPackageName());
                        }
                        intent.setData(Uri.parse(choice[1]));
                        context.startActivity(intent);
                    }
                } catch (Exception ex) {
                }

            }

        });
    }

    public String makeTopNavTitle(String old, String url) {
        String title = old;
        Session session = new Session(context);
        if (url.startsWith("chr_cat://")) {
            if (session.getTopNavTitleStyle().equalsIgnoreCase("full_name")) {
                title = old;
            } else if (session.getTopNavTitleStyle().equalsIgnoreCase("single_name")) {
                String[] c_name = old.split("-");
                title = c_name[c_name.length - 1];
            } else if (session.getTopNavTitleStyle().equalsIgnoreCase("top_parent")) {
                String[] c_name = old.split("-");
                title = c_name.length > 1 ? c_name[0] + "-" + c_name[c_name.length - 1] : old;
            }
        } else if (url.equalsIgnoreCase("select_city_app")) {
            // The city shortcut shows the session's button text, then " : ", then the text from
            // Helper.setCountCity.
            title = session.getSelectCityBtn() + " : " + Helper.setCountCity(context, session);
        }
        return title;
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    public class VHTN extends RecyclerView.ViewHolder {

        CardView cardView;
        TextView title_tv;

        public VHTN(View itemView) {
            super(itemView);
            cardView = itemView.findViewById(R.id.card_item);
            title_tv = itemView.findViewById(R.id.title_tv);
        }
    }
}
