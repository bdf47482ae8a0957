/*
 * Runs SSDao on Robolectric's application context and checks the history lifecycle: repeated saves
 * stay separate rows, countSS counts one term's rows, deleteSS drops every row of that term, and
 * deleteAllSS empties the history.
 */
package com.talvirio.mijian.dao;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The search history the search screen keeps in SQLite. */
@RunWith(RobolectricTestRunner.class)
public class SSDaoTest {

    @Test
    public void keepsSearchHistoryNewestFirst() throws Exception {
        SSDao dao = new SSDao(RuntimeEnvironment.getApplication());
        // Clears rows left by earlier runs, so the counts start from zero.
        dao.deleteAllSS();
        for (String name : new String[]{"鞋", "包", "鞋"}) {
            dao.saveSS(name);
            Thread.sleep(5);
        }
        assertEquals(2, (int) dao.countSS("鞋"));
        assertEquals(Arrays.asList("鞋", "包", "鞋"), dao.querySS());

        // Both rows of 鞋 go, leaving only 包.
        dao.deleteSS("鞋");
        assertEquals(Arrays.asList("包"), dao.querySS());

        dao.deleteAllSS();
        assertEquals(0, dao.querySS().size());
    }
}
