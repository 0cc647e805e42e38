/*
 * Checks the path builders in FileUtils against the folders the SDK sets up on login, and checks
 * its 100 KiB large-file test.
 */
package chat.ccsdk.com.chat.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import chat.ccsdk.com.chat.ChatTestSupport;
import chat.ccsdk.com.chat.config.SessionManager;
import chat.ccsdk.com.chat.constants.AppPaths;

import java.io.File;
import java.io.RandomAccessFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileUtilsTest {

    /** Chat media go to the folder imInit sets up; saved media to the public folder. */
    @Test
    public void pathsFollowTheSdkFolders() {
        ChatTestSupport.loggedIn();
        String imageDir = SessionManager.getInstance().imageDir;
        // Init places the chat image folder at image under the support class's chat directory.
        assertEquals(new File(ChatTestSupport.chatDir(), "image").getPath(), imageDir);

        // New image paths sit directly in that folder. The .png name still yields a .jpg path,
        // while .gif is kept and an empty video extension gives .mp4.
        String image = FileUtils.createImageFilePath(FileUtils.getImageExtension("a.png"));
        assertEquals(imageDir, new File(image).getParent());
        assertTrue(image.endsWith(".jpg"));
        assertTrue(FileUtils.createVideoFilePath("").endsWith(".mp4"));
        assertTrue(FileUtils.createImageFilePath(".gif").endsWith(".gif"));

        // With true, the saved-media path is an .mp4 in AppPaths.mediaDir.
        String saved = FileUtils.createMediaPath(true);
        assertEquals(AppPaths.mediaDir, new File(saved).getParent());
        assertTrue(saved.endsWith(".mp4"));
        assertTrue(FileUtils.createImagePath().endsWith(".jpg"));
        assertEquals("c.jpg", FileUtils.getFileName("/a/b/c.jpg"));
    }

    /** Large means more than 100 KiB; a missing file is not large. */
    @Test
    public void largeFileLimit() throws Exception {
        File file = new File(ChatTestSupport.chatDir(), "size.bin");
        file.getParentFile().mkdirs();
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            // Exactly 102400 bytes is not large and one byte more is; setLength grows the file
            // without writing data.
            raf.setLength(100 * 1024);
            assertFalse(FileUtils.isLargeFile(file.getPath()));
            raf.setLength(100 * 1024 + 1);
            assertTrue(FileUtils.isLargeFile(file.getPath()));
        }
        // A path with no file behind it reports false.
        assertFalse(FileUtils.isLargeFile(new File(file.getParent(), "missing").getPath()));
    }
}
