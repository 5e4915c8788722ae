/*
 * Checks that assignTranscoder takes only the first waiting job of the shared queue. That job ends
 * at status 100 with the error text left by a transcoder that can't run, while the second job
 * stays at -1.
 */
package pcloud.transcodequeue;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class MusicQueueAssignTest {

	@Test
	void assignsTheFirstWaitingJobAndKeepsItsErrorText() {
		System.setProperty("orbitshare.transcoder", "/nonexistent/transcoder");
		WorkQueue queue = WorkQueue.getInstance();
		queue.enqueueSource("mqa-first", "/music/first.mp3");
		queue.enqueueSource("mqa-second", "/music/second.mp3");

		queue.assignTranscoder();

		assertEquals(100, WorkQueue.getJob("mqa-first").status);
		assertEquals("cannot|execute|processor|", WorkQueue.getJob("mqa-first").errorMessage);
		assertEquals(-1, WorkQueue.getJob("mqa-second").status);
	}
}
