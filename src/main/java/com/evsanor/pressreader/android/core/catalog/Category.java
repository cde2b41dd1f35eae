/*
 * Models a catalog category read from XML attributes, given either as SAX Attributes or as an
 * XmlNode, with an optional parent category and an attached newspaper. The create factories and
 * update methods read name and display-name the same way, passing the name as display-name's
 * fallback. The newspaper count is set only by the three-argument constructor.
 */
package com.evsanor.pressreader.android.core.catalog;

import com.evsanor.pressreader.android.core.utils.XmlNode;

import org.xml.sax.Attributes;

public class Category extends AbstractEntity {
	private String mName;
	private int mNewspaperCount;
	private Category mParent;
	private String mDisplayName;
	private Newspaper mNewspaper;
	
	public static Category create(long serviceId, Attributes attributes) {
		Category category = new Category();
		category.mServiceId = serviceId;
		
		category.mName = optGetValue(attributes, "name", null);
		
		// Display name is read after the name because the name serves as its fallback value.
		category.mDisplayName = optGetValue(attributes, "display-name", category.mName);
		return category;
	}

	/**
	 * Delegates to the parentless factory, then sets the parent.
	 */
	public static Category create(long serviceId, Attributes attributes, Category parent) {
		Category category = create(serviceId, attributes);
		category.mParent = parent;
		
		return category;
	}

	public static Category create(long serviceId, XmlNode attributes) {
		Category category = new Category();
		category.mServiceId = serviceId;
		
		category.mName = optGetValue(attributes, "name", null);
		
		category.mDisplayName = optGetValue(attributes, "display-name", category.mName);
		return category;
	}

	public static Category create(long serviceId, XmlNode attributes, Category parent) {
		Category category = create(serviceId, attributes);
		category.mParent = parent;
		
		return category;
	}

	public Category() {
		
	}
	
	public Category(String name, String displayName, int newspaperCount) {
		mName = name;
		mDisplayName = displayName;
		mNewspaperCount = newspaperCount;
	}
	
	public String getDisplayName() {
		return mDisplayName;
	}
	
	public String getName() {
		return mName;
	}
	
	public Category getParent() {
		return mParent;
	}
	
	public int getNewspaperCount() {
		return mNewspaperCount;
	}
	
	@Override
	public boolean equals(Object o) {
		// Equality compares names only, so two categories with the same name but different
		// parents, display names or services are equal.
		if(o == null || !(o instanceof Category)) return false;
		return this.mName.equals(((Category)o).mName);
	}
	
	
	/**
	 * Re-reads name and display name in place, leaving parent, count and newspaper untouched; the
	 * other overloads also replace the parent.
	 */
	public void update(Attributes attributes) {
		this.mName = optGetValue(attributes, "name", null);
		
		this.mDisplayName = optGetValue(attributes, "display-name", this.mName);
	}

	public void update(Attributes attributes, Category parent) {
		this.mName = optGetValue(attributes, "name", null);
		
		this.mDisplayName = optGetValue(attributes, "display-name", this.mName);
		this.mParent = parent;
	}
	
	public void update(XmlNode attributes, Category parent) {
		this.mName = optGetValue(attributes, "name", null);
		
		this.mDisplayName = optGetValue(attributes, "display-name", this.mName);
		this.mParent = parent;
	}

	public void setNewspaper(Newspaper newspaper) {
		mNewspaper = newspaper;
	}
	
	public Newspaper getNewspaper() {
		return mNewspaper;
	}
}
