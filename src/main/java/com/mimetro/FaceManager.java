/*
 * Wraps the native FaceSchedule face engine in one shared instance, and every public instance
 * method synchronizes on it. init passes the asset manager, the preview and screen sizes and the
 * image format to the engine, then starts a background thread that resolves a device ID and
 * package name and sends an init event; release frees the engine and sends a matching event. For
 * each frame, getFaceInfo runs detection and turns the flat box array into Rects. It then fetches
 * one flat landmark array for all faces and slices it per face into points plus seven angle and
 * eye/mouth values. Age, gender, smile, glasses and look scores are added only while the
 * Attribution function is switched on.
 */
package com.mimetro;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.text.TextUtils;

import androidx.annotation.Keep;

import com.mimetro.configs.FaceDetectInfo;
import com.mimetro.configs.FaceInfo;
import com.mimetro.jni.FaceSchedule;
import com.mimetro.model.FaceLandmarkPoint;
import com.mimetro.utils.DeviceUtil;

import java.util.ArrayList;
import java.util.List;

public class FaceManager {

    @Keep
    public enum ImageFormat{
        /**
         * The constant's name, as returned by toString, is what init passes to the native engine
         * as the format string.
         */
        YUV_NV21,RGB, RGBA,GRAY
    }

    @Keep
    public enum ExtraFunc{
        /**
         * Toggled with changeFuncState; while it is on, setFaceBasicInfo also fills the attribute
         * fields.
         */
        Attribution // 有些场景不需要用算法, 单独控制
    }

    /**
     * Created when the class loads, so getInstance needs no locking and always returns the same
     * object.
     */
    private static FaceManager instance = new FaceManager();
    public static FaceManager getInstance() {return instance;}

    private long count_down = 0;
    private boolean is_open_attr = false;
    /**
     * Makes repeated init calls, or repeated release calls, do nothing until the other method has
     * run.
     */
    private boolean is_inited = false;

    private Context mContext;
    /**
     * Filled in by the thread that getID starts and read by release for its event; they keep these
     * initial values until that thread sets them.
     */
    private String mUUID = "";
    private String mPACKAGENAME = "";


    /**
     * 初始化
     * @param context 全局的上下文
     * @param preview_w 相机预览宽度 (宽度一般大于高度)
     * @param preview_h 相机预览高度
     * @param screen_w  画面的宽度
     * @param screen_h  画面的高度
     */
    public synchronized void init(Context context,int preview_w,int preview_h, float screen_w, float screen_h, ImageFormat format){

        if(is_inited){
            return;
        }

        is_inited = true;

        // Screen sizes are truncated to int, so 1080.9f becomes 1080.
        FaceSchedule.init(context.getAssets(),preview_w,preview_h,(int)screen_w,(int)screen_h,format.toString());

        this.mContext = context;

        count_down = 0;

        // Returns at once; the ID lookup and init event run on a new thread that reads mContext,
        // so the context must be stored first.
        getID();
    }

    /**
     * 检测人脸并返回每张脸的框、关键点及基本信息, 没有人脸时返回 null
     */
    public synchronized FaceInfo[] getFaceInfo(byte[] imageData){


        // A null or empty result returns before any landmark fetch, so callers get null, never an
        // empty array.
        Rect[] face_rect =  getDetectFaceInfo(imageData);
        if(face_rect==null || face_rect.length==0){
            return null;
        }

        FaceInfo[] re_Face = new FaceInfo[face_rect.length];
        // Must run before the loop, because the per-face getLandmarks and setFaceBasicInfo both
        // read the field this fills and split it by the face count from detection.
        getLandmarks(); // 获取所有人脸的关键点
        for(int i = 0;i<face_rect.length;i++){
            FaceInfo cur_Face = new FaceInfo();

            cur_Face.faceRect = face_rect[i];
            cur_Face.landmarks = getLandmarks(i,face_rect.length);

            setFaceBasicInfo(cur_Face,i,face_rect.length); // 角度及眼嘴状态

            re_Face[i] = cur_Face;
        }

        return re_Face;
    }

