/*
 * Presents an effectively endless list of signed indices by reporting Integer.MAX_VALUE items and
 * mapping each position p to p - VIRTUAL_MIDDLE_OFFSET, so the middle position is index 0.
 * Subclasses supply only getTextByIndex; rows are centred TextViews, recycled when possible.
 */
package com.dalvirio.daysanddates;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

public abstract class EndlessScrollBaseAdapter extends BaseAdapter {
    
    /**
     * Integer.MAX_VALUE / 2 is 1073741823, so position 1073741823 maps to index 0 and 1073741824
     * to index 1.
     */
    public static final int VIRTUAL_MIDDLE_OFFSET = Integer.MAX_VALUE / 2;
    
    @Override
    public int getCount() {
        return Integer.MAX_VALUE;
    }

    @Override
    public Integer getItem(int position) {
        return new Integer(position - VIRTUAL_MIDDLE_OFFSET);
    }

    @Override
    public long getItemId(int position) {
        return position - VIRTUAL_MIDDLE_OFFSET;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        return getDataRow(position, convertView, parent);
    }

    private View getDataRow(int position, View convertView, ViewGroup parent) {
        TextView txt;

        // Size and colour are set on every call, not only here, because a recycled view may still
        // carry the highlight.
        if (convertView == null) {
            txt = new TextView(parent.getContext());
            txt.setGravity(Gravity.CENTER);
            txt.setPadding(16, 16, 16, 16);
        } else {
            txt = (TextView) convertView;
        }
        
        // The zero-index row is drawn larger in the accent colour.
        if (position == VIRTUAL_MIDDLE_OFFSET) {
            txt.setTextColor(parent.getContext().getResources().getColor(R.color.colorAccent));
            txt.setTextSize(24);
        }
        else{
            txt.setTextSize(16);
            txt.setTextColor(parent.getContext().getResources().getColor(R.color.colorPrimaryText));
        }

        txt.setText(getTextByIndex(position - VIRTUAL_MIDDLE_OFFSET));
        return txt;
    }

    abstract protected String getTextByIndex(int index);

}
