/*
 * Abstract runtime exception that, when constructed, writes its own stack trace and each cause's
 * trace to a timestamped file in the storage log directory.
 */
package com.renletro.error;

import com.renletro.log.DebugLog;
import com.renletro.posutil.StorageUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Runtime exception that writes its stack trace to a log file when it is created.
 */
public abstract class CrashReporter extends RuntimeException {

    /**
     * Field initializers run after super() and before the constructor body, so both fields are set
     * when the constructor calls writeLog.
     */
    public DateFormat dateFormat=new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
    public File logDir = StorageUtil.getLogDir();

    public CrashReporter(String detailMessage) {
        super(detailMessage);
        writeLog(this);

    }

    /**
     * Returns a name of the form bw-exception-<yyyy-MM-dd-HH-mm-ss>-<epoch millis>.log. The name
     * is returned even when logDir is null and nothing is written; null is returned if writing
     * throws.
     */
    public final String writeLog(RuntimeException t){

        Throwable e=t;
        //异常信息
        StringBuffer info = new StringBuffer();
        StringWriter writer = new StringWriter();
        PrintWriter printWriter = new PrintWriter(writer);

        // Prints each throwable in the cause chain in turn into one buffer.
        while (e != null) {
            e.printStackTrace(printWriter);
            e = e.getCause();
        }
        printWriter.close();
        String result = writer.toString();
        info.append(result);

        try {
            long timestamp = System.currentTimeMillis();
            String time = dateFormat.format(new Date());
            String fileName = "bw-exception-" + time + "-" + timestamp + ".log";
            if(logDir!=null){
                File file=new File(logDir.getAbsoluteFile()+File.separator+fileName);
                if(!file.exists())file.createNewFile();
                FileOutputStream fos=new FileOutputStream(file);
                try {
                    fos.write(info.toString().getBytes());
                } finally {
                    fos.close();
                }
            }
            return fileName;
        }
        catch(Exception e1){
            DebugLog.logException(this.getClass(),e1);
            return null;
        }
    }


}
