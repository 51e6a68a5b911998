/*
 * Tests Parser's static methods on answers fetched from the test server and on hand-written JSON.
 * The tip helper builds one complete tip object that a case can edit, so changing or dropping a
 * single key shows which fields the parser needs. Broken input is expected to give null rather
 * than an exception, while an unknown type gives an empty list.
 */
package de.lorrilix.androidapp.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import de.lorrilix.androidapp.AppTestBase;

/** Parser on the stand-in's answers and on JSON that breaks its contract. */
public class ParserTest extends AppTestBase {

    /** One tip as the server sends it; pairs replace or (value null) drop keys. */
    private static String tip(Object... pairs) throws Exception {
        // Besides the plain fields, this holds HTML entities in the names, date_added 90 and video
        // as the string '1', which the tests below check after conversion.
        JSONObject tip = new JSONObject("{id:7,categories_id:111,categories_name:'Kochen &amp; Backen',"
                + "sub_categories_name:'Fleisch &amp; Fisch',heading:'H',article:'A',articleHTML:'<p>A</p>',"
                + "image_count:0,image_filename:'',mark:4.5,votes:2,comments:3,date_added:90,author:'anna',"
                + "video:'1',videos:'',link:''}");
        for (int i = 0; i < pairs.length; i += 2) {
            // A null value removes the key and any other value replaces it. pairs must come as
            // key/value couples, because an odd count would index past the end.
            if (pairs[i + 1] == null) tip.remove((String) pairs[i]);
            else tip.put((String) pairs[i], pairs[i + 1]);
        }
        return tip.toString();
    }

    @Test
    public void tileItems_readBothAnswerShapes() throws Exception {
        // The null String[] cast makes the varargs form null, so call sends a GET.
        String answer = call("0/AllTips", null, null, (String[]) null);
        JSONArray sent = new JSONObject(answer).getJSONArray("Tips");
        List<TileItem> page = Parser.parseTileItems(answer, Parser.TYPE_AS_ARRAY_IN_OBJECT);
        assertEquals(sent.length(), page.size());
        // Comparing the count and the last id shows that the whole page was read in the order it
        // was sent.
        assertEquals(sent.getJSONObject(sent.length() - 1).getInt("id"), page.get(page.size() - 1).tip_id);

        TileItem item = Parser.parseTileItems("[" + tip() + "]", Parser.TYPE_AS_ARRAY).get(0);
        // HTML entities are decoded into plain characters.
        assertEquals("Kochen & Backen", item.categories_name);
        assertEquals("Fleisch & Fisch", item.sub_categories_name);
        // date_added 90 comes back multiplied by 1000.
        assertEquals(90000L, item.date_added);
        // The string '1' reads as 1, while 'true' in the last check reads as 0.
        assertEquals(1, item.video);
        // A missing already_voted key defaults to 0.
        assertEquals(0, item.already_voted);
        assertEquals(0, Parser.parseTileItems("[" + tip("video", "true") + "]", Parser.TYPE_AS_ARRAY).get(0).video);
    }

    @Test
    public void tileItems_brokenAnswersGiveNull() throws Exception {
        assertNull(Parser.parseTileItems("", Parser.TYPE_AS_ARRAY_IN_OBJECT));
        assertNull(Parser.parseTileItems("{\"error\":\"unknown endpoint\"}", Parser.TYPE_AS_ARRAY));
        // Asking for the other answer shape gives null in both directions.
        assertNull(Parser.parseTileItems("[" + tip() + "]", Parser.TYPE_AS_ARRAY_IN_OBJECT));
        // Even an object holding only a Tips array gives null with this type, unlike the server's
        // answer in the test above.
        assertNull(Parser.parseTileItems("{\"Tips\":[" + tip() + "]}", Parser.TYPE_AS_ARRAY_IN_OBJECT));
        // One entry without video makes the whole list null rather than being skipped.
        assertNull(Parser.parseTileItems("[" + tip() + "," + tip("id", 8, "video", null) + "]", Parser.TYPE_AS_ARRAY));
        // An unknown type constant gives an empty list instead of null.
        assertTrue(Parser.parseTileItems("[" + tip() + "]", 3).isEmpty());
    }

    @Test
    public void categoryTree_flattensThreeLevelsInOrder() throws Exception {
        // The tree comes back flattened depth-first: each category, then each of its subcategories
        // directly followed by their sub-subcategories.
        List<CategoryParent> tree = Parser.parseIntoCategoryParent(call("CategoryListVerbose", null, null, (String[]) null));
        List<String> first = new ArrayList<>();
        for (CategoryParent entry : tree.subList(0, 10)) {
            first.add(entry.type + ":" + (entry instanceof CategoryItem ? ((CategoryItem) entry).categories_id
                    : ((SubCategoryItem) entry).sub_categories_id));
        }
        String c = CategoryParent.CATEGORY + ":", s = CategoryParent.SUB_CATEGORY + ":", ss = CategoryParent.SUB_SUB_CATEGORY + ":";
        // The expected first ten entries: category 1, sub 110 with 111–113, sub 120 with 121–122,
        // sub 130 with none, then category 6.
        assertEquals(List.of(c + 1, s + 110, ss + 111, ss + 112, ss + 113, s + 120, ss + 121, ss + 122, s + 130, c + 6), first);

        String sub = "{categories_name:'K',sub_categories_id:110,sub_categories_name:'Kochen',parent_id:0,num_tips:0";
        // The nested sub-subcategory stays inside its parent, so this list holds only the one
        // subcategory.
        List<SubCategoryItem> kept = Parser.parseSubCategoryItems("[" + sub + ",sub_sub_categories:[{sub_categories_id:111}]}]");
        assertEquals(1, kept.size());
        // A list whose first entry lacks sub_sub_categories and whose second has only an id gives
        // null.
        assertNull(Parser.parseSubCategoryItems("[" + sub + "},{sub_categories_id:111}]"));
        assertNull(Parser.parseCategoryItems("[{categories_id:1,categories_name:'K',subcategories:1,articles:2}]"));
    }

    @Test
    public void comments_votedOnlyForOne_brokenGivesNull() throws Exception {
        String comment = "{comments_id:5,articles_id:7,heading:'H',comment:'C',author:'bert',date_added:2,member_id:2,votes:0";
        // Only already_voted 1 becomes true; 2 or a missing key become false.
        List<CommentItem> comments = Parser.parseCommentItems(
                "[" + comment + ",already_voted:1}," + comment + ",already_voted:2}," + comment + "}]");
        assertTrue(comments.get(0).already_voted);
        assertFalse(comments.get(1).already_voted);
        assertFalse(comments.get(2).already_voted);
        assertEquals(2000L, comments.get(0).date_added);
        // An incomplete comment or a non-array answer gives null.
        assertNull(Parser.parseCommentItems("[{comments_id:5}]"));
        assertNull(Parser.parseCommentItems("{\"error\":\"x\"}"));
    }

    @Test
    public void favouriteLists_readOrNull() throws Exception {
        List<FavListItem> lists = Parser.parseFavListItems("[{id:3,name:'Küche',tipCount:4}]");
        assertEquals("Küche", lists.get(0).name);
        // The server's tipCount field becomes count, and the non-ASCII name is kept as sent.
        assertEquals(4, lists.get(0).count);
        // Without tipCount the list is rejected.
        assertNull(Parser.parseFavListItems("[{id:3,name:'Küche'}]"));
        assertNull(Parser.parseFavListItems(""));
    }
}
