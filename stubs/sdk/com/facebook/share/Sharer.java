// Stand-in for the Facebook SDK's Sharer, which cannot be had here.
package com.facebook.share;

public interface Sharer {
    class Result {
    }
}