    /**
     * 根据方向 建议旋转 方便计算
     */
    public synchronized void setRotation(int ori,boolean is_screen_rotate, float screen_w,float screen_h){
        FaceSchedule.setOri(ori,is_screen_rotate,(int)screen_w,(int)screen_h);
    }

    public synchronized Rect[] getDetectFaceInfo(byte[] imageData){

        // The engine returns four floats per face, in the order left, top, right, bottom.
        float[] faces =  FaceSchedule.detect(imageData);
        if(faces==null){
            return  null;
        }
        FaceDetectInfo[] faceInfo = new FaceDetectInfo[faces.length/4];
        for(int i = 0;i<faces.length;i+=4){
            FaceDetectInfo faceInfo1 = new FaceDetectInfo();
            // Coordinates are truncated to int: [10.7, 20, 110, 140] gives left 10, top 20, right
            // 110, bottom 140, so width 100 and height 120.
            faceInfo1.left   =  (int) faces[i];
            faceInfo1.top    =  (int) faces[i+1];
            faceInfo1.right  =  (int) faces[i+2];
            faceInfo1.bottom =  (int) faces[i+3];
            faceInfo1.width  =  (faceInfo1.right - faceInfo1.left);
            faceInfo1.height =  (faceInfo1.bottom - faceInfo1.top);
            faceInfo[i/4] = faceInfo1;
        }
        Rect[] face_rect = new Rect[faceInfo.length];
        getFaceRect(faceInfo,face_rect);
        return face_rect;
    }

    /**
     * 打开或关闭额外功能
     */
    public synchronized void changeFuncState(ExtraFunc FuncName,boolean state){

        if(FuncName == ExtraFunc.Attribution ){
            // The new state takes effect on the next getFaceInfo call.
            is_open_attr = state;
        }
    }

    /**
     * 切换相机, 前后置切换
     */
    public synchronized void switchCamera(boolean back){
        if(back){

            // The back camera maps to 1 and the front camera to 0.
            FaceSchedule.switchCamera(1);
        }else{
            FaceSchedule.switchCamera(0);
        }
    }

    /**
     * 释放所有内存
     */
    public synchronized void release(){

        if(!is_inited){
            return;
        }
        // Cleared before freeing so that a later init can run again.
        is_inited = false;
        FaceSchedule.release();


        FaceSchedule.eventSend(mPACKAGENAME,mUUID,"002");

    }

    /**
     * Flat array for all faces from the latest getFaceInfo. Each face owns an equal slice of
     * length / faceCount values, with x,y pairs first and seven angle and state values last.
     */
    private float[] landmarks;
    private void getLandmarks(){
         landmarks = FaceSchedule.getLandmarks();
    }

    //从返回的结果中取出
    private List<FaceLandmarkPoint> getLandmarks(int index,int FaceCount){

        List<FaceLandmarkPoint> lan = new ArrayList<>();

        // Example: two faces and 426 values give slices of 213, so (213-7)/2 = 103 points, and
        // face 1's pairs start at index 213.
        int PreFaceInfoSize = landmarks.length/FaceCount; // 一个脸的信息相对偏移
        int landmarkCount = (PreFaceInfoSize - 7) / 2; // 关键点数量

        for (int i = 0; i <landmarkCount ; i++) {
            FaceLandmarkPoint l = new FaceLandmarkPoint(landmarks[i*2+PreFaceInfoSize*index],landmarks[i*2+1+PreFaceInfoSize*index]);
            lan.add(l);
        }

        return lan;
    }

