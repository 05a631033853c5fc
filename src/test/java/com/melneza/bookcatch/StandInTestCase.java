package com.melneza.bookcatch;

import com.jie.book.noverls.utils.BondHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

/**
 * Does the host app's part for a test: hands BondHelper the application Context and starts the
 * stand-in server with its data set as it ships. The database is closed after each test.
 */
@RunWith(StandInRunner.class)
public abstract class StandInTestCase {

    protected StandInServer server;

    @Before
    public void startHost() throws Exception {
        BondHelper.init(RuntimeEnvironment.getApplication());
        server = StandInServer.shared();
        server.reset();
    }

    @After
    public void closeDatabase() {
        BookCatcher.closeDatabase();
    }
}
