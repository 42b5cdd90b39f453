/*
 * Drives a speech-scoring engine through the SSound native calls. It builds the JSON configs for
 * engine creation and for each start, records microphone audio with StreamAudioRecorder, feeds the
 * audio to the engine, and reports progress and results to a ResultListener. The expected order
 * is: set options, pass buildInitJson output to setNewCfg, then call newEngine; for each attempt
 * pass buildStartJson output to setStartCfg, then call start and later stop or cancel; finish with
 * delete. Engine calls, recorder callbacks and most listener calls run as tasks on one
 * single-thread executor, so queued operations run in call order and shared state such as the
 * engine handle, timestamps and result tag is used from that thread. Engine results arrive through
 * the ssound_start callback and go to the subclass's ssoundCallBack; in AUTO mode both cloud and
 * native sections go into the init config, and each start picks one from the network state.
 */
package com.xs;

import android.Manifest;
import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.constraint.AudioTypeEnum;
import com.tt.SSound;
import com.xs.record.StreamAudioPlayer;
import com.xs.record.StreamAudioRecorder;
import com.xs.res.NativeResource;
import com.xs.utils.AiUtil;
import com.xs.utils.AuthorityUtils;
import com.xs.utils.LocalLog;
import com.xs.utils.NetWorkUtil;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * SDK的基础功能类
 */
public abstract class BaseSingEngine {

    /*版本号*/
    private static final int Version = 410;

    /*sdcard可用空间-30M*/
    private static final long SD_AVAILABLE_SIZE = 30 * 1024*1024L;

    /**
     * Tag for every message written by log(); these go out at error level whatever their content.
     */
    private static final String TAG = "BaseSingEngine";

    /**
     * 结果回调
     */
    public interface ResultListener {

        /**
         * 评测开始
         */
        void onBegin();

        /**
         * 评测结果回调
         *
         * @param result 结果
         */
        void onResult(JSONObject result);

        /**
         * 评测结束
         *
         * @param code    错误码
         * @param message 错误码描述
         */
        void onEnd(int code, String message);

        /**
         * 录音实时音量回调
         *
         * @param volume
         */
        void onUpdateVolume(int volume);

        /**
         * 前vad时间超时
         */
        void onFrontVadTimeOut();

        /**
         * 后vad时间超时
         */
        void onBackVadTimeOut();

        /**
         * 录音实时回调
         * @param audioData
         * @param length
         */
        void onRecordingBuffer(byte[] audioData,int length);

        /**
         * 录音时间结束
         */
        void onRecordLengthOut();
        /**
         * 初始化成功
         */
        void onReady();
        /**
         * 播放结束
         */
        void onPlayCompeleted();

        /**
         * 录音结束
         */
        void onRecordStop();
    }

    /**
     * 内核类型
     */
    public enum coreType {
        //英文单词评测
        enWord("en.word.score"),
        //英文句子评测
        enSent("en.sent.score");

        /**
         * setValue can change a constant's string at runtime, and because enum constants are
         * shared, the change affects every later comparison, including the word and sentence
         * checks in checkRecordLengthAndFeed.
         */
        private String value;

        coreType(String value) {
            this.setValue(value);
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }
    }

    /**
     * 服务类型
     */
    public enum coreProvideType {
        /**
         * These strings are what setServerType(String) matches, what buildStartJson writes as
         * coreProvideType, and what mResultTag holds; AUTO is resolved to cloud or native in
         * selectServerTypeWhenAuto at each start.
         */
        CLOUD("cloud"),
        NATIVE("native"),
        AUTO("auto");

        private String value;

        coreProvideType(String value) {
            this.setValue(value);
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }
    }

    /**
     * 服务类型：cloud/native/auto默认在线
     */
    protected coreProvideType mCoreProvideTypeEnum = coreProvideType.CLOUD;

    /*录音音频类型 默认wav编码*/
    protected AudioTypeEnum mAudioType = AudioTypeEnum.WAV;

    /**
     * 录音，音频回放管理
     */
    protected StreamAudioRecorder mStreamAudioRecorder;
    /**
     * Both recorder and player come from getInstance in newEngine, and only after ssound_new
     * succeeds; until then the player is null, while start fetches the recorder itself if it is
     * still missing.
     */
    protected StreamAudioPlayer mStreamAudioPlayer;

    /**
     * 1、设置appKey secretKey prof
     */
    protected JSONObject mNewCfg = null;

    /**
     * 2、start接口设置coreType, 音频的格式， 用户相关信息
     */
    protected JSONObject mStartCfg = null;

    /**
     * 超时时间
     */
    protected long mDefaultServerTimeout = 60;


    /**
     * 在线地址 用户可设置自定义appApi
     */
    protected String mServerAPI = "wss://api.cloud.example";
    /**
     * 离线资源路径
     */
    protected String mLocalResourcePath = null;

    /**
     * 离线用户配置的resource.zip路径
     */
    protected String mUserNativeZipPath = null;