    //分析数据
    private void setFaceBasicInfo(FaceInfo faceInfo,int index,int FaceCount){

        if(is_open_attr){
            // Fetched again for each face, with six values per face: age, gender code, smile,
            // glasses code and two look scores.
            float[] attributes = FaceSchedule.attritube();
            int size = attributes.length/6;
            // If the engine returns attributes for fewer faces than were detected, the extra faces
            // keep the FaceInfo defaults.
            if(index<size){
                faceInfo.age = (int) attributes[index*6];
                // A gender code of 0 gives true, and glasses is true for any positive code.
                faceInfo.isMan = (int) attributes[index*6+1] == 0;
                faceInfo.smile = (int) attributes[index*6+2];
                faceInfo.glasses = (int) attributes[index*6+3] > 0;
                faceInfo.beatyOfManLook= (int) attributes[index*6+4];
                faceInfo.beautyOfWomanLook = (int) attributes[index*6+5];

            }
        }

        // The angle and state values are the last 7 entries of this face's slice.
        int basicInfoStart = landmarks.length/FaceCount*(index+1)-7; // 末尾 7 个值的起始位置

        // With slices of 213 values, face 1 reads indices 419 to 425, the last seven values of its
        // slice.
        faceInfo.xAngle = landmarks[basicInfoStart];
        faceInfo.yAngle = landmarks[basicInfoStart+1];
        faceInfo.zAngle = landmarks[basicInfoStart+2];
        faceInfo.leftEyeClose = landmarks[basicInfoStart+3];
        faceInfo.rightEyeClose = landmarks[basicInfoStart+4];
        faceInfo.mouseClose = landmarks[basicInfoStart+5];
        faceInfo.mouseOpenBig = landmarks[basicInfoStart+6];
    }

    /**
     * rects must be at least as long as faceInfos, and each entry is replaced with a new Rect.
     */
    private void getFaceRect(FaceDetectInfo[] faceInfos, Rect[] rects){
        for(int i = 0;i<faceInfos.length;i++){
            rects[i] = new Rect(faceInfos[i].left,faceInfos[i].top,faceInfos[i].right,faceInfos[i].bottom);
        }
    }

    private boolean timeUp(){

        if(count_down == 0 ){  // 第一次初始化
            count_down = System.currentTimeMillis();
        }else if((System.currentTimeMillis() - count_down) > 1000){ // 超过 1 秒重置
            count_down = 0;
        }else{
            return false;
        }
        return false;
    }

    private void getID(){

        // Runs off the caller's thread, so init returns without waiting. Any exception inside is
        // caught and printed, which leaves mUUID and mPACKAGENAME unset.
        new Thread(new Runnable() {
            @Override
            public void run() {

                try{


                     String readDeviceID = DeviceUtil.readDeviceID(mContext);

                    SharedPreferences mShare = mContext.getSharedPreferences("uuid", Context.MODE_PRIVATE);
                    String string = mShare.getString("uuid", "");

                    // Taken only when no ID was read and the preference holds a non-empty value;
                    // that value is then written back through DeviceUtil.
                    if(string != null && readDeviceID == null &&
                            !TextUtils.equals(string, readDeviceID) &&
                            TextUtils.isEmpty(readDeviceID)){
                        if(!TextUtils.isEmpty(string)){
                            readDeviceID = string;
                            DeviceUtil.saveDeviceID(readDeviceID,mContext);
                        }
                    }

                    // Otherwise a new ID comes from DeviceUtil.getDeviceId, and in either case the
                    // result is stored under the preference key uuid.
                    if(readDeviceID == null){
                        readDeviceID = DeviceUtil.getDeviceId(mContext);
                    }

                    //保存uuid
                    mShare.edit().putString("uuid", readDeviceID).apply();


                   String _packageName = "";

                    // If the lookup fails, the event is still sent, with the name left at its
                    // initial value.
                    try {
                        PackageManager packageManager = mContext.getPackageManager();
                        PackageInfo packageInfo = packageManager.
                                getPackageInfo(mContext.getPackageName(), 0);
                         _packageName = packageInfo.packageName;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    //001 初始化, 002 释放
                    FaceSchedule.eventSend(_packageName,readDeviceID,"001");


                    // Set only after the init event is sent, so release sees these values only
                    // once this thread has reached this point.
                    mUUID = readDeviceID;
                    mPACKAGENAME = _packageName;

                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }).start();


    }

}
