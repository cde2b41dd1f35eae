/*
 * Wraps a library item with a selection flag, and MyLibraryGroupList adds per-cid counting and
 * removal used by the filter adapter.
 */
package com.evsanor.pressreader.android.mylibrary;

import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;

import java.util.ArrayList;
import java.util.Date;

public class MyLibraryGroup implements Cloneable {

    public static class MyLibraryGroupList extends ArrayList<MyLibraryGroup> {

        /**
         * With addAdvice false, advice and virtual entries are skipped; for entries of cid X that
         * are owned, advice and virtual, the count is 1, and with addAdvice true it is 3.
         */
        public int getCount(String cid, boolean addAdvice) {
            int count = 0;
            for (MyLibraryGroup i : this) {
                if (cid.equals(i.item.getCid())) {
                    if (addAdvice || !i.item.isAdvice() && !i.item.isVirtual()) {
                        count++;
                    }
                }
            }

            return count;
        }

        public void removeByCid(String cid) {
            // The index advances only when nothing is removed, so adjacent matches are not
            // skipped.
            for (int i = 0; i < this.size(); ) {
                if (this.get(i).item.getCid().equals(cid))
                    this.remove(i);
                else
                    i++;
            }
        }
    }

    public final MyLibraryItem item;

    public boolean isSelected;

    public MyLibraryGroup(MyLibraryItem item) {
        this.item = item;
    }

    @Override
    public Object clone() {
        Object obj = null;

        try {
            obj = super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }

        return obj;
    }

    public Date getSortIssueDate() {
        return item.getIssueDate();
    }
}