    /**
     * Cached VAD resource path from buildVadPath; filled on first use, and looked up again on each
     * init only when resource checking is on.
     */
    protected String mAvdLocalPath = null;

    /**
     * 录音保存路径
     */
    protected String mAudioPath;
    /**
     * 最后一次录音的路径
     */
    protected String mLastRecordPath;

    /**
     * 返回结果tag
     */
    protected String mResultTag;

    /**
     * engine状态
     */
    protected long mEngineState = 0;

    /**
     * Read at init by buildVadInitJson and at each start by buildVadStartJson, so changing it
     * between newEngine and start makes the two configs disagree about VAD.
     */
    protected boolean mUseVad = false;

    /**
     * Becomes maxBeginSil in buildVadInitJson by integer division by 30, so the default 2000 gives
     * 66.
     */
    protected long mFrontVadTime = 2000;

    /**
     * Becomes rightMargin by integer division by 50, so the default 2000 gives 40.
     */
    protected long mBackVadTime = 2000;

    /**
     * 是否开启离线资源检查 默认关闭
     */
    protected boolean mNeedCheckResource = false;

    /**
     * 调用使用的上下文
     */
    protected Context mContext;

    /**
     * 回调监听
     */
    protected ResultListener mResultListener;

    /**
     * Engine初始化线程池,只有一个线程
     */
    protected ExecutorService mExecutorService;

    /**
     * 日志开关
     */
    protected long mLogEnable = 1;
    /**
     * 日志级别
     */
    protected long mLogLevel = 3;
    /**
     * 录音起始时间
     */
    protected long  mStartRecordTimeStamp;

    /**
     * 录音停止时间
     */
    protected long  mStopRecordTimeStamp;

    /**
     * Keeps only the application context, sets the default record directory, and creates crash.txt
     * at the same path that buildInitJson later passes as the prof output.
     */
    protected BaseSingEngine(Context context) {
        mContext = context.getApplicationContext();
        // initLocalLog is protected and is called from this constructor, so a subclass override
        // runs before the subclass's own field initializers and cannot rely on them.
        initLocalLog(context);
        //默认音频保存路径
        setWavPath(getWavDefaultPath(context));
        AiUtil.createFile(AiUtil.getFilesDir(context.getApplicationContext()).getPath() + "/crash.txt");
        //单线程池， 调用回调在子线程，有需要强制转主线程
        mExecutorService = Executors.newSingleThreadExecutor();

    }

    /**
     * Sends LocalLog output to a file in the app's files directory.
     */
    protected void initLocalLog(Context context) {
        LocalLog.setDefalutTag("singsound");
        LocalLog.setFileName("SingSoundLog");
        LocalLog.switchLog(false, true);
        LocalLog.setLogPath(AiUtil.getFilesDir(context.getApplicationContext()).getPath());
    }

    /**
     * 设置监听
     *
     * @param listenner
     */
    public void setListener(ResultListener listenner) {
        // Most paths call the listener without checking it for null, so set it before newEngine,
        // start, stop, cancel or delete.
        this.mResultListener = listenner;
    }

    /**
     * 设置服务类型
     *
     * @param type cloud native auto
     */
    @Deprecated
    public void setServerType(String type) {
        //默认cloud
        if (type.equals(coreProvideType.AUTO.getValue())) {
            // Matching is exact and case-sensitive; any other string, for example "Cloud", selects
            // CLOUD.
            mCoreProvideTypeEnum = coreProvideType.AUTO;
        } else if (type.equals(coreProvideType.NATIVE.getValue())) {
            mCoreProvideTypeEnum = coreProvideType.NATIVE;
        } else {
            mCoreProvideTypeEnum = coreProvideType.CLOUD;
        }
    }

    /**
     * 设置服务类型
     *
     * @param typeEnum 枚举类型
     */
    public void setServerType(coreProvideType typeEnum) {
        // The init sections follow this value at the next newEngine, and the per-start choice
        // follows it at the next start.
        mCoreProvideTypeEnum = typeEnum;
    }

    /**
     * 是否开启 VAD 默认关闭
     *
     * @param b
     */
    public void setOpenVad(boolean b, String vadResorcename) {
        // The resource name goes into NativeResource's static field only when enabling; disabling
        // keeps the previous name, which buildVadPath still reads.
        mUseVad = b;
        if (b) {
            NativeResource.vadResourceName = vadResorcename;
        }
    }

    /**
     * 前vad超时时间，单位：ms  默认2000ms
     */
    public void setFrontVadTime(long time) {
        mFrontVadTime = time;
    }


    /**
     * 后vad超时时间 单位：ms 默认2000ms
     */
    public void setBackVadTime(long time) {
        mBackVadTime = time;
    }

    public void setNativeZip(String resourceName) {
        // The field is static, so it is shared by all engine instances; buildNativePath reads it
        // when unzipping the built-in resource.
        NativeResource.zipResourceName = resourceName;
    }

