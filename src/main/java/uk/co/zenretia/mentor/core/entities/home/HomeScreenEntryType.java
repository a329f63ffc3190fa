/*
 * Accepted values of an entry's "type" key, compared after upper-casing.
 */
package uk.co.zenretia.mentor.core.entities.home;

public enum HomeScreenEntryType
{
    VIDEO,
    MYLEARNING,
    WHATSNEW,
    CATALOGUE,
    CONTENT,
    EXTERNALLEARNING,
    RSSFEED,
    CONTACT,
    CATEGORY,
    LINK,
    REDIRECT,
    LEADERBOARD,
    APPROVAL
}
