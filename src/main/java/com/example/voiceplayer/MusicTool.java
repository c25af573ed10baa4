/*
 * Exposes a two-channel audio player to the JavaScript side of a uni-app page: a main playlist and
 * a background playlist, each driven by its own MediaPlayerHelper. initMusic builds both playlists
 * from a JSON description and must run before the handle, listen and insert methods, which use the
 * helpers it creates. mainListen and bgListen register status listeners that turn player events
 * into small JSON status objects sent to kept-alive callbacks, and that advance each playlist on
 * completion or error, wrapping at the end. addAudio interrupts the main channel with a one-off
 * clip; while the clip plays, the shared insertCall field sends main-channel events to the clip's
 * callback, and the saved position lets the main track continue where it stopped.
 */
package com.example.voiceplayer;

import android.util.Log;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;

import io.dcloud.feature.uniapp.common.UniDestroyableModule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MusicTool extends UniDestroyableModule {
    // 主音频
    private MediaPlayerHelper mainPlayerHelper;
    // 背景音频
    private MediaPlayerHelper backPlayerHelper;
    // 主音频数组
    private List<MediaPlayerHelper.MediaInfo> mainList = new ArrayList<>();
    // 背景音频数组
    private List<MediaPlayerHelper.MediaInfo> backList = new ArrayList<>();

    // 主音频播放第几个
    private int mainIndex = 0;
    // 背景音频播放第几个
    private int bgIndex = 0;

    // 插播音频
    private JSCallback insertCall;
    // 插播结束位置
    private int position;


    /**
     * Resets the playback state and releases any previous helpers before building new ones, so
     * calling it again replaces the whole session. Listeners from mainListen or bgListen were set
     * on the old helper objects, so they have to be registered again after each call.
     */
    @JSMethod(uiThread = true)
    public void initMusic(JSONObject data) {
        // 初始化变量
        position = 0;
        mainIndex = 0;
        bgIndex = 0;
        insertCall = null;
        if (mainPlayerHelper != null) {
            mainPlayerHelper.release();
            mainPlayerHelper = null;
        }

        if (backPlayerHelper != null) {
            backPlayerHelper.release();
            backPlayerHelper = null;
        }

        // 构造播放器
        mainPlayerHelper = MediaPlayerHelper.getInstance(mWXSDKInstance.getContext());
        backPlayerHelper = MediaPlayerHelper.getInstance(mWXSDKInstance.getContext());


        // 播放方式 desc asc
        String bgType = data.getString("bgType");
        // 音量 0-1
        float bgVol = data.getFloat("bgVol");
        backPlayerHelper.setStreamVolume(bgVol);

        // 音量 0-1
        float mainVol = data.getFloat("mainVol");
        mainPlayerHelper.setStreamVolume(mainVol);

        String mainType = data.getString("mainType");

        // 背景音效音频数组
        JSONArray bgAudio = data.getJSONArray("bgAudio");
        // 主音效数组
        JSONArray mainAudio = data.getJSONArray("mainAudio");

        // The lists are cleared before filling so that a repeated initMusic call doesn't append to
        // the previous playlist.
        mainList.clear();
        backList.clear();


        /*
          背景音频相关
         */
        JSONObject bgAudioInfo;
        // 背景音频
        for (int i = 0; i < bgAudio.size(); i++) {
            bgAudioInfo = bgAudio.getJSONObject(i);

            String url = bgAudioInfo.getString("url");
            String name = bgAudioInfo.getString("name");

            // A background url that starts with "http" (which also matches "https") is marked as
            // not an asset, and anything else is treated as an asset path; main entries below
            // don't set isAsset at all.
            MediaPlayerHelper.MediaInfo mediaInfo = new MediaPlayerHelper.MediaInfo(name, url);

            // 是否是网络音频
            if (url.startsWith("http")) {
                mediaInfo.isAsset = false;
            } else {
                mediaInfo.isAsset = true;
            }
            backList.add(mediaInfo);
        }
        // 是否是从大到小
        if (bgType.equals("desc")) {
            // The order is applied after the whole array is read: "desc" reverses the JSON order,
            // "random" shuffles it, and any other value, such as "asc", keeps it. For example, [a,
            // b, c] plays as c, b, a with "desc", and bgIndex always indexes this reordered list.
            Collections.reverse(backList);
        } else if (bgType.equals("random")) {
            // 是否是随机排序
            Collections.shuffle(backList);
        }

        /*
          前景音频相关
         */
        JSONObject mainAudioInfo;
        // 前景音频
        for (int i = 0; i < mainAudio.size(); i++) {
            mainAudioInfo = mainAudio.getJSONObject(i);
            String url = mainAudioInfo.getString("url");
            String name = mainAudioInfo.getString("name");

            MediaPlayerHelper.MediaInfo mediaInfo = new MediaPlayerHelper.MediaInfo(name, url);
            mainList.add(mediaInfo);
        }
        // 是否是从大到小
        if (mainType.equals("desc")) {
            // Same ordering rule as the background list; a "random" shuffle happens only here, so
            // the order stays fixed until the next initMusic.
            Collections.reverse(mainList);
        } else if (mainType.equals("random")) {
            // 是否是随机排序
            Collections.shuffle(mainList);
        }

    }


    //  前景音频 播放和暂停
    @JSMethod(uiThread = true)
    public void mainHandle(String type, JSCallback call) {
        // An empty playlist turns every command into a no-op, which includes the state before
        // initMusic, when the helper is still null.
        if (mainList.size() == 0) {
            return;
        }
        if (type.equals("play")) {
            // Play restarts the track at the current mainIndex rather than the first track of the
            // list; only the listener moves mainIndex, on completion or error. Stopping first
            // means play always starts the track over, while "resume" goes through playOrPause.
            if (mainIndex < mainList.size()) {
                // 重新播放
                mainPlayerHelper.stop();
                // A fresh "play" drops any pending insert, so later events go to the main callback
                // again and COMPLETE advances through mainList, and the track starts over rather
                // than at the position saved for the insert.
                if (insertCall != null) {
                    insertCall = null;
                    position = 0;
                }
                try {
                    mainPlayerHelper.start(mainList.get(mainIndex));
                } catch (Exception e) {
                    e.printStackTrace();
                    // A failed start is reported with status 4 only on this call's callback, not
                    // through the listener's callback.
                    if (call != null) {
                        JSONObject data1 = new JSONObject();
                        data1.put("status", 4);
                        call.invokeAndKeepAlive(data1);
                    }
                }
            }
        } else if (type.equals("pause")) { // 暂停
            mainPlayerHelper.pause();
        } else if (type.equals("stop")) {
            mainPlayerHelper.stop();
        } else if (type.equals("resume")) {
            mainPlayerHelper.playOrPause();
        }
    }


    /*
        前景音频 监听功能
     */
    @JSMethod(uiThread = true)
    public void mainListen(JSCallback call) {
        // One listener serves both the playlist and an inserted clip: each branch sends to
        // insertCall while an insert is active and to the call given here otherwise, so events
        // from an insert never reach the main callback. Values sent are 3 on play and prepared, 2
        // on pause, 4 on error, and 1 or 3 on a CURRENT event depending on isPlaying.
        mainPlayerHelper.setOnStatusCallbackListener((status, params) -> {
            switch (status) {
                // 首次播放時，也为重新播放
                case PLAY:
                    JSONObject playData = new JSONObject();
                    playData.put("status", 3);
                    if (insertCall != null) {
                        insertCall.invokeAndKeepAlive(playData);
                    } else {
                        call.invokeAndKeepAlive(playData);
                    }
                    break;

                // 音频准备完毕
                case PREPARED:
                    // 没有插播功能
                    if (insertCall == null) {
                        // 拖动播放
                        if (position > 0) {
                            // Seeking happens only for a main-list track, and position is cleared
                            // at once so that only the first prepare after an insert jumps.
                            // Example: an insert started at position 42000 leaves position at
                            // 42000; when the clip ends, the main track restarts, prepares, seeks
                            // to 42000 and position goes back to 0.
                            mainPlayerHelper.seekTo(position);
                            position = 0;
                        }
                    }
                    JSONObject data = new JSONObject();
                    data.put("status", 3);
                    if (insertCall != null) {
                        insertCall.invokeAndKeepAlive(data);
                    } else {
                        call.invokeAndKeepAlive(data);
                    }
                    break;
                // 音频播放结束
                case COMPLETE:
                    // When the finished track was the inserted clip, the insert ends and the main
                    // track at the unchanged mainIndex starts again, and its PREPARED event then
                    // seeks back to the saved position. No status is sent for a completion in
                    // either branch.
                    if (insertCall != null) {
                        insertCall = null;
                        if (mainList.size() == 0) {
                            return;
                        }
                        try {
                            mainPlayerHelper.start(mainList.get(mainIndex));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        // 设置播放第几个
                        if (mainList.size() == 1) {
                            mainIndex = 0;
                        } else {
                            mainIndex += 1;
                            // 是否播放结束
                            if (mainIndex == mainList.size()) {
                                mainIndex = 0;
                            }
                        }

                        try {
                            mainPlayerHelper.start(mainList.get(mainIndex));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;

                case ERROR:
                    // 播放失败
                    JSONObject data1 = new JSONObject();
                    data1.put("status", 4);

                    // A failing insert is reported to its own callback, then the insert is dropped
                    // and the main track starts again at mainIndex; position still holds the saved
                    // value, so the PREPARED handler seeks back just as after a normal completion.
                    if (insertCall != null) {
                        insertCall.invokeAndKeepAlive(data1);
                        // 播放下一个音频
                        insertCall = null;
                        if (mainList.size() == 0) {
                            return;
                        }
                        try {
                            mainPlayerHelper.start(mainList.get(mainIndex));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        call.invokeAndKeepAlive(data1);

                        // 播放下一个音频
                        if (mainList.size() == 1) {
                            mainIndex = 0;
                            return;
                        } else {
                            mainIndex += 1;
                            // 是否播放结束
                            if (mainIndex == mainList.size()) {
                                mainIndex = 0;
                            }
                        }

                        try {
                            mainPlayerHelper.start(mainList.get(mainIndex));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    break;

                // 音频暂停播放
                case PAUSE:
                    JSONObject data2 = new JSONObject();
                    data2.put("status", 2);
                    if (insertCall != null) {
                        insertCall.invokeAndKeepAlive(data2);
                    } else {
                        call.invokeAndKeepAlive(data2);
                    }
                    break;
                // 当前播放状态
                case CURRENT:
                    // 是否时播放状态
                    if (mainPlayerHelper.isPlaying()) {
                        JSONObject data3 = new JSONObject();
                        data3.put("status", 1);
                        if (insertCall != null) {
                            insertCall.invokeAndKeepAlive(data3);
                        } else {
                            call.invokeAndKeepAlive(data3);
                        }

                    } else {
                        JSONObject data4 = new JSONObject();
                        data4.put("status", 3);
                        if (insertCall != null) {
                            insertCall.invokeAndKeepAlive(data4);
                        } else {
                            call.invokeAndKeepAlive(data4);
                        }
                    }
                    break;
                default:
                    break;
            }
        });
    }


    /**
     * Unlike initMusic, this also replaces both lists with new empty ones, so afterwards the
     * handle, stop, pause and resume methods return early instead of reaching the now-null
     * helpers. mainListen and bgListen must be called again after the next initMusic.
     */
    @JSMethod(uiThread = true)
    public void destroyMusic() {
        // 初始化变量
        position = 0;
        mainIndex = 0;
        bgIndex = 0;
        insertCall = null;
        if (mainPlayerHelper != null) {
            mainPlayerHelper.release();
            mainPlayerHelper = null;
        }

        if (backPlayerHelper != null) {
            backPlayerHelper.release();
            backPlayerHelper = null;
        }

        // 清空音频数组
        mainList = new ArrayList<>();
        backList = new ArrayList<>();
    }


    /*
     背景音频的 播放与暂停
     */
    @JSMethod(uiThread = true)
    public void bgHandle(String type, JSCallback call) {
        // Same empty-list guard as mainHandle, which keeps a null helper from being used before
        // initMusic or after destroyMusic.
        if (backList.size() == 0) {
            return;
        }
        if (type.equals("play")) {
            // The callback parameter goes unused here; a failed start is only printed, and there
            // is no insert state to clear as on the main channel.
            if (bgIndex < backList.size()) {
                // 重新播放
                backPlayerHelper.stop();
                try {
                    backPlayerHelper.start(backList.get(bgIndex));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (type.equals("pause")) {
            // 暂停
            backPlayerHelper.pause();
        } else if (type.equals("stop")) {  // 停止
            backPlayerHelper.stop();
        } else if (type.equals("resume")) {
            backPlayerHelper.playOrPause();
        }
    }

    /*
      背景音频的 监听功能
     */
    @JSMethod(uiThread = true)
    public void bgListen(JSCallback call) {
        // Sends the same status values as the main listener, always to this call; PLAY and CURRENT
        // events that arrive with an empty params array are dropped without any status.
        backPlayerHelper.setOnStatusCallbackListener((status, params) -> {
            switch (status) {
                // 首次播放時，也为重新播放
                case PLAY:
                    if (params.length == 0) {
                        return;
                    }
                    JSONObject playData = new JSONObject();
                    playData.put("status", 3);
                    call.invokeAndKeepAlive(playData);
                    break;
                // 音频准备完毕
                case PREPARED:
                    JSONObject data = new JSONObject();
                    data.put("status", 3);
                    call.invokeAndKeepAlive(data);
                    break;
                // 音频播放结束
                case COMPLETE:
                    // 播放下一个音频
                    if (backList.size() == 1) {
                        bgIndex = 0;
                    } else {
                        bgIndex += 1;
                        // 是否播放结束
                        if (bgIndex == backList.size()) {
                            bgIndex = 0;
                        }
                    }
                    Log.e("han", "播放第几个啦啦啦" + bgIndex);
                    try {
                        backPlayerHelper.start(backList.get(bgIndex));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;

                case ERROR:
                    // 播放失败
                    JSONObject data1 = new JSONObject();
                    data1.put("status", 4);
                    call.invokeAndKeepAlive(data1);
                    // 播放下一个音频
                    if (backList.size() == 1) {
                        return;
                    } else {
                        bgIndex += 1;
                        // 是否播放结束
                        if (bgIndex == backList.size()) {
                            bgIndex = 0;
                        }
                    }

                    try {
                        backPlayerHelper.start(backList.get(bgIndex));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                // 音频暂停播放
                case PAUSE:
                    JSONObject data2 = new JSONObject();
                    data2.put("status", 2);
                    call.invokeAndKeepAlive(data2);

                    break;
                // 当前播放状态
                case CURRENT:
                    if (params.length == 0) {
                        return;
                    }
                    // 是否播放状态
                    if (backPlayerHelper.isPlaying()) {
                        JSONObject data3 = new JSONObject();
                        data3.put("status", 1);
                        call.invokeAndKeepAlive(data3);

                    } else {
                        JSONObject data4 = new JSONObject();
                        data4.put("status", 3);
                        call.invokeAndKeepAlive(data4);
                    }
                    break;
                default:
                    break;
            }
        });
    }


    // 全部停止
    @JSMethod(uiThread = true)
    public void stop() {
        // Each channel is touched only when its playlist is non-empty, which keeps these calls
        // away from a null helper before initMusic or after destroyMusic.
        if (mainList.size() > 0) {
            mainPlayerHelper.stop();
        }
        if (backList.size() > 0) {
            backPlayerHelper.stop();
        }
    }

    @JSMethod(uiThread = true)
    public void pause() {
        if (mainList.size() > 0) {
            mainPlayerHelper.pause();
        }

        if (backList.size() > 0) {
            backPlayerHelper.pause();
        }
    }

    @JSMethod(uiThread = true)
    public void resume() {
        if (mainList.size() > 0) {
            mainPlayerHelper.playOrPause();
        }
        if (backList.size() > 0) {
            backPlayerHelper.playOrPause();
        }
    }

    // 插播音频
    @JSMethod(uiThread = true)
    public void addAudio(JSONObject data, JSCallback call) {
        // Only one insert can be active: a second request while one is pending gets status 5 and
        // leaves the current insert running.
        if (insertCall != null) {
            JSONObject data1 = new JSONObject();
            data1.put("status", 5);
            call.invokeAndKeepAlive(data1);
            return;
        }

        String url = data.getString("url");
        String name = data.getString("name");

        MediaPlayerHelper.MediaInfo mediaInfo = new MediaPlayerHelper.MediaInfo(name, url);

        // insertCall is set before start so that every event from the clip's playback goes to the
        // clip's callback. position is read before stop so that it records where the main track
        // was when the insert began.
        insertCall = call;
        // 保存最主要播放的位置
        position = mainPlayerHelper.position();
        mainPlayerHelper.stop();
        try {
            mainPlayerHelper.start(mediaInfo);
        } catch (Exception e) {
            // insertCall is cleared here; position keeps the saved value, and the next PREPARED
            // event on the main channel with no insert active seeks to it.
            e.printStackTrace();
            // A clip that can't be set is reported as failed and no longer blocks later clips.
            insertCall = null;
            JSONObject data1 = new JSONObject();
            data1.put("status", 4);
            call.invokeAndKeepAlive(data1);
        }
    }

    @Override
    public void destroy() {
        if (mainPlayerHelper != null) mainPlayerHelper.release();
        if (backPlayerHelper != null) backPlayerHelper.release();
    }
}
