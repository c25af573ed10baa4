/*
 * Exposes three audio players to a uni-app JavaScript layer: a main track list, a background track
 * list, and a one-off inserted clip that temporarily takes over main playback. initMusic,
 * initMainData and initBgData fill the lists from JSON and create the helpers. mainHandle,
 * bgHandle, stop, pause and resume then drive those helpers. The status listeners turn each helper
 * callback into a JSON event sent through the callbacks stored by mainListen and bgListen or
 * passed to addAudio. On end or error the main and background listeners also advance mainIndex or
 * bgIndex themselves, wrapping to zero so each list loops. The control methods call the helpers
 * directly, so an init method has to run before them.
 */
package com.example.voiceplayer;

import android.content.Context;
import android.media.AudioManager;
import android.util.Log;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.example.voiceplayer.MediaPlayerHelper.MediaInfo;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;

import io.dcloud.feature.uniapp.common.UniDestroyableModule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Its destroy override releases whatever helpers exist when the framework tears the module down.
 */
public class MusicToolX extends UniDestroyableModule {


    private int position;


    /**
     * Player for mainList; mainPlayState reads its duration, position and isPlaying to fill
     * events.
     */
    private MediaPlayerHelper mainPlayerHelper;
    /**
     * Player for backList; bgPlayListen reads it the same way and restarts it on the next track.
     */
    private MediaPlayerHelper backPlayerHelper;
    /**
     * Non-null only while an inserted clip is being set up or played. While it is set, mainHandle,
     * stop, pause and resume act on the clip instead of the main player.
     */
    private MediaPlayerHelper insertPlayerHelper;



    private List<MediaInfo> mainList = new ArrayList<>();
    private List<MediaInfo> backList = new ArrayList<>();
    private List<MediaInfo> insertList = new ArrayList<>();
    /**
     * Position in mainList of the current main track. Every main event reports it as playIndex,
     * and it wraps to 0 past the end of the list.
     */
    private int mainIndex = 0;
    /**
     * Position in backList of the current background track, kept the same way as mainIndex.
     */
    private int bgIndex = 0;

    /**
     * URL of the most recently added clip, kept so mainHandle("play") can start that clip again
     * from the beginning.
     */
    private String insertUrl;

    /**
     * Set by bgListen; bgPlayListen sends nothing while this is null.
     */
    private JSCallback backPlayCall;
    /**
     * Set by mainListen. Events go out with invokeAndKeepAlive, so one registered callback
     * receives the whole stream of main events.
     */
    private JSCallback mainPlayCall;

    // Set when the main track was paused to play an inserted clip, so it can be resumed afterwards
    private Boolean mainPause = false;

    /**
     * Sends {"state": true|false} from AudioManager.isMusicActive. That call covers any music
     * playing on the device, not only this module's players.
     */
    @JSMethod(uiThread = true)
    public void musicIsActive(JSCallback jsCallback) {
        AudioManager manager = (AudioManager) mWXSDKInstance.getContext().getSystemService(Context.AUDIO_SERVICE);
        boolean isPlay = manager.isMusicActive();
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("state", isPlay);
        jsCallback.invoke(jsonObject);
    }





