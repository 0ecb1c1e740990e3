package com.norravia.thd.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import java.util.List;

/**
 * Suggestions of an AutoCompleteTextView. The server has already filtered the list, and callers
 * read the picked item as list.get(position), so the list is shown as given, in order.
 */
public class DevFilterAdapter<T> extends ArrayAdapter<T> {

    private final Filter filter = new Filter() {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            results.count = getCount();
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            notifyDataSetChanged();
        }
    };

    public DevFilterAdapter(Context context, int resource, List<T> objects) {
        super(context, resource, objects);
    }

    @Override
    public Filter getFilter() {
        return filter;
    }
}
