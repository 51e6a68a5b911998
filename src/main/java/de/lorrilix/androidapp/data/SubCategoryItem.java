/*
 * Sub- or sub-sub-category from Parser, which sets the inherited type to 2 or 3 and fills the
 * server-named fields.
 */
package de.lorrilix.androidapp.data;

public class SubCategoryItem extends CategoryParent {
	public int homeItemId;
	public boolean isHomeItem = false;

	public final static int HOME_LATEST= 1;
	public final static int HOME_BEST = 2;
	public final static int HOME_RANDOM = 3;

	public int sub_categories_id;
	public String sub_categories_name;
	public int parent_id;
	public int num_tips;
	public String categories_name;
	public int mainCategoryId;
	public int is_subscribed;
}
