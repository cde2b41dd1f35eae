/*
 * Holds the sort mode for the My Library list and sorts lists of MyLibraryGroup in place by title,
 * issue date or order date. Equality looks only at the mode, and clone makes a shallow field copy
 * through Object.clone.
 */
package com.evsanor.pressreader.android.mylibrary;

import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * The default mode OrderDate is replaced by the constructor argument. cid is public and not read
 * anywhere in this class.
 */
public class MyLibraryFilter implements Cloneable
{
    public String cid;
    public Mode mode = Mode.OrderDate;

    public MyLibraryFilter(Mode mode)
    {
        this.mode = mode;
    }
    
    /**
     * Compares only mode, so two filters with different cid values are equal when their modes
     * match.
     */
    public boolean equals(Object o) {
        if (!(o instanceof MyLibraryFilter)) {
            return false;
        }
        MyLibraryFilter filter = (MyLibraryFilter) o;
        return mode.equals(filter.mode);
    }
    
    public Object clone()
    {
	    try
	    {
	       	return super.clone();
	    }
	   	catch(Throwable e)
	   	{
	    	e.printStackTrace();
	    	throw null;
	   	}
    }
	
    public enum Mode { IssueDate, OrderDate, Alphabet }
    
    /**
     * Sorts the given list in place using this filter's current mode.
     */
    public void sort(List<MyLibraryGroup> list)
    {
        sortBy(mode, list);
    }

    public boolean isFilterPanelSupported()
    {
        return true;
    }

    /**
     * Null or empty lists are left alone. A null mode matches none of the branches, because
     * Mode.X.equals(null) is false, so the list keeps its order.
     */
    public static void sortBy(Mode mode, List<MyLibraryGroup> list)
    {
    	if (list != null && !list.isEmpty())
    	{
	        if (Mode.Alphabet.equals(mode))
	        {
	            Collections.sort(list, new ByTitleComparator());
	        }
	        else if (Mode.IssueDate.equals(mode))
	        {
	            Collections.sort(list, new ByIssueDateComparator());
	        }
	        else if (Mode.OrderDate.equals(mode))
	        {
	            Collections.sort(list, new MessageIdComparator());
	        }
    	}
    }

    /**
     * Sorts by simplified title A to Z, and newest issue first within the same title; for two
     * items titled the same, the one dated March 2 comes before March 1.
     */
    private static final class ByTitleComparator implements Comparator<MyLibraryGroup>
	{
	    public int compare(MyLibraryGroup item1, MyLibraryGroup item2)
	    {
	        int result = item1.item.getTitleSimplified().compareTo(item2.item.getTitleSimplified());
	        if (result == 0)
	        	result = item2.item.getIssueDate().compareTo(item1.item.getIssueDate());
	        return result;
	    }
	}

    /**
     * Sorts by the group's sort issue date, newest first.
     */
    private static final class ByIssueDateComparator implements Comparator<MyLibraryGroup>
	{
	    public int compare(MyLibraryGroup item1, MyLibraryGroup item2)
	    {    	
	    	int result = item2.getSortIssueDate().compareTo(item1.getSortIssueDate());
     	
	    	if (result == 0)
	    		result = item1.getSortIssueDate().compareTo(item2.getSortIssueDate());
	    	return result;
	    }
	}

    
    /**
     * Keys in turn, each newest or highest first: sent time; message id, unless both sent times
     * are 0; the fallback id from getMessageId; issue date. For example, two items both with sent
     * time 0 skip the message-id step and go straight to the fallback ids.
     */
    private static final class MessageIdComparator implements Comparator<MyLibraryGroup>
	{    	
	    public int compare(MyLibraryGroup item1, MyLibraryGroup item2)
	    {    	
	    	Long sentDate1 = item1.item.getSentTime();
	    	Long sentDate2 = item2.item.getSentTime();
	    	// The operands are swapped so that larger sent times come first.
	    	int result = sentDate2.compareTo(sentDate1);

	    	if(result == 0 && (sentDate1 != 0L || sentDate2 != 0L))
	    	{
		    	result = item2.item.getMessageId().compareTo(item1.item.getMessageId());
	    	}
	    	
	    	if (result == 0)
	    	{
	    		Date date1 = item1.item.getIssueDate();
		    	Long id1 = getMessageId(item1);
		    	
		    	Date date2 = item2.item.getIssueDate();
		    	Long id2 = getMessageId(item2);
		    	
		    	result = id2.compareTo(id1);
		    	if(result == 0)
		    		result = date2.compareTo(date1);
	    	}
	    	return result;
	    }
	    
	    /**
	     * Uses the message date when it is positive, otherwise the message id; for message date 0
	     * and message id 57 it returns 57.
	     */
	    private Long getMessageId(MyLibraryGroup item)
	    {
	        Long id = item.item.getMessageDate();
	        if(id <= 0L)
	           id = item.item.getMessageId();
	        return id;
	    }
	}
}
