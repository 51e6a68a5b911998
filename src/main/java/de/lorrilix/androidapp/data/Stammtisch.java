/*
 * Plain model of one meetup, filled by StammtischParser; members starts as an empty list so the
 * parser can append to it without a null check.
 */
package de.lorrilix.androidapp.data;

import java.util.ArrayList;

/**
 * Model of a event / Stammtisch.
 */
public class Stammtisch {

    public int id;
    public String founder;
    public String location;
    public String name;
    public double latitude;
    public double longitude;
    public String frequency;
    public int distance;
    public String time;
    public String nextMeeting;
    public int weekday;
    public String info;
    public ArrayList<StammtischMember> members = new ArrayList<>();
}
