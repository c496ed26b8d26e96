// Stands in for the Facebook SDK's Sharer (com.facebook.share): the type of a share's result.
package com.facebook.share;

public interface Sharer {

    /**
     * A completed share; the project reads nothing from it.
     */
    final class Result {
    }
}
