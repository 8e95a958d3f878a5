package com.fendavio.funnypics;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

/**
 * A class to store previous user queries in the search box.
 */
public class SearchHistory {

  private static final String LOGTAG = "SearchHistory";
  private final static boolean DEBUG = false;
  private static final String PREF_FILE_SEARCH_HISTORY = "SearchHistory";
  private static final String PREF_KEY_TAGS_SEARCH_HISTORY = "tagsSearchHistory";
  private static final String PREF_KEY_USER_SEARCH_HISTORY = "userSearchHistory";

  private static final int USER_HISTORY_LIMIT = 5;
  private static final int TAGS_HISTORY_LIMIT = 5;

  // A linked list based Queue which limits how big it can become
  public static class LimitedQueue<E> extends LinkedList<E> {
    private int limit;
 
    public LimitedQueue(int limit) {
        this.limit = limit;
    }

    public LimitedQueue(int limit, Collection<? extends E> c) {
      // LinkedList(Collection) throws NullPointerException on a null collection. stringToList
      // returns null only for an empty stored string, which these save methods never write.
      super(c); this.limit = limit;
    }

    @Override
    public void addFirst(E item) {
        super.addFirst(item);
        while (size() > limit) {
            super.removeLast();
        }
    }
}
  
  /**
   * Save a recent user query into the search history
   * @param q Query
   */
  public static void saveRecentUserQuery(Context context, String q) {

    SharedPreferences sharedPref = context.getSharedPreferences(PREF_FILE_SEARCH_HISTORY, Context.MODE_PRIVATE);
    SearchHistory.LimitedQueue<String> recentQueue;

    // Create storage space if needed
    String profileHistoryStorage = sharedPref.getString(PREF_KEY_USER_SEARCH_HISTORY, null);
    if (profileHistoryStorage == null) {
      recentQueue = new SearchHistory.LimitedQueue<String>(USER_HISTORY_LIMIT);
    } else {
      recentQueue = new SearchHistory.LimitedQueue<String>(USER_HISTORY_LIMIT, stringToList(profileHistoryStorage));
      // Removing an existing copy makes a repeated query move to the front instead of appearing
      // twice. The match uses equals, so it is case-sensitive.
      if (recentQueue.contains(q))
        recentQueue.remove(q);
    }

    // Stored [a, b, c, d, e]: saving c gives [c, a, b, d, e], and saving f gives [f, a, b, c, d].
    recentQueue.addFirst(q);
    // The text is split back on commas with brackets stripped. A query containing ',', '[' or ']'
    // therefore comes back split or altered. commit writes synchronously on the calling thread.
    sharedPref.edit().putString(PREF_KEY_USER_SEARCH_HISTORY, recentQueue.toString()).commit();

  }

  /**
   * Save a recent tags query into the search history
   * @param q Query
   */
  public static void saveRecentTagsQuery(Context context, String q) {

    SharedPreferences sharedPref = context.getSharedPreferences(PREF_FILE_SEARCH_HISTORY, Context.MODE_PRIVATE);
    SearchHistory.LimitedQueue<String> recentQueue;

    // Create storage space if needed
    String tagsHistoryStorage = sharedPref.getString(PREF_KEY_TAGS_SEARCH_HISTORY, null);
    if (tagsHistoryStorage == null) {
      recentQueue = new SearchHistory.LimitedQueue<String>(TAGS_HISTORY_LIMIT);
    } else {
      recentQueue = new SearchHistory.LimitedQueue<String>(TAGS_HISTORY_LIMIT, stringToList(tagsHistoryStorage));
      if (recentQueue.contains(q))
        recentQueue.remove(q);
    }

    recentQueue.addFirst(q);
    sharedPref.edit().putString(PREF_KEY_TAGS_SEARCH_HISTORY, recentQueue.toString()).commit();

  }

  /**
   * Clear the search history, both tags and users.
   * @param context Context for retrieving and updating the history.
   */
  public static void clearHistory(Context context) {
    SharedPreferences sharedPref = context.getSharedPreferences(PREF_FILE_SEARCH_HISTORY, Context.MODE_PRIVATE);
    sharedPref.edit().remove(PREF_KEY_TAGS_SEARCH_HISTORY).remove(PREF_KEY_USER_SEARCH_HISTORY).commit();
  }
  
  /**
   * Retrieve all users matching the input and return an order by preference list
   * @param context Context
   * @param searchQuery partial query to match
   * @return List of user queries which match the searchQuery
   */
  public static List<String> getUserHistoryMatches(Context context, String searchQuery) {
    List<String> matches = new ArrayList<String>();
    
    SharedPreferences sharedPref = context.getSharedPreferences(PREF_FILE_SEARCH_HISTORY, Context.MODE_PRIVATE);
    String userHistoryStorage = sharedPref.getString(PREF_KEY_USER_SEARCH_HISTORY, null);
    if (userHistoryStorage == null) {
      return matches;
    }
    
    List<String> userHistoryQueue = stringToList(userHistoryStorage);
    
    // The stored order is kept, so matches come most recent first. Lower-casing with Locale.US
    // makes matching the same on every device locale. An empty searchQuery matches every entry,
    // and a null one throws.
    for (String q : userHistoryQueue) {
      if (q.toLowerCase(Locale.US).contains(searchQuery.toLowerCase(Locale.US))) {
        matches.add(q);
      }
    }
    
    return matches;
  }
  
  /**
   * Retrieve all tags matching the input and return an order by preference list
   * @param context Context
   * @param searchQuery partial query to match
   * @return List of tags queries which match the searchQuery
   */
  public static List<String> getTagsHistoryMatches(Context context, String searchQuery) {
    List<String> matches = new ArrayList<String>();
    
    SharedPreferences sharedPref = context.getSharedPreferences(PREF_FILE_SEARCH_HISTORY, Context.MODE_PRIVATE);
    String tagsHistoryStorage = sharedPref.getString(PREF_KEY_TAGS_SEARCH_HISTORY, null);
    if (tagsHistoryStorage == null) {
      return matches;
    }
    
    List<String> tagsHistoryQueue = stringToList(tagsHistoryStorage);
    
    for (String q : tagsHistoryQueue) {
      if (q.toLowerCase(Locale.US).contains(searchQuery.toLowerCase(Locale.US))) {
        matches.add(q);
      }
    }

    return matches;
  }
  
  // Utility functions for converting between String and User Storage
  private static List<String> stringToList(String searchHistory) {
    // Empty input gives null. "[]" gives a single empty string. "[a, b]" becomes "a,b" and then
    // [a, b].
    if(TextUtils.isEmpty(searchHistory)) {
      return null;
    } else {
      searchHistory = searchHistory.replace("[", "");
      searchHistory = searchHistory.replace("]", "");
      searchHistory = searchHistory.replace(", ", ","); // LinkedList.toString() separates elements with ", "
      // Arrays.asList is fixed-size, so callers either copy it or only read it.
      return Arrays.asList(searchHistory.split(","));
    }
  }
}
