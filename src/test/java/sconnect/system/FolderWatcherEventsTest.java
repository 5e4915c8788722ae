package sconnect.system;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FolderWatcherEventsTest {

    @Test
    void reportsFileAddedRenamedAndRemoved(@TempDir Path dir) throws Exception {
        BlockingQueue<ChangedFile> changes = new LinkedBlockingQueue<ChangedFile>();
        FolderWatcher watcher = FolderWatcher.create((sender, changedFile) -> changes.add(changedFile));
        assertTrue(watcher.start(dir.toString()));
        try {
            Path added = Files.createFile(dir.resolve("a.txt"));
            ChangedFile change = next(changes);
            assertEquals(FolderWatcher.Action.FILE_ACTION_ADDED, change.getAction());
            assertEquals(added.toString(), change.getFilePath());

            Path renamed = Files.move(added, dir.resolve("b.txt"));
            change = next(changes);
            assertEquals(FolderWatcher.Action.FILE_ACTION_RENAMED_MODIFIED, change.getAction());
            assertEquals(added.toString(), change.getOldFilePath());
            assertEquals(renamed.toString(), change.getFilePath());

            Files.delete(renamed);
            change = next(changes);
            assertEquals(FolderWatcher.Action.FILE_ACTION_REMOVED, change.getAction());
            assertEquals(renamed.toString(), change.getFilePath());
        } finally {
            watcher.stop();
        }
    }

    private static ChangedFile next(BlockingQueue<ChangedFile> changes) throws InterruptedException {
        ChangedFile change = changes.poll(10, TimeUnit.SECONDS);
        assertNotNull(change, "no change reported");
        return change;
    }
}
