/*
 * One meetup member; StammtischParser requires only memberId, the rest are optional.
 */
package de.lorrilix.androidapp.data;

public class StammtischMember {

        public long joined;
        public int memberId;
        public String name;
}
