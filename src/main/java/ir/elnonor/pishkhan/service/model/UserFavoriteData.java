/*
 * Holds a user's favorite value plus a shared constant for it.
 */
package ir.elnonor.pishkhan.service.model;

public class UserFavoriteData {
    public static final int IN_PROGRESS_FAVORITE = -13;

    public int favorite;
}
