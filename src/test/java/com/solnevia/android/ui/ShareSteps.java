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

import java.io.FileReader;
import java.io.Reader;
import java.util.function.Consumer;

/** Test steps around a share: requests through the app's RequestApi, the detail screen's intent, the stand-in's state. */
public final class ShareSteps {

    private ShareSteps() {
    }

    /** Sends one request through the app and returns the reply; fails on a refusal or no reply. */
    public static String call(AppHost host, Consumer<RequestApi.ResponseListener> request) {
        final String[] reply = new String[1];
        request.accept(new RequestApi.ResponseListener() {
            @Override
            public void onSuccess(String response) {
                reply[0] = response;
            }

            @Override
            public void onFailed(int errCode, String errMsg) {
                reply[0] = "refused: " + errMsg;
            }
        });
        if (!host.until(() -> reply[0] != null) || reply[0].startsWith("refused: ")) {
            throw new AssertionError(reply[0] == null ? "no reply" : reply[0]);
        }
        return reply[0];
    }

    /** The logged-in user shares the catalogue song; returns the share id. */
    public static int share(AppHost host, int musicId, String note, String address) {
        String reply = call(host, l -> RequestApi.shareMusic(musicId, note, address, 30.25, 120.15, l));
        return JsonParser.parseString(reply).getAsJsonObject().getAsJsonObject("v").get("sID").getAsInt();
    }

    /** The detail screen's intent as a radio card puts it: the card's share (its sharer's own spot), not in comment mode. */
    public static Intent detailIntent(AppHost host, int shareId) {
        String reply = call(host, l -> RequestApi.getShareMusicShareInfo(shareId, 0, l));
        ExploreInfo info = Translation.createExploreInfo(
                new Gson().fromJson(reply, ResultBeans.NewLocationFeedm.class).v.data);
        MusicDetailInfo detail = new MusicDetailInfo();
        detail.music = info.music;
        detail.social = info.social;
        return new Intent(RuntimeEnvironment.getApplication(), MusicDetailActivity.class)
                .putExtra("MusicDetailInfo", detail)
                .putExtra("CommentModel", false);
    }

    /** The stand-in's state as saved after its last request. */
    public static JsonObject state() {
        try (Reader in = new FileReader(AppHost.STATE)) {
            return JsonParser.parseReader(in).getAsJsonObject();
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    /** The stand-in's record of a share (kept after a delete, flagged). */
    public static JsonObject storedShare(int shareId) {
        for (com.google.gson.JsonElement e : state().getAsJsonArray("shares")) {
            if (e.getAsJsonObject().get("sid").getAsInt() == shareId) return e.getAsJsonObject();
        }
        return null;
    }
}
