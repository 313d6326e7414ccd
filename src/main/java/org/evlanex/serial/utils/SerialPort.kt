/*
 * Opens a serial device through a native library and wraps the returned file descriptor in input
 * and output streams. Unless the builder asks only to open the port, it also starts one reader
 * thread and one writer thread. send puts outgoing bytes on a queue that the writer thread drains
 * in order. The reader thread passes a copy of each chunk it reads to the builder's callback.
 * openPort must run before any traffic, and closePort stops both threads, closes the descriptor
 * and streams, and drops the callback.
 */
package org.evlanex.serial.utils

import android.os.SystemClock
import android.util.Log
import com.zenretra.facesdk.utils.ESFaceUtils
import com.zenretra.facesdk.utils.log.logError
import com.zenretra.facesdk.utils.log.logInfo
import com.zenretra.facesdk.utils.log.sysPrint
import java.io.File
import java.io.FileDescriptor
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.concurrent.LinkedBlockingQueue
import kotlin.concurrent.thread
import org.evlanex.serial.MySerial

class SerialPort(private val builder: MySerial.Builder) {
  /**
   * Native descriptor returned by open; both streams below share it.
   */
  private var mFd: FileDescriptor? = null
  private var mFileInputStream: FileInputStream? = null
  private var mFileOutputStream: FileOutputStream? = null
  private lateinit var mReadBuffer: ByteArray
  /**
   * Unbounded queue filled by send and drained only by the writer thread, so frames go out in the
   * order they were sent.
   */
  private val mWaitWriteData =
    LinkedBlockingQueue<ByteArray>()

  /**
   * If the device is not both readable and writable, pipes a chmod 666 command and an exit into a
   * su shell. Any failure, including a non-zero exit code or access still missing afterwards,
   * becomes a SecurityException.
   */
  @Throws(SecurityException::class)
  private fun checkAccessPermission(device: File) {
    if (!(device.canRead() && device.canWrite())) {
      try {
        val su: String = if (ESFaceUtils.isRK() || ESFaceUtils.isDD3566()) {
          "su"
        } else {
          "/system/bin/su"
        }

        val process = Runtime.getRuntime()
          .exec(su)
        val cmd = "chmod 666 ${device.absolutePath}" + "\n" + "exit\n"
        val os = process.outputStream
        try {
          os.write(cmd.toByteArray())
          os.flush()
          // Permissions are checked again after the shell exits, because a zero exit code alone
          // does not prove the chmod worked.
          if (process.waitFor() != 0 || !(device.canRead() && device.canWrite()))
            throw SecurityException()
        } finally {
          os.close()
          process.destroy()
        }
      } catch (e: Exception) {
        e.printStackTrace()
        throw SecurityException()
      }
    }
  }

  @Throws(SecurityException::class, IOException::class)
  fun openPort(device: File, baudrate: Int, flags: Int) {
    this.checkAccessPermission(device)
    logInfo("Open serial port ${device.path} baudrate: $baudrate")
    mFd = open(device.absolutePath, baudrate, flags)

    if (mFd == null) {
      logInfo("native open returns null")
      throw IOException()
    }

    mFileInputStream = FileInputStream(mFd)
    mFileOutputStream = FileOutputStream(mFd)


    if (!builder.isOnlyOpen) {
      // An explicit readBufferSize takes priority; otherwise the buffer is 2048 bytes for the
      // deprecated reader and 1024 for the other.
      mReadBuffer = ByteArray(
        builder.readBufferSize
          ?: if (builder.isUseDeprecatedMethod) 2048 else 1024
      )
      loopRead()
      loopWrite()
    }
  }

  @Throws(SecurityException::class, IOException::class)
  fun openPort() {
    openPort(
      File(builder.serialPath),
      builder.baudRate, 0
    )
  }

  private var isLoopWrite = false
  private var mLoopWriteThread: Thread? = null

  private var mLoopReadThread: Thread? = null
  private var isLoopRead = false
  /**
   * Clearing the flags ends the loops on their next check, and the interrupt wakes the writer out
   * of its blocking take. Errors while closing are only logged, and the callback is cleared in
   * every case.
   */
  fun closePort() {
    try {
      if (!builder.isOnlyOpen) {
        // 关闭loopWrite
        isLoopWrite = false
        mLoopWriteThread?.interrupt()
        mWaitWriteData.clear()
        // 关闭loopRead
        isLoopRead = false
        mLoopReadThread?.interrupt()
      }
      // 关闭endpoint
      mFd?.let { close() }
      // 关闭Stream
      mFileInputStream?.close()
      mFileOutputStream?.close()
    } catch (e: Exception) {
      logInfo("closePort: " + Log.getStackTraceString(e))
    }
    builder.callback = null
  }

  fun getInputStream(): InputStream? = mFileInputStream

  fun getOutStream(): OutputStream? = mFileOutputStream

  /**
   * Returns false only for null input. Otherwise it logs the bytes as hex and queues them; offer
   * on this unbounded queue returns true without waiting for the actual write.
   */
  fun send(data: ByteArray?): Boolean {
    return if (data == null) false
    else {
      logInfo("串口发出数据 ${data.joinToString("") { String.format("%02X", it) }}")
      mWaitWriteData.offer(data)
    }
  }

