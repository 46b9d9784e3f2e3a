/*
 * Declares an empty class with no fields or methods.
 */
package com.quabenix.albatha.gcm;

public class MyFirebaseInstanceIDService {
}
