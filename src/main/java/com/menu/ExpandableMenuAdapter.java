/*
 * Feeds an expandable list from a list of group DrawerMenuItems and a map from each group item to
 * its child items. Group rows inflate expandlist_header with bold translucent white text, and
 * child rows inflate expandlist_submenu with white text. Both kinds of row reuse a recycled view
 * when one is given. Ids are plain positions, which matches hasStableIds returning false.
 */
package com.menu;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sellaro.bdmpatch.R;

import java.util.HashMap;
import java.util.List;

public class ExpandableMenuAdapter extends BaseExpandableListAdapter {
    private Context context;
    private List<DrawerMenuItem> groups;
    /**
     * Keyed by the DrawerMenuItem instances themselves; DrawerMenuItem defines no equals or
     * hashCode, so lookups match only the same objects that sit in groups.
     */
    private HashMap<DrawerMenuItem, List<DrawerMenuItem>> childrenMap;

    public ExpandableMenuAdapter(Context context, List<DrawerMenuItem> groups, HashMap<DrawerMenuItem, List<DrawerMenuItem>> childrenMap) {
        this.context = context;
        this.groups = groups;
        this.childrenMap = childrenMap;
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Group position 5 reports no children whatever the map holds; every other group needs a
        // map entry or this throws NullPointerException.
        return groupPosition != 5 ? childrenMap.get(groups.get(groupPosition)).size() : 0;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return childrenMap.get(groups.get(groupPosition)).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    @SuppressLint("InflateParams")
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        DrawerMenuItem menuItem = (DrawerMenuItem) getGroup(groupPosition);
        // A recycled row is reused as is, so every field below is set on each call to replace the
        // values of the item it showed before.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.expandlist_header, null);
        }
        TextView submenu = convertView.findViewById(R.id.submenu);
        // #b3ffffff is white with alpha 0xb3, about 70 percent opaque.
        submenu.setTextColor(Color.parseColor("#b3ffffff"));
        ImageView imageView = convertView.findViewById(R.id.iconimage);

        submenu.setTypeface(null, Typeface.BOLD);

        submenu.setText(menuItem.getTitle());
        imageView.setImageResource(menuItem.getIcon());
        return convertView;
    }

    @Override
    @SuppressLint("InflateParams")
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        DrawerMenuItem menuItem = (DrawerMenuItem) getChild(groupPosition, childPosition);
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.expandlist_submenu, null);
        }
        ImageView imageView = convertView.findViewById(R.id.iconimage);
        TextView submenu = convertView.findViewById(R.id.submenu);
        submenu.setTextColor(Color.WHITE);

        imageView.setImageResource(menuItem.getIcon());
        submenu.setText(menuItem.getTitle());
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Returning true lets taps on child rows reach the list's child click handling.
        return true;
    }
}
