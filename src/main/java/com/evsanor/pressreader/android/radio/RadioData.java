/*
 * Pairs a RadioItem with a MyLibraryItem; both are set once in the constructor and only read
 * through getters.
 */
package com.evsanor.pressreader.android.radio;

import com.evsanor.pressreader.android.core.RadioItem;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;

public class RadioData {
    private RadioItem mRadioItem;
    private MyLibraryItem mMyLibraryItem;

    public RadioData(RadioItem radioItem, MyLibraryItem myLibraryItem) {
        mRadioItem = radioItem;
        mMyLibraryItem = myLibraryItem;
    }

    public RadioItem getRadioItem() {
        return mRadioItem;
    }

    public MyLibraryItem getMyLibraryItem() {
        return mMyLibraryItem;
    }
}
