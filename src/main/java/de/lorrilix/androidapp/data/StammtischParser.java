/*
 * Builds Stammtisch objects from server JSON: parseStammtische walks a top-level array and passes
 * each element to parseStammtisch, which copies the meetup fields and its members. Unlike Parser,
 * JSON errors never yield null here; they leave an empty or partly filled result.
 */
package de.lorrilix.androidapp.data;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Custom JSON parser for Stammtische.
 */
public class StammtischParser {

    public static ArrayList<Stammtisch> parseStammtische(String JSON) {
        ArrayList<Stammtisch> stammtischList = new ArrayList<>();

        try {
            Object json = new JSONTokener(JSON).nextValue();
            // A top-level value that is not an array throws ClassCastException, which is not
            // caught here.
            JSONArray jArray = (JSONArray) json;
            if (jArray != null) {
                for (int i = 0; i < jArray.length(); i++) {
                    JSONObject jObject = (JSONObject) jArray.get(i);
                    stammtischList.add(parseStammtisch(jObject));
                }
            }
        } catch (JSONException e) {
            // The list is still returned, and it is empty when the text itself cannot be
            // tokenized.
            e.printStackTrace();
        }

        return stammtischList;
    }

    /**
     * Never returns null, because the object exists before any call can throw. A missing id or
     * members array, or a member without member_id, ends parsing in the catch, and fields not yet
     * reached keep their Java defaults.
     */
    public static Stammtisch parseStammtisch(JSONObject stammtischObject) {
        Stammtisch stammtisch = null;
        try {
            stammtisch = new Stammtisch();
            stammtisch.id = stammtischObject.getInt("id");
            stammtisch.founder = stammtischObject.optString("founder");
            stammtisch.name = stammtischObject.optString("name");
            stammtisch.location = stammtischObject.optString("location");
            // Absent coordinates become NaN through optDouble, and absent ints become 0.
            stammtisch.latitude = stammtischObject.optDouble("latitude");
            stammtisch.longitude = stammtischObject.optDouble("longitude");
            stammtisch.frequency = stammtischObject.optString("frequency");
            stammtisch.distance = stammtischObject.optInt("distance");
            stammtisch.weekday = stammtischObject.optInt("weekday");
            stammtisch.time = stammtischObject.optString("time");
            stammtisch.nextMeeting = stammtischObject.optString("next_meeting");
            stammtisch.info = stammtischObject.optString("info");

            JSONArray membersArray = stammtischObject.getJSONArray("members");
            for (int j = 0; j < membersArray.length(); j++) {
                JSONObject memberObject = (JSONObject) membersArray.get(j);
                StammtischMember member = new StammtischMember();
                member.memberId = memberObject.getInt("member_id");
                member.name = memberObject.optString("name");
                member.joined = memberObject.optLong("joined");
                stammtisch.members.add(member);
            }
        } catch (JSONException e) {
            // the Stammtisch is returned with whatever was parsed so far
        }
        return stammtisch;
    }
}
