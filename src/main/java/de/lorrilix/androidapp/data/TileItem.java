/*
 * One tip as built by Parser.generateTileItem: date_added holds milliseconds after scaling the
 * server's seconds, category_color is the same fixed value for every tip, and video is 1 only for
 * the server text 1.
 */
package de.lorrilix.androidapp.data;

public class TileItem {
	public int tip_id;
	public int categories_id;
	public String categories_name;
	public String category_color;
	public String sub_categories_name;
	public String heading;
	public String article;
	public String articleHTML;
	public int image_count;
	public String image_filename;
	public String image_dimensions;
	public double mark;
	public int votes;
	public int comments;
	public int already_voted;
	public int is_favorite;
	public long date_added;
	public String author;
	public int video;	// auf dem Server als Int 1 oder 0
	public String viewed;
	public int image;
	public String videos;
	public String link;
	public boolean animateInsert = false;
}