    /**
     * Full reset of the module. It releases all three helpers, creates fresh main and background
     * helpers with their listeners, applies both volumes, and rebuilds both lists from data's
     * bgAudio and mainAudio arrays, whose items hold url and name. Nothing starts playing until
     * mainHandle or bgHandle receives "play".
     */
    @JSMethod(uiThread = true)
    public void initMusic(JSONObject data) {

        // Indexes go back to 0 because the lists are about to be rebuilt, and an old index could
        // point past the end of a shorter new list.
        position = 0;
        mainIndex = 0;
        bgIndex = 0;
        mainPause = false;

        // Old helpers are released first, so a repeated initMusic does not leave earlier players
        // running next to the new ones.
        if (mainPlayerHelper != null) {
            mainPlayerHelper.release();
            mainPlayerHelper = null;
        }
        if (backPlayerHelper != null) {
            backPlayerHelper.release();
            backPlayerHelper = null;
        }
        if (insertPlayerHelper != null) {
            insertPlayerHelper.release();
            insertPlayerHelper = null;
        }



        mainPlayerHelper = MediaPlayerHelper.getInstance(mWXSDKInstance.getContext());

        // The listener is attached before any start call, so the first ready event of a track
        // reaches mainPlayState.
        mainPlayerHelper.setOnStatusCallbackListener(mainPlayState);


        backPlayerHelper = MediaPlayerHelper.getInstance(mWXSDKInstance.getContext());


        backPlayerHelper.setOnStatusCallbackListener(bgPlayListen);


        // bgType and mainType pick the list order. The volume values are passed to setStreamVolume
        // unchanged.
        String bgType = data.getString("bgType");
        float bgVol = data.getFloat("bgVol");
        backPlayerHelper.setStreamVolume(bgVol);
        float mainVol = data.getFloat("mainVol");
        mainPlayerHelper.setStreamVolume(mainVol);
        String mainType = data.getString("mainType");


        JSONArray bgAudio = data.getJSONArray("bgAudio");
        JSONArray mainAudio = data.getJSONArray("mainAudio");


        mainList.clear();
        backList.clear();
        for (int i = 0; i < bgAudio.size(); i++) {
            JSONObject temp = bgAudio.getJSONObject(i);
            String urlStr = temp.getString("url");
            String name = temp.getString("name");
            MediaInfo mediaInfo = new MediaInfo(name, urlStr);
            if (urlStr.startsWith("http")) {
                mediaInfo.isAsset = false;
            } else {
                mediaInfo.isAsset = true;
            }
            backList.add(mediaInfo);
        }
        // Example: items [A, B, C] with "desc" become [C, B, A], so bgIndex 0 plays C. "random"
        // gives any order, and any other value keeps [A, B, C].
        if (bgType.equals("desc")) {
            Collections.reverse(backList);
        } else if (bgType.equals("random")) {
            Collections.shuffle(backList);
        }


        for (int i = 0; i < mainAudio.size(); i++) {
            JSONObject temp = mainAudio.getJSONObject(i);
            String urlStr = temp.getString("url");
            String name = temp.getString("name");
            MediaInfo mediaInfo = new MediaInfo(name, urlStr);
            mainList.add(mediaInfo);
        }

        // mainType follows the same rule as bgType: "desc" reverses, "random" shuffles, and
        // anything else keeps the given order.
        if (mainType.equals("desc")) {
            Collections.reverse(mainList);
        } else if (mainType.equals("random")) {
            Collections.shuffle(mainList);
        }

    }








    /**
     * Passes the volume straight to the main helper, which must already exist from initMusic or
     * initMainData.
     */
    @JSMethod(uiThread = true)
    public void setMainVolume(float volume) {
        mainPlayerHelper.setStreamVolume(volume);
    }


    /**
     * Passes the volume straight to the background helper, which must already exist from initMusic
     * or initBgData.
     */
    @JSMethod(uiThread = true)
    public void setBgVolume(float volume) {
        backPlayerHelper.setStreamVolume(volume);
    }


