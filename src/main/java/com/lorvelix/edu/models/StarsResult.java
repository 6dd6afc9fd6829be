/*
 * Message with an action and a Stars body holding a total and an added star count for one jid;
 * field names equal the keys.
 */
package com.lorvelix.edu.models;

/**
 * {"action": "add_star","body":{"total_count":23,"star_count":3,"jid":"student@chat.example"}}
 */

public class StarsResult {


    /**
     * action : add_star
     * body : {"total_count":23,"star_count":3,"jid":"student@chat.example"}
     */

    public String action;
    public Stars body;

    public class Stars {
        public int total_count;
        public int star_count;
        public String jid;
    }
}
