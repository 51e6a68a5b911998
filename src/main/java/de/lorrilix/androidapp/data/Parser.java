/*
 * Turns server JSON text into model lists of categories, tips, comments and favourites lists. Each
 * list method tokenizes the text, casts the top value to an array and each element to an object,
 * then copies fields into a new item, using get* for required fields and opt* for optional ones. A
 * JSONException or ClassCastException makes a list method return null rather than a partial list,
 * so callers must tell null apart from an empty list. Category parsing recurses through
 * parseSubCategoryItems, and tip parsing hands each object to generateTileItem.
 */
package de.lorrilix.androidapp.data;

import android.text.Html;
import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class Parser {

	/**
	 * Shape selectors for parseTileItems: a bare array of tips, or an object holding that array
	 * under Tips.
	 */
	public static final int TYPE_AS_ARRAY=1;
	public static final int TYPE_AS_ARRAY_IN_OBJECT=2;
	
	/**
	 * Flattens the tree into one list in which each category is followed by its sub-categories,
	 * and each of those by its sub-sub-categories, tagged 1, 2 or 3. For
	 * [A{sub_categories:[B{sub_sub_categories:[C]}]}, D] the result is A, B, C, D.
	 */
	@SuppressWarnings("unchecked")
	public static ArrayList<CategoryParent> parseIntoCategoryParent(String JSON){
		ArrayList<CategoryParent> catList = new ArrayList<>();
		JSONArray jArray = null;
		JSONObject jObject = null;
		try{
			Object json = new JSONTokener(JSON).nextValue();
			jArray = (JSONArray) json;
			if (jArray != null) { 
				for (int i=0;i<jArray.length();i++){ 
					jObject = (JSONObject) jArray.get(i);
					CategoryItem category;
					category = new CategoryItem();
					category.categories_id = jObject.getInt("categories_id");
					category.categories_name = jObject.getString("categories_name");
					category.color = jObject.getString("color");
					category.subcategories = jObject.getInt("subcategories");
					category.articles = jObject.getInt("articles");
					// An absent is_subscribed gives 0, while a missing required field above throws
					// and fails the whole parse.
					category.is_subscribed = jObject.optInt("is_subscribed");
					category.type = CategoryParent.CATEGORY;
					
					catList.add(category);
					
					//get sub-categories (including their sub-sub-categories)
					ArrayList<SubCategoryItem> subCategoryList = parseSubCategoryItems(jObject.optString("sub_categories"));
					// The helper catches its own errors, so a bad or missing sub-category list
					// leaves this category without children instead of aborting the parse.
					if (subCategoryList!=null && subCategoryList.size()>0){
						for (SubCategoryItem subCategoryItem : subCategoryList){
							catList.add(subCategoryItem);
						}
					}
				}
			}
		} catch(JSONException e){
			Log.e(C.TAG,"parseCategoryItems: Can't parse JSON from /CategoryItemsVerbose response. Returning empty array.");
			// Entries parsed before the failure are dropped; null, not an empty list, marks bad
			// input.
			return null;
		} catch (ClassCastException e){
			return null;
		}
		return catList;
	}

	/**
	 * Passing keepSubCategories false leaves subCategoryList null on every item.
	 */
	public static ArrayList<CategoryItem> parseCategoryItems(String JSON){
		return Parser.parseCategoryItems(JSON, false);
	}
	
	/**
	 * Keeps categories as separate items; with keepSubCategories set, each one gets the flattened
	 * sub- and sub-sub-category list from parseSubCategoryItems instead of having it inlined.
	 */
	@SuppressWarnings("unchecked")
	public static ArrayList<CategoryItem> parseCategoryItems(String JSON, boolean keepSubCategories){
		ArrayList<CategoryItem> catList = new ArrayList<>();
		JSONArray jArray = null;
		JSONObject jObject = null;

		try{
			Object json = new JSONTokener(JSON).nextValue();
			jArray = (JSONArray) json;
			if (jArray != null) { 
				for (int i=0;i<jArray.length();i++){ 
					jObject = (JSONObject) jArray.get(i);
					CategoryItem category;
					category = new CategoryItem();
					category.categories_id = jObject.getInt("categories_id");
					category.categories_name = jObject.getString("categories_name");
					category.color = jObject.getString("color");
					category.subcategories = jObject.getInt("subcategories");
					category.articles = jObject.getInt("articles");
					category.is_subscribed = jObject.optInt("is_subscribed");
					if(keepSubCategories){
						//get sub-categories (including their sub-sub-categories)
						category.subCategoryList = parseSubCategoryItems(jObject.optString("sub_categories"));
					}
					catList.add(category);
				}
			}
		} catch(JSONException e){
			Log.e(C.TAG,"parseCategoryItems: Can't parse JSON from /CategoryItems response. Returning empty array.");
			return null;
		} catch (ClassCastException e){
			return null;
		}
		return catList;
	}

	/**
	 * Parses one level and recurses into each item's sub_sub_categories, appending nested items
	 * right after their parent so the order stays depth-first.
	 */
	@SuppressWarnings("unchecked")
	public static  ArrayList<SubCategoryItem> parseSubCategoryItems(String JSON){
		ArrayList<SubCategoryItem> subCatList = new ArrayList<>();
		JSONArray jArray = null;
		JSONObject jObject = null;
		try{
			Object json = new JSONTokener(JSON).nextValue();
			jArray = (JSONArray) json;
			if (jArray != null) { 
				for (int i=0;i<jArray.length();i++){ 
					jObject = (JSONObject) jArray.get(i);
					SubCategoryItem subCategory;
					subCategory = new SubCategoryItem();
					subCategory.categories_name = jObject.getString("categories_name");
					subCategory.sub_categories_id = jObject.getInt("sub_categories_id");
					subCategory.sub_categories_name = jObject.getString("sub_categories_name");
					subCategory.parent_id = jObject.getInt("parent_id");
					subCategory.num_tips = jObject.getInt("num_tips");
					subCategory.is_subscribed = jObject.optInt("is_subscribed");
					subCategory.type = CategoryParent.SUB_CATEGORY;
					
					subCatList.add(subCategory);
					
					//get sub-sub-categories
					String sub_sub_categories = jObject.optString("sub_sub_categories");
					// The length check skips recursion when optString finds no text; a failed
					// nested parse returns null and is ignored, which keeps the parent in the
					// list.
					if (sub_sub_categories!=null && sub_sub_categories.length()>0){
						ArrayList<SubCategoryItem> subSubCategoryList = parseSubCategoryItems(sub_sub_categories);
						if (subSubCategoryList!=null && subSubCategoryList.size()>0){
							for (SubCategoryItem subSubCategoryItem : subSubCategoryList){
								// The recursive call tagged these SUB_CATEGORY; overwriting the
								// tag makes every nested item, however deep, SUB_SUB_CATEGORY.
								subSubCategoryItem.type = CategoryParent.SUB_SUB_CATEGORY;
								subCatList.add(subSubCategoryItem);
							}
						}
					}
				}
			}
		} catch(JSONException e){
			Log.e(C.TAG,"parseCategoryItems: Can't parse JSON from /<id>/SubCategory response. Returning empty array.");
			return null;
		} catch (ClassCastException e){
			return null;
		}
		return subCatList;
	}

	/**
	 * With TYPE_AS_ARRAY_IN_OBJECT the text must be an object like {"Pages":3,"Tips":[...]}, and a
	 * missing Pages or Tips fails the parse with null. An unknown type logs and returns an empty
	 * list, not null.
	 */
	@SuppressWarnings("unchecked")
	public static ArrayList<TileItem> parseTileItems(String JSON, int type){
		ArrayList<TileItem> out = new ArrayList<>();
		JSONArray jArray = null;
		JSONObject jObject = null;
		try{
			Object json;
			if(type==TYPE_AS_ARRAY)
			{
				json = new JSONTokener(JSON).nextValue();
				jArray = (JSONArray) json;
			}
			else if(type==TYPE_AS_ARRAY_IN_OBJECT){
				json = new JSONTokener(JSON).nextValue();
				jObject = (JSONObject) json;
				@SuppressWarnings("unused")
				int numberOfPages= jObject.getInt("Pages");
				jArray = jObject.getJSONArray("Tips");

			} else {
				Log.e(C.TAG,"Unknown type in Parser.parseTileItems");
				return out;
			}
			
			if (jArray != null) { 
				for (int i=0;i<jArray.length();i++){ 
					jObject = (JSONObject) jArray.get(i);
					
					// A required field missing from any one tip throws out of generateTileItem and
					// nulls the whole result.
					out.add(generateTileItem(jObject));					
				}
			}
		} catch(JSONException e){
			return null;
		} catch(ClassCastException e){
			return null;
		}

		return out;
	}
	
	/**
	 * Lets JSONException propagate so the caller decides the outcome. image_dimensions,
	 * already_voted and is_favorite use opt* defaults; every other field it reads is required.
	 */
	public static TileItem generateTileItem(JSONObject jObject) throws JSONException{
		TileItem item;
		item = new TileItem();
		item.tip_id = jObject.getInt("id");
		item.categories_id = jObject.getInt("categories_id");
		// Category names arrive HTML-encoded; fromHtml turns entities such as &amp; into plain
		// text.
		item.categories_name = Html.fromHtml(jObject.getString("categories_name")).toString();
		// Every tile gets this same fixed colour; nothing is read from the JSON for it.
		item.category_color = "#92b86d";
		item.sub_categories_name = Html.fromHtml(jObject.getString("sub_categories_name")).toString();
		item.heading = jObject.getString("heading");
		item.article = jObject.getString("article");
		item.articleHTML = jObject.getString("articleHTML");
		item.image_count = jObject.getInt("image_count");
		item.image_filename = jObject.getString("image_filename");
		item.image_dimensions = jObject.optString("image_dimensions");
		item.mark = jObject.getDouble("mark");
		item.votes = jObject.getInt("votes");
		item.comments = jObject.getInt("comments");
		item.already_voted = jObject.optInt("already_voted");
		item.is_favorite = jObject.optInt("is_favorite");
		// The value is treated as seconds and scaled to milliseconds, so 1234 becomes 1,234,000;
		// the 1000l literal keeps the product long.
		item.date_added = jObject.getLong("date_added")*1000l;
		item.author = jObject.getString("author");
		String videoString = jObject.getString("video");

        // Only the text 1 gives 1; getString renders a numeric 1 as that text too, while 0 or true
        // give 0.
        item.video = videoString.equals("1") ? 1 : 0;
		item.videos = jObject.getString("videos");
		
		item.link = jObject.getString("link");
		return item;
		
	}

	@SuppressWarnings("unchecked")
	public static ArrayList<CommentItem> parseCommentItems(String JSON){
		ArrayList<CommentItem> out = new ArrayList<>();
		JSONArray jArray = null;
		JSONObject jObject = null;
		try{
			Object json = new JSONTokener(JSON).nextValue();
			jArray = (JSONArray) json;
			if (jArray != null) { 
				for (int i=0;i<jArray.length();i++){ 
					jObject = (JSONObject) jArray.get(i);
					CommentItem item;
					item = new CommentItem();
					item.id = jObject.getInt("comments_id");
					item.articles_id = jObject.getInt("articles_id");
					item.heading = jObject.getString("heading");
					item.comment = jObject.getString("comment");
					item.author = jObject.getString("author");
					item.date_added = jObject.getLong("date_added")*1000l;
					item.member_id = jObject.getInt("member_id");
					item.votes = jObject.getInt("votes");
					// Any number other than 1 gives false; a non-numeric value makes getInt throw,
					// which nulls the list.
					if(jObject.has("already_voted")){
						item.already_voted = (jObject.getInt("already_voted") == 1);
				
					} else {
						item.already_voted = false;
					}
					out.add(item);
				}
			}
		} catch(JSONException e){
			return null;
		} catch (ClassCastException e){
			return null;
		}
		return out;
	}
	
	@SuppressWarnings("unchecked")
	public static ArrayList<FavListItem> parseFavListItems(String JSON){
		ArrayList<FavListItem> out = new ArrayList<>();
		JSONArray jArray = null;
		JSONObject jObject = null;
		try{
			Object json = new JSONTokener(JSON).nextValue();
			jArray = (JSONArray) json;
			if (jArray != null) { 
				for (int i=0;i<jArray.length();i++){ 
					jObject = (JSONObject) jArray.get(i);
					FavListItem item;
					item = new FavListItem();
					item.id = jObject.getInt("id");
					item.name = jObject.getString("name");
					// The count comes from tipCount; an item lacking that field fails the whole
					// parse.
					item.count = jObject.getInt("tipCount");

					out.add(item);
				}
			}
		} catch(JSONException e){
			return null;
		} catch (ClassCastException e){
			return null;
		}
		return out;
	}
}