    /**
     * Turns background helper states into {type, playIndex, data} events for backPlayCall. On
     * ended or error it moves to the next track itself, so the background list plays on and loops.
     */
    MediaPlayerHelper.OnStatusCallbackListener bgPlayListen = new MediaPlayerHelper.OnStatusCallbackListener() {


        @Override
        public void onStatusonStatusCallbackNext(MediaPlayerHelper.CallBackState callBackState, Object... objects) {
            // Without a registered callback the listener returns at once. That also skips the move
            // to the next track on ended or error.
            if (backPlayCall == null) return;
            switch (callBackState) {

                case ready:
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("type", "ready");
                    // data carries the helper's duration for the track that has just become ready.
                    jsonObject.put("data", backPlayerHelper.duration());
                    jsonObject.put("playIndex", bgIndex);
                    backPlayCall.invokeAndKeepAlive(jsonObject);



                    break;
                case INFO:
                    JSONObject infoObj = new JSONObject();
                    infoObj.put("type", "playing");
                    infoObj.put("playIndex", bgIndex);
                    backPlayCall.invokeAndKeepAlive(infoObj);
                    break;
                case buffering:




                    // Buffering callbacks with no extra arguments are ignored. Only calls that
                    // carry an argument produce an event, and the argument itself is not read.
                    if (objects.length == 0) return;
                    JSONObject bufferingObj = new JSONObject();
                    bufferingObj.put("type", "buffering");
                    bufferingObj.put("playIndex", bgIndex);

                    backPlayCall.invokeAndKeepAlive(bufferingObj);
                    break;
                case playOrPause:
                    if (objects.length == 0) return;
                    // Whether the event is "playing" or "pause" comes from the helper's current
                    // isPlaying, not from the callback's arguments.
                    if (backPlayerHelper.isPlaying()) {
                        JSONObject playObj = new JSONObject();
                        playObj.put("type", "playing");
                        playObj.put("playIndex", bgIndex);
                        backPlayCall.invokeAndKeepAlive(playObj);
                    } else {
                        JSONObject pauseObj = new JSONObject();
                        pauseObj.put("type", "pause");
                        pauseObj.put("playIndex", bgIndex);
                        backPlayCall.invokeAndKeepAlive(pauseObj);
                    }
                    break;
                case error:
                    JSONObject errorObj = new JSONObject();
                    errorObj.put("type", "error");

                    errorObj.put("playIndex", bgIndex);
                    // The first callback argument, when non-null, is sent as data. The error
                    // branch reads objects[0] directly.
                    if (objects[0] != null) {
                        errorObj.put("data", objects[0]);
                    }

                    // If bgIndex is out of range for backList, the lookup throws and info is left
                    // out. The error event is still sent.
                    try {
                        errorObj.put("info",backList.get(bgIndex).url);
                    }catch (Exception e){

                    }

                    backPlayCall.invokeAndKeepAlive(errorObj);
                    // A failing track is skipped. Example: with 3 tracks and bgIndex 2, the index
                    // becomes 3, wraps to 0, allEnd is sent, and track 0 starts.
                    bgIndex = bgIndex + 1;
                    if (bgIndex >= backList.size()) {
                        bgIndex = 0;
                        JSONObject allEndObj = new JSONObject();
                        allEndObj.put("type", "allEnd");
                        backPlayCall.invokeAndKeepAlive(allEndObj);
                    }

                    // If starting the next track throws, the failure is only reported. bgIndex
                    // stays on that track and nothing else starts until another command arrives.
                    try {
                        backPlayerHelper.start(backList.get(bgIndex));
                    } catch (Exception e) {
                        e.printStackTrace();
                        JSONObject exObj = new JSONObject();
                        exObj.put("type", "error");
                        exObj.put("data", e.getLocalizedMessage());
                        exObj.put("info", backList.get(bgIndex));
                        backPlayCall.invokeAndKeepAlive(exObj);
                    }
                    break;
                // Sends "stop" with the index of the finished track, then advances the same way as
                // on error. Example: with 2 tracks and bgIndex 1 ending, the events are stop
                // (playIndex 1) and then allEnd, bgIndex becomes 0, and track 0 starts.
                case ended:
                    JSONObject stopObj = new JSONObject();
                    stopObj.put("type", "stop");
                    stopObj.put("playIndex", bgIndex);
                    backPlayCall.invokeAndKeepAlive(stopObj);
                    bgIndex = bgIndex + 1;
                    if (bgIndex >= backList.size()) {
                        bgIndex = 0;
                        JSONObject allEndObj = new JSONObject();
                        allEndObj.put("type", "allEnd");
                        backPlayCall.invokeAndKeepAlive(allEndObj);
                    }
                    try {
                        backPlayerHelper.start(backList.get(bgIndex));
                    } catch (Exception e) {
                        e.printStackTrace();
                        JSONObject exObj = new JSONObject();
                        exObj.put("type", "error");
                        exObj.put("data", e.getLocalizedMessage());
                        backPlayCall.invokeAndKeepAlive(exObj);
                    }
                    break;
                case progress:
                    JSONObject progressObj = new JSONObject();
                    progressObj.put("type", "progress");
                    // Each progress event pairs the helper's current position with the track
                    // index.
                    progressObj.put("data", backPlayerHelper.position());
                    progressObj.put("playIndex", bgIndex);
                    backPlayCall.invokeAndKeepAlive(progressObj);


                    break;
                // Uses the same "stop" type as a natural end, but only ended is followed by the
                // move to the next track.
                case stop:
                    JSONObject enumStopObj = new JSONObject();
                    enumStopObj.put("type", "stop");
                    enumStopObj.put("playIndex", bgIndex);
                    backPlayCall.invokeAndKeepAlive(enumStopObj);

                    break;

            }
        }
    };



