/*
 * Drives IseHelper's static start, stop and cancel calls and polls getStatus with a request id.
 * The codes checked are 1 while listening, 3 once a result is ready, 2 after a cancel, and 5 on an
 * error. Code 4 comes back for an id other than the latest one started, and also when no evaluator
 * exists. The result and error texts are read back as strings.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class IseHelperTest extends AppTestCase {

    @Test
    public void evaluatesAWord() {
        IseHelper.startListen("apple", 7);
        idle();
        assertEquals(1, IseHelper.getStatus(7));
        IseHelper.stopListen();
        idle();
        assertEquals(3, IseHelper.getStatus(7));
        String result = IseHelper.getListenResult();
        assertTrue(result, result.contains("category=\"read_word\"") && result.contains("content=\"apple\""));
        // Asking with id 6 after a start with id 7 answers 4, so the status is kept for the latest
        // id and not for others.
        assertEquals(4, IseHelper.getStatus(6));
    }

    @Test
    public void statusRules() {
        assertEquals(4, IseHelper.getStatus(1));
        assertEquals("", IseHelper.getListenResult());
        assertEquals("", IseHelper.getErrorMsg());

        IseHelper.startListen("apple", 1);
        IseHelper.startListen("banana", 2);
        idle();
        // The second start replaced the first, so id 1 now answers 4 while id 2 listens.
        assertEquals(4, IseHelper.getStatus(1));
        assertEquals(1, IseHelper.getStatus(2));
        IseHelper.cancelListen();
        idle();
        assertEquals(2, IseHelper.getStatus(2));
        IseHelper.stopListen();
        idle();
        // A stop after a cancel leaves status 2, and the result text stays empty.
        assertEquals(2, IseHelper.getStatus(2));
        assertEquals("", IseHelper.getListenResult());
    }

    @Test
    public void aPollFromTheGameRightAfterItsStartWaits() throws Exception {
        Thread game = new Thread(() -> IseHelper.startListen("apple", 8));
        game.start();
        game.join();
        // A start made from another thread already reads 1 once that thread has ended, before the
        // looper is idled.
        assertEquals(1, IseHelper.getStatus(8));
        idle();
        assertEquals(1, IseHelper.getStatus(8));
    }

    @Test
    public void anEvaluatorThatCouldNotBeCreated() {
        // A bare IseHelper put into sInstance has no evaluator, so stop and cancel do nothing and
        // a later start ends at 4.
        IseHelper.sInstance = new IseHelper();
        IseHelper.stopListen();
        IseHelper.cancelListen();
        IseHelper.startListen("apple", 9);
        idle();
        assertEquals(4, IseHelper.getStatus(9));
    }

    @Test
    public void anEmptyWordIsAnError() {
        IseHelper.startListen("", 3);
        idle();
        assertEquals(5, IseHelper.getStatus(3));
        assertEquals("no text to evaluate (10109)", IseHelper.getErrorMsg());
    }
}
