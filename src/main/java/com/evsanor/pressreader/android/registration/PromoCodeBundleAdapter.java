/*
 * ArrayAdapter that shows promo-code bundle products, one row each with title, full price,
 * discount and adjusted price. Both the adapter and its inflater use the application context
 * rather than the context of a particular screen.
 */
package com.evsanor.pressreader.android.registration;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;

import java.util.ArrayList;

public class PromoCodeBundleAdapter extends ArrayAdapter {

    private ArrayList<RegistrationPromoCodeProduct> mProducts;
    private LayoutInflater mInflater;

    public PromoCodeBundleAdapter(ArrayList<RegistrationPromoCodeProduct> products) {
        super(GApp.sInstance.getApplicationContext(), R.layout.promo_code_bundle_item, products);
        mProducts = products;
        mInflater = LayoutInflater.from(GApp.sInstance.getApplicationContext());
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses the recycled row when one is given. The child views are still looked up on every
        // call.
        View v = convertView;
        if (v == null) {
            v = mInflater.inflate(R.layout.promo_code_bundle_item, parent, false);
        }

        TextView bundleTitle = (TextView) v.findViewById(R.id.bundle_title);
        TextView bundleTotalPrice = (TextView) v.findViewById(R.id.bundle_total_price);
        TextView bundleDiscount = (TextView) v.findViewById(R.id.bundle_discount);
        TextView bundleAdjustedPrice = (TextView) v.findViewById(R.id.bundle_adjusted_price);

        RegistrationPromoCodeProduct product = mProducts.get(position);
        // A null entry leaves the row's previous texts in place.
        if (product != null) {
            bundleTitle.setText(product.getTitle());
            bundleTotalPrice.setText(product.getFullPrice());
            bundleDiscount.setText(product.getDiscount());
            bundleAdjustedPrice.setText(product.getAdjustedPrice());
        }

        return v;
    }
}