    /**
     * Does the same translation for the main helper, with events going to mainPlayCall. Buffering
     * and playOrPause are handled even when the callback has no arguments. An error wraps the
     * index to 0 without sending allEnd.
     */
    MediaPlayerHelper.OnStatusCallbackListener mainPlayState = new MediaPlayerHelper.OnStatusCallbackListener() {
        @Override
        public void onStatusonStatusCallbackNext(MediaPlayerHelper.CallBackState callBackState, Object... objects) {
            // Declared outside the switch so the log line at the end can print whichever event was
            // built. It stays null for states not listed in the switch.
            JSONObject jsonObject = null;
            switch (callBackState) {

                case ready:
                    jsonObject = new JSONObject();
                    jsonObject.put("type", "ready");
                    jsonObject.put("playIndex", mainIndex);
                    jsonObject.put("data", mainPlayerHelper.duration());
                    mainPlayCall.invokeAndKeepAlive(jsonObject);
                    break;
                case INFO:
                    jsonObject = new JSONObject();
                    jsonObject.put("type", "playing");
                    jsonObject.put("playIndex", mainIndex);
                    mainPlayCall.invokeAndKeepAlive(jsonObject);


                    break;
                case buffering:

                    jsonObject = new JSONObject();
                    jsonObject.put("type", "buffering");
                    jsonObject.put("playIndex", mainIndex);

                    mainPlayCall.invokeAndKeepAlive(jsonObject);

                    break;
                case playOrPause:
                    // The choice between "playing" and "pause" comes from the helper's isPlaying.
                    // Unlike the background listener, no argument check comes first.
                    if (mainPlayerHelper.isPlaying()) {
                        jsonObject = new JSONObject();
                        jsonObject.put("type", "playing");
                        jsonObject.put("playIndex", mainIndex);

                    } else {
                        jsonObject = new JSONObject();
                        jsonObject.put("type", "pause");
                        jsonObject.put("playIndex", mainIndex);

                    }
                    mainPlayCall.invokeAndKeepAlive(jsonObject);
                    break;
                case error:


                    jsonObject = new JSONObject();
                    jsonObject.put("type", "error");
                    jsonObject.put("playIndex", mainIndex);

                    if (objects[0] != null) {
                        jsonObject.put("data", objects[0]);
                    }

                    try {
                        jsonObject.put("info",mainList.get(mainIndex).url);
                    }catch (Exception e){

                    }


                    // Skips the failing track. Example: with 3 tracks and mainIndex 2, the index
                    // wraps to 0 and track 0 starts. No allEnd is sent on this path.
                    mainIndex = mainIndex + 1;
                    if (mainIndex >= mainList.size()) {
                        mainIndex = 0;
                    }

                    try {
                        mainPlayerHelper.start(mainList.get(mainIndex));
                    } catch (Exception e) {
                        e.printStackTrace();
                        // The event object built above is reused. Its type stays error, and data
                        // becomes the exception message with the URL of the track that failed to
                        // start appended directly after it.
                        jsonObject.put("type", "error");
                        jsonObject.put("data", e.getLocalizedMessage() + mainList.get(mainIndex).url);
                        if (mainPlayCall != null) {
                            mainPlayCall.invokeAndKeepAlive(jsonObject);
                        }
                    }




                    break;
                case ended:
                    // Sends "stop" for the finished track before the index moves. Example: with 3
                    // tracks and mainIndex 2 ending, the events are stop (playIndex 2) and then
                    // allEnd, mainIndex becomes 0, and track 0 starts, so the list loops.
                    jsonObject = new JSONObject();
                    jsonObject.put("type", "stop");
                    jsonObject.put("playIndex", mainIndex);
                    mainPlayCall.invokeAndKeepAlive(jsonObject);

                    mainIndex = mainIndex + 1;
                    if (mainIndex >= mainList.size()) {
                        mainIndex = 0;
                        jsonObject = new JSONObject();
                        jsonObject.put("type", "allEnd");
                        if (mainPlayCall != null) {
                            mainPlayCall.invokeAndKeepAlive(jsonObject);
                        }
                    }

                    try {
                        mainPlayerHelper.start(mainList.get(mainIndex));
                    } catch (Exception e) {
                        e.printStackTrace();
                        jsonObject = new JSONObject();
                        jsonObject.put("type", "error");
                        jsonObject.put("data", e.getLocalizedMessage() + mainList.get(mainIndex).url);
                        if (mainPlayCall != null) {
                            mainPlayCall.invokeAndKeepAlive(jsonObject);
                        }
                    }

                    break;
                case progress:
                    jsonObject = new JSONObject();
                    jsonObject.put("type", "progress");
                    jsonObject.put("playIndex", mainIndex);
                    jsonObject.put("data", mainPlayerHelper.position());
                    mainPlayCall.invokeAndKeepAlive(jsonObject);

                    break;
                case stop:
                    jsonObject = new JSONObject();
                    jsonObject.put("type", "stop");
                    jsonObject.put("playIndex", mainIndex);
                    mainPlayCall.invokeAndKeepAlive(jsonObject);
                    break;

            }
            // Logs every event this listener built under the tag "han". States that build nothing
            // log nothing.
            if (jsonObject != null)
                Log.e("han", "播放状态" + jsonObject.toJSONString());
        }
    };

