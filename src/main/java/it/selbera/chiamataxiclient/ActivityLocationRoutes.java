/*
 * Shows the routes carried in the "extra" intent extra and returns the one that is tapped. An
 * ArrayAdapter fills one row per route with its route text and zip code, reusing rows the list
 * recycles. A tap takes the Route at that position, sends it back as the activity result keyed by
 * the Route class name, and closes the screen.
 */
package it.selbera.chiamataxiclient;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import it.selbera.chiamataxiplay.R;

import java.util.ArrayList;

public class ActivityLocationRoutes extends ActivityChiamaTaxi {

    private boolean mRestarted;
    private ExtraActivityLocationRoutes mExtra;
    private TextView mTitle;
    private ListView mListView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mRestarted = (savedInstanceState != null);
        // A recreated instance closes at once without reading the extra.
        if (mRestarted) {
            finish();
        } else {
            mExtra = (ExtraActivityLocationRoutes) getIntent().getSerializableExtra("extra");
            // Without the extra there is nothing to list, so the screen closes without setting a
            // result.
            if (mExtra == null) {
                finish();
            } else {
                setContentView(R.layout.activity_location_routes);

                mTitle = (TextView) findViewById(R.id.title);
                mListView = (ListView) findViewById(R.id.activity_location_routes_list);

                mTitle.setText(getString(R.string.activity_location_routes_title));

                mListView.setAdapter(new RouteArrayAdapter(this, mExtra.Routes));
                mListView.setOnItemClickListener(mListViewOnItemClickListener);
                mListView.setEmptyView(findViewById(R.id.activity_location_routes_empty));
            }
        }
    }

    private class RouteArrayAdapter extends ArrayAdapter<Route> {

        public RouteArrayAdapter(Context context, Route[] values) {
            // The resource id 0 is never inflated because getView inflates its own row layout.
            super(context, 0, values);
        }

        public RouteArrayAdapter(Context context, ArrayList<Route> values) {
            super(context, 0, values);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Route route = getItem(position);
            // A row is inflated and given the typeface only when no recycled view is passed; a
            // recycled row already has both.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.listitem_location_route, parent, false);
                ApplicationChiamaTaxi.setTypeface(getContext(), convertView);
            }
            TextView textRoute = (TextView) convertView.findViewById(R.id.listitem_route_route);
            textRoute.setText(route.getRoute());
            TextView textZipCode = (TextView) convertView.findViewById(R.id.listitem_route_zipcode);
            textZipCode.setText(route.zipcode);
            return convertView;
        }
    }

    private final AdapterView.OnItemClickListener mListViewOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The Route comes from the adapter by position, not by id.
            RouteArrayAdapter adapter = (RouteArrayAdapter) parent.getAdapter();
            Route route = adapter.getItem(position);
            onRouteSelected(route);
        }
    };

    private void onRouteSelected(Route route) {
        Intent intent = new Intent();
        // Keyed by the Route class name, which the caller uses to read the selection.
        intent.putExtra(Route.class.getName(), route);
        setResult(RESULT_OK, intent);
        finish();
    }
}
