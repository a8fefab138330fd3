/*
 * Imitates a Google+ profile as a concrete class whose toString gives its JSON; a null image URL
 * leaves the image object without a url key, since org.json's put removes a key given null.
 */
package com.google.android.gms.plus.model.people;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for a Google+ profile from Google Play services: a person or a page, with an id, a
 * display name and an image. toString() gives the profile as JSON.
 */
public class Person {

    public static final class ObjectType {
        public static final int PERSON = 0;
        public static final int PAGE = 1;
    }

    public static final class Image {
        private final String url;

        Image(String url) {
            this.url = url;
        }

        public String getUrl() {
            return url;
        }
    }

    private final String id;
    private final String displayName;
    private final int objectType;
    private final Image image;

    public Person(String id, String displayName, int objectType, String imageUrl) {
        this.id = id;
        this.displayName = displayName;
        this.objectType = objectType;
        this.image = new Image(imageUrl);
    }

    public String getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public int getObjectType() {
        return objectType;
    }

    public Image getImage() {
        return image;
    }

    @Override
    public String toString() {
        try {
            return new JSONObject()
                    .put("kind", "plus#person")
                    .put("id", id)
                    .put("displayName", displayName)
                    .put("objectType", objectType == ObjectType.PAGE ? "page" : "person")
                    .put("image", new JSONObject().put("url", image.getUrl()))
                    .toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
