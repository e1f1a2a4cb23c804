/* Stand-in for Google Play services' task completion listener (the services library cannot be had). */
package com.google.android.gms.tasks;

public interface OnCompleteListener<T> {
    void onComplete(Task<T> task);
}
