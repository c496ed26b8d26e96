/*
 * Robolectric tests of DBHelper's rules for download rows in the CONTENT table and for bookmarks.
 * The content and bookmark helpers build the beans as the app would fill them. The ids helper
 * reduces a list to its ids, so the order in which rows come back can be compared.
 */
package com.obrolix.magazinecentral;

import com.obrolix.magazinecentral.beans.Content;
import com.obrolix.magazinecentral.beans.viewissue.Bookmark;
import com.obrolix.magazinecentral.constants.Constants.ContentState;
import com.obrolix.magazinecentral.database.DBHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * DBHelper's rules for downloaded issues and bookmarks.
 */
@RunWith(RobolectricTestRunner.class)
public class DBHelperTest {

    /**
     * JUnit makes a new instance of the class for each test, so each test gets its own DBHelper on
     * the test application.
     */
    private final DBHelper db = new DBHelper(RuntimeEnvironment.getApplication());

    /**
     * A content row is kept once: inserting it again leaves its state and saved page. Anything
     * not downloaded is pending. The start page is -1 until saved, 0 for an unknown issue. The
     * library lists newest first, with quotes in descriptions as given.
     */
    @Test
    public void contentKeptOncePendingVersusDownloadedAndStartPage() {
        db.insertContent(content("3024", "2024-12-03", ContentState.ContentStateDownloading));
        db.insertContent(content("3025", "2025-01-03", ContentState.ContentStateDownloading));
        // A row whose start page was never saved gives -1, while an id with no row gives 0.
        assertEquals(-1, db.getStatePageIndex("3025"));
        assertEquals(0, db.getStatePageIndex("9999"));
        // Inserting 3025 again, now with state None, keeps the saved page 4 and, as checked below,
        // the Downloading state.
        db.updateStartPageIndex("3025", 4);
        db.insertContent(content("3025", "2025-01-03", ContentState.ContentStateNone));
        assertEquals(4, db.getStatePageIndex("3025"));
        // Both rows are pending, since neither is downloaded yet: 3024 first, then 3025.
        assertEquals(Arrays.asList("3024", "3025"), ids(db.getPendingDownloads()));
        assertEquals(ContentState.ContentStateDownloading, db.getPendingDownloads().get(1).getContentState());

        // Marking 3024 downloaded moves it out of the pending list and into the completed ids.
        db.updateContentDownloadStatus("3024", ContentState.ContentStateDownloaded);
        assertEquals(Arrays.asList("3025"), ids(db.getPendingDownloads()));
        assertEquals(Arrays.asList("3024"), db.getDownloadCompletedContentIds());
        List<Content> library = db.getLibrary();
        // The library holds pending and downloaded rows alike; 3025, published later, comes first.
        assertEquals(Arrays.asList("3025", "3024"), ids(library));
        // The apostrophe comes back unchanged, although a SQL string literal would need it
        // escaped.
        assertEquals("The harbour's week", library.get(0).getDescription());
    }

    /**
     * One bookmark per page of an issue (a second add fails), listed newest first.
     */
    @Test
    public void bookmarksUniquePerPageNewestFirst() {
        assertTrue(db.addBookmark(bookmark("3025", 2)));
        assertTrue(db.addBookmark(bookmark("3025", 5)));
        // The same issue and page a second time is refused, while page 2 of another issue is
        // accepted: the rule is one bookmark per issue and page.
        assertFalse(db.addBookmark(bookmark("3025", 2)));
        assertTrue(db.addBookmark(bookmark("4004", 2)));
        List<Bookmark> bookmarks = db.getAllBookmarks("3025");
        assertEquals(2, bookmarks.size());
        // Page 5, added after page 2, is listed first.
        assertEquals(5, bookmarks.get(0).getPageIndex());
        assertEquals(2, bookmarks.get(1).getPageIndex());
    }

    private static Content content(String id, String publishedOn, ContentState state) {
        Content content = new Content();
        content.setId(id);
        content.setName("Issue " + id);
        content.setPublisherId("12");
        content.setProductName("Harbor Weekly");
        content.setDescription("The harbour's week");
        content.setPublishedOn(publishedOn);
        content.setWebUrl("content.issue-host.example");
        content.setContentState(state);
        return content;
    }

    private static Bookmark bookmark(String contentId, int pageIndex) {
        Bookmark bookmark = new Bookmark();
        bookmark.setContentId(contentId);
        bookmark.setPageIndex(pageIndex);
        // The page name is the index plus one; for example, index 2 gives "3".
        bookmark.setPageName(String.valueOf(pageIndex + 1));
        return bookmark;
    }

    private static List<String> ids(List<Content> contents) {
        List<String> ids = new ArrayList<>();
        for (Content content : contents) {
            ids.add(content.getId());
        }
        return ids;
    }
}
