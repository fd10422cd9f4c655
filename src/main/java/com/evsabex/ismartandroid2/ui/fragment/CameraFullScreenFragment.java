/*
 * Shows the live picture of one camera, chosen by the "DID" argument, full screen with pan, flip,
 * record, screenshot and two-way audio controls, and adds iFlytek speech control on top. The
 * shared application camera calls back into this fragment. Each frame is stored in the bitmap
 * field, and a PlayVideoTask on a one-thread executor posts PLAY_VIDEO_MODEL so that mHandler
 * draws it on the main thread. Some connection codes post DISCONNECTED instead, which ends the
 * activity. Speech results collect in voiceString and go to VoiceManager, whose callbacks speak,
 * toast or open a scene dialog. Button handlers need InitCameraVideo, run from onResume, to have
 * filled the controls and cameraSetting arrays.
 */
package com.evsabex.ismartandroid2.ui.fragment;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.guogee.ismartandroid2.manager.SceneManager;
import com.guogee.ismartandroid2.model.Room;
import com.guogee.ismartandroid2.model.Scene;
import com.guogee.ismartandroid2.utils.GLog;
import com.guogee.sdk.voicecontrol.VoiceControl;
import com.evsabex.ismartandroid2.R;
import com.evsabex.ismartandroid2.adapter.VoiceCmdData;
import com.evsabex.ismartandroid2.camera.AbstractCamera;
import com.evsabex.ismartandroid2.camera.CameraCallBackInterface;
import com.evsabex.ismartandroid2.iSmartApplication;
import com.evsabex.ismartandroid2.interaction.AddRoomActionToSceneControl;
import com.evsabex.ismartandroid2.model.SmartLockModel;
import com.evsabex.ismartandroid2.ui.activity.LoginActivity;
import com.evsabex.ismartandroid2.ui.widge.CameraImageView;
import com.evsabex.ismartandroid2.voice.VoiceManager;
import com.evsabex.ismartandroid2.voice.VoiceResultListener;
import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.LexiconListener;
import com.iflytek.cloud.RecognizerListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechRecognizer;
import com.iflytek.cloud.SpeechSynthesizer;
import com.iflytek.cloud.resource.Resource;
import com.iflytek.speech.util.JsonParser;
import com.tutk.IOTC.Camera;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class CameraFullScreenFragment extends Fragment implements View.OnClickListener, View.OnTouchListener, CameraCallBackInterface, VoiceResultListener {

    /**
     * Message codes handled by mHandler. They only need to differ from the other what values:
     * SCREENSHOT, SCREENSHOT_AGAIN and SCREEN_ENABLE.
     */
    private static final int DISCONNECTED = 255;
    private static final int PLAY_VIDEO_MODEL = 254;

    /**
     * UP to RIGHT are direction codes passed to setControDirection and index the controls array.
     * From FULL_SCREEN on, the values index cameraSetting, so FULL_SCREEN sharing 2 with LEFT does
     * not clash.
     */
    private final static int UP = 0;
    private final static int DOWN = 1;
    private final static int LEFT = 2;
    private final static int RIGHT = 3;
    private final static int FULL_SCREEN = 2;
    private final static int SPEAKING = 3;
    private final static int RECORING = 0x01;
    private final static int TAKE_PICTURE = 0x0;
    private final static int LISTENING = 4;
    private final static int VIDEO_FLIP_UP_AND_DOWN = 5;
    private final static int VIDEO_FLIP_LEFT_AND_RIGHT = 6;
    private final static int VOICE = 0x07;

    /**
     * These toggle states are static, so every instance of this fragment shares them and they
     * outlive the instance. Only LISTENING_FLAG is reset, in onDestroy. The others carry over to
     * the next time the screen opens.
     */
    private static boolean RECORING_FLAG = false;
    private static boolean LEFT_RIGHT_FLAG = false;
    private static boolean UP_DOWN_FLAG = false;
    private static boolean SPEAKING_FLAG = false;
    private static boolean LISTENING_FLAG = false;
    private static boolean VOICE_FLAG = false;

    private static final int SCREENSHOT = 16;
    private static final int SCREENSHOT_AGAIN = 17;
    private static final int SCREEN_ENABLE = 18;

    /**
     * Filled by InitCameraVideo. The four entries follow the UP, DOWN, LEFT, RIGHT order, and the
     * eight setting slots match the index constants 0 to 7.
     */
    Button controls[] = new Button[4];
    Button cameraSetting[] = new Button[8];
    CameraImageView videoView;
    private RelativeLayout roomCameraSettingViews;
    private SurfaceView playSurface = null;
    private SurfaceHolder playHolder = null;
    private SurfaceCallback videoCallback = new SurfaceCallback();
    private iSmartApplication isapp;

    private int streamType = 3;
    /**
     * Latest undrawn frame. The camera thread writes it in callBackVideoBitmap, and the main
     * thread clears it after drawing or recycles it in onDestroyView.
     */
    Bitmap bitmap;

    private String strDID = null;
    private AbstractCamera camera;

    private VoiceControl mVoiceControl;
    private SharedPreferences spf;
    private List<Scene> mSceneList;
    private SharedPreferences mSharedPreferences;

    /**
     * Built with the no-argument constructor while the fragment is created, so it runs on that
     * thread's looper, the main thread. This is why frame drawing, finishing and toasts are all
     * posted here.
     */
    Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case PLAY_VIDEO_MODEL:
                    // Several PlayVideoTasks can queue before the main thread runs. For example,
                    // frames A and B arrive, then the first message draws B and clears the field,
                    // and the second message finds null and returns. Only the newest frame is ever
                    // drawn.
                    if (bitmap == null || bitmap.isRecycled())
                        return;
                    GLog.i("LZP", "     width:" + bitmap.getWidth() + "  hight:" + bitmap.getHeight());
                    videoView.setVisibility(View.VISIBLE);
                    videoView.setBitmap(bitmap);
                    // Clearing the field after handing the frame over is what makes a later
                    // screenshot see null and retry until a fresh frame arrives.
                    bitmap = null;
                    break;
                case DISCONNECTED:
                    if (getActivity() == null)
                        return;
                    // Sent by callBackConnectionInfo. The null check covers a message that arrives
                    // after the fragment has left its activity.
                    getActivity().finish();
                    break;
                case SCREENSHOT: {
                    // Re-enables the button that onClick disabled, so only one capture runs at a
                    // time.
                    cameraSetting[TAKE_PICTURE].setEnabled(true);
                    Toast.makeText(getActivity(), R.string.take_a_screenshot, Toast.LENGTH_SHORT).show();
                }
                break;
                case SCREENSHOT_AGAIN: {
                    // Sent when no frame was there to save or the write failed. It starts a new
                    // capture thread, and this repeats until a frame is saved. The button stays
                    // disabled until then.
                    takePictureFromVideoBitmap();
                }
                break;
                default:
                    break;
            }
        }
    };
    private VoiceManager voiceManager;
    private ExecutorService mSendService;
    /**
     * voiceQueueSpeek, userName and passwordList are declared here with empty defaults.
     */
    private List<VoiceCmdData> voiceQueueSpeek = new ArrayList<VoiceCmdData>();
    private SpeechRecognizer mIat;// 语音听写对象
    private SpeechSynthesizer mTts;// 语音合成
    /**
     * setParam sets this to 0 for a Chinese (CN) locale and to 1 otherwise.
     */
    private int mLan = 1;// 识别语言
    private String userName = "";
    /**
     * Collects partial recognizer texts until the last one of an utterance arrives.
     */
    private StringBuffer voiceString = new StringBuffer("");
    /**
     * On or off state of voiceOnClick's toggle. The touch handler also flips it when starting the
     * recognizer fails.
     */
    private boolean isVoiceBtn = false;
    private List<SmartLockModel> passwordList = new ArrayList<>();

    /**
     * 根据上下、左右翻转状态设置翻转按钮背景
     */
    private void SwitchBitmap(boolean upDown, boolean leftRight) {
        // Sets both static flags and both button backgrounds from the pair given. Nothing is sent
        // to the camera here; onClick is where setVdioFlip is called.
        if (upDown && leftRight) {
            UP_DOWN_FLAG = true;
            LEFT_RIGHT_FLAG = true;
            cameraSetting[VIDEO_FLIP_UP_AND_DOWN].setBackground(getResources().getDrawable(R.drawable.zq_room_camera_onin_c));
            cameraSetting[VIDEO_FLIP_LEFT_AND_RIGHT].setBackground(getResources().getDrawable(R.drawable.zq_room_camera_about_c));
        } else if (upDown && !leftRight) {
            UP_DOWN_FLAG = true;
            LEFT_RIGHT_FLAG = false;
            cameraSetting[VIDEO_FLIP_UP_AND_DOWN].setBackground(getResources().getDrawable(R.drawable.zq_room_camera_onin_c));
            cameraSetting[VIDEO_FLIP_LEFT_AND_RIGHT].setBackground(getResources().getDrawable(R.drawable.zq_camera_left_and_right));
        } else if (!upDown && leftRight) {
            UP_DOWN_FLAG = false;
            LEFT_RIGHT_FLAG = true;
            cameraSetting[VIDEO_FLIP_UP_AND_DOWN].setBackground(getResources().getDrawable(R.drawable.zq_camera_up_and_down));
            cameraSetting[VIDEO_FLIP_LEFT_AND_RIGHT].setBackground(getResources().getDrawable(R.drawable.zq_room_camera_about_c));
        } else {
            UP_DOWN_FLAG = false;
            LEFT_RIGHT_FLAG = false;
            cameraSetting[VIDEO_FLIP_UP_AND_DOWN].setBackground(getResources().getDrawable(R.drawable.zq_camera_up_and_down));
            cameraSetting[VIDEO_FLIP_LEFT_AND_RIGHT].setBackground(getResources().getDrawable(R.drawable.zq_camera_left_and_right));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment must be created with an arguments bundle that holds "DID". It names the
        // camera to stream and the screenshot folder.
        strDID = getArguments().getString("DID");

        camera = iSmartApplication.getApp().getCamera();
        // From here on, frames and connection events from the application-wide camera arrive at
        // this fragment's callBack methods.
        camera.setCallBackInterface(this);

        Runnable run = new Runnable() {
            @Override
            public void run() {
                camera.startCameraVideo(strDID, 0);
            }
        };

        // Starts video 300 ms later through mHandler, so onDestroyView's
        // removeCallbacksAndMessages drops the start if the view goes first.
        mHandler.postDelayed(run, 300);

        // A single worker thread keeps frame-display posts in arrival order; it ends after a
        // second without posts, so a closed screen leaves no thread behind.
        mSendService = new ThreadPoolExecutor(0, 1, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
        /**
         * 实现缩小动画
         */
        animationSmall = new ScaleAnimation(1.0f, 0.8f, 1.0f, 0.8f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        // fillAfter keeps the button at 0.8 scale when the shrink ends, so the grow animation
        // starts from the size the shrink left.
        animationSmall.setFillAfter(true);
        animationSmall.setDuration(400);
        // The two listeners restart each other, so a held speaking or voice button pulses every
        // 400 ms until its flag is cleared.
        animationSmall.setAnimationListener(animationListenerSmall);

        /**
         * 实现放大动画
         */
        animationLarge = new ScaleAnimation(0.8f, 1.0f, 0.8f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animationLarge.setFillAfter(true);
        animationLarge.setDuration(400);
        animationLarge.setAnimationListener(animationListenerLarge);

        // Runs last because initVoice needs getActivity(), which is already attached during
        // onCreate.
        initVoice();
    }

    private void initVoice() {
        // spf holds the recognizer and synthesizer preferences that setParam reads.
        // mSharedPreferences ("CONFIG") holds login data and the isVoiceControlActive flag. Both
        // must be set before setIflyTek runs.
        spf = getActivity().getSharedPreferences("com.iflytek.setting", Context.MODE_PRIVATE);
        mSharedPreferences = getActivity().getSharedPreferences("CONFIG", Context.MODE_PRIVATE);
        voiceManager = new VoiceManager(getActivity());
        // 注册语音监听接受
        voiceManager.setVoiceResultListener(this);

        setIflyTek();
    }

    //科大讯飞设备初始化
    private void setIflyTek() {
        // 使用SpeechRecognizer对象，可根据回调消息自定义界面；
        mIat = SpeechRecognizer.createRecognizer(getActivity(), mInitListener);
        // 初始化合成对象
        mTts = SpeechSynthesizer.createSynthesizer(getActivity(), mTtsInitListener);
        // setParam writes to both mIat and mTts, so it can only run after both objects exist.
        setParam();

        // 获取服务器上的语音识别关键词
        voiceManager.getDataAndUploadWords();
    }

    /**
     * 定义动画
     */
    private ScaleAnimation animationSmall, animationLarge;

    /**
     * 定义动画监听器
     */
    private Animation.AnimationListener animationListenerSmall = new Animation.AnimationListener() {

        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // A shrink has finished. Growing starts again only while a hold flag is still set, so
            // clearing the flag ends the pulse at the next turn.
            GLog.i("LZP", "animationSmall end");
            if (SPEAKING_FLAG) {
                cameraSetting[SPEAKING].startAnimation(animationLarge);
            }
            if (VOICE_FLAG) {
                cameraSetting[VOICE].startAnimation(animationLarge);
            }
        }
    };

    private Animation.AnimationListener animationListenerLarge = new Animation.AnimationListener() {

        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // A grow has finished. The next shrink starts while a flag is still set, closing the
            // loop with animationListenerSmall.
            GLog.i("LZP", "animationLarge end");
            if (SPEAKING_FLAG) {
                cameraSetting[SPEAKING].startAnimation(animationSmall);
            }
            if (VOICE_FLAG) {
                cameraSetting[VOICE].startAnimation(animationSmall);
            }
        }
    };

    private void voiceOnClick(View view) {
        // Flips first. The failure branch below flips it back, so the next click tries to start
        // again instead of stopping.
        isVoiceBtn = !isVoiceBtn;
        GLog.i("stefan", "isVoice" + isVoiceBtn);
        int ret = 0;// 函数调用返回值
        if (isVoiceBtn) {
            // 如果当前语言与系统语言不一致
            if (!Resource.getLanguage().equals(getResources().getConfiguration().locale)) {
                // 设置语言
                Resource.setUILanguage(getResources().getConfiguration().locale);
            }

            // A return of 0 means listening started. Any other value is treated as failure.
            ret = mIat.startListening(recognizerListener);
            if (ret != 0) {
                showTip(getString(R.string.ifly_init_fail));
                isVoiceBtn = !isVoiceBtn;
            } else {
                // Starts the pulse only if the touch handler has not already started it for the
                // same button.
                if (!VOICE_FLAG) {
                    GLog.v("LZP", "ACTION_DOWN");
                    VOICE_FLAG = true;
                    cameraSetting[VOICE].startAnimation(animationSmall);
                }

            }
            // Stops any reply still being spoken when a new listening session starts.
            if (mTts.isSpeaking()) {
                mTts.stopSpeaking();
            }
        } else {
            // Clearing the flag before clearAnimation keeps the animation listeners from starting
            // the next pulse.
            VOICE_FLAG = false;
            cameraSetting[VOICE].clearAnimation();
            mIat.stopListening();
        }
    }

    @Override
    public void matchResult(String result) {
        GLog.i("stefan:--matchResult--" + result);
        // Kept so that postExcuteResult can put the recognized text in front of its toasts.
        matchResult = result;
    }

    @Override
    public void excuteDeviceResult(String result) {
        GLog.i("stefan:--excuteDeviceResult--" + result);
    }

    private String matchResult;

    @Override
    public void postExcuteResult(String[] result) {
        // A non-null array means VoiceManager ran a command. result[0] is read as the command
        // type, so such an array needs at least one element.
        if (result != null) {
            mTts.startSpeaking(getResources().getString(R.string.voice_OK), null);
            showToast(matchResult + " " + getResources().getString(R.string.voice_OK));
            // For these two command types the OK phrase is spoken a second time through the same
            // speaking path used for errors.
            if (result[0].equalsIgnoreCase("voiceSceneAction") || result[0].equalsIgnoreCase("voiceMusic")) {
                String voiceOk = getResources().getString(R.string.voice_OK);
                understanderErr(voiceOk);
            }
        } else {
            // Null means no command matched. The user sees a toast and hears the "don't
            // understand" phrase.
            showToast(matchResult + " " + getResources().getString(R.string.dont_understand));
            understanderErr(getResources().getString(R.string.dont_understand));
        }
    }

    private void showToast(final String result) {
        // Callbacks can arrive off the main thread, so the toast is posted to the UI thread.
        // getActivity() is used without a check, so the fragment must still be attached.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast toast = Toast.makeText(getActivity(), result, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.TOP, 0, 0);
                toast.show();
            }
        });
    }

    @Override
    public void uploadWord(String result) {
        GLog.i("stefan:--uploadWord--" + result);
        // Sets cloud engine and UTF-8 encoding before sending the given word list as the
        // "userword" lexicon. The outcome goes to lexiconListener.
        mIat.setParameter("engine_type", "cloud");
        mIat.setParameter("text_encoding", "utf-8");
        mIat.updateLexicon("userword", result.toString(), lexiconListener);
    }

    @Override
    public void showTipDialog(final String voiceDesc, final String sceneName, final List<Room> roomList, final boolean isExist) {
        // Returns quietly if the fragment has already left its activity, because every step below
        // needs it.
        if (getActivity() == null) {
            return;
        }

        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                final Dialog dialog = new Dialog(getActivity(), R.style.dialog_transparent);
                View view = LayoutInflater.from(getActivity()).inflate(R.layout.sence_dialog, null);
                dialog.setContentView(view);
                TextView tip_text = (TextView) view.findViewById(R.id.tip_text);
                LinearLayout ll_sence = (LinearLayout) view.findViewById(R.id.ll_sence);
                EditText wifi_name_edit = (EditText) view.findViewById(R.id.wifi_name_edit);
                Button btn_sure = (Button) view.findViewById(R.id.btn_sure);
                Button btn_next = (Button) view.findViewById(R.id.btn_next);
                Button btn_cancel = (Button) view.findViewById(R.id.btn_cancel);

                // Fills the "**" and "##" placeholders of the save-scene template. For a scene
                // that does not exist yet, the create template gets the two values in the other
                // order.
                String voiceDescTemp = getString(R.string.is_Save_Sence_message).replace("**", voiceDesc).replace("##", sceneName);
                // For a new scene the dialog shows a name field filled with sceneName, turns the
                // confirm button into Save, and hides the Next button.
                if (!isExist) {
                    voiceDescTemp = getString(R.string.is_Create_Sence_message).replace("**", sceneName).replace("##", voiceDesc);
                    btn_sure.setText(R.string.save);
                    btn_next.setVisibility(View.GONE);
                    ll_sence.setVisibility(View.VISIBLE);
                    wifi_name_edit.setText(sceneName);
                }
                tip_text.setText(voiceDescTemp);

                final AddRoomActionToSceneControl  sceneControl = new AddRoomActionToSceneControl(getActivity());
                dialog.show();
                dialog.getWindow().setGravity(Gravity.CENTER);

                btn_sure.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Saves the room actions with false as the last argument, then reloads the
                        // scene list from SceneManager so mSceneList includes the saved scene.
                        sceneControl.saveAction(roomList, sceneName, false);
                        if (mSceneList != null) {
                            mSceneList.clear();
                        }
                        mSceneList = SceneManager.getInstance(getActivity()).getScenes();
                        dialog.dismiss();
                    }
                });

                btn_next.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Same save as the confirm button but with true as the last argument, and
                        // without reloading mSceneList.
                        sceneControl.saveAction(roomList, sceneName, true);
                        dialog.dismiss();
                    }
                });
                btn_cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
            }
        });
    }

    private void showTip(final String str) {
        // Posts to the UI thread because SDK callbacks such as onError can call this from another
        // thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getActivity(), str, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * The voice button becomes clickable only when recognizer init returns 0. cameraSetting[VOICE]
     * is filled in InitCameraVideo.
     */
    private InitListener mInitListener = new InitListener() {
        @Override
        public void onInit(int code) {
            GLog.i("SpeechRecognizer init() code = " + code);
            if (code == 0) {
                cameraSetting[VOICE].setClickable(true);
            }
        }
    };
    private InitListener mTtsInitListener = new InitListener() {
        @Override
        public void onInit(int code) {
            // The synthesizer's init code is only logged. Speaking calls report their own errors
            // through addSpeekList.
            GLog.i("SpeechRecognizer init() code = " + code);
        }
    };
    private LexiconListener lexiconListener = new LexiconListener() {
        @Override
        public void onLexiconUpdated(String lexiconId, SpeechError error) {
            // A failed lexicon update is only logged. Recognition goes on with whatever lexicon
            // the SDK already has.
            if (error != null) {
                GLog.i("LexiconListener===>fail");
            }
        }
    };
    private RecognizerListener recognizerListener = new RecognizerListener() {

        @Override
        public void onBeginOfSpeech() {
            // 此回调表示：sdk内部录音机已经准备好了，用户可以开始语音输入
            GLog.i("stefan", "onBeginOfSpeech");
        }

        @Override
        public void onError(SpeechError error) {
            // 获取错误码描述
            showTip(error.getPlainDescription(true));
            // Stops the pulse after an error. Only the animation is cleared here; VOICE_FLAG keeps
            // its value.
            stopAnimation();
            GLog.i("stefan", "onError");
        }

        @Override
        public void onEndOfSpeech() {
            // 此回调表示：检测到了语音的尾端点，已经进入识别过程，不再接受语音输入
            GLog.i("stefan", "onEndOfSpeech");
        }

        @Override
        public void onResult(RecognizerResult results, boolean isLast) {
            // Partial results are appended in order. For example "turn on" followed by " the
            // light" becomes "turn on the light". When isLast is true, the whole sentence goes to
            // VoiceManager and the buffer is emptied for the next utterance.
            String text = JsonParser.parseIatResult(results.getResultString());
            GLog.i("--------onResult()------text:" + text);
            voiceString.append(text);
            GLog.i("stefan", "isLast：" + isLast);
            if (isLast) {
                cameraSetting[VOICE].clearAnimation();
                voiceManager.voiceMsg(voiceString.toString());
                voiceString.setLength(0);
            }
        }

        @Override
        public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {
        }

        @Override
        public void onVolumeChanged(int volume, byte[] data) {
        }
    };

    private void stopAnimation() {
        // The recognizer can report from a worker thread, so the view change is posted to the UI
        // thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                cameraSetting[VOICE].clearAnimation();
            }
        });
    }

    private void understanderErr(String strResult) {
        // Wraps the phrase the same way for every spoken reply, whether an error or an OK answer,
        // then speaks it.
        VoiceCmdData cdata = new VoiceCmdData(strResult);
        cdata.setIsLeft(true);
        cdata.setIsOk(false);
        addSpeekList(cdata);
    }

    private void addSpeekList(VoiceCmdData cdata) {
        // A nonzero return from startSpeaking is shown to the user with the SDK code appended to
        // the voice_error text.
        int ret = mTts.startSpeaking(cdata.getResult(), null);
        if (ret != 0) {
            showTip(getString(R.string.voice_error) + ret);
        }
    }

    /**
     * 参数设置
     */
    @SuppressLint("SdCardPath")
    public void setParam() {
        // 设置语音识别口音
        String language = spf.getString("iat_language_preference", "mandarin");
        // A Chinese locale (country CN) gets zh_cn recognition with the accent stored in prefs
        // (default mandarin) and the xiaoyan voice. Any other locale gets en_us and Catherine, and
        // no accent is set.
        if (getResources().getConfiguration().locale.getCountry().equals("CN")) {
            mLan = 0;
            mIat.setParameter("language", "zh_cn");
            mIat.setParameter("accent", language);
            mTts.setParameter("voice_name", "xiaoyan");
        } else {
            mLan = 1;
            mIat.setParameter("language", "en_us");
            mTts.setParameter("voice_name", "Catherine");
        }
        // 设置最长前端点
        mIat.setParameter("vad_bos", spf.getString("iat_vadbos_preference", "4000"));
        // 设置最长后端点
        mIat.setParameter("vad_eos", spf.getString("iat_vadeos_preference", "1000"));
        // 设置标点符号
        mIat.setParameter("asr_ptt", spf.getString("iat_punc_preference", "1"));
        // 设置音频保存路径
        mIat.setParameter("asr_audio_path", "/sdcard/iSmartAndroid/wavaudio.pcm");

        // 设置合成
        mTts.setParameter("engine_type", "cloud");
        // 设置合成语速
        mTts.setParameter("speed", spf.getString("speed_preference", "50"));
        // 设置合成音调
        mTts.setParameter("pitch", spf.getString("pitch_preference", "50"));
        // 设置合成音量
        mTts.setParameter("volume", spf.getString("volume_preference", "50"));
        // 设置播放器音频流类型
        mTts.setParameter("stream_type", spf.getString("stream_preference", "3"));
        GLog.i("----------setParam():");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.camera_full_screen_fragment, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Looks the views up again on every resume and adds the surface callback again. It must
        // run before any button handler or init callback touches the arrays.
        InitCameraVideo();
        // Listening that onPause stopped starts again, as its flag and button still show it on.
        if (LISTENING_FLAG) {
            camera.startListening();
        }

        String username = mSharedPreferences.getString("login_name", "");
        String password = mSharedPreferences.getString("login_password", "");
        // If no saved login name or password exists, the user is sent to log in with request code
        // 1, and the forgot-password option is hidden. onActivityResult only delegates to the
        // superclass.
        if (username == null || password == null || "".equals(username) || "".equals(password)) {
            GLog.i("sxx", "checklogin null");
            Intent intent = new Intent(getActivity(), LoginActivity.class);
            intent.putExtra("hideForgetPassword", true);
            startActivityForResult(intent, 1);
        }
        // Set to true while resumed and back to false in onStop. commit() writes it synchronously,
        // so other readers of CONFIG see it right away.
        mSharedPreferences.edit().putBoolean("isVoiceControlActive", true).commit();
    }

    @Override
    public void onStop() {
        super.onStop();
        mSharedPreferences.edit().putBoolean("isVoiceControlActive", false).commit();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onPause() {
        // Stops camera audio in both directions while paused. The flags keep their values, and
        // onResume restarts listening from LISTENING_FLAG.
        if (SPEAKING_FLAG) {
            camera.stopSpeaking();
        }
        if (LISTENING_FLAG) {
            camera.stopListening();
        }
        super.onPause();
    }

    public void InitCameraVideo() {
        // getView() must already exist, which is why this runs from onResume and not from
        // onCreate.
        roomCameraSettingViews = (RelativeLayout) getView().findViewById(R.id.room_camera_setting_views);
        controls[0] = (Button) getView().findViewById(R.id.camera_control_up);
        controls[1] = (Button) getView().findViewById(R.id.camera_control_down);
        controls[2] = (Button) getView().findViewById(R.id.camera_control_left);
        controls[3] = (Button) getView().findViewById(R.id.camera_control_right);
        for (Button button : controls) {
            button.setOnClickListener(this);
        }

        cameraSetting[TAKE_PICTURE] = (Button) getView().findViewById(R.id.room_camera_take_picture);
        cameraSetting[RECORING] = (Button) getView().findViewById(R.id.room_camera_recoring);
        cameraSetting[FULL_SCREEN] = (Button) getView().findViewById(R.id.room_camera_full_screen);
        cameraSetting[SPEAKING] = (Button) getView().findViewById(R.id.room_camera_speaking);
        cameraSetting[LISTENING] = (Button) getView().findViewById(R.id.room_camera_listening);
        cameraSetting[VIDEO_FLIP_UP_AND_DOWN] = (Button) getView().findViewById(R.id.room_camera_video_flip_up_and_down);
        cameraSetting[VIDEO_FLIP_LEFT_AND_RIGHT] = (Button) getView().findViewById(R.id.room_camera_video_flip_left_and_right);
        cameraSetting[VOICE] = (Button) getView().findViewById(R.id.bt_room_voice);
        // All eight slots must be filled above, or this loop fails on a null entry.
        for (Button button : cameraSetting) {
            button.setOnClickListener(this);
        }
        // onTouch returns false, so these two buttons still receive clicks. onClick has no case
        // for their ids, so those clicks do nothing.
        cameraSetting[SPEAKING].setOnTouchListener(this);
        cameraSetting[VOICE].setOnTouchListener(this);
        videoView = (CameraImageView) getView().findViewById(R.id.room_top_pic);
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(dm);
        // Sized to the full screen in pixels and hidden until PLAY_VIDEO_MODEL draws the first
        // frame. A tap on it switches between the two control groups.
        videoView.setImageSize(dm.widthPixels, dm.heightPixels);
        videoView.setVisibility(View.GONE);
        videoView.setOnClickListener(this);

        playSurface = (SurfaceView) getView().findViewById(R.id.playSurface);
        playHolder = playSurface.getHolder();
        // The surface uses RGB_565 format, and its callback methods are all empty.
        playHolder.setFormat(PixelFormat.RGB_565);
        playHolder.addCallback(videoCallback);

    }

    @SuppressLint("NewApi")
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.camera_control_down: {
                camera.setControDirection(DOWN);
            }
            break;
            case R.id.camera_control_left: {
                camera.setControDirection(LEFT);
            }
            break;
            case R.id.camera_control_right: {
                camera.setControDirection(RIGHT);
            }
            break;
            case R.id.camera_control_up: {
                camera.setControDirection(UP);
            }
            break;
            case R.id.room_camera_video_flip_up_and_down: {
                // The combined flip code sent to the camera is 0 for none, 1 for up-down, 2 for
                // left-right and 3 for both. For example, with both off, tapping here gives 1;
                // tapping left-right next gives 3. Only this button's background changes.
                UP_DOWN_FLAG = !UP_DOWN_FLAG;
                if (UP_DOWN_FLAG && LEFT_RIGHT_FLAG) {
                    camera.setVdioFlip(3);
                    cameraSetting[VIDEO_FLIP_UP_AND_DOWN].setBackground(getResources().getDrawable(R.drawable.zq_room_camera_onin_c));
                } else if (UP_DOWN_FLAG && !LEFT_RIGHT_FLAG) {
                    camera.setVdioFlip(1);
                    cameraSetting[VIDEO_FLIP_UP_AND_DOWN].setBackground(getResources().getDrawable(R.drawable.zq_room_camera_onin_c));
                } else if (!UP_DOWN_FLAG && LEFT_RIGHT_FLAG) {
                    camera.setVdioFlip(2);
                    cameraSetting[VIDEO_FLIP_UP_AND_DOWN].setBackground(getResources().getDrawable(R.drawable.zq_camera_up_and_down));
                } else if (!UP_DOWN_FLAG && !LEFT_RIGHT_FLAG) {
                    camera.setVdioFlip(0);
                    cameraSetting[VIDEO_FLIP_UP_AND_DOWN].setBackground(getResources().getDrawable(R.drawable.zq_camera_up_and_down));
                }
                GLog.i("翻转上下：" + UP_DOWN_FLAG + "左右：" + LEFT_RIGHT_FLAG);
            }
            break;
            case R.id.room_camera_video_flip_left_and_right: {
                // Uses the same 0 to 3 code as the up-down case, with the flag for this button
                // flipped first.
                LEFT_RIGHT_FLAG = !LEFT_RIGHT_FLAG;
                if (LEFT_RIGHT_FLAG && UP_DOWN_FLAG) {
                    camera.setVdioFlip(3);
                    cameraSetting[VIDEO_FLIP_LEFT_AND_RIGHT].setBackground(getResources().getDrawable(R.drawable.zq_room_camera_about_c));
                } else if (LEFT_RIGHT_FLAG && !UP_DOWN_FLAG) {
                    camera.setVdioFlip(2);
                    cameraSetting[VIDEO_FLIP_LEFT_AND_RIGHT].setBackground(getResources().getDrawable(R.drawable.zq_room_camera_about_c));
                } else if (!LEFT_RIGHT_FLAG && UP_DOWN_FLAG) {
                    camera.setVdioFlip(1);
                    cameraSetting[VIDEO_FLIP_LEFT_AND_RIGHT].setBackground(getResources().getDrawable(R.drawable.zq_camera_left_and_right));
                } else if (!LEFT_RIGHT_FLAG && !UP_DOWN_FLAG) {
                    camera.setVdioFlip(0);
                    cameraSetting[VIDEO_FLIP_LEFT_AND_RIGHT].setBackground(getResources().getDrawable(R.drawable.zq_camera_left_and_right));
                }
                GLog.i("翻转上下：" + UP_DOWN_FLAG + "左右：" + LEFT_RIGHT_FLAG);
            }
            break;

            case R.id.room_camera_take_picture: {
                // Disabled until the SCREENSHOT message re-enables it, so taps during a capture
                // start no second thread.
                cameraSetting[TAKE_PICTURE].setEnabled(false);
                takePictureFromVideoBitmap();
            }
            break;
            case R.id.room_camera_recoring: {
                if (RECORING_FLAG == false) {
                    GLog.i("LZPCamera", "Start Recoring");
                    // Mode 1 starts recording and mode 0 stops it. The static flag and the
                    // background show the current state.
                    camera.setRecoringMode(1);
                    RECORING_FLAG = true;
                    cameraSetting[RECORING].setBackground(getResources().getDrawable(R.drawable.zq_room_camera_video_c));
                } else {
                    GLog.i("LZPCamera", "Stop Recoring");
                    camera.setRecoringMode(0);
                    RECORING_FLAG = false;
                    cameraSetting[RECORING].setBackground(getResources().getDrawable(R.drawable.zq_room_camera_video));
                }

            }
            break;
            case R.id.room_camera_full_screen: {
                // This button leaves the screen by finishing the whole activity.
                getActivity().finish();
            }
            break;
            case R.id.room_camera_listening: {
                if (LISTENING_FLAG == false) {
                    // Turning listening on also stops talking, and shows the push-to-talk button
                    // in place of the voice-command button. Turning it off restores the voice
                    // button.
                    camera.startListening();
                    camera.stopSpeaking();
                    LISTENING_FLAG = true;
                    cameraSetting[LISTENING].setBackground(getResources().getDrawable(R.drawable.zq_room_camera_talkback_c));
                    cameraSetting[SPEAKING].setVisibility(View.VISIBLE);
                    cameraSetting[VOICE].setVisibility(View.GONE);
                } else {
                    camera.stopListening();
                    LISTENING_FLAG = false;
                    cameraSetting[LISTENING].setBackground(getResources().getDrawable(R.drawable.zq_camera_listing));
                    cameraSetting[SPEAKING].setVisibility(View.GONE);
                    cameraSetting[VOICE].setVisibility(View.VISIBLE);
                }

            }
            break;
            case R.id.room_top_pic: {
                changeControlViewStatus();
            }
            break;
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        GLog.i("LZP", "onKey");
        switch (v.getId()) {
            case R.id.room_camera_speaking: {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Pressing pauses listening and starts talking. The flag keeps repeated
                        // down events from restarting the talk or the pulse.
                        if (SPEAKING_FLAG == false) {
                            GLog.i("LZP", "ACTION_DOWN");
                            camera.stopListening();
                            camera.startSpeaking();
                            SPEAKING_FLAG = true;
                            cameraSetting[SPEAKING].startAnimation(animationSmall);
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        // Releasing always switches back to listening and stops the pulse, whether
                        // or not the press started a talk.
                        camera.startListening();
                        camera.stopSpeaking();
                        GLog.i("LZP", "ACTION_UP");
                        SPEAKING_FLAG = false;
                        cameraSetting[SPEAKING].clearAnimation();
                        break;
                    default:
                        break;
                }
            }
            break;
            case R.id.bt_room_voice: {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // The voice button is push-to-hold. Pressing starts recognition, and a
                        // failure shows a tip and flips isVoiceBtn. The break leaves only the
                        // inner switch.
                        if (VOICE_FLAG == false) {
                            GLog.v("LZP", "ACTION_DOWN");

                            int ret = 0;// 函数调用返回值

                            ret = mIat.startListening(recognizerListener);
                            if (ret != 0) {
                                showTip(getString(R.string.ifly_init_fail));
                                isVoiceBtn = !isVoiceBtn;
                                break;
                            } else {
                                if (!VOICE_FLAG) {
                                    GLog.v("LZP", "ACTION_DOWN");
                                    VOICE_FLAG = true;
                                    cameraSetting[VOICE].startAnimation(animationSmall);
                                }
                            }
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        // Releasing stops any spoken reply and the pulse, then stops listening.
                        // The recognizer then finishes and delivers its final text through
                        // recognizerListener.
                        VOICE_FLAG = false;
                        if (mTts.isSpeaking()) {
                            mTts.stopSpeaking();
                        }
                        cameraSetting[VOICE].clearAnimation();
                        mIat.stopListening();
                        break;
                    default:
                        break;
                }
            }
            default:
                break;
        }

        // Returning false leaves the event unconsumed, so normal click and pressed-state handling
        // still run.
        return false;
    }

    public void takePictureFromVideoBitmap() {
        // Runs on a new thread so that disk writes stay off the UI thread. Each retry through
        // SCREENSHOT_AGAIN starts another thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    StringBuilder sb = new StringBuilder();
                    // The target is external storage/iSmartAndroid/Camera
                    // Screenshot/<DID>/<current millis>.png. For example, DID "ABC" saves under
                    // the ABC folder, with one file per capture named by time.
                    sb.append(Environment.getExternalStorageDirectory().getAbsolutePath())
                            .append(File.separator)
                            .append("iSmartAndroid")
                            .append(File.separator)
                            .append("Camera Screenshot")
                            .append(File.separator)
                            .append(strDID);
                    File file = new File(sb.toString());
                    // Creates the per-camera folder on first use. The result of mkdirs is not
                    // checked, so a failure shows up later as an exception and a retry.
                    if (!file.exists() || !file.isDirectory()) {
                        file.mkdirs();
                    }
                    file = new File(sb.append(File.separator)
                            .append(System.currentTimeMillis())
                            .append(".png")
                            .toString());

                    try {
                        // A failure here is only logged. The FileOutputStream below opens the file
                        // anyway, and any error there goes to the outer catch.
                        file.createNewFile();
                    } catch (IOException e) {
                        e.printStackTrace();
                        GLog.i("LZP", e.toString());
                    }

                    // bitmap is written by the camera thread and cleared on the main thread, so it
                    // is read once. Null means the frame was already drawn, so the empty file is
                    // deleted and a retry is posted. The stream is closed even when compress throws.
                    Bitmap frame = bitmap;
                    try (FileOutputStream fos = new FileOutputStream(file)) {
                        if (frame != null && !frame.isRecycled()) {
                            GLog.i("LZP", "Screenshot");
                            frame.compress(Bitmap.CompressFormat.PNG, 100, fos);
                            // Reports success through the handler, which re-enables the button and
                            // shows a toast on the main thread.
                            mHandler.sendEmptyMessage(SCREENSHOT);
                        } else {
                            // 当前没有画面时删除空文件并重试
                            file.delete();
                            mHandler.sendEmptyMessage(SCREENSHOT_AGAIN);
                        }

                        fos.flush();
                        fos.close();
                    }


                } catch (Exception e) {
                    e.printStackTrace();
                    // Any failure, such as unwritable storage, also posts a retry.
                    mHandler.sendEmptyMessage(SCREENSHOT_AGAIN);
                }
            }
        }).start();
    }

    public void changeControlViewStatus() {
        // Switches between the settings panel and the direction buttons. Each group that is shown
        // or hidden plays its own loaded animation.
        if (roomCameraSettingViews.getVisibility() == View.VISIBLE) {

            roomCameraSettingViews.setVisibility(View.INVISIBLE);
            Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.zq_room_camera_setting_views_animation);

            roomCameraSettingViews.startAnimation(animation);

            for (int i = 0; i < controls.length; i++) {
                controls[i].setVisibility(View.VISIBLE);
                animation = AnimationUtils.loadAnimation(getActivity(), R.anim.zq_room_camera_control_button_animation);
                controls[i].startAnimation(animation);
            }

        } else {
            // Brings the settings panel back and hides the four direction buttons, using the
            // opposite animations.
            roomCameraSettingViews.setVisibility(View.VISIBLE);
            Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.zq_room_camera_control_button_animation);
            roomCameraSettingViews.startAnimation(animation);

            for (int i = 0; i < controls.length; i++) {
                controls[i].setVisibility(View.INVISIBLE);
                animation = AnimationUtils.loadAnimation(getActivity(), R.anim.zq_room_camera_setting_views_animation);
                controls[i].startAnimation(animation);
            }
        }
    }

    @Override
    public void callBackVideoBitmap(final Bitmap bitmap) {
        GLog.i("LZP", "callBackVideoBitmap");
        // Runs on the camera's thread. The field is overwritten by each frame, so if the main
        // thread falls behind, older frames are dropped and not queued.
        this.bitmap = bitmap;
        mSendService.execute(new PlayVideoTask());
    }

    @Override
    public void callBackConnectionInfo(final int info) {
        // Any of these seven codes (2, 5, 7, 8, 9, 11 and 12) counts as a lost connection. It is
        // posted as DISCONNECTED so the activity ends on the main thread. Other codes are ignored.
        if (info == 2 || info == 7 || info == 11 || info == 8 || info == 5 || info == 12 || info == 9) {
            Message msg = mHandler.obtainMessage();
            msg.what = DISCONNECTED;
            mHandler.sendMessage(msg);
        }
    }

    @Override
    public void showToast(int info) {

    }

    /**
     * Only wakes the main thread. The frame itself is read from the bitmap field when the message
     * is handled, not captured here.
     */
    private class PlayVideoTask implements Runnable {
        @Override
        public void run() {

            Message msg = new Message();
            msg.what = PLAY_VIDEO_MODEL;
            mHandler.sendMessage(msg);

        }
    }

    private class SurfaceCallback implements SurfaceHolder.Callback {

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

        }

        @Override
        public void surfaceCreated(SurfaceHolder arg0) {

        }

        @Override
        public void surfaceDestroyed(SurfaceHolder arg0) {

        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops the delayed video start and any pending draw, disconnect or screenshot messages,
        // because the views they touch are gone.
        if (mHandler != null)
            mHandler.removeCallbacksAndMessages(null);

        // Recycles a frame that arrived but was never drawn, so its pixel memory is freed right
        // away.
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
            bitmap = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        GLog.i("", "CameraFullScreenFragment onDestroy");
        // The next screen starts with listening off, as its button shows.
        LISTENING_FLAG = false;
        if (null != mIat) {
            // 退出时释放连接
            mIat.cancel();
            mIat.destroy();
        }
        if (null != mTts) {
            mTts.stopSpeaking();
            // 退出时释放连接
            mTts.destroy();
        }

    }

    /**
     * This callback and the ones below are empty: this screen uses only frames and connection info
     * from the camera.
     */
    @Override
    public void callBackIOCtrlData(Camera camera, int sessionChannel, int avIOCtrlMsgType, byte[] data) {

    }

    @Override
    public void callBackDatetimeParams(String did, int now, int tz, int ntpEnable, String ntpServer) {

    }

    @Override
    public void callBackSetSystemParamsResult(String did, int paramType, int result) {

    }

    @Override
    public void callBackPPPPMsgNotifyData(String did, int type, int param) {

    }

    @Override
    public void callBackWifiParams(String did, int enable, String ssid, int channel, int mode, int authtype, int encryp, int keyformat,
                                   int defkey, String key1, String key2, String key3, String key4, int key1_bits, int key2_bits,
                                   int key3_bits, int key4_bits, String wpa_psk) {

    }

    @Override
    public void callBackWifiScanResult(String did, String ssid, String mac, int security, int db0, int db1, int mode,
                                       int channel, int bEnd, byte[] data) {
    }

}
