package com.solvanix.zenfie;

import static org.junit.Assert.assertEquals;

import com.solvanix.zenfie.activities.AppTabs;
import com.solvanix.zenfie.client.sql.CacheDataManager;

import org.junit.Test;

public class StartTest extends AppTest {

    /** J1: the start fetches the application info, caches the content and opens Infos. */
    @Test
    public void startOpensAppTabsOnInfosWithTheBackendsContentCached() throws Exception {
        AppTabs app = startApp();
        assertEquals(AppTabs.INFO_TAB, app.getCurrentSelectedTabIndex());
        assertEquals(3, CacheDataManager.getInstance().findAllPhases().size());
        assertEquals(2, CacheDataManager.getInstance().findAllGroups().size());
    }
}
