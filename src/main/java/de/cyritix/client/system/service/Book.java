/*
 * Holds one book's metadata and is the element type of the library list returned by CyriTixAPI; it
 * is Serializable, and its transient cover Drawable is left out of serialization and is null after
 * deserializing.
 */
package de.cyritix.client.system.service;

import android.graphics.drawable.Drawable;

import java.io.Serializable;
import java.util.Date;

public class Book implements Serializable {

    public static final int TYPE_LOCAL = 0;
    public static final int TYPE_DOWNLOADED = 1;
    
    public String id = null;
    public String author = null;
    public String publisher = null;
    public String path = null;
    public Date created = null;
    public Date changed = null;
    public String description = null;
    public String tags = null;
    public String coverimage = null;
    public int type = TYPE_LOCAL;

    public transient Drawable coverDrawable = null;
    
    public String name = null;
}
