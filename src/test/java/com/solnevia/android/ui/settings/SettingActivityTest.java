/*
 * Walks the settings screen opened from the profile tab. The mobile-data switch starts off, and
 * turning it on is kept across reopening and lets the radio play. The cache size label must match
 * the bytes on disk in the music cache and the image loader's disk cache, and clearing the cache
 * through the confirm dialog must empty both without breaking the song that is playing. The
 * feedback screen refuses an empty note and sends a note with a contact, which is checked in the
 * server state. openSettings and root always act on whatever activity is current, so each step
 * depends on the one before it.
 */
package com.solnevia.android.ui.settings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.JsonElement;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.solnevia.android.AppHost;
import com.solnevia.android.R;
import com.solnevia.android.app.MiaApplication;
import com.solnevia.android.media.PlayerServiceDelegate;
import com.solnevia.android.serverapi.RequestApi;
import com.solnevia.android.service.PlayerService;
import com.solnevia.android.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.text.DecimalFormat;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest extends AppHost {

    @Test
    public void mobileDataSwitchIsKeptAndUsedCacheIsShownAndClearedFeedbackIsSentVersionIsTheApps() throws Exception {
        signUp("13800090003", "设置者", "secret3");
        // One share makes the profile share list non-empty. The wait below counts only data rows,
        // leaving out headers and footers.
        call(l -> RequestApi.shareMusic(1005, "", "", 0, 0, l));
        Activity main = start(new Intent(MiaApplication.getInstance(), MainActivity.class).putExtra("checkTab", 2), -1);
        ListView shares = main.findViewById(R.id.share_list);
        assertTrue(until(() -> shares.getCount() - shares.getHeaderViewsCount() - shares.getFooterViewsCount() > 0));

        SettingActivity first = openSettings();
        String version = first.getPackageManager().getPackageInfo(first.getPackageName(), 0).versionName;
        // The label is "V" followed by the package's versionName.
        assertEquals("V" + version, text(R.id.tv_version));
        CompoundButton mobileData = first.findViewById(R.id.sb_ios);
        // A fresh install starts with mobile data not allowed.
        assertFalse(mobileData.isChecked());
        mobileData.performClick();
        back();

        // On mobile data the radio plays without asking, and the media player streams the song.
        main.findViewById(R.id.radio_play).performClick();
        PlayerService service = ((PlayerServiceDelegate) main).getPlayerService();
        assertTrue(until(service::isPlaying));
        // Reading the stream URL directly shows that the server serves the song in full. The same
        // count is checked again after the cache is cleared.
        assertEquals(64044, read(service.getCurrentEntry().getTrack().getStream()));

        SettingActivity settings = openSettings();
        // Reopening settings reads the saved switch state back.
        assertTrue(((CompoundButton) settings.findViewById(R.id.sb_ios)).isChecked());
        File music = new File(settings.getExternalCacheDir(), "music");
        long bytes = size(music) + size(ImageLoader.getInstance().getDiskCache().getDirectory());
        // This is the size in MiB with at most one decimal. For example, 1,572,864 bytes gives
        // "1.5M" and 1,048,576 gives "1M".
        String shown = new DecimalFormat("0.#").format(bytes / (1024.0 * 1024.0)) + "M";
        assertTrue(until(() -> shown.equals(text(R.id.tv_size))));
        // A "0M" label here would make the clear step prove nothing, so the caches must already
        // hold data.
        assertFalse(shown.equals("0M"));
        settings.findViewById(R.id.rlay_clean_cache).performClick();
        // The confirm button is found by its label in the dialog that was shown last.
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "确定删除").performClick();
        assertTrue(until(() -> "0M".equals(text(R.id.tv_size)) && texts(root()).contains("删除缓存成功")));
        assertEquals(0, size(music));
        // After clearing, the image disk cache keeps only its journal file.
        assertArrayEquals(new String[]{"journal"}, ImageLoader.getInstance().getDiskCache().getDirectory().list());
        // The playing stream is still fully readable, so clearing the cache does not cut off what
        // is playing.
        assertEquals(64044, read(service.getCurrentEntry().getTrack().getStream()));

        settings.findViewById(R.id.feedback_layout).performClick();
        run(50);
        FeedbackActivity feedback = current(FeedbackActivity.class);
        feedback.findViewById(R.id.send_button).performClick();
        run(50);
        assertTrue(texts(root()).contains("请填写反馈内容"));
        // The empty-note prompt shows while the feedback screen stays open.
        assertFalse(feedback.isFinishing());
        ((EditText) feedback.findViewById(R.id.feedback_edittext)).setText("歌单能排序吗");
        ((EditText) feedback.findViewById(R.id.contact_edittext)).setText("13800090003");
        feedback.findViewById(R.id.send_button).performClick();
        // A successful send closes the feedback screen, which returns the user to the same
        // settings instance, and then shows its toast.
        assertTrue(until(() -> current() == settings && texts(root()).contains("反馈成功，谢谢！")));
        assertEquals("13800090003", feedbackContact("歌单能排序吗"));
    }

    /**
     * This clicks the settings entry on the current activity and waits briefly for the new
     * activity to start.
     */
    private SettingActivity openSettings() {
        current().findViewById(R.id.setting).performClick();
        run(50);
        return current(SettingActivity.class);
    }

    private View root() {
        return current().getWindow().getDecorView();
    }

    /** Reads the stream as the media player does; returns the number of bytes. */
    private static int read(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes().length;
        }
    }

    /**
     * Adds up file sizes recursively. listFiles returns null for a plain file, and also for a path
     * that does not exist, so a missing cache counts as 0.
     */
    private static long size(File file) {
        File[] children = file.listFiles();
        if (children == null) return file.isFile() ? file.length() : 0;
        long sum = 0;
        for (File child : children) sum += size(child);
        return sum;
    }

    /** The contact the stand-in keeps with the feedback of that note, or null if it has none. */
    private static String feedbackContact(String note) {
        for (JsonElement e : state().getAsJsonArray("feedback")) {
            if (note.equals(e.getAsJsonObject().get("note").getAsString())) {
                return e.getAsJsonObject().get("contact").getAsString();
            }
        }
        return null;
    }
}
