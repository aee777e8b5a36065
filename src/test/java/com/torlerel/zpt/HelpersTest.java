/*
 * Checks helpers outside the bridge: the two ImageLoader classes filling an ImageView from an HTTP
 * or file URL, DataCipher's digest, Base64 and keyed encryption, and DeviceInfo's copies through
 * JSON and a Parcel.
 */
package com.torlerel.zpt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Parcel;
import android.widget.ImageView;

import cn.fensadex.common.CommonTool;
import cn.fensadex.common.Constant;
import cn.fensadex.utility.DataCipher;
import cn.fensadex.utility.DeviceInfo;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {
    /**
     * Polls up to 30 times, 100 ms apart, about 3 seconds, until the view holds a bitmap; answers
     * its width, or -1 if none came.
     */
    static int loadedWidth(AppRunner app, ImageView view) throws Exception {
        for (int i = 0; i < 30 && !(view.getDrawable() instanceof BitmapDrawable); i++)
            app.run("!wait 100");
        return view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth() : -1;
    }

    @Test
    public void imagesLoadCipherRoundTripsAndDeviceInfoTravels() throws Exception {
        File www = Files.createTempDirectory("www").toFile();
        byte[] png = Files.readAllBytes(new File("src/main/res/drawable/finish.png").toPath());
        Files.write(new File(www, "pic.png").toPath(), png);
        Process server = AppRunner.server("HttpServer", "18084", www.getPath());
        try {
            AppRunner app = AppRunner.start();
            ImageView url = new ImageView(CommonTool.appContext()), file = new ImageView(CommonTool.appContext());
            new cn.fensadex.common.ImageLoader(url).execute("http://localhost:18084/pic.png");
            // finish.png is 32 pixels wide, so 32 shows the whole image arrived.
            assertEquals(32, loadedWidth(app, url));
            File local = new File(Constant.BASE_FOLDER, "Pictures/local.png");
            Files.write(local.toPath(), png);
            new cn.fensadex.utility.ImageLoader(file).execute("file://" + local.getPath());
            assertEquals(32, loadedWidth(app, file));
            ImageView missing = new ImageView(CommonTool.appContext());
            new cn.fensadex.utility.ImageLoader(missing).execute("http://localhost:18084/none.png");
            app.run("!wait 500");
            // A file missing on the server leaves the view with no drawable.
            assertNull(missing.getDrawable());
        } finally {
            server.destroy();
        }

        assertEquals("900150983cd24fb0d6963f7d28e17f72", DataCipher.md5("abc"));
        // Empty input answers null rather than a digest.
        assertNull(DataCipher.md5(""));
        assertEquals("YWJj", new DataCipher(null).encryptBase64("abc"));
        // A two-byte input ends in '-' where standard Base64 would pad with '='.
        assertEquals("YWI-", new DataCipher(null).encryptBase64("ab"));
        DataCipher cipher = new DataCipher("token123");
        byte[] secret = cipher.encrypt("hello".getBytes("utf-8"));
        assertEquals(8, secret.length);
        assertEquals("hello", new String(cipher.decrypt(secret), "utf-8"));
        String text = "seventeen letters";
        String sent = cipher.encryptBase64(text);
        // With a key the Base64 text differs from the keyless one, and decryptBase64 restores the
        // original.
        assertNotEquals(new DataCipher(null).encryptBase64(text), sent);
        assertEquals(text, cipher.decryptBase64(sent));

        DeviceInfo device = new DeviceInfo();
        device.setDevid("dev1");
        device.autoInformation();
        // the model drops the manufacturer it repeats; the brand is the manufacturer capitalised
        assertEquals("robolectric", Build.MANUFACTURER);
        assertEquals("", device.getModel());
        assertEquals("Robolectric", device.getBrand());
        assertEquals("dev1", device.toJSON().getString("devid"));
        DeviceInfo copy = new DeviceInfo(device.toJSON());
        // The JSON constructor rebuilds every field toJSON writes, so both give the same text.
        assertEquals(device.toJSON().toString(), copy.toJSON().toString());
        Parcel parcel = Parcel.obtain();
        device.writeToParcel(parcel, 0);
        // Writing leaves the parcel's position at the end, so it is rewound before CREATOR reads
        // it back.
        parcel.setDataPosition(0);
        assertEquals(device.toJSON().toString(), DeviceInfo.CREATOR.createFromParcel(parcel).toJSON().toString());
    }
}
