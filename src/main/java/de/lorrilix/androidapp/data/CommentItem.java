/*
 * Comment built by Parser; date_added is in milliseconds, already_voted true only for 1.
 */
package de.lorrilix.androidapp.data;

public class CommentItem {
	public int id;
	public int articles_id;
	public String heading;
	public String comment;
	public String author;
	public long date_added;
	public int member_id;
	public int votes;
	public boolean already_voted;
}
