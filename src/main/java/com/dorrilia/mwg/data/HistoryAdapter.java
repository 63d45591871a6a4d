/*
 * Shows the rows of a history cursor as an expandable list whose groups are DateSorter's date
 * bands: today, yesterday, last seven days, last month and older. The constructor finds the column
 * indexes and then calls computeGroups once. That method walks the cursor a single time and stores
 * how many rows fall in each band. The counts are never recomputed, so a cursor whose contents
 * change needs a new adapter. Visible group positions skip empty bands through mapGroupPosition.
 * moveToChild turns a (group, child) pair into an absolute cursor row, and every child accessor
 * moves the shared cursor before reading it.
 */
package com.dorrilia.mwg.data;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DateSorter;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorrilia.mwg.R;
import com.dorrilia.mwg.util.DateUtils;

public class HistoryAdapter extends BaseExpandableListAdapter {

    // Date Sorter
    private DateSorter dateSorter;
    // Last visited date column in cursor
    private int lastVisitedColumn;
    // Parent context
    private Context context;
    // Cursor (backing store)
    private Cursor cursor;
    // Number of groups (date categories)
    private int groupCount;
    // Number of history items in each date category
    private int[] groupCounts;
    // Key column
    private int idColumn;
    // Inflater
    private LayoutInflater inflater = null;

    public HistoryAdapter(Context c, Cursor cursor) {
        this.context = c;
        this.cursor = cursor;
        // Both index lookups throw if the column is absent, so a cursor without last_visited_date
        // or _id fails here rather than later while drawing.
        lastVisitedColumn = cursor.getColumnIndexOrThrow("last_visited_date");
        dateSorter = new DateSorter(context);
        idColumn = cursor.getColumnIndexOrThrow("_id");
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Must run last, because it parses each row's date through context, dateSorter and
        // lastVisitedColumn, which are set above.
        computeGroups();
    }

    private long getLongColumn(int pos) {
        return cursor.getLong(pos);
    }

    /**
     * Counts rows per band in one forward pass. With rows newest first, band indexes only grow, so
     * a new group starts whenever cur exceeds prev. Example with bands 0,0,2,2,2,4,4: slot 0 gets
     * 2 and slot 2 gets 3. On reaching band 4 at position 5, slot 4 gets 7 - 5 = 2 without parsing
     * the last rows, and groupCount ends at 3.
     */
    private void computeGroups() {
        // Up to 5 different date groups -- today, yesterday, last seven days,
        // last month and older
        int[] oldCounts = new int[] { 0, 0, 0, 0, 0 };

        groupCount = 0;
        // Assumes the cursor is ordered by date, newest first
        int prev = -1;
        // An empty cursor leaves all five counts at zero and groupCount at 0.
        if (!cursor.moveToFirst()){
            groupCounts = oldCounts;
            return;
        }else if(cursor.getCount() <= 0){
            groupCounts = oldCounts;
            return;
        }

        while (!cursor.isAfterLast()) {
            // parseDate returns the current time for a string that does not match the configured
            // format, so such a row is banded as visited now.
            final long age = DateUtils.parseDate(context, cursor.getString(lastVisitedColumn)).getTime();
            final int cur = dateSorter.getIndex(age);
            if (cur > prev) {
                groupCount++;
                // All remaining items belong to the oldest group
                if (cur == 4) {
                    oldCounts[4] = cursor.getCount() - cursor.getPosition();
                    break;
                } else {
                    prev = cur;
                }
            }
            // A row whose band is lower than prev is still added to prev's slot, which keeps the
            // slot totals matching consecutive cursor positions.
            oldCounts[prev]++;
            cursor.moveToNext();
        }
        groupCounts = oldCounts;
    }

