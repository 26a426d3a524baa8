// Stand-in for Firebase Realtime Database's error (not served): the in-memory tree never fails a read.
package com.google.firebase.database;

public class DatabaseError {
}
