/*
 * One favourites list; Parser copies count from the tipCount field.
 */
package de.lorrilix.androidapp.data;

public class FavListItem {
	public int id;
	public String name;
	public int count;
	public boolean animateInsert = false;
}
