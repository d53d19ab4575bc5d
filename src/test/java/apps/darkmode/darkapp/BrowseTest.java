package apps.darkmode.darkapp;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BrowseTest extends ScreenHelper {

    @Test
    public void sentImagesListsTheFolder() throws Exception {
        put("WhatsApp Images/Sent", "a.jpg", 2048);
        put("WhatsApp Images/Sent", "b.jpg", 1024);
        open(R.id.btn_sent_images);
        assertEquals(" Number of Files: 2 ", text(R.id.sent_NumFile_tv));
        assertEquals(2, list(R.id.gridview_sentImages).getChildCount());
    }
}