  private fun write(data: ByteArray, offset: Int, len: Int): Boolean {
    return if (mFileOutputStream != null) {
      try {
        mFileOutputStream!!.write(data, offset, len)
        mFileOutputStream!!.flush()
        true
      } catch (e: IOException) {
        e.printStackTrace()
        false
      }
    } else {
      false
    }
  }

  /**
   * The flag guard keeps a second call from starting a second writer thread.
   */
  private fun loopWrite() {
    if (isLoopWrite) {
      return
    }
    isLoopWrite = true
    mLoopWriteThread = thread {
      try {
        while (!Thread.currentThread().isInterrupted && isLoopWrite) {
          // Blocks until data arrives; an interrupt from closePort throws here and ends the thread
          // through the catch below.
          val data = mWaitWriteData.take()
          write(data, 0, data.size)
          // Optional pause that spaces consecutive frames at least writeDataInterval milliseconds
          // apart.
          if (builder.writeDataInterval > 0) {
            Thread.sleep(builder.writeDataInterval.toLong())
          }
          logInfo("loopWrite: 数据")
        }
      } catch (e: Exception) {
        e.printStackTrace()
        e.sysPrint()
      }
    }
  }

  private fun loopRead() {
    if (isLoopRead) return
    isLoopRead = true
    mLoopReadThread = thread {
      if (builder.isUseDeprecatedMethod) {
        loopReadOne()
      } else {
        loopReadTwo()
      }
    }
  }

  /**
   * Polls available every millisecond and passes each non-empty read to the callback as a clone,
   * so later reads do not overwrite data the callback still holds.
   */
  private fun loopReadTwo() {
    while (!Thread.currentThread().isInterrupted && isLoopRead) {
      try {
        if (available() <= 0) {
          SystemClock.sleep(1)
          continue
        }
        val readLength = readTwo(mReadBuffer)
        if (readLength > 0) {
          builder.callback?.onSimpleData(mReadBuffer.clone(), 0, readLength)
        }
      } catch (e: Exception) {
        e.printStackTrace()
      }
    }
  }

  private fun readTwo(buffer: ByteArray?): Int {
    if (mFileInputStream == null || buffer == null) {
      logInfo("read: mFileInputStream == null || buffer == null")
      return -1
    }
    return try {
      mFileInputStream?.read(buffer) ?: -1
    } catch (e: IOException) {
      logError("异常 " + Log.getStackTraceString(e))
      -1
    }
  }

  /**
   * Tries to assemble a whole frame before the callback. For example, with frameDataLength 10,
   * rereadCount 3 and a first read of 4 bytes, it sleeps rereadInterval and appends any available
   * bytes at offset 4. It repeats until it has at least 10 bytes or has made 3 attempts.
   */
  private fun loopReadOne() {
    val size = mReadBuffer.size
    while (!Thread.currentThread().isInterrupted && isLoopRead) {
      try {
        if (available() <= 0) {
          // Without noAvailableCountSleep, the loop polls again at once with no pause.
          builder.noAvailableCountSleep?.let {
            SystemClock.sleep(it.toLong())
          }
          continue
        }
        var readLength = readOne(mReadBuffer, 0, size)
        if (readLength < 0) continue
        if (readLength > 0 && builder.rereadCount > 0 && readLength < builder.frameDataLength) {
          for (i in 0 until builder.rereadCount) {
            if (readLength < builder.frameDataLength) {
              try {
                Thread.sleep(builder.rereadInterval.toLong())
              } catch (e: Exception) {
                // An interrupt during the wait ends the reader thread entirely.
                if (e is InterruptedException) return
              }
              val aval = available()
              if (aval > 0) {
                val more = readOne(mReadBuffer, readLength, size - readLength)
                if (more > 0) readLength += more
              }
            } else {
              break
            }
          }
        }
        builder.callback?.onSimpleData(mReadBuffer.clone(), 0, readLength)
        // Zeroes the buffer so that bytes from this frame do not remain in the next one.
        mReadBuffer.forEachIndexed { index, _ ->
          mReadBuffer[index] = 0
        }
      } catch (e: Exception) {
        e.printStackTrace()
      }
    }
  }

  private fun readOne(buffer: ByteArray?, offset: Int = 0, size: Int): Int {
    if (mFileInputStream == null || buffer == null) {
      logInfo("read: mFileInputStream == null || buffer == null")
      return -1
    }
    // Rejects a range that would run past the buffer, returning -1 as it does for a missing
    // stream.
    if (offset + size > buffer.size) {
      logInfo("read: (offset + size) > buffer.length")
      return -1
    }
    return try {
      mFileInputStream?.read(buffer, offset, size) ?: -1
    } catch (e: IOException) {
      logError("异常 " + Log.getStackTraceString(e))
      -1
    }
  }

  /**
   * Reports 0 when the stream is missing or the check fails, so both read loops treat errors as
   * "no data yet".
   */
  private fun available(): Int {
    return try {
      mFileInputStream?.available() ?: 0
    } catch (e: IOException) {
      logError("run:  available 异常：" + Log.getStackTraceString(e))
      0
    }

  }

  /**
   * 关闭串口引擎
   */
  private external fun close()

  private external fun open(path: String, baudrate: Int, flags: Int): FileDescriptor?

  companion object {

    // Loads the native library when the class is first used, before any call to open or close.
    init {
      System.loadLibrary("common_serial")
    }
  }
}
