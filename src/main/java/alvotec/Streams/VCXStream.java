/*
 * Holds a stream's attributes, fixed at construction, and its server id, which stays null until
 * setId runs, as after a publish answer.
 */
package alvotec.Streams;

import org.json.JSONObject;

/**
 * One stream of the room: the id that the server gave it and the attributes it was published with.
 */
public class VCXStream {
    private String id;
    private JSONObject attributes;

    public VCXStream(JSONObject attributes) {
        this.attributes = attributes;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public JSONObject getAttributes() {
        return attributes;
    }
}
