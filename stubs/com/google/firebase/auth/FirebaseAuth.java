// Stand-in for Firebase Authentication (not served): no sign-in service. The signed-in uid is the
// setting "firebase.uid" (a system property); its phone number comes from that user's record.
package com.google.firebase.auth;

import com.google.firebase.database.FirebaseDatabase;

import java.util.Map;

public class FirebaseAuth {

    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    /** The signed-in user, or null when the setting names nobody. */
    public FirebaseUser getCurrentUser() {
        String uid = System.getProperty("firebase.uid", "Ann7uQz2signedIn");
        if (uid.isEmpty()) {
            return null;
        }
        Object record = FirebaseDatabase.getInstance().getReference("users").child(uid).value();
        Object phone = record instanceof Map ? ((Map<?, ?>) record).get("phone") : null;
        return new FirebaseUser(uid, phone == null ? null : phone.toString());
    }
}
