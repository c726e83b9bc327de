/*
 * Renders each HashItem as a list row showing its file path relative to a base directory and its
 * hash. The row stays blank until the hash is filled in.
 */
package com.ralnevex.rar;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import com.gpt.winrar.R;

class HashListAdapter extends ArrayAdapter {
    final TaskFragment fragment; // Link to the parent fragment.
    private Context context;
    private List objects;
    private int curDirLength;

    public HashListAdapter(TaskFragment fragment, Context context, List objects, String name) {
        super(context, R.layout.listview_checksums, objects);
        this.fragment = fragment;
        this.context = context;
        this.objects = objects;
        // The +1 skips the separator after the base directory: a base of "/sdcard/docs" (12 chars)
        // gives 13, so "/sdcard/docs/a.txt" shows as "a.txt".
        curDirLength = name.length() + 1;
    }

    public View getView(int position, View convertView, ViewGroup parent)
    {
        HashItem item = (HashItem)objects.get(position);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(R.layout.listview_checksums, parent, false);

        TextView txtName = (TextView)rowView.findViewById(R.id.checksums_name);
        int len = item.name.length();
        // Math.min keeps substring in range for a name shorter than the prefix, giving an empty
        // string instead of throwing.
        txtName.setText(item.name.substring(Math.min(len, curDirLength)));
        TextView txtValue = (TextView)rowView.findViewById(R.id.checksums_value);
        // The hash is null until computed, so the row shows blank.
        txtValue.setText(item.hash!=null ? item.hash : "");

        return rowView;
    }
}
