/*
 * Deletes one of two own shares from the profile tab, through its confirm dialog. It checks that
 * the other row stays, that the header shows a success text, and that the server's stored share is
 * flagged as deleted. The list field is set once the main screen is open, and row() then scrolls
 * through it to find a row by its note.
 */
package com.solnevia.android.ui.profile;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.solnevia.android.AppHost;
import com.solnevia.android.R;
import com.solnevia.android.ui.MainActivity;
import com.solnevia.android.ui.ShareSteps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MasterProfileDeleteShareTest extends AppHost {

    /**
     * Must be set before row() is called, because row() reads the adapter and children of this
     * list.
     */
    private ListView list;

    /** The own-profile row showing the note, scrolled into view, or null. */
    private View row(String note) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each position is scrolled to before its row is read, so rows further down are found
            // too.
            list.setSelection(i);
            run(20);
            // The child index is the position less the first visible position. For example,
            // position 5 with position 3 at the top is child 2.
            View row = list.getChildAt(i - list.getFirstVisiblePosition());
            if (row != null && texts(row).contains(note)) return row;
        }
        // No row had the note, which is how the deletion is confirmed below.
        return null;
    }

    @Test
    public void deletesARowAfterTheConfirmDialog() throws Exception {
        signUp("13800064001", "爱分享", "pw6401");
        int gone = ShareSteps.share(this, 1004, "要删掉的", "苏州");
        ShareSteps.share(this, 1006, "留着的", "苏州");

        Activity main = start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("checkTab", 2), -1);
        list = main.findViewById(R.id.share_list);
        assertTrue(until(() -> row("要删掉的") != null && row("留着的") != null));

        row("要删掉的").findViewById(R.id.delete).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        find(confirm.getWindow().getDecorView(), "确定删除").performClick();
        // The dialog closes as soon as its confirm button is clicked, with no waiting.
        assertFalse(confirm.isShowing());
        assertTrue(until(() -> texts(main.findViewById(R.id.profile_header)).contains("删除成功")));
        assertTrue(until(() -> row("要删掉的") == null));
        assertTrue(row("留着的") != null);
        // The stored share keeps a deleted flag set to true.
        assertTrue(ShareSteps.storedShare(gone).get("deleted").getAsBoolean());
    }
}
