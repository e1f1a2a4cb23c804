/* Stand-in for Google Play services' task failure listener (the services library cannot be had). */
package com.google.android.gms.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}
