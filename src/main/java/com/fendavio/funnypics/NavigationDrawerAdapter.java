package com.fendavio.funnypics;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fendavio.funnypics.models.DrawerItem;

import java.util.List;

/**
 * Drawer rows of an icon and a title. Icons show when showIcons is true; the row whose title
 * equals highlightedTitle is shown in bold.
 */
public class NavigationDrawerAdapter extends BaseAdapter {

    private Context context;
    private List<DrawerItem> drawerItems;
    private boolean showIcons;
    private String highlightedTitle;

    public NavigationDrawerAdapter(Context context, List<DrawerItem> drawerItems, boolean showIcons, String highlightedTitle) {
        this.context = context;
        this.drawerItems = drawerItems;
        this.showIcons = showIcons;
        this.highlightedTitle = highlightedTitle;
    }

    @Override
    public int getCount() {
        return drawerItems.size();
    }

    @Override
    public Object getItem(int position) {
        return drawerItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return drawerItems.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView : LayoutInflater.from(context).inflate(R.layout.navigation_drawer_row, parent, false);
        DrawerItem item = drawerItems.get(position);
        String title = context.getString(item.getTitle());

        ImageView icon = (ImageView) row.findViewById(R.id.drawerRowIcon);
        icon.setImageResource(item.getIcon());
        icon.setVisibility(showIcons ? View.VISIBLE : View.GONE);

        TextView titleTextView = (TextView) row.findViewById(R.id.drawerRowTitle);
        titleTextView.setText(title);
        titleTextView.setTypeface(null, title.equals(highlightedTitle) ? Typeface.BOLD : Typeface.NORMAL);
        return row;
    }
}
