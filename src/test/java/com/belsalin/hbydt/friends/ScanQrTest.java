/*
 * Builds a PNG of a QR code holding the second account's user id. It then walks the app from the
 * friends tab through the friend list, the add-friend screen and the scanner. The picture is
 * picked from the album as a picker result, and the friend detail screen for that account is
 * expected to open showing its nickname.
 */
package com.belsalin.hbydt.friends;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.belsalin.hbydt.R;
import com.belsalin.hbydt.activity.MainActivity;
import com.belsalin.hbydt.activity.friends.FriendDetailActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ScanQrTest extends FriendsTestBase {
    @Test
    public void friendIsFoundFromTheQrCodeOfAnAlbumPicture() throws Exception {
        register("13800000001", "Alice");
        String bobId = idOf(register("13800000002", "Bob"), "13800000002");
        // A picture of Bob's QR code, as the "me" tab shows it.
        BitMatrix m = new QRCodeWriter().encode("qrClass=user;userId=" + bobId, BarcodeFormat.QR_CODE, 240, 240);
        BufferedImage img = new BufferedImage(240, 240, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 240; y++) {
            for (int x = 0; x < 240; x++) {
                // Each set module of the matrix becomes a black pixel and each clear one white,
                // giving a 240 by 240 image a QR decoder can read.
                img.setRGB(x, y, m.get(x, y) ? 0 : 0xFFFFFF);
            }
        }
        File picture = new File(tmp.getRoot(), "bob.png");
        ImageIO.write(img, "png", picture);

        MainActivity main = openFriendsTab("13800000001");
        main.findViewById(R.id.title_friends).performClick();
        Activity list = start(nextStarted(main));
        list.findViewById(R.id.title_right).performClick();
        Activity add = start(nextStarted(list));
        add.findViewById(R.id.scan_layout).performClick();
        Activity scan = start(nextStarted(add));
        scan.findViewById(R.id.title_right).performClick();
        // The scanner's title button opens a popup window; its download item leads to the picture
        // picker, whose intent is captured next.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.download).performClick();
        Intent pick = nextStarted(scan);
        ArrayList<String> paths = new ArrayList<>();
        paths.add(picture.getPath());
        // The picker's result carries the picture's path in an img_path string list, from which
        // the scanner is expected to start the detail screen.
        Shadows.shadowOf(scan).receiveResult(pick, Activity.RESULT_OK, new Intent().putStringArrayListExtra("img_path", paths));

        Activity detail = start(nextStarted(scan));
        assertEquals(FriendDetailActivity.class, detail.getClass());
        assertEquals("Bob", ((TextView) detail.findViewById(R.id.nickname)).getText().toString());
    }
}
