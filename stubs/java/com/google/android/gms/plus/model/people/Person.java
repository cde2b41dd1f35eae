/* Stand-in for Google+ sign-in (not served here): a signed-in person (never produced by the stand-in). */
package com.google.android.gms.plus.model.people;

public interface Person {
    String getId();

    String getDisplayName();

    Name getName();

    Image getImage();

    interface Name {
        String getGivenName();

        String getFamilyName();
    }

    interface Image {
        boolean hasUrl();

        String getUrl();
    }
}
