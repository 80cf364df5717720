/*
 * Signs up a user and opens settings from the own-profile tab. It then changes the nickname, the
 * gender and the avatar, first from the gallery and then from the camera. The gallery is the
 * Gallery provider registered for the media authority, and it answers any query with the file path
 * in sGalleryPath. Both pick results are given to the settings screen through Robolectric's
 * activity shadow. Each change is checked in the server's user info or in the avatar it serves,
 * and finally on the profile tab after going back.
 */
package com.solnevia.android.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.solnevia.android.AppHost;
import com.solnevia.android.R;
import com.solnevia.android.serverapi.RequestApi;
import com.solnevia.android.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

/** Editing one's profile in the settings: nickname, gender, avatar from the gallery or the camera. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class EditProfileTest extends AppHost {
    private static final String PWD = "pw8888";
    /**
     * Static because Robolectric creates the Gallery provider, not the test. It must be set before
     * the gallery result is delivered.
     */
    private static String sGalleryPath;

    /** The device's gallery: answers the picked image's row with the file's path. */
    public static class Gallery extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Uri, projection, selection and order are ignored. Every query gets one row with a
            // single DATA column holding sGalleryPath.
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[]{sGalleryPath});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // Every uri is reported as a PNG image.
            return "image/png";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Inserting, deleting and updating all do nothing.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void nicknameGenderAndAvatarFromGalleryAndCamera() throws Exception {
        int me = signUp("13800080041", "编辑甲", PWD);
        String avatar = avatar(me);
        // External storage is marked mounted, so the avatar file under the external storage
        // directory can be used.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
        start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("checkTab", 2), -1);
        // The empty-profile text and the settings button both showing means the tab has loaded.
        assertTrue(until(() -> texts(current().getWindow().getDecorView()).contains("还没有分享")
                && current().findViewById(R.id.setting) != null));
        tap(current().findViewById(R.id.setting));
        SettingActivity setting = current(SettingActivity.class);
        TextView sex = setting.findViewById(R.id.tv_sex);
        // A new user's gender starts as the unset text.
        assertTrue(until(() -> "保密".equals(sex.getText().toString())));

        EditText name = setting.findViewById(R.id.et_name);
        tap(setting.findViewById(R.id.setting_nick_all));
        assertTrue(name.hasFocus());
        name.setText("编辑乙");
        // The done action submits the nickname, and the server's user info must then carry it.
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertTrue(until(() -> call(l -> RequestApi.getUserInfo(me, l)).contains("\"nick\":\"编辑乙\"")));
        assertTrue(until(() -> "编辑乙".equals(name.getText().toString())));

        tap(setting.findViewById(R.id.rlay_sex));
        tap(find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "女"));
        assertEquals("女", sex.getText().toString());
        // Choosing the female option is stored on the server as gender 2.
        assertTrue(until(() -> call(l -> RequestApi.getUserInfo(me, l)).contains("\"gender\":\"2\"")));

        // A solid red 800×600 picture for the gallery to return.
        File picked = image(new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.png"), Color.RED);
        sGalleryPath = picked.getPath();
        tap(setting.findViewById(R.id.rlay_head));
        tap(find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "从相册选择"));
        ShadowActivity.IntentForResult gallery = shadowOf(setting).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
        // Any media uri will do, since Gallery answers every query with the picked file's path.
        shadowOf(setting).receiveResult(gallery.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        File head = new File(Environment.getExternalStorageDirectory(), "head.jpg");
        // The avatar the server serves must match, byte for byte, the head.jpg file in external
        // storage.
        assertTrue(until(() -> served(avatar, head)));
        assertTrue(until(() -> showsImage(setting.findViewById(R.id.iv_head), avatar)));

        tap(setting.findViewById(R.id.rlay_head));
        tap(find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "拍照"));
        ShadowActivity.IntentForResult camera = shadowOf(setting).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The camera intent names its output file through EXTRA_OUTPUT. The test writes a blue
        // picture there, and the result then carries no data.
        Uri photo = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        image(new File(photo.getPath()), Color.BLUE);
        shadowOf(setting).receiveResult(camera.intent, Activity.RESULT_OK, null);
        // The file must match again and the served centre pixel must now be blue, which shows the
        // red picture was replaced.
        assertTrue(until(() -> served(avatar, head) && Color.blue(centre(avatar)) > 200));
        assertTrue(until(() -> showsImage(setting.findViewById(R.id.iv_head), avatar)));

        back();
        assertTrue(current() instanceof MainActivity);
        // Back on the tab, the header shows the new avatar and the new nickname.
        assertTrue(until(() -> showsImage(current().findViewById(R.id.user_icon), avatar)));
        assertEquals("编辑乙", ((TextView) current().findViewById(R.id.user_name)).getText().toString());
    }

    private static File image(File file, int colour) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(colour);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** Whether the stand-in serves the file as the avatar. */
    private static boolean served(String url, File file) {
        try (InputStream in = new URL(url).openStream()) {
            // False while head.jpg is missing or differs. A failed download is rethrown unchecked.
            return file.isFile() && java.util.Arrays.equals(in.readAllBytes(), Files.readAllBytes(file.toPath()));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static int centre(String url) {
        try (InputStream in = new URL(url).openStream()) {
            Bitmap b = android.graphics.BitmapFactory.decodeStream(in);
            // The middle pixel, for example (400, 300) for an 800×600 image.
            return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
