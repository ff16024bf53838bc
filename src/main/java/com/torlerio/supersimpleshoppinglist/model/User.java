/*
 * Carries a signed-in user's name and encoded email to the database through toMap, with an
 * optional timestamp map alongside.
 */
package com.torlerio.supersimpleshoppinglist.model;

import java.util.HashMap;
import java.util.Map;

/**
 * A signed-in user as the database keeps it; email is the encoded one (dots as commas).
 */
public class User {
    private String name;
    private String email;
    private Map<String, Object> timestamp;

    public User() {
    }

    public User(String name, String email) {
        this.name = name;
        this.email = email;
    }

    public User(String name, String email, Map<String, Object> timestamp) {
        this(name, email);
        this.timestamp = timestamp;
    }

    public Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<>();
        map.put("name", name);
        map.put("email", email);
        // A null timestamp is left out of the map rather than written as null, so a User built
        // with the two-argument constructor maps to just the keys name and email.
        if (timestamp != null) map.put("timestamp", timestamp);
        return map;
    }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getEmail() { return email; }
    public void setEmail(String email) { this.email = email; }
    public Map<String, Object> getTimestamp() { return timestamp; }
    public void setTimestamp(Map<String, Object> timestamp) { this.timestamp = timestamp; }
}
