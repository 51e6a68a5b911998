package de.lorrilix.androidapp.data;

/**
 * In the flat list, type CATEGORY marks a CategoryItem, and the other two types mark a
 * SubCategoryItem.
 */
public class CategoryParent {
	public int type; //either category : 1, sub category : 2 or sub sub category : 3
	
	public static final int CATEGORY = 1;
	public static final int SUB_CATEGORY = 2;
	public static final int SUB_SUB_CATEGORY = 3;
}
