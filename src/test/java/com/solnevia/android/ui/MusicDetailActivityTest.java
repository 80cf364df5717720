/*
 * Tests the share detail screen against the test server: its header fields, paged comments,
 * sending and replying, view counting, favouriting, spreading, reporting, deleting, and the result
 * returned on back. Each test signs up the sharer, posts through ShareSteps, usually signs up a
 * second user and starts the detail activity. The detail field holds that activity for the list,
 * comment, tipShown and send helpers. state() and ShareSteps.storedShare read back what the
 * screen's actions stored.
 */
package com.solnevia.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solnevia.android.AppHost;
import com.solnevia.android.R;
import com.solnevia.android.bean.BaseComment;
import com.solnevia.android.bean.ResultBeans;
import com.solnevia.android.model.FavoriteManager;
import com.solnevia.android.serverapi.RequestApi;
import com.solnevia.android.ui.login.LoginOrRegisterActivity;
import com.solnevia.android.ui.profile.GuestProfileActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MusicDetailActivityTest extends AppHost {

    private Activity detail;

    private ListView list() {
        return detail.findViewById(R.id.detail_list);
    }

    /** Comment texts in list order (adapter rows between the header and the footer). */
    private String comment(int row) {
        // Adapter row 0 is the header, so comment(0) reads adapter item 1, where the newest
        // comment is.
        return ((BaseComment) list().getAdapter().getItem(row + 1)).getComment();
    }

    private boolean tipShown(String tip) {
        // Tips are read from the action bar's texts, and the wait ends once the given tip appears.
        return until(() -> texts(detail.findViewById(R.id.detail_actionbar)).contains(tip));
    }

    private void send(String text) {
        ((EditText) detail.findViewById(R.id.detail_comment_edit)).setText(text);
        detail.findViewById(R.id.detail_send).performClick();
    }

    @Test
    public void showsShareReportsViewPagesCommentsSendsAndRepliesThenReturnsShareId() throws Exception {
        signUp("13800060001", "阿甲", "pw6001");
        int sid = ShareSteps.share(this, 1003, "夏天听这首", "杭州西湖");
        for (int i = 1; i <= 21; i++) {
            String text = "第" + i + "条";
            // Comments 1 to 21 are posted in order, so comment 21 is the newest.
            call(l -> RequestApi.commentShareMusic(sid, 0, text, l));
        }
        // Signing up again makes the second user the one who views and comments.
        int me = signUp("13800060002", "阿乙", "pw6002");

        detail = start(ShareSteps.detailIntent(this, sid), 2);
        // The 22 rows are the header, the first page of 20 comments and the footer; comments 21
        // down to 2 are shown.
        assertTrue(until(() -> list().getAdapter().getCount() == 22));
        assertEquals("夏夜微光", text(R.id.detail_head_sing_name));
        assertEquals("  林子安", text(R.id.detail_head_song_name));
        assertEquals("阿甲 : 夏天听这首", text(R.id.detail_head_note));
        assertEquals("杭州西湖", text(R.id.detail_head_address));
        assertEquals("评论 21", text(R.id.detail_head_comment_cnt));
        assertEquals("第21条", comment(0));
        assertEquals("第2条", comment(19));
        // Opening the detail screen counts one view on the stored share.
        assertTrue(until(() -> storedViews(sid) == 1));

        // Scrolling to the end asks for the next page after the last comment shown.
        list().setSelection(list().getAdapter().getCount() - 1);
        run(100);
        shadowOf(list()).getOnScrollListener().onScrollStateChanged(list(), AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        // The next page adds comment 1, which gives 23 rows.
        assertTrue(until(() -> list().getAdapter().getCount() == 23));
        assertEquals("第1条", comment(20));

        // Blank text is refused with a toast and nothing is stored; the 200 ms run lets the toast
        // appear.
        send("   ");
        run(200);
        assertEquals("内容不能为空", ShadowToast.getTextOfLatestToast());
        assertEquals(21, commentsOn(sid));

        send("好听");
        assertTrue(tipShown("评论成功"));
        // Sending raises the header count from 21 to 22 and puts the new comment first.
        assertEquals("评论 22", text(R.id.detail_head_comment_cnt));
        assertEquals("好听", comment(0));

        // Tapping 阿甲's comment replies to it.
        list().setSelection(2);
        // With position 2 first, child 0 is adapter item 2, which is comment(1): the sharer's
        // newest comment, just below the one sent.
        assertTrue(until(() -> list().getFirstVisiblePosition() == 2));
        list().getChildAt(0).performClick();
        assertEquals("回复：阿甲", ((EditText) detail.findViewById(R.id.detail_comment_edit)).getHint().toString());
        send("谢谢推荐");
        // A reply is shown prefixed with the replied user's name, and its stored record has a
        // positive replyTo.
        assertTrue(until(() -> "回复阿甲：谢谢推荐".equals(comment(0))));
        assertEquals("评论 23", text(R.id.detail_head_comment_cnt));
        assertEquals(23, commentsOn(sid));
        assertTrue(last(state().getAsJsonArray("comments")).get("replyTo").getAsInt() > 0);

        // The avatar on a row shown again for another comment opens that comment's writer.
        list().setSelection(1);
        assertTrue(until(() -> list().getFirstVisiblePosition() == 1));
        // Position 1 is comment(0), the reply just sent, so its avatar must open the viewing
        // user's own profile even though the row earlier showed another comment.
        list().getChildAt(0).findViewById(R.id.iv_head).performClick();
        assertTrue(until(() -> current() instanceof GuestProfileActivity));
        assertEquals(me, current().getIntent().getIntExtra("userid", 0));
        back();

        // Leaving the detail screen sets RESULT_OK, with the share id in a shareId extra.
        back();
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
        assertEquals(sid, shadowOf(detail).getResultIntent().getIntExtra("shareId", 0));
    }

    @Test
    public void loggedOutSendOpensLogin() throws Exception {
        signUp("13800060003", "阿丙", "pw6003");
        // An empty note and address make the screen show the default note after the sharer's name.
        int sid = ShareSteps.share(this, 1001, "", "");
        // Logging out leaves the viewer without a session, so sending opens login instead of
        // posting.
        call(RequestApi::logout);

        detail = start(ShareSteps.detailIntent(this, sid), 2);
        assertTrue(until(() -> text(R.id.detail_head_note).equals("阿丙 : 分享一首好歌")));
        send("想说两句");
        assertTrue(until(() -> current() instanceof LoginOrRegisterActivity));
        assertEquals(0, commentsOn(sid));
    }

    @Test
    public void favouritesAndUnfavouritesWithTheFavouritesListFollowing() throws Exception {
        signUp("13800060004", "阿丁", "pw6004");
        int sid = ShareSteps.share(this, 1005, "等车时听", "上海");
        signUp("13800060005", "阿戊", "pw6005");
        detail = start(ShareSteps.detailIntent(this, sid), 2);
        // With no comments the list holds only the header and the footer.
        assertTrue(until(() -> list().getAdapter().getCount() == 1 + 1));

        detail.findViewById(R.id.detail_head_collect).performClick();
        assertTrue(tipShown("收藏成功"));
        assertEquals("1人收藏", text(R.id.favorite_text_textview));
        assertEquals(R.drawable.favorite_yes_icon, icon(R.id.detail_head_collect));
        // FavoriteManager keeps share ids as strings, so the sid is compared as text.
        assertTrue(until(() -> favourites().contains(String.valueOf(sid))));

        detail.findViewById(R.id.detail_head_collect).performClick();
        assertTrue(tipShown("已取消收藏"));
        assertEquals("0人收藏", text(R.id.favorite_text_textview));
        assertEquals(R.drawable.favorite_no_icon, icon(R.id.detail_head_collect));
        assertTrue(until(() -> favourites().isEmpty()));
    }

    @Test
    public void spreadsOnceThenSaysDoneAlready() throws Exception {
        signUp("13800060006", "阿己", "pw6006");
        int sid = ShareSteps.share(this, 1007, "睡前", "成都");
        int me = signUp("13800060007", "阿庚", "pw6007");
        detail = start(ShareSteps.detailIntent(this, sid), 2);
        assertTrue(until(() -> list().getAdapter().getCount() == 1 + 1));
        // The no-spread hint shows while nobody has spread the share.
        assertEquals(View.VISIBLE, detail.findViewById(R.id.none_infect_hint).getVisibility());

        detail.findViewById(R.id.infect_imageview).performClick();
        assertTrue(tipShown("妙推成功"));
        assertTrue(until(() -> texts(detail.findViewById(R.id.infect_list_layout)).equals(List.of("1人妙推"))));
        // The spread section then holds two children, and its only text is the spreader count.
        assertEquals(2, ((ViewGroup) detail.findViewById(R.id.infect_list_layout)).getChildCount());
        assertEquals(View.GONE, detail.findViewById(R.id.none_infect_hint).getVisibility());
        assertEquals(R.drawable.infect_yes_icon, icon(R.id.infect_imageview));
        assertEquals(1, spotsBy(me, sid));

        detail.findViewById(R.id.infect_imageview).performClick();
        // A second spread is refused with a tip; after 300 ms the server still holds one spot by
        // this user.
        assertTrue(tipShown("你已经妙推过啦！"));
        run(300);
        assertEquals(1, spotsBy(me, sid));
    }

    @Test
    public void reportsAnotherUsersShareWithoutOfferingDelete() throws Exception {
        signUp("13800060008", "阿辛", "pw6008");
        int sid = ShareSteps.share(this, 1009, "早安", "广州");
        int me = signUp("13800060009", "阿壬", "pw6009");
        detail = start(ShareSteps.detailIntent(this, sid), 2);
        run(300);

        // The menu opens as a dialog, and for another user's share its delete button is hidden.
        detail.findViewById(R.id.llay_detail_menu).performClick();
        Dialog menu = ShadowDialog.getLatestDialog();
        assertEquals(View.GONE, menu.findViewById(R.id.btn_del_card).getVisibility());
        menu.findViewById(R.id.btn_report).performClick();
        assertTrue(tipShown("举报成功"));
        // Reporting closes the menu and stores a report naming the share and the reporting user.
        assertFalse(menu.isShowing());
        JsonObject report = last(state().getAsJsonArray("reports"));
        assertEquals(sid, report.get("sid").getAsInt());
        assertEquals(me, report.get("uid").getAsInt());
    }

    @Test
    public void deletesOwnShareFromTheMenu() throws Exception {
        signUp("13800060010", "阿癸", "pw6010");
        int sid = ShareSteps.share(this, 1011, "回家路上", "南京");
        detail = start(ShareSteps.detailIntent(this, sid), 2);
        run(300);

        detail.findViewById(R.id.llay_detail_menu).performClick();
        Dialog menu = ShadowDialog.getLatestDialog();
        // Only the sharer's menu shows delete, and deleting marks the stored share as deleted
        // rather than removing it.
        assertEquals(View.VISIBLE, menu.findViewById(R.id.btn_del_card).getVisibility());
        menu.findViewById(R.id.btn_del_card).performClick();
        assertTrue(tipShown("删除分享成功"));
        assertTrue(ShareSteps.storedShare(sid).get("deleted").getAsBoolean());
    }

    private int icon(int id) {
        // The drawable's shadow tells which resource it was created from, so icons are compared by
        // resource id.
        return shadowOf(((ImageView) detail.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static List<String> favourites() {
        List<String> ids = new ArrayList<>();
        for (ResultBeans.SNewFavlistItem item : FavoriteManager.getInstance().getFavoriteList()) {
            ids.add(item.sID);
        }
        return ids;
    }

    private static int spotsBy(int uid, int sid) {
        int n = 0;
        // Only spots matching both the share and the user are counted; spots by others or on other
        // shares are ignored.
        for (JsonElement e : state().getAsJsonArray("spots")) {
            if (e.getAsJsonObject().get("sid").getAsInt() == sid && e.getAsJsonObject().get("uid").getAsInt() == uid) n++;
        }
        return n;
    }

    private static JsonObject last(JsonArray array) {
        // Returns the element stored most recently.
        return array.get(array.size() - 1).getAsJsonObject();
    }

    private static int storedViews(int sid) {
        return ShareSteps.storedShare(sid).get("views").getAsInt();
    }

    private static int commentsOn(int sid) {
        // Counts every stored comment on the share, replies included.
        int n = 0;
        for (JsonElement e : state().getAsJsonArray("comments")) {
            if (e.getAsJsonObject().get("sid").getAsInt() == sid) n++;
        }
        return n;
    }
}
