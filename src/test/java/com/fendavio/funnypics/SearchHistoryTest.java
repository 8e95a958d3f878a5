/*
 * Robolectric tests of SearchHistory's two recent-query lists, one for user queries and one for
 * tag queries, stored through the application context. They check newest-first order, removal of
 * repeats, a five-entry cap, case-insensitive matching, and that clearHistory empties both lists.
 */
package com.fendavio.funnypics;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SearchHistoryTest {

  private final Context context = RuntimeEnvironment.getApplication();

  @Test
  public void keepsTheFiveMostRecentQueriesNewestFirstWithoutRepeats() {
    // Seven saves with c repeated: the repeat moves c to the front instead of adding a second
    // copy, and the cap of five drops the oldest entry, a, leaving f, c, e, d, b.
    for (String q : new String[] {"a", "b", "c", "d", "e", "c", "f"}) {
      SearchHistory.saveRecentUserQuery(context, q);
    }
    assertEquals(Arrays.asList("f", "c", "e", "d", "b"), SearchHistory.getUserHistoryMatches(context, ""));
    // Saving only user queries leaves the tag list empty.
    assertEquals(Arrays.asList(), SearchHistory.getTagsHistoryMatches(context, ""));
  }

  @Test
  public void matchesIgnoreCaseAndClearEmptiesBothLists() {
    SearchHistory.saveRecentTagsQuery(context, "Cats");
    SearchHistory.saveRecentTagsQuery(context, "dogs");
    SearchHistory.saveRecentUserQuery(context, "CatLover");
    // Matching ignores case in both directions: a lower-case stored entry and a mixed-case query
    // both match.
    assertEquals(Arrays.asList("Cats"), SearchHistory.getTagsHistoryMatches(context, "cAT"));
    assertEquals(Arrays.asList("CatLover"), SearchHistory.getUserHistoryMatches(context, "cat"));
    SearchHistory.clearHistory(context);
    assertEquals(Arrays.asList(), SearchHistory.getTagsHistoryMatches(context, "cat"));
    assertEquals(Arrays.asList(), SearchHistory.getUserHistoryMatches(context, "cat"));
  }
}