    /**
     * 用户设置 离线资源路径，优先使用本地resource.zip
     *
     * @param nativeZipPath
     */
    public void setUserNativeZipPath(String nativeZipPath) {
        // When non-empty, buildNativePath unzips this archive before trying the built-in one; if
        // that unzip fails, the field is cleared to "" so later inits skip it.
        mUserNativeZipPath = nativeZipPath;
    }

    /**
     * 是否开启离线资源检查 默认关闭
     *
     * @param checkResource true 开启  false 关闭
     */
    public void setOpenCheckResource(boolean checkResource) {
        // When true, every init unzips the resource and looks up the VAD asset again; when false,
        // only the first init does, and the cached paths are reused.
        mNeedCheckResource = checkResource;
    }

    /**
     * 设置日志开关 默认开启
     * @param enable 1 开启 0关闭
     */
    public void setLogEnable(long enable) {
        // Like the log level, this is copied only by buildInitJson, so it must be set before that
        // call to take effect.
        mLogEnable = enable;
    }

    /**
     * 设置日志级别 默认3
     * @param level
     */
    public void setLogLevel(long level) {
        mLogLevel = level;
    }

    /**
     * 设置超时时间 默认60s
     * @param time 超时时间 s单位
     */
    public void setServerTimeout(long time) {
        // The value is in seconds and is written as serverTimeout in the cloud section at the next
        // newEngine; connectTimeout stays fixed at 20.
        mDefaultServerTimeout = time;
    }

    /**
     * 用户可设置自定义appApi
     *
     * @param API
     */
    public void setServerAPI(String API) {
        // Read by addCloudInitJson, so it applies from the next newEngine on.
        mServerAPI = API;
    }

    /**
     * 设置录音文件存储格式
     *
     * @param audioType  pcm  或者 wav  默认wav格式
     */
    @Deprecated
    public void setAudioType(String audioType) {
        // Only the exact lowercase strings are accepted; "WAV" or null reaches the
        // RuntimeException.
        if ("pcm".equals(audioType)) {
            mAudioType = AudioTypeEnum.PCM;
        }else if ("wav".equals(audioType)) {
            mAudioType = AudioTypeEnum.WAV;
        } else {
            throw  new RuntimeException("audioType is invalid");
        }
    }

    /**
     * 设置录音文件存储格式
     *
     * @param audioType 枚举类型
     */
    public void setAudioType(AudioTypeEnum audioType ) {
        // Decides the file extension in getRecordFilePath and the recorder's type set in
        // newEngine; the audio block that buildStartJson sends to the engine always declares wav,
        // 16000 Hz, 2 bytes, mono.
        mAudioType = audioType;
    }

    /**
     * 设置录音保存路径 录音结束后会保存音频
     *
     * @param wavPath 自定义路径
     */
    public void setWavPath(String wavPath) {
        // If the value contains ".wav" or ".pcm" anywhere, start uses it as the exact file path
        // for every recording; otherwise it is a directory that gets one file per request id.
        mAudioPath = wavPath;
    }


    /**
     * 最后一次录音的路径
     */
    public String getWavPath() {
        // Returns the path chosen by the most recent start, not the configured path; it is null
        // until a start reaches the recorder setup.
        return mLastRecordPath;
    }

    /**
     * 获取当前版本号
     *
     * @return
     */
    public String getVersion() {
        // Returns the build number as text.
        return String.valueOf(Version);
    }

    /**
     * 构造init所需的JSONObject
     *
     * @param appKey
     * @param secretKey
     * @return
     * @throws JSONException
     */
    public JSONObject buildInitJson(String appKey, String secretKey) throws JSONException {
        // With a null key the listener gets 60000, but the method does not return, so a config is
        // still built.
        if (appKey == null || secretKey == null) {
            mResultListener.onEnd(60000, "please check your appKey,secretKey");
        }
        // Same crash.txt path that the constructor creates.
        String outputPath = AiUtil.getFilesDir(mContext.getApplicationContext()).getPath() + "/crash.txt";
        JSONObject prof = new JSONObject();
        prof.put("enable", 1);
        prof.put("output", outputPath);

        // The result is meant for setNewCfg; newEngine later adds cloud, native and vad sections
        // into that same object.
        JSONObject cfg = new JSONObject();
        cfg.put("appKey", appKey)
                .put("secretKey", secretKey)
                .put("logEnable", mLogEnable)
                .put("logLevel", mLogLevel)
                .put("prof", prof);
        return cfg;
    }

    /**
     * 设置newEngine参数
     *
     * @param cfg
     */
    public void setNewCfg(JSONObject cfg) {
        this.mNewCfg = cfg;
    }

