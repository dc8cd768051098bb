/*
 * Receives the authenticate response; projects and tags start as empty lists rather than null.
 */
package de.cyritix.client.system.service;

import java.util.ArrayList;
import java.util.List;

public class User {
    
    public String id = null;
    public String username = null;
    public String authtoken = null;
    public List<String> projects = new ArrayList<String>();
    public List<String> tags = new ArrayList<String>();
    
}