    /**
     * Returns false when the cursor is closed or the computed row is outside it. Example: with
     * counts {2,0,3,0,2}, visible group 1 and child 1, mapGroupPosition gives band 2, the loop
     * adds 2 + 0, and the cursor moves to row 3.
     */
    private boolean moveToChild(int groupPosition, int childPosition) {
        if (cursor.isClosed()) {
            return false;
        }

        groupPosition = mapGroupPosition(groupPosition);

        int pos = childPosition;

        for (int i = 0; i < groupPosition; i++) {
            pos += groupCounts[i];
        }

        return cursor.moveToPosition(pos);
    }

    /**
     * Turns a visible group position into a band index. When all five bands or none are filled,
     * the two are the same. Otherwise it scans the slots and counts down once per non-empty slot.
     * With counts {2,0,3,0,2}, position 1 stops at index 2 and position 2 stops at index 4.
     * Positions outside 0..DAY_COUNT-1 throw AssertionError.
     */
    private int mapGroupPosition(int groupPosition) {
        if (groupPosition < 0 || groupPosition >= DateSorter.DAY_COUNT) {
            throw new AssertionError(
                    "group position out of range");
        }
        if (DateSorter.DAY_COUNT == groupCount || 0 == groupCount) {
            return groupPosition;
        } else {
            // Skip the empty date groups
            int i = -1;
            while (groupPosition > -1) {
                i++;
                if (0 != groupCounts[i]) {
                    groupPosition--;
                }
            }

            return i;
        }
    }

    private TextView createGroupView() {
        // Header rows are 45 dp tall with 35 dp of left padding; both are converted to pixels by
        // multiplying by the display density.
        AbsListView.LayoutParams l = new AbsListView.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT,
                (int) (45 * context.getResources().getDisplayMetrics().density));
        TextView t = new TextView(context);
        t.setLayoutParams(l);
        t.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        t.setPadding((int) (35 * context.getResources().getDisplayMetrics().density), 0, 0, 0);
        return t;
    }

    private View createChildView() { return (LinearLayout)inflater.inflate( R.layout.historyrow, null, false);    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Leaves the shared cursor on the requested row; the three columns below are looked up by
        // name on every call.
        moveToChild(groupPosition, childPosition);

        return new HistoryItem(cursor.getLong(cursor.getColumnIndex("_id")),
                cursor.getString(cursor.getColumnIndex("title")),
                cursor.getString(cursor.getColumnIndex("url")));
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Yields 0 when the cursor is closed or the row cannot be reached.
        if (moveToChild(groupPosition, childPosition)) {
            return getLongColumn(idColumn);
        }
        return 0;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {

        // A new row is inflated on every call and convertView is not reused.
        View row = createChildView();
        TextView textView = (TextView)row.findViewById(R.id.HistoryRow_Title);
        HistoryItem item = (HistoryItem)getChild(groupPosition, childPosition);
        textView.setText(item.getTitle());
        textView = (TextView)row.findViewById(R.id.HistoryRow_Url);
        textView.setText(item.getUrl());
        return row;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // groupCounts is indexed by band, so the visible position must first pass through
        // mapGroupPosition.
        return groupCounts[mapGroupPosition(groupPosition)];
    }

    @Override
    public Object getGroup(int groupPosition) {
        final int pos = mapGroupPosition(groupPosition);
        Resources res = context.getResources();
        // Band 4, and any other value, falls through to the older label.
        switch (pos) {
            case 0:
                return res.getString(R.string.HistoryListActivity_Today);
            case 1:
                return res.getString(R.string.HistoryListActivity_Yesterday);
            case 2:
                return res.getString(R.string.HistoryListActivity_LastSevenDays);
            case 3:
                return res.getString(R.string.HistoryListActivity_LastMonth);
        }
        return res.getString(R.string.HistoryListActivity_Older);
    }

    @Override
    public int getGroupCount() {
        return groupCount;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
            View convertView, ViewGroup parent) {
        TextView t = createGroupView();
        t.setText(getGroup(groupPosition).toString());
        return t;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

}