    /**
     * 初始化engine引擎
     *
     * @throws JSONException
     */
    public void newEngine() throws JSONException {
        // Queued on the single executor, so a start called afterwards runs only after this task
        // has set or failed to set the engine handle.
        mExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    log("before buildEngine");
                    // The sections must be added to mNewCfg before it is serialised below;
                    // buildNativePath may throw JSONException after queuing a cloud retry, and
                    // that lands in the catch with no listener call.
                    buildEngineJson();
                    log("after buildEngine and before buildVad");
                    buildVadInitJson();
                    log("after buildVad and before ssound_new");
                    // 日志中不输出secretKey
                    JSONObject logCfg = new JSONObject(mNewCfg.toString());
                    logCfg.remove("secretKey");
                    log("NewCfg"+logCfg.toString());
                    // A handle of 0 means creation failed, and every later SSound call receives
                    // this handle.
                    mEngineState = SSound.ssound_new(mNewCfg.toString(), mContext);
                    log("after ssound_new");
                    // On failure the recorder and player are not fetched and onReady never fires.
                    if (mEngineState == 0) {
                        LocalLog.e("初始化失败");
                        mResultListener.onEnd(60001, " init fail, please check param");
                        return;
                    }

                    // The recorder gets the audio type here, before any start, so later files
                    // follow the chosen format.
                    mStreamAudioRecorder = StreamAudioRecorder.getInstance();
                    mStreamAudioRecorder.setAudioType(mAudioType);
                    mStreamAudioPlayer = StreamAudioPlayer.getInstance();
                    mResultListener.onReady();
                    LocalLog.e("初始化成功");
                    log_thread("ssound_new",Thread.currentThread().getId());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 构造start所需的JSONObject
     *
     * @param UserId  用户的唯一标识符
     * @param request 设置Sdk评测所需的参数
     * @return 拼接后的JSONObject
     * @throws JSONException
     */
    public JSONObject buildStartJson(String UserId, JSONObject request) throws JSONException {
        // A null id becomes "guest"; any id is trimmed before use.
        if (UserId == null) {
            UserId = "guest";
        }
        //start()中的json串
        JSONObject cfg = new JSONObject();

        //音频的格式
        JSONObject audio = new JSONObject();

        //用户相关信息
        JSONObject UID = new JSONObject().put("userId", UserId.trim());

        //如果要接收返回的音频，须给attachAudioUrl填1
        if (request != null) {
            // The caller's request object is modified in place.
            request.put("attachAudioUrl", 1);
        }

        audio.put("audioType", "wav")
                .put("sampleRate", 16000)
                .put("sampleBytes", 2)
                .put("channel", 1);

        // In AUTO mode this writes "auto", which selectServerTypeWhenAuto replaces at start.
        cfg.put("coreProvideType", mCoreProvideTypeEnum.getValue())
                .put("soundIntensityEnable", 1)
                .put("enableRetry", 1)
                .put("app", UID)
                .put("audio", audio)
                .put("request", request);
        return cfg;
    }

    /**
     * 设置start参数
     *
     * @param cfg
     * @throws JSONException
     */
    public void setStartCfg(JSONObject cfg) throws JSONException {
        // Stored as given; start adds a vad key and may rewrite coreProvideType in this object, so
        // reusing it keeps those changes.
        this.mStartCfg = cfg;
    }

    /**
     * 开始录音
     */
    public void start() {

        // The permission is checked on the caller's thread before anything is queued; on failure
        // the listener gets 70006 there.
        if (!AuthorityUtils.permissionChecks(mContext, Manifest.permission.RECORD_AUDIO)) {
            mResultListener.onEnd(70006, "no record authority");
            return;
        }

        mExecutorService.execute(new Runnable() {
            @Override
            public void run() {

                try {
                    // Covers a start queued after an init that did not fetch the recorder.
                    if(mStreamAudioRecorder == null){
                        mStreamAudioRecorder = StreamAudioRecorder.getInstance();
                    }
                    int r = 0 ;
                    // Runs before SSoundStart so the vad flag is part of the config sent to the
                    // engine.
                    buildVadStartJson();
                    // This must run before SSoundStart. It can rewrite coreProvideType in
                    // mStartCfg, and it sets mResultTag, which checkRecordLengthAndFeed reads later.
                    selectServerTypeWhenAuto();
                    log("StartCfg"+mStartCfg.toString());
                    //首先调用start配置参数
                    byte rid[] = new byte[64];
                    // On failure SSoundStart has already queued stop(), and nothing more is
                    // reported here.
                    r = SSoundStart(rid);
                    if (r != 0) {
                        return;
                    }

                    String recordPath ;
                    // Example: with the default ".../record/" and an id "abc" padded with zero
                    // bytes, String.trim drops the trailing NULs, so the file is ".../record/abc."
                    // followed by the audio type value; with "/x/a.wav" every start overwrites
                    // that one file.
                    if (mAudioPath.contains(".wav") || mAudioPath.contains(".pcm")) {
                        recordPath = mAudioPath;
                    } else {
                        recordPath = getRecordFilePath(new String(rid).trim());
                    }
                    mLastRecordPath = recordPath;

                    // Each of the three callbacks reposts its work to the executor, so engine and
                    // listener calls stay on that thread in arrival order.
                    r = mStreamAudioRecorder.start(recordPath, new StreamAudioRecorder.AudioStartCompeletedCallback() {
                        @Override
                        public void onAudioStartCompeleted() {
                            // The timestamp is written on the single executor thread, so it is
                            // ordered with the reads in checkRecordLengthAndFeed that run on that same thread.
                            mExecutorService.execute(new Runnable() {
                                @Override
                                public void run() {
                                    mStartRecordTimeStamp = System.currentTimeMillis();
                                }
                            });
                        }
                    }, new StreamAudioRecorder.AudioStopCompletedCallback() {
                        @Override
                        public void onAudioStopCompeleted() {
                            // onRecordStop is queued behind any data chunks still waiting to run.
                            mExecutorService.execute(new Runnable() {
                                @Override
                                public void run() {
                                    mResultListener.onRecordStop();
                                }
                            });

                        }
                    }, new StreamAudioRecorder.AudioDataCallback() {
                        @Override
                        public void onAudioData(byte[] data, int size, AtomicBoolean atomicBoolean, int flag) {
                            // One task per chunk, ordered against stop and cancel tasks by the
                            // queue.
                            mExecutorService.execute(new Runnable() {
                                @Override
                                public void run() {
                                    // For flag 103 this chunk is not fed. Only ssound_stop runs.
                                    // Any other flag goes through checkRecordLengthAndFeed, which feeds the chunk
                                    // first.
                                    if(flag == StreamAudioRecorder.FLAG_STOP_NO_DATA){
                                        Log.w("StreamAudioRecorder", "调用结束方法");
                                        // Same 70002 report as the FLAG_STOP branch in ssoundFeed.
                                        int stopSS = SSound.ssound_stop(mEngineState);
                                        if (stopSS != 0) {
                                            mResultListener.onEnd(70002, "engine stop error");
                                        }
                                        log_thread("ssound_stop",Thread.currentThread().getId());
                                        return;
                                    }
                                    checkRecordLengthAndFeed(data,size,atomicBoolean,flag);
                                }
                            });

                        }

                        @Override
                        public void onError() {
                            // A recorder error leads only to stop(); no error code is sent from
                            // here.
                            stop();
                        }
                    });

                    // After a recorder start error the listener gets 70004 and no onBegin.
                    if (r != 0) {
                        mResultListener.onEnd(70004, "StreamAudioRecorder start error");
                        return;
                    }
                    // onBegin runs on the executor thread, only after the recorder returned 0.
                    mResultListener.onBegin();
                } catch (Exception e) {
                    // Any exception in this task is only printed.
                    e.printStackTrace();
                }


            }
        });
    }
    /**
     * Runs on the executor thread. It applies a length check only in cloud mode and then hands the
     * chunk to ssoundFeed, which queues another task, so the actual feed runs after tasks that
     * were already queued.
     */
    private void checkRecordLengthAndFeed(byte[] data, int size, AtomicBoolean atomicBoolean, int flag){

        if(mStreamAudioRecorder == null){
            if(atomicBoolean != null){
               // Only a true value is flipped to false; a null flag is skipped.
               atomicBoolean.compareAndSet(true,false);
            }
            // 不调用stop()：stop可能已在等待录音结束，此时会阻塞当前线程
            SSound.ssound_stop(mEngineState);
            log("-----stop--record-");
            log_thread("ssound_stop--record",Thread.currentThread().getId());
            return;
        }

        // 在线模式下检测录音时长
        if(mResultTag != null &&  mResultTag.equals(coreProvideType.CLOUD.getValue())){
            // Applies only when this start resolved to cloud, either set directly or chosen by
            // AUTO.
            String coreTypeString = mStartCfg.optJSONObject("request").optString("coreType");
            mStopRecordTimeStamp = System.currentTimeMillis();
            // Elapsed milliseconds since the recorder-start task stamped the time; example: start
            // at 1000 and a chunk at 19500 gives 18500, which passes the word limit of 18000.
            long recordTime = mStopRecordTimeStamp - mStartRecordTimeStamp;
            // onRecordLengthOut only notifies: the chunk is still fed, and each later chunk past
            // the limit fires it again, so ending the recording is left to the caller.
            if(coreTypeString != null && coreTypeString.equals(coreType.enWord.getValue())){
                if (recordTime >= 18000) {
                    log("record timeout : word");
                	mResultListener.onRecordLengthOut();
                }
                ssoundFeed(data,size,flag);
            }else if(coreTypeString != null && coreTypeString.equals(coreType.enSent.getValue())){
                if (recordTime >= 38000) {
                    log("record timeout : sent");
                	 mResultListener.onRecordLengthOut();
                }
                ssoundFeed(data,size,flag);
            }else {
                // Other core types have no length limit.
                ssoundFeed(data,size,flag);
            }
        }else {
            // Native mode, or a start before any tag is set, is fed without a length check.
            ssoundFeed(data,size,flag);
        }
    }


    /**
     * 停止录音，上传数据
     */
    public void stop() {
        //这个停止录音
        mExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                // Only the recorder is stopped here; ssound_stop is called on the data path when a
                // chunk carries FLAG_STOP or FLAG_STOP_NO_DATA.
                int r = mStreamAudioRecorder.stop();
                if(r != 0){
                  mResultListener.onEnd(70005,"StreamAudioRecorder stop error");
                }
            }
        });
    }

    /**
     * 取消此次录音
     */
    public void cancel() {
        mExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                // Uses clean instead of stop; the engine's ssound_cancel runs in ssoundFeed when a
                // chunk flagged FLAG_CANCEL arrives. A failure reports the same 70005 code and
                // message as stop.
                int r = mStreamAudioRecorder.clean();
                if(r != 0){
                  mResultListener.onEnd(70005,"StreamAudioRecorder stop error");
                }
            }
        });
    }

    /**
     * 销毁engine引擎
     */
    public void delete() {
        mExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                // Queued behind pending tasks, so work already queued finishes before the engine
                // is deleted.
                int r = SSound.ssound_delete(mEngineState);
                if (r != 0) {
                    mResultListener.onEnd(70010, "delete error");
                }
               log_thread("ssound_delete",Thread.currentThread().getId());
            }
        });
    }

    /**
     * 播放指定目录文件
     *
     * @param Path 音频的路径
     */
    public void playback(String Path) {
        try {
            // Only paths containing ".wav" or ".pcm" are played; anything else is ignored without
            // a callback. Playback starts on the caller's thread, onPlayCompeleted runs on
            // whatever thread the player uses, and any exception, including one from a player not
            // yet set by newEngine, is only printed.
            if (Path != null && (Path.contains(".wav") || Path.contains(".pcm"))) {
                mStreamAudioPlayer.play(Path, new StreamAudioPlayer.AudioPlayCompeletedCallback() {
                    @Override
                    public void onAudioPlayCompeleted() {
                        mResultListener.onPlayCompeleted();
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 回放录音文件
     */
    public void playback() {
        try {
            // Before the first recording the path is null, so nothing plays.
            if (mLastRecordPath != null && (mLastRecordPath.contains(".wav") || mLastRecordPath.contains(".pcm"))) {
                mStreamAudioPlayer.play(mLastRecordPath, new StreamAudioPlayer.AudioPlayCompeletedCallback() {
                    @Override
                    public void onAudioPlayCompeleted() {
                        mResultListener.onPlayCompeleted();
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 停止播放
     */
    public void stopPlayBack() {
        // Unlike playback, this call has no exception handling.
        mStreamAudioPlayer.stopPlay();
    }


    /**
     * feed语音数据调用
     */
    private void ssoundFeed(final byte[] data, final int size,final int flag) {
        // Logs the flag of every chunk.
        Log.w("ssoundFeed","end flag: "+flag);
        mExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                // The listener sees each chunk before the engine does.
                mResultListener.onRecordingBuffer(data, size);
                // A feed error queues stop(), but the flag handling below still runs for this
                // chunk.
                int rr = SSound.ssound_feed(mEngineState, data, size);
                if (rr != 0) {
                    stop();
                }
                log_thread("ssound_feed",Thread.currentThread().getId());
                //录音结束调用方法
                switch (flag){
                    case StreamAudioRecorder.FLAG_STOP :
                        int stopSS = SSound.ssound_stop(mEngineState);
                        if (stopSS != 0) {
                            mResultListener.onEnd(70002, "engine stop error");
                        }
                        log_thread("ssound_stop",Thread.currentThread().getId());
                        break;
                    case StreamAudioRecorder.FLAG_CANCEL:
                        int rrr = SSound.ssound_cancel(mEngineState);
                        if(rrr != 0){
                            mResultListener.onEnd(70003,"cancel error");
                        }
                        log_thread("ssound_cancel",Thread.currentThread().getId());
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * 开始评测
     *
     * @return error==0成功  error!=0失败
     */
    private int SSoundStart(final byte[] rid) {

        try {
            log_thread("ssound_ssound_start_test",Thread.currentThread().getId());
            // Sends the serialised mStartCfg; the callback may run on an engine thread rather than
            // the executor, which log_thread records.
            int r = SSound.ssound_start(mEngineState, mStartCfg.toString(), rid, new SSound.ssound_callback() {
                @Override
                public int run(byte[] id, int type, byte[] data, int size) {
                    log_thread("ssound_ssound_start",Thread.currentThread().getId());
                    // Only JSON messages are forwarded; other message types are dropped, and every
                    // message is answered with 0.
                    if (type == SSound.SSOUND_MESSAGE_TYPE_JSON) {
                        // Decodes the first size bytes with the platform default charset and trims
                        // them.
                        String result = new String(data,0,size).trim();
                        // An empty result is written to the engine log and still passed to
                        // ssoundCallBack.
                        if (result.isEmpty()){
                            SSound.ssound_log(mEngineState," empty result："+result); //收到空返回结果
                        }
                        ssoundCallBack(result);
                    }
                    return 0;
                }
            }, mContext);

            // A non-zero code queues stop() and is returned, so callers return without recording
            // or feeding.
            if (r != 0) {
                stop();
            }
            return r;

        } catch (Exception e) {
            e.printStackTrace();
            // An exception gives -1, with no listener call and no stop queued.
            return -1;
        }

    }

    /**
     * 结果返回处理
     * @param result
     */
    protected abstract void ssoundCallBack(String result);

    /**
     * 拼接 engine_init() 所需JSONObject
     *
     * @throws JSONException
     */
    private void buildEngineJson() throws JSONException {
        // AUTO gets both sections so that each start can pick either mode.
        if (mCoreProvideTypeEnum == coreProvideType.AUTO) {
            addCloudInitJson();
            addNativeInitJson();
        } else if (mCoreProvideTypeEnum == coreProvideType.CLOUD) {
            addCloudInitJson();
        } else if (mCoreProvideTypeEnum == coreProvideType.NATIVE) {
            addNativeInitJson();
        }
    }


    /**
     * 拼接离线native相关json
     *
     * @throws JSONException
     */
    private void addNativeInitJson() throws JSONException {
        // Replaces any native section left from an earlier init.
        mNewCfg.put("native", buildNativePath());
    }

    /**
     * 拼接在线cloud相关json
     *
     * @throws JSONException
     */
    private void addCloudInitJson() throws JSONException {
        JSONObject cloud = new JSONObject();
        // connectTimeout is fixed at 20; server and serverTimeout come from the setters.
        cloud.put("enable", 1)
                .put("server", mServerAPI)
                .put("connectTimeout", 20)
                .put("serverTimeout", mDefaultServerTimeout);//setServerTimeout中设置
        mNewCfg.put("cloud", cloud);
    }

    /**
     * 构建本地离线资源路径，检查assets资源
     *
     * @throws JSONException
     */
    private JSONObject buildNativePath() throws JSONException {
        String res_path = "";
        // 检查机器可用空间
        if (SD_AVAILABLE_SIZE > AiUtil.getSDAvailableSize()) {
            // When getSDAvailableSize returns less than 31,457,280, the listener gets -2 and the
            // native section becomes an empty object, but init goes on.
            mResultListener.onEnd(-2, "space is not enough");
            return new JSONObject();
        }

        // 优先使用用户自定义zip包路径
        if(mUserNativeZipPath != null && !TextUtils.isEmpty(mUserNativeZipPath)){

            Log.e("--user-local----",mUserNativeZipPath);

            try {
                // A user archive that fails to unzip falls back to the built-in resource first.
                mLocalResourcePath = AiUtil.unzipNativeFile(mContext, mUserNativeZipPath).toString();
            } catch (Exception e) {
                // Clearing the field makes later inits go straight to the built-in resource.
                mUserNativeZipPath = "" ;
                //用户资源解压失败，使用内置资源解压
                try {
                    mLocalResourcePath = AiUtil.unzipFile(mContext, NativeResource.zipResourceName).toString();
                } catch (Exception ex) {
                    // delete() and newEngine() are only queued, so the current init ends here and
                    // creates no engine; the queued ones replace it.
                    if(mEngineState != 0){
                        delete();
                    }
                    //回退到在线模式
                    setServerType("cloud");
                    newEngine();
                    throw new JSONException("resource unzip failed, init again in cloud mode");
                }
            }

            // The template gets the same extracted path in all three places.
            res_path = String.format(NativeResource.native_zip_res_path, mLocalResourcePath, mLocalResourcePath, mLocalResourcePath);

            return new JSONObject(res_path);
        }

        try {
            // With checking on, every init unzips again; with it off, the first result is cached
            // in mLocalResourcePath.
            if (mNeedCheckResource) {
                // 解析并校验是否存在resource.zip
                mLocalResourcePath = AiUtil.unzipFile(mContext, NativeResource.zipResourceName).toString();
            } else {
                if (mLocalResourcePath == null) {
                    // 即便没有开启resource的校验, 首次也要解析resource.zip
                    mLocalResourcePath = AiUtil.unzipFile(mContext, NativeResource.zipResourceName).toString();
                }
            }
        } catch (Exception e) {
            // The failure is reported as 70000, but the config is still built from the stored
            // path; on a first init that is null, which String.format writes as the text "null".
            mResultListener.onEnd(70000, "Failed to find resource.zip, please check your assets");
            Log.e(TAG, "Failed to find resource.zip, please check your assets", e);
        }

        res_path = String.format(NativeResource.native_zip_res_path, mLocalResourcePath, mLocalResourcePath, mLocalResourcePath);

        return new JSONObject(res_path);
    }

    /**
     * 构造vad所需的JSON
     *
     * @throws JSONException
     */
    private void buildVadInitJson() throws JSONException {
        // With VAD off, this method adds nothing to mNewCfg.
        if (mUseVad) {
            JSONObject vad = new JSONObject();
            vad.put("enable", 1);
            vad.put("res", buildVadPath());
            // Both divisions are integer: 2000 ms gives 66 here and 40 for rightMargin.
            vad.put("maxBeginSil", mFrontVadTime / 30);
            vad.put("rightMargin", mBackVadTime / 50);
            mNewCfg.put("vad", vad);
        }
    }


    /**
     * 构造vad res本地路径
     *
     * @return
     */
    private String buildVadPath() throws JSONException {
        // Same caching rule as the resource unzip: checking on means a fresh lookup each init, off
        // means only the first.
        if (mNeedCheckResource) {
            // 从assets获取vad资源路径
            mAvdLocalPath = AiUtil.getFilePathFromAssets(mContext, NativeResource.vadResourceName);
        } else {
            if (mAvdLocalPath == null) {
                // 即便没有开启校验, 首次也要获取vad资源路径
                mAvdLocalPath = AiUtil.getFilePathFromAssets(mContext, NativeResource.vadResourceName);
            }
        }
        return mAvdLocalPath;
    }

    /**
     * 配置vad start参数
     */
    private void buildVadStartJson() {
        try {
            // Only the start-time flag is set here; the engine's VAD section comes from
            // buildVadInitJson.
            if (mUseVad) {
                JSONObject vad = new JSONObject();
                // The start-time VAD flag is added only when VAD was enabled. The VAD section for
                // init is built separately in buildVadInitJson.
                vad.put("vadEnable", 1);
                mStartCfg.put("vad", vad);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 判断在线离线时更改引擎类型
     */
    private void selectServerTypeWhenAuto() {
        try {
            /*不是AUTO 就不管*/
            if (mCoreProvideTypeEnum == coreProvideType.CLOUD) {
                /*动态调用回调的serverType*/
                mResultTag = coreProvideType.CLOUD.getValue();
            } else if (mCoreProvideTypeEnum == coreProvideType.NATIVE) {
                mResultTag = coreProvideType.NATIVE.getValue();
            } else if (!NetWorkUtil.getInstance().isConnected(mContext)) {
                mStartCfg.put("coreProvideType", coreProvideType.NATIVE.getValue());
                mResultTag = coreProvideType.NATIVE.getValue();
            } else {
                mStartCfg.put("coreProvideType", coreProvideType.CLOUD.getValue());
                mResultTag = coreProvideType.CLOUD.getValue();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    @NonNull
    private String getRecordFilePath(String filename) {
        // The slash is added to the field itself, so it stays for later calls.
        if (!mAudioPath.endsWith("/")) {
            mAudioPath = mAudioPath + "/";
        }
        // Example: "/d/record" with id "abc" becomes "/d/record/abc." followed by the audio type
        // value.
        return mAudioPath + filename + "." + mAudioType.getValue();
    }

    /**
     * 提供外部输入音频文件的接口 会执行start feed stop过程，用户去判断权限
     *
     * @param filePath 音频文件路径
     */
    public void startWithPCM(String filePath) {
        // Runs synchronously on the caller's thread, not the executor, and uses neither the
        // recorder nor onBegin. It skips buildVadStartJson and selectServerTypeWhenAuto, so
        // mStartCfg is sent as it stands and mResultTag keeps its last value; the engine and start
        // config must already be set.
        try {
            if (TextUtils.isEmpty(filePath)) {
                return;
            }
            int l = 0, rv = 0;

            byte rid[] = new byte[64];
            rv = SSoundStart(rid);
            if (rv != 0) {
                return;
            }
            // The file is fed in 1024-byte reads; a 2500-byte file goes as 1024, 1024 and 452
            // bytes, and then read returns -1.
            byte[] buf = new byte[1024];
            InputStream fis = null;
            try {
                fis = new FileInputStream(filePath);
                while ((l = fis.read(buf, 0, buf.length)) > 0) {
                    rv = SSound.ssound_feed(mEngineState, buf, l);
                    // A feed error ends the loop without a listener call.
                    if (rv != 0) {
                        break;
                    }
                }
                fis.close();
            } catch (IOException e) {
                // A read or open error is reported as 70011, and the stop below still runs.
                mResultListener.onEnd(70011, "feed audio data fail");
            }

            // The engine is stopped once the file has been fed, whatever happened while feeding.
            SSound.ssound_stop(mEngineState);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Every message is logged at error level.
     */
    private void log(String s) {
        Log.e(TAG, s);
    }

    /**
     * The operation name is the tag and the thread id is the message.
     */
    private void log_thread(String s,long id) {
        Log.e(s, "线程ID："+id);
    }

    /**
     * The trailing slash means getRecordFilePath need not add one; the constructor uses this as
     * the default record directory.
     */
    public static String getWavDefaultPath(Context context) {
        return AiUtil.getFilesDir(context.getApplicationContext()).getPath() + "/record/";
    }
}
