package ui.suggest;

import android.database.Cursor;
import android.util.Log;
import android.view.View;
import android.widget.Filter;

import androidx.cursoradapter.widget.CursorAdapter;

/**
 * Filters search suggestions for the client, which is cast to CursorAdapter; any other client
 * fails with ClassCastException.
 */
public final class CursorFilter extends Filter {
    public FilterClient client;

    public interface FilterClient {}

    public CursorFilter(FilterClient client) {
        this.client = client;
    }

    // The suggestions adapter turns the selected row into the text shown in the query field.
    @Override
    public final CharSequence convertResultToString(Object resultValue) {
        CursorAdapter adapter = (CursorAdapter) client;
        return adapter.convertToString((Cursor) resultValue);
    }

    @Override
    public final FilterResults performFiltering(CharSequence constraint) {
        String query;
        CursorAdapter adapter = (CursorAdapter) client;
        if (constraint == null) {
            query = "";
        } else {
            query = constraint.toString();
        }
        Cursor cursor = null;
        try {
            cursor = adapter.runQueryOnBackgroundThread(query);
            if (cursor != null) {
                // Calling getCount here makes the cursor load on the filter thread, so load
                // failures are caught and logged below.
                cursor.getCount();
            }
        } catch (RuntimeException e) {
            Log.w("SuggestionsAdapter", "Search suggestions query threw an exception.", e);
            cursor = null;
        }
        FilterResults filterResults = new FilterResults();
        // A skipped or failed query gives count 0 and null values.
        if (cursor != null) {
            filterResults.count = cursor.getCount();
            filterResults.values = cursor;
        } else {
            filterResults.count = 0;
            filterResults.values = null;
        }
        return filterResults;
    }

    @Override
    public final void publishResults(CharSequence constraint, FilterResults results) {
        CursorAdapter adapter = (CursorAdapter) client;
        Cursor current = adapter.getCursor();
        Object values = results.values;
        // Null results and the cursor already held are ignored, so adapter.changeCursor only sees a new
        // cursor.
        if (values != null && values != current) {
            adapter.changeCursor((Cursor) values);
        }
    }
}
