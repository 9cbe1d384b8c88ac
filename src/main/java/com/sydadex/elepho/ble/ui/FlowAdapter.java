/*
 * Adapts a list of FlowItem entries for an AdapterView. Each entry's value appears as the text of
 * one item_flow_view row, and rows are reused through a holder kept in the view's tag.
 */
package com.sydadex.elepho.ble.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.sydadex.elepho.ble.R;

import java.util.ArrayList;

public class FlowAdapter extends BaseAdapter {

    private ArrayList<FlowItem> items;
    private Context context;

    /**
     * Caches the tv_scale_cold lookup so that a recycled row skips findViewById.
     */
    private static class FlowItemHolder {

        private TextView label;


        public FlowItemHolder(View base) {

            this.label = (TextView) base.findViewById(R.id.tv_scale_cold);
        }

    }

    public FlowAdapter(Context context, ArrayList<FlowItem> items) {
        this.context= context;
        this.items = items;
    }

    public FlowItem getFlowItem(int i) {

        return items.get(i);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return getFlowItem(i);
    }

    @Override
    public long getItemId(int i) {
        // The position is used as the id, so ids shift whenever the list changes.
        return i;
    }

    @Override
    public View getView(int pos, View view, ViewGroup viewGroup) {

        FlowItemHolder holder;

        // A null view means there is no row to recycle, so a new row is inflated and its holder is
        // stored in the tag. Otherwise, the tag returns the holder made for that row.
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.item_flow_view, null, false);
            holder = new FlowItemHolder(view);
            view.setTag(holder);
        }
        else {
            holder = (FlowItemHolder)view.getTag();
        }

        FlowItem entry = items.get(pos);
        // Appending "" turns the value into text whatever its type. A number such as 5 therefore
        // shows as "5" instead of being taken as a resource id.
        holder.label.setText(entry.getValue()+"");

        return view;
    }
}
