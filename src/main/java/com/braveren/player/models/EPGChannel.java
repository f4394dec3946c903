/*
 * One live channel of the playlist, as the channel store returns it.
 */
package com.braveren.player.models;

public class EPGChannel {
    private final String name, category_id, category_name, stream_id;

    public EPGChannel(String name, String category_id, String category_name, String stream_id) {
        this.name = name; this.category_id = category_id; this.category_name = category_name; this.stream_id = stream_id;
    }

    public String getName() { return name; }
    public String getCategory_id() { return category_id; }
    public String getCategory_name() { return category_name; }
    public String getStream_id() { return stream_id; }
}
