/*
 * Keeps a set of paths of mounted removable storage volumes and tells registered listeners when
 * one is mounted or ejected. startMonitorMount registers this object for media mount and eject
 * broadcasts, then seeds the set by querying StorageManager through reflection. stopMonitorMount
 * unregisters it and clears the set. Mount broadcasts, seeding and queries all pass through
 * addPath, which ignores paths containing "emulated" and notifies listeners unless told not to.
 * Eject broadcasts remove the path and notify. getMountRootPaths returns the live set itself, so
 * callers see later changes to it.
 */
package com.obrovio.udiskfileselector.helper

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Environment
import android.os.storage.StorageManager
import android.util.Log

/**
 * 监听移动存储设备热插拔
 */
class ExternalMountHelper(private val mContext: Context) : BroadcastReceiver() {

    /**
     * Created only on the first addMountStateListener, so broadcasts that arrive before any
     * listener is added notify nobody.
     */
    private var mMountStateListener : java.util.ArrayList<OnUDiskMountStateListener>?=null
    /**
     * Holds trimmed paths only. Being a set, a path that mounts twice is stored once, but
     * listeners are still notified both times.
     */
    private var mRootPath = HashSet<String>()

    /**
     * Guards against double registration and against unregistering a receiver that is not
     * registered, which the platform rejects with an exception.
     */
    private var isRegisterReceiver = false

    /**
     * 注册改变
     */
    fun startMonitorMount() {
        if(!isRegisterReceiver) {
            val filter = IntentFilter()
            filter.addAction(Intent.ACTION_MEDIA_EJECT)
            filter.addAction(Intent.ACTION_MEDIA_MOUNTED)
            // Media broadcasts carry the volume as a file URI, and a filter without a data scheme
            // would not match intents that carry data.
            filter.addDataScheme("file")
            mContext.registerReceiver(this, filter)
            isRegisterReceiver = true
        }

        // This runs even when the receiver is already registered, so each call re-reads the
        // current removable volume and notifies listeners of it again.
        val element = externalSDCardPath()
        if (element.isNotEmpty()) {
            addPath(element)
        }
    }

    /**
     * 结束监听
     */
    fun stopMonitorMount(){
        if(isRegisterReceiver){
            mContext.unregisterReceiver(this)
            isRegisterReceiver = false
            mRootPath.clear()
        }
    }

    /**
     * 添加监听器
     */
    fun addMountStateListener(listener: OnUDiskMountStateListener) {
        if (mMountStateListener == null) {
            mMountStateListener = java.util.ArrayList()
        }
        mMountStateListener?.add(listener)
        // The set is seeded only while it is empty. The new listener was added first, so it also
        // receives this mounted call.
        if (mRootPath.isEmpty()) {
            val element = externalSDCardPath()
            if (element.isNotEmpty()) {
                addPath(element)
            }
        }
    }

    /**
     * 移除对应的监听器
     */
    fun removeMountStateListener(listener: OnUDiskMountStateListener) {
        mMountStateListener?.remove(listener)
    }

    /**
     * 获取所有扩展卡存储的卡路径
     */
    fun getMountRootPaths(): HashSet<String> {
        val element = externalSDCardPath()
        if (element.isNotEmpty()) {
            // Passing false updates the set without firing mounted callbacks, so a plain query
            // does not look like a new mount.
            addPath(element, false)
        }
        return mRootPath
    }



    override fun onReceive(context: Context?, intent: Intent?) {
        when (intent?.action) {
            Intent.ACTION_MEDIA_EJECT -> {
                val path = intent.data?.path ?: return
                // Eject of an emulated path is ignored, matching addPath, which never stores such
                // paths.
                if (path.contains("emulated")) {
                    println("外部存储设备插入忽略，路径 $path  ${mRootPath.size}")
                } else {
                    //移除保存路径
                    mRootPath.remove(path)
                    println("外部存储设备移除，路径 $path  ${mRootPath.size}")
                    //回调给外部
                    mMountStateListener?.forEach {
                        it.eject(path)
                    }
                }
            }
            Intent.ACTION_MEDIA_MOUNTED -> {
                intent.data?.path?.let {
                    addPath(it)
                }
            }
        }
    }

    //是否有sd卡,并返回sd卡的路径
     fun externalSDCardPath():String {
         // This also stays empty when any reflective step throws, because the catch below swallows
         // the exception. Callers therefore check isNotEmpty.
         var mPath = ""
         try {
             var isRemoveble: Boolean //是否可被移除
             val sm = mContext.getSystemService(Context.STORAGE_SERVICE) as StorageManager
             //getPath()和isRemovable()为隐藏方法，这里使用反射
             val volumes = sm.storageVolumes
             val clsStorageVolume = Class
                     .forName("android.os.storage.StorageVolume")
             val getPath = clsStorageVolume.getDeclaredMethod("getPath")
             val isRemovable = clsStorageVolume.getDeclaredMethod("isRemovable")
             getPath.setAccessible(true)
             isRemovable.setAccessible(true)
             // If several removable volumes are mounted, the last one wins. With none, the result
             // stays empty.
             for (i in volumes.indices) {
                 val volumeInfo = volumes[i]
                 val volumePath = getPath.invoke(volumeInfo) as String
                 isRemoveble = isRemovable.invoke(volumeInfo) as Boolean
                 // Both read-write and read-only mounts count as usable.
                 if (isRemoveble && (volumeInfo.state == Environment.MEDIA_MOUNTED ||
                             volumeInfo.state == Environment.MEDIA_MOUNTED_READ_ONLY)) {
                     mPath = volumePath
                 }
                 Log.i("tag2", "mPath is === $volumePath" + "isRemoveble == $isRemoveble")
             }
         } catch (e: Exception) {
             Log.i("tag2", "e == " + e.message)
         }
         return mPath
     }

    /**
     * 记录外部存储设备路径，isNotification 为 true 时通知监听器
     */
    private fun addPath(path: String, isNotification : Boolean = true) {
        // Trimming keeps stray whitespace from creating a second set entry for the same volume.
        val trim = path.trim()
        if (trim.contains("emulated")) {
            println("外部存储设备插入忽略，路径 $trim  ${mRootPath.size}")
        } else {
            mRootPath.add(trim)
            println("外部存储设备插入，路径 $trim  ${mRootPath.size} $mRootPath")
            if(isNotification) {
                //回调给外部
                mMountStateListener?.forEach {
                    it.mounted(trim)
                }
            }
        }
    }

    interface OnUDiskMountStateListener {

        fun mounted(path: String)

        fun eject(path: String)

    }

}
