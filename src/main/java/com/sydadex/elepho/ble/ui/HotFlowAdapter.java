/*
 * Adapts a list of HotFlowItem entries for an AdapterView. Each entry's value appears as the text
 * of one item_flow_view_hot row, and the looked-up label is kept in a holder in the row's tag so
 * recycled rows can reuse it.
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

public class HotFlowAdapter extends BaseAdapter {

    private ArrayList<HotFlowItem> items;
    private Context context;


    /**
     * Holds the tv_scale_hot label so that a recycled row needs no new findViewById.
     */
    private static class HotItemHolder {

        private TextView label;


        public HotItemHolder(View base) {

            this.label = (TextView) base.findViewById(R.id.tv_scale_hot);
        }

    }

    public HotFlowAdapter(Context context, ArrayList<HotFlowItem> items) {
        this.context= context;
        this.items = items;
    }

    public HotFlowItem getHotFlowItem(int i) {

        return items.get(i);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return getHotFlowItem(i);
    }

    @Override
    public long getItemId(int i) {
        // The id is simply the position, so it is not stable if entries are added or removed.
        return i;
    }

    @Override
    public View getView(int pos, View view, ViewGroup viewGroup) {

        HotItemHolder holder;

        // A new row and holder are made only when no view is offered for reuse. A reused view
        // already carries its holder in its tag.
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.item_flow_view_hot, null, false);
            holder = new HotItemHolder(view);
            view.setTag(holder);
        }
        else {
            holder = (HotItemHolder)view.getTag();
        }

        HotFlowItem entry = items.get(pos);
        // Concatenating with "" gives setText a string, so a numeric value such as 40 appears as
        // "40" rather than being looked up as a resource id.
        holder.label.setText(entry.getValue()+"");

        return view;
    }
}
