/*
 * Lists earlier requests from DatabaseRoutes and returns the one that is tapped. The list is
 * cursor-backed: the adapter builds each row from a History read at the cursor position. Filtering
 * re-queries the database on a background thread and swaps the new cursor in through changeCursor,
 * so the activity always manages the cursor in use. A tap loads the History by row id and sends it
 * back as the activity result.
 */
package it.selbera.chiamataxiclient;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.TextView;

import it.selbera.chiamataxiplay.R;

public class ActivityHistory extends ActivityChiamaTaxi {

    private boolean mRestarted;
    private DatabaseRoutes mDatabaseRoutes;
    private TextView mTitle;
    private ListView mListView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mRestarted = (savedInstanceState != null);
        // A recreated instance closes without opening the database or building the list.
        if (mRestarted) {
            finish();
        } else {
            mDatabaseRoutes = new DatabaseRoutes(this);
            setContentView(R.layout.activity_history);

            mTitle = (TextView) findViewById(R.id.title);
            mListView = (ListView) findViewById(R.id.activity_history_list);

            mTitle.setText(R.string.activity_history_title);

            Cursor cursor = mDatabaseRoutes.queryHistoryByConstraint(null, "250");
            // Managed by the activity until changeCursor hands management over to a replacement
            // cursor.
            startManagingCursor(cursor);

            CursorAdapter adapter = new HistoryCursorAdapter(this, cursor);
            mListView.setAdapter(adapter);
            mListView.setOnItemClickListener(mHistoryOnItemClickListener);

            mListView.setEmptyView(findViewById(R.id.activity_history_empty));
            mListView.requestFocus();

            // An empty filter runs runQueryOnBackgroundThread with a null constraint, so the
            // initial cursor is replaced by an unfiltered query result.
            adapter.getFilter().filter("");
        }
    }

    public class HistoryCursorAdapter extends CursorAdapter implements Filterable {

        public HistoryCursorAdapter(Context context, Cursor c) {
            // With false, the adapter does not requery by itself when the data changes.
            super(context, c, false);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            final History history = new History(cursor);
            ((TextView) view.findViewById(R.id.listitem_history_requestdatetime)).setText(ApplicationChiamaTaxi.formatDateTime(history.requestdatetime));
            ((TextView) view.findViewById(R.id.listitem_history_address)).setText(history.getAddress());
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            View view = LayoutInflater.from(context).inflate(R.layout.listitem_history, parent, false);
            ApplicationChiamaTaxi.setTypeface(context, view);
            bindView(view, context, cursor);
            return view;
        }

        @Override
        public void changeCursor(Cursor cursor) {
            // The activity manages the cursor in use, so a restart requeries that one, not the
            // replaced cursor that changeCursor closes, and destroy closes it.
            stopManagingCursor(getCursor());
            startManagingCursor(cursor);
            super.changeCursor(cursor);
        }

        @Override
        public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
            // An empty constraint becomes null, which asks for the unfiltered query.
            CharSequence where = (constraint.length() == 0) ? null : constraint;
            return mDatabaseRoutes.queryHistoryByConstraint(where);
        }
    }

    private final AdapterView.OnItemClickListener mHistoryOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The id is the row id from the adapter's cursor, used to reload the full History.
            History history = mDatabaseRoutes.getHistory(id);
            onHistorySelected(history);
        }
    };

    private void onHistorySelected(History history) {
        Intent intent = new Intent();
        // Keyed by the History class name, so the caller must use the same key to read it.
        intent.putExtra(History.class.getName(), history);
        setResult(RESULT_OK, intent);
        finish();
    }
}