    /**
     * Accepts "play", "pause", "stop" and "resume"; any other string does nothing. For the main
     * track, "play" stops the helper if it is playing and starts mainList[mainIndex] from the
     * beginning, while "resume" calls playOrPause on the helper.
     */
    @JSMethod(uiThread = true)
    public void mainHandle(String type) {
        // While an inserted clip's helper exists, every command goes to it and the main player is
        // left untouched. This lasts until the clip ends or fails, or initMusic, initMainData or
        // destroyMusic nulls the field.
        if (insertPlayerHelper != null) {
            // For a clip, "play" stops it if it is playing and starts insertUrl again, so the clip
            // replays from its beginning.
            if (type.equals("play")) {
                if (insertPlayerHelper.isPlaying()) {
                    insertPlayerHelper.stop();
                }
                if (insertUrl != null) {
                    MediaInfo mediaInfo = new MediaInfo("", insertUrl);
                    try {
                        insertPlayerHelper.start(mediaInfo);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            } else if (type.equals("pause")) {
                insertPlayerHelper.pause();
            } else if (type.equals("stop")) {
                insertPlayerHelper.stop();
            } else if (type.equals("resume")) {
                insertPlayerHelper.playOrPause();
            }
            return;
        }
        // Placed after the clip routing, so clip commands still work when the main list is empty.
        if (mainList.size() == 0) return;







        if (type.equals("play")) {
            if (mainIndex < mainList.size()) {
                if (mainPlayerHelper.isPlaying()) {
                    mainPlayerHelper.stop();
                }
                try {
                    mainPlayerHelper.start(mainList.get(mainIndex));
                } catch (Exception e) {
                    e.printStackTrace();
                    // A start failure is reported only if a main callback is registered. data is
                    // the exception message followed by the track URL.
                    if (mainPlayCall != null) {
                        JSONObject errorObj = new JSONObject();
                        errorObj.put("type", "error");
                        errorObj.put("data", e.getLocalizedMessage() + mainList.get(mainIndex).url);
                        mainPlayCall.invokeAndKeepAlive(errorObj);
                    }
                }
            }
        } else if (type.equals("pause")) {
            mainPlayerHelper.pause();

        } else if (type.equals("stop")) {
            mainPlayerHelper.stop();

        } else if (type.equals("resume")) {
            mainPlayerHelper.playOrPause();
        }


    }

    /**
     * Releases the clip, main and background helpers and nulls them, resets the indexes and flag,
     * and replaces both lists with empty ones. After this, mainHandle, bgHandle, stop, pause and
     * resume do nothing until an init method runs again, because they check the list sizes or the
     * clip first.
     */
    @JSMethod(uiThread = true)
    public void destroyMusic() {


        position = 0;
        mainIndex = 0;
        bgIndex = 0;
        mainPause = false;


        if (insertPlayerHelper != null) {
            insertPlayerHelper.release();
            insertPlayerHelper = null;
        }


        if (mainPlayerHelper != null) {
            mainPlayerHelper.release();
            mainPlayerHelper = null;
        }
        if (backPlayerHelper != null) {
            backPlayerHelper.release();

            backPlayerHelper = null;
        }



        mainList = new ArrayList<>();
        backList = new ArrayList<>();
    }


    /**
     * Runs the same four commands against the background player only; inserted clips do not affect
     * it. "play" always calls stop before start, while mainHandle stops only a helper that is
     * playing.
     */
    @JSMethod(uiThread = true)
    public void bgHandle(String type) {
        if (backList.size() == 0) return;
        if (type.equals("play")) {
            if (bgIndex < backList.size()) {
                backPlayerHelper.stop();
                try {
                    // Starts backList[bgIndex]. A failure is reported with the message only, and
                    // only if bgListen has registered a callback.
                    backPlayerHelper.start(backList.get(bgIndex));
                } catch (Exception e) {
                    e.printStackTrace();
                    if (backPlayCall != null) {
                        JSONObject errorObj = new JSONObject();
                        errorObj.put("type", "error");
                        errorObj.put("data", e.getLocalizedMessage());
                        backPlayCall.invokeAndKeepAlive(errorObj);
                    }
                }
            }
        } else if (type.equals("pause")) {
            backPlayerHelper.pause();

        } else if (type.equals("stop")) {
            backPlayerHelper.stop();

        } else if (type.equals("resume")) {
            backPlayerHelper.playOrPause();
        }
    }


    /**
     * Rebuilds only the main helper and mainList from data's mainVol, mainType and mainAudio. The
     * background helper, backList and bgIndex keep playing untouched.
     */
    @JSMethod(uiThread = true)
    public void initMainData(JSONObject data) {

        position = 0;
        mainIndex = 0;

        if (mainPlayerHelper != null) {
            mainPlayerHelper.release();
            mainPlayerHelper = null;
        }
        // Any inserted clip is dropped as well, because its end handler would resume or start a
        // main helper that is being replaced.
        if (insertPlayerHelper != null) {
            insertPlayerHelper.release();
            insertPlayerHelper = null;
            // mainPause is set only while a clip exists, so clearing it together with the clip is
            // enough.
            mainPause = false;
        }


        mainPlayerHelper = MediaPlayerHelper.getInstance(mWXSDKInstance.getContext());
        mainPlayerHelper.setOnStatusCallbackListener(mainPlayState);
        float mainVol = data.getFloat("mainVol");
        mainPlayerHelper.setStreamVolume(mainVol);
        String mainType = data.getString("mainType");
        JSONArray mainAudio = data.getJSONArray("mainAudio");
        mainList.clear();
        for (int i = 0; i < mainAudio.size(); i++) {
            JSONObject temp = mainAudio.getJSONObject(i);
            String urlStr = temp.getString("url");
            String name = temp.getString("name");
            MediaInfo mediaInfo = new MediaInfo(name, urlStr);
            mainList.add(mediaInfo);
        }

        if (mainType.equals("desc")) {
            Collections.reverse(mainList);
        } else if (mainType.equals("random")) {
            Collections.shuffle(mainList);
        }
    }




    /**
     * Rebuilds only the background helper and backList from data's bgVol, bgType and bgAudio. The
     * same http/asset marking and ordering rules as initMusic apply. The main player and any clip
     * are left as they are.
     */
    @JSMethod(uiThread = true)
    public void initBgData(JSONObject data) {


        bgIndex = 0;


        if (backPlayerHelper != null) {
            backPlayerHelper.release();
            backPlayerHelper = null;
        }

        backPlayerHelper = MediaPlayerHelper.getInstance(mWXSDKInstance.getContext());


        backPlayerHelper.setOnStatusCallbackListener(bgPlayListen);


        String bgType = data.getString("bgType");
        float bgVol = data.getFloat("bgVol");
        backPlayerHelper.setStreamVolume(bgVol);


        JSONArray bgAudio = data.getJSONArray("bgAudio");

        backList.clear();
        for (int i = 0; i < bgAudio.size(); i++) {
            JSONObject temp = bgAudio.getJSONObject(i);
            String urlStr = temp.getString("url");
            String name = temp.getString("name");
            MediaInfo mediaInfo = new MediaInfo(name, urlStr);
            if (urlStr.startsWith("http")) {
                mediaInfo.isAsset = false;
            } else {
                mediaInfo.isAsset = true;
            }
            backList.add(mediaInfo);
        }
        if (bgType.equals("desc")) {
            Collections.reverse(backList);
        } else if (bgType.equals("random")) {
            Collections.shuffle(backList);
        }


    }


    /**
     * Stores the callback for all main events. A later call replaces it, so only the latest
     * callback receives events.
     */
    @JSMethod(uiThread = true)
    public void mainListen(JSCallback call) {

        this.mainPlayCall = call;
    }

    /**
     * Stores the callback for background events. Until this is called, bgPlayListen does nothing,
     * including its move to the next track.
     */
    @JSMethod(uiThread = true)
    public void bgListen(JSCallback call) {
        this.backPlayCall = call;

    }







    /**
     * Stops the background player if its list is loaded. Then it stops either the clip or the main
     * track, never both, using the same clip-first rule as mainHandle.
     */
    @JSMethod(uiThread = true)
    public void stop() {
        if (backList.size() > 0) {
            backPlayerHelper.stop();
        }
        if (insertPlayerHelper != null) {
            insertPlayerHelper.stop();
        } else {
            if (mainList.size() > 0) {
                mainPlayerHelper.stop();
            }
        }
    }

    /**
     * Pauses the background player if its list is loaded, then pauses the clip if one exists or
     * otherwise the main track.
     */
    @JSMethod(uiThread = true)
    public void pause() {
        if (backList.size() > 0) {
            backPlayerHelper.pause();
        }
        if (insertPlayerHelper != null) {
            insertPlayerHelper.pause();
        } else {
            if (mainList.size() > 0) {
                mainPlayerHelper.pause();
            }
        }
    }

    /**
     * Calls playOrPause on the background player and on either the clip or the main track,
     * following the same routing as stop and pause.
     */
    @JSMethod(uiThread = true)
    public void resume() {
        if (backList.size() > 0) {
            backPlayerHelper.playOrPause();
        }
        if (insertPlayerHelper != null) {
            insertPlayerHelper.playOrPause();
        } else {
            if (mainList.size() > 0) {
                mainPlayerHelper.playOrPause();
            }
        }

    }

    /**
     * Plays a one-off clip over the main list. It pauses the main track if that is playing and
     * starts the clip from options' url and name. Clip events go to jsCallback as {type, data}
     * without playIndex. When the clip ends or fails, its helper is released and main playback
     * continues where it paused. If main was not playing, the track at mainIndex starts from its
     * beginning instead. The background player is never touched.
     */
    @JSMethod(uiThread = true)
    public void addAudio(JSONObject options, JSCallback jsCallback) {




        // Only a playing main track is paused and flagged. If main was already paused or stopped,
        // mainPause keeps its current value.
        if (mainPlayerHelper.isPlaying()) {
            mainPause = true;
            mainPlayerHelper.pause();
        }


        // A second addAudio during a clip releases the first clip without resuming main. mainPause
        // carries over, so main resumes after the new clip ends.
        if (insertPlayerHelper != null) {
            insertPlayerHelper.release();
            insertPlayerHelper = null;
        }
        insertPlayerHelper = MediaPlayerHelper.getInstance(mWXSDKInstance.getContext());
        // This listener keeps this call's jsCallback and options, so each clip reports to its own
        // callback.
        insertPlayerHelper.setOnStatusCallbackListener(new MediaPlayerHelper.OnStatusCallbackListener() {
            @Override
            public void onStatusonStatusCallbackNext(MediaPlayerHelper.CallBackState callBackState, Object... objects) {
                try {
                    JSONObject jsonObject = null;
                    switch (callBackState) {

                        case ready:
                            jsonObject = new JSONObject();
                            jsonObject.put("type", "ready");
                            jsonObject.put("data", insertPlayerHelper.duration());
                            jsCallback.invokeAndKeepAlive(jsonObject);
                            break;
                        case INFO:
                            jsonObject = new JSONObject();
                            jsonObject.put("type", "playing");
                            jsCallback.invokeAndKeepAlive(jsonObject);

                            break;
                        case buffering:

                            // Matches the background listener: buffering and playOrPause callbacks
                            // with no arguments produce no event.
                            if (objects.length == 0) return;
                            jsonObject = new JSONObject();
                            jsonObject.put("type", "buffering");
                            jsCallback.invokeAndKeepAlive(jsonObject);


                            break;
                        case playOrPause:
                            if (objects.length == 0) return;
                            if (insertPlayerHelper.isPlaying()) {
                                jsonObject = new JSONObject();
                                jsonObject.put("type", "playing");

                            } else {
                                jsonObject = new JSONObject();
                                jsonObject.put("type", "pause");

                            }
                            jsCallback.invokeAndKeepAlive(jsonObject);
                            break;
                        case error:


                            jsonObject = new JSONObject();
                            jsonObject.put("type", "error");
                            // data is the callback's first argument, and info is the whole options
                            // object as a JSON string.
                            jsonObject.put("data", objects[0]);
                            jsonObject.put("info", options.toJSONString());
                            jsCallback.invokeAndKeepAlive(jsonObject);


                            // The clip helper is cleared before main restarts, so later commands
                            // go to the main player again.
                            insertPlayerHelper.release();
                            insertPlayerHelper = null;
                            // Example: if main track 2 was playing when the clip was added, it
                            // continues mid-track now. If main was stopped, mainList[mainIndex]
                            // starts from the beginning, unless mainList is empty.
                            if (mainPause) {
                                mainPlayerHelper.play();
                                mainPause = false;
                            } else {
                                if (mainList.size() == 0) return;
                                try {
                                    mainPlayerHelper.start(mainList.get(mainIndex));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    if (mainPlayCall != null) {
                                        jsonObject = new JSONObject();
                                        jsonObject.put("type", "error");
                                        jsonObject.put("data", e.getLocalizedMessage() + mainList.get(mainIndex).url);
                                        mainPlayCall.invokeAndKeepAlive(jsonObject);
                                    }
                                }

                            }
                            break;
                        case ended:
                            jsonObject = new JSONObject();
                            jsonObject.put("type", "allEnd");
                            jsCallback.invokeAndKeepAlive(jsonObject);
                            // Same hand-back as on error: release the clip, then resume the paused
                            // main track or start mainList[mainIndex].
                            insertPlayerHelper.release();
                            insertPlayerHelper = null;
                            if (mainPause) {
                                mainPlayerHelper.play();
                                mainPause = false;
                            } else {
                                try {
                                    mainPlayerHelper.start(mainList.get(mainIndex));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    if (mainPlayCall != null) {
                                        jsonObject = new JSONObject();
                                        jsonObject.put("type", "error");
                                        jsonObject.put("data", e.getLocalizedMessage() + mainList.get(mainIndex).url);
                                        mainPlayCall.invokeAndKeepAlive(jsonObject);
                                    }
                                }

                            }

                            break;
                        case progress:
                            jsonObject = new JSONObject();
                            jsonObject.put("type", "progress");
                            jsonObject.put("data", insertPlayerHelper.position());
                            jsCallback.invokeAndKeepAlive(jsonObject);

                            break;
                        case stop:
                            jsonObject = new JSONObject();
                            jsonObject.put("type", "stop");
                            jsCallback.invokeAndKeepAlive(jsonObject);
                            break;

                    }
                    if (jsonObject != null)
                        Log.e("han", "播放状态" + jsonObject.toJSONString());
                }catch (Exception e){
                    // Any exception while handling a state is reported as an error event whose
                    // data is the callback's first argument.
                    JSONObject t = new JSONObject();
                    t.put("type", "error");
                    t.put("data", objects[0]);
                    jsCallback.invokeAndKeepAlive(t);



                }



            }
        });


        String fileUrl = options.getString("url");
        String name = options.getString("name");
        // Kept so a later mainHandle("play") can replay this clip.
        insertUrl = fileUrl;

        MediaInfo mediaInfo = new MediaInfo(name,fileUrl);
        try {
            insertPlayerHelper.start(mediaInfo);
        } catch (Exception e) {
            e.printStackTrace();
            JSONObject t = new JSONObject();
            t.put("type", "error");
            t.put("data", e.getLocalizedMessage());
            jsCallback.invokeAndKeepAlive(t);
            // A clip that can't be set hands the commands back to the main track, which goes on if
            // it was paused for the clip.
            insertPlayerHelper.release();
            insertPlayerHelper = null;
            if (mainPause) {
                mainPlayerHelper.play();
                mainPause = false;
            }
        }



    }


    /**
     * Lifecycle hook of UniDestroyableModule. It releases each helper that exists.
     */
    @Override
    public void destroy() {
        if (mainPlayerHelper!=null){
            mainPlayerHelper.release();
        }
        if (backPlayerHelper!=null){
            backPlayerHelper.release();
        }
        if (insertPlayerHelper!=null){
            insertPlayerHelper.release();
        }
    }







}
