package com.evsanor.pressreader.android.view.rx;

import androidx.appcompat.widget.SearchView;

/**
 * Query text listener of a SearchView that passes each event on to the listener set for it, so an
 * Observable can subscribe by setting a listener and unsubscribe by clearing it. An event with no
 * listener set is dropped and reported as not handled.
 */
public class RxSearchViewOnQueryTextListener implements SearchView.OnQueryTextListener {

    public interface OnQueryTextChangeListener {
        void onQueryTextChange(String newText);
    }

    public interface OnQueryTextSubmitListener {
        void onQueryTextSubmit(String query);
    }

    private OnQueryTextSubmitListener mOnQueryTextSubmitListener;
    private OnQueryTextChangeListener mOnQueryTextChangeListener;

    public void setOnQueryTextSubmitListener(OnQueryTextSubmitListener listener) {
        mOnQueryTextSubmitListener = listener;
    }

    public void setOnQueryTextChangedListener(OnQueryTextChangeListener listener) {
        mOnQueryTextChangeListener = listener;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // The field is read once, so clearing the listener between the check and the call cannot
        // leave a null to call.
        final OnQueryTextSubmitListener listener = mOnQueryTextSubmitListener;
        if (listener == null) {
            return false;
        }
        listener.onQueryTextSubmit(query);
        // true marks the submit as handled; returning false lets the SearchView do its default
        // submit action.
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        final OnQueryTextChangeListener listener = mOnQueryTextChangeListener;
        if (listener == null) {
            return false;
        }
        // Each text change reaches the listener, including the empty text left when the query is
        // cleared.
        listener.onQueryTextChange(newText);
        return true;
    }
}
