/*
 * Base activity that applies the application typeface to each screen's whole content view.
 */
package it.selbera.chiamataxiclient;

import android.app.Activity;

public abstract class ActivityChiamaTaxi extends Activity {

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        ApplicationChiamaTaxi.setTypeface(this, findViewById(android.R.id.content));
    }
}
