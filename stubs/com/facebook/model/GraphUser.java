// Stand-in for the Facebook SDK's GraphUser (not rebuilt here): the signed-in Facebook user that a test
// or the start sets with Session.setSignIn, handed to the app's Request.GraphUserCallback.
package com.facebook.model;

import java.io.Serializable;

public class GraphUser implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String id;
    private final String name;

    public GraphUser(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
