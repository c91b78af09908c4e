/*
 * Holds one playlist entry: id, content uri, artist, album, title and duration. The player reads
 * these fields directly. Java serialization writes the fields by default and then the uri as a
 * string, and reading parses that string back into a Uri in the same order.
 */
package com.meldavan.mafon.system.media;

import android.net.Uri;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class Track implements Serializable {
    public Track(){}
    public Track(long id, Uri uri, String artist, String album, String title, long duration) {
        this.id=id;
        this.uri=uri;
        this.artist=artist;
        this.album=album;
        this.title=title;
        this.duration=duration;
    }
    
    public long getDuration(){return duration;}
    
    
    // Uri is not Serializable, so the uri is written as its string form.
    transient Uri uri;
    String artist;
    String album;
    String title;
    long id;
    long duration;
    
    public long getId() {
        return id;
    }
    
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        out.writeObject(uri == null ? null : uri.toString());
    }
    
    /**
     * A null string becomes a null uri, matching the null that writeObject writes for a missing
     * uri.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        String s = (String) in.readObject();
        uri = s == null ? null : Uri.parse(s);
    }
}
