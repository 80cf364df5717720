/*
 * Test helpers that create a share through RequestApi calls run by AppHost.call, build the intent
 * the detail screen gets when a radio card opens it, and read a share back from AppHost.state().
 * share parses the new id from the reply's v.sID field. detailIntent fetches the share's info,
 * turns it into an ExploreInfo through Translation, and copies only its music and social parts
 * into a MusicDetailInfo. storedShare scans the state's "shares" array by its "sid" field.
 */
package com.solnevia.android.ui;

import android.content.Intent;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solnevia.android.AppHost;
import com.solnevia.android.bean.ExploreInfo;
import com.solnevia.android.bean.MusicDetailInfo;
import com.solnevia.android.bean.ResultBeans;
import com.solnevia.android.bean.Translation;
import com.solnevia.android.serverapi.RequestApi;

import org.robolectric.RuntimeEnvironment;


/** Test steps around a share: requests through the app's RequestApi, the detail screen's intent, the stand-in's record. */
public final class ShareSteps {

    /**
     * Only static helpers; no instances.
     */
    private ShareSteps() {
    }

    /** The logged-in user shares the catalogue song; returns the share id. */
    public static int share(AppHost host, int musicId, String note, String address) {
        // Callers that don't care where the share sits all get the same fixed latitude and
        // longitude.
        return share(host, musicId, note, address, 30.25, 120.15);
    }

    /** The logged-in user shares the catalogue song from the given spot; returns the share id. */
    public static int share(AppHost host, int musicId, String note, String address, double lat, double lng) {
        String reply = host.call(l -> RequestApi.shareMusic(musicId, note, address, lat, lng, l));
        // A reply without v yields null from getAsJsonObject, so the chained get throws
        // NullPointerException rather than returning a bad id.
        return JsonParser.parseString(reply).getAsJsonObject().getAsJsonObject("v").get("sID").getAsInt();
    }

    /** The detail screen's intent as a radio card puts it: the card's share (its sharer's own spot), not in comment mode. */
    public static Intent detailIntent(AppHost host, int shareId) {
        String reply = host.call(l -> RequestApi.getShareMusicShareInfo(shareId, 0, l));
        ExploreInfo info = Translation.createExploreInfo(
                new Gson().fromJson(reply, ResultBeans.NewLocationFeedm.class).v.data);
        // Only music and social are copied; the detail screen gets nothing else from the share
        // info.
        MusicDetailInfo detail = new MusicDetailInfo();
        detail.music = info.music;
        detail.social = info.social;
        return new Intent(RuntimeEnvironment.getApplication(), MusicDetailActivity.class)
                .putExtra("MusicDetailInfo", detail)
                .putExtra("CommentModel", false);
    }

    /** The stand-in's record of a share (kept after a delete, flagged). */
    public static JsonObject storedShare(int shareId) {
        for (com.google.gson.JsonElement e : AppHost.state().getAsJsonArray("shares")) {
            // Returns the first record whose sid matches, or null after the loop when none does.
            if (e.getAsJsonObject().get("sid").getAsInt() == shareId) return e.getAsJsonObject();
        }
        return null;
    }
}
