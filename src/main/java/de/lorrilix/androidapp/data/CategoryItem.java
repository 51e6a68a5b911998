/*
 * Top-level category parsed by Parser; subCategoryList is filled only when parseCategoryItems is
 * asked to keep sub-categories.
 */
package de.lorrilix.androidapp.data;

import java.util.ArrayList;

public class CategoryItem extends CategoryParent {
	public int categories_id;
	public String categories_name;
	public String color;
	public int subcategories;
	public int articles;
	public ArrayList<SubCategoryItem> subCategoryList;
	public int is_subscribed;
}
