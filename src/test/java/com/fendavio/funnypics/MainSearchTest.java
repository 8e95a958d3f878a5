/*
 * Tests the search screen, where the pager's tab 0 lists tags, trending ones before any query, and
 * tab 1 lists users, recent user searches before any query. setUp resets, signs in "dave", clears
 * the app cookies and uploads one item tagged "dogs". Results arrive asynchronously, so checks
 * poll with TestSupport.waitUntil. pickTag carries a search result back into MainActivity and
 * checks that the feed reloads filtered.
 */
package com.fendavio.funnypics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.fendavio.funnypics.apihelper.HttpCookieAuthenticationHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainSearchTest {
    /**
     * Expected order of the trending tags; pickTag positions index into it, 0 being "all" and 2
     * being "dogs".
     */
    private static final List<String> TRENDING = Arrays.asList("all", "funny", "dogs", "cats", "dance", "fail", "nature");

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        String cookie = TestSupport.signIn("dave", "dave1234");
        HttpCookieAuthenticationHelper.msCookieManager.getCookieStore().removeAll();
        // With the seeded "Dog surprise" this makes two items tagged dogs, which the tag-filter
        // test expects.
        TestSupport.http("POST", "upload_webcall_via_url", "{\"ContentLink\":\"" + TestSupport.BASE
                + "media/dog.png\",\"Title\":\"Puppy\",\"Tags\":[\"dogs\"]}", cookie);
    }

    @Test
    public void openShowsTrendingTagsAndRecentUserSearches() throws Exception {
        SearchHistory.saveRecentUserQuery(RuntimeEnvironment.getApplication(), "carol");
        // Saved after "carol", so it is listed first: recent searches show newest first.
        SearchHistory.saveRecentUserQuery(RuntimeEnvironment.getApplication(), "bob");
        SearchActivity s = open(new Intent());
        assertEquals(Arrays.asList("bob", "carol"), items(s, 1));
    }

    @Test
    public void searchShowsMatchesAndAnEmptyQueryShowsTrendingAgain() throws Exception {
        SearchActivity s = open(new Intent());
        EditText field = s.findViewById(R.id.search_field);
        field.setText("ca");
        // Sends the keyboard search action, the same path as pressing search on the soft keyboard.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // "ca" matches the "cats" tag and the user "carol", each in its own tab.
        TestSupport.waitUntil(() -> items(s, 0).equals(Arrays.asList("cats")) && items(s, 1).equals(Arrays.asList("carol")));
        // The clear button empties the field; searching with the empty query brings back trending
        // tags and leaves the user tab empty, since no user was picked in this test.
        s.findViewById(R.id.search_x).performClick();
        assertEquals("", field.getText().toString());
        s.findViewById(R.id.search_icon).performClick();
        TestSupport.waitUntil(() -> items(s, 0).equals(TRENDING) && items(s, 1).isEmpty());
    }

    @Test
    public void failedSearchOrTrendingRequestShowsTheErrorDialog() throws Exception {
        SearchActivity s = open(new Intent());
        TestSupport.fail("search_users", 500);
        ((EditText) s.findViewById(R.id.search_field)).setText("bo");
        s.findViewById(R.id.search_icon).performClick();
        Dialog users = TestSupport.errorDialog(s, null);
        TestSupport.fail("search_tags_trending", 0);
        // A fresh activity is built because trending tags are requested when the screen opens; the
        // earlier users dialog is passed along to errorDialog.
        TestSupport.errorDialog(Robolectric.buildActivity(SearchActivity.class).setup().get(), users);
    }

    @Test
    public void pickingATagFiltersTheFeedAndAllUnfiltersIt() throws Exception {
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainScreenTest.awaitLoad(m);
        List<String> all = MainScreenTest.cachedTitles(m);
        pickTag(m, 2);
        // The toolbar shows the chosen tag in upper case.
        assertEquals("DOGS", ((TextView) m.findViewById(R.id.searchTermToolbarTextView)).getText().toString());
        assertEquals(Arrays.asList("Dog surprise", "Puppy"), MainScreenTest.cachedTitles(m));
        pickTag(m, 0);
        assertEquals("ALL", ((TextView) m.findViewById(R.id.searchTermToolbarTextView)).getText().toString());
        // Picking "all" must restore exactly the list cached before filtering.
        assertEquals(all, MainScreenTest.cachedTitles(m));
    }

    /** Opens search from the main screen, picks the tag at position and waits for the feed. */
    private static void pickTag(MainActivity m, int position) throws Exception {
        m.findViewById(R.id.searchToolbarButton).performClick();
        // The search button must start SearchActivity for a result with the tag-content request
        // code.
        ShadowActivity.IntentForResult started = shadowOf(m).getNextStartedActivityForResult();
        assertEquals(MainActivity.SEARCH_TAGCONTENT_REQUEST, started.requestCode);
        SearchActivity s = open(started.intent);
        list(s, 0).performItemClick(null, position, position);
        assertTrue(s.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(s).getResultCode());
        // Hands the search screen's result back to MainActivity, as the framework would when it
        // finishes, and the feed reload then has to be awaited.
        shadowOf(m).receiveResult(started.intent, shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
        MainScreenTest.awaitLoad(m);
    }

    @Test
    public void pickingAUserOpensTheProfileAndIsRemembered() throws Exception {
        SearchActivity s = open(new Intent());
        EditText field = s.findViewById(R.id.search_field);
        // Upper-case input still finds "bob", so the user match is case-insensitive.
        field.setText("BO");
        s.findViewById(R.id.search_icon).performClick();
        TestSupport.waitUntil(() -> items(s, 1).equals(Arrays.asList("bob")));
        list(s, 1).performItemClick(null, 0, 0);
        Intent profile = shadowOf(s).getNextStartedActivity();
        assertEquals(UserProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals("bob", profile.getStringExtra(MainActivity.EXTRA_MESSAGE));
        // A newly opened search screen lists "bob" among recent users, showing the pick was
        // stored.
        assertEquals(Arrays.asList("bob"), items(open(new Intent()), 1));
    }

    /** Opens the search screen and waits for the trending tags. */
    private static SearchActivity open(Intent intent) throws Exception {
        SearchActivity s = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
        // Returns only after trending tags are shown, so the tab fragments and their lists exist
        // for the caller.
        TestSupport.waitUntil(() -> items(s, 0).equals(TRENDING));
        return s;
    }

    private static ListView list(SearchActivity s, int tab) {
        ViewPager pager = s.findViewById(R.id.searchTabViewPager);
        // The adapter's getItem gives the tab's fragment, and its view holds that tab's list.
        return ((SearchListViewPagerAdapter) pager.getAdapter()).getItem(tab).getView().findViewById(R.id.searchListView);
    }

    private static List<String> items(SearchActivity s, int tab) {
        ListAdapter adapter = list(s, tab).getAdapter();
        List<String> items = new ArrayList<>();
        // Adapter items are the shown strings, so the cast holds for both tabs.
        for (int i = 0; i < adapter.getCount(); i++) items.add((String) adapter.getItem(i));
        return items;
    }
}
