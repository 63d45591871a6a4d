/*
 * Binds suggestion rows through SimpleCursorAdapter's column-to-view mapping. It then shortens the
 * bound title and url to fit the list width and picks an icon from the row's suggestion type. The
 * type is read from the adapter's cursor, which super.getView has already moved to this position.
 */
package com.dorrilia.mwg.data;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.dorrilia.mwg.R;
import com.dorrilia.mwg.util.AppUtils;

/**
 * Cursor adapter for displaying suggestions
 */
public class SuggestionCursorAdapter extends SimpleCursorAdapter {

    public SuggestionCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
        super(context, layout, c, from, to);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = super.getView(position, convertView, parent);
        TextView titleView = (TextView)row.findViewById(R.id.AutocompleteTitle);
        TextView urlView = (TextView)row.findViewById(R.id.AutocompleteUrl);
        ImageView imageView = (ImageView)row.findViewById(R.id.AutocompleteImageView);
        // Resize url and description text if needed
        String textTitle = titleView.getText().toString();
        // The text width is the parent's measured width minus 75 dp. For example, a 480 px list at
        // density 1.5 leaves (int)(480 - 112.5) = 367 px. Before the parent is measured, this
        // value is negative.
        int maxWidth = (int)(parent.getMeasuredWidth()-(75*parent.getContext().getResources().getDisplayMetrics().density));
        titleView.setText(AppUtils.ellipsize(titleView.getPaint(), textTitle, maxWidth));
        String textUrl = urlView.getText().toString();
        urlView.setText(AppUtils.ellipsize(urlView.getPaint(), textUrl, maxWidth));
        // Set icon according to record type
        int type = 0;

        // A missing column, a null value or non-numeric text leaves type at 0.
        try {
            final String value = getCursor().getString(getCursor().getColumnIndex("URL_SUGGESTION_TYPE"));
            type = Integer.parseInt(value);
        }
        catch (Exception e){
        }
        switch (type) {
            case 0:
                // Clearing the image matters because rows are recycled through convertView and
                // could otherwise keep an earlier row's icon.
                imageView.setImageDrawable(null);
                return row;
            case BookmarkLoader.TYPE_HISTORY:
                imageView.setImageResource(R.drawable.ic_tab_history_unselected);
                break;
            case BookmarkLoader.TYPE_BOOKMARK:
                imageView.setImageResource(R.drawable.ic_tab_bookmarks_unselected);
                break;
        }
        return row;
    }

}
