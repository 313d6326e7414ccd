/*
 * Runs a USB card reader as a reply-driven state machine. Each command is turned into bytes and
 * handed to driver.a, and CurrentType records which command is outstanding. A background
 * ReceiveThread turns each chunk read from the driver into a lowercase hex string and posts it to
 * handler. UseOutput routes that string by CurrentType to a put* parser, which either reports
 * through a listener or issues the next command, so multi-step operations advance one reply at a
 * time. Most public methods check mIsOpen and the two loop flags, set the mode flags the parsers
 * consult, then send the first command. getCardDevice(true, ...) must succeed first, since it sets
 * mIsOpen and starts the receive loop; stopDriver ends both.
 */
package com.alnefen.byyj;

import a.a.a.a_2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Message;

import b.a.a.a.b_2;
import b.a.a.a.c;

import com.dornevio.BYYJ;
import com.alnefen.byyj.Interface.onCardDeviceListener;
import com.alnefen.byyj.Interface.onContinuousReadListener;
import com.alnefen.byyj.Interface.onDeviceAntennaListener;
import com.alnefen.byyj.Interface.onDeviceTypeListener;
import com.alnefen.byyj.Interface.onICReadListener;
import com.alnefen.byyj.Interface.onICVerifyListener;
import com.alnefen.byyj.Interface.onICWriteListener;
import com.alnefen.byyj.Interface.onReadICUIDListener;
import com.alnefen.byyj.Interface.onReadIDUIDListener;
import com.alnefen.byyj.Interface.onReadIdInfoListener;
import com.alnefen.byyj.beans.C_IdCard;
import com.alnefen.byyj.beans.I_IdCard;
import com.alnefen.byyj.beans.IdCardBean;
import com.alnefen.byyj.beans.J_IdCard;

/**
 * Each instance holds one reader session. All fields are public. The flags are read by the parsers
 * on the handler's thread, while the public methods that change them run on whatever thread calls
 * them.
 */
public class M53Helper {

    public Activity mContext;
    /**
     * Passed to the driver constructor as its third argument; nothing else in this class reads it.
     */
    public final String ACTION_USB_PERMISSION = "cn.wch.wchusbdriver.USB_PERMISSION";
    public a_2 driver;
    public final String TAG3 = "M53HelperTAG";
    public onReadIdInfoListener mOnReadIdInfoListener;
    /**
     * Set just before a frame is handed to driver.a (in sendInstructions, readIcBlock,
     * writeIcBlock and getICVerify) and read by UseOutput to pick the parser for the next reply;
     * it is 0 until the first command, and UseOutput ignores 0.
     */
    public int CurrentType;//当前查询指令类型
    /**
     * Mixed loop flag: while true, the parsers alternate between IC serial reads on side A and
     * identity reads on side B instead of reporting single results; only getContinuousRead sets it
     * true.
     */
    public boolean IsContinuousRead;//是否连续读取
    public onContinuousReadListener mOnContinuousReadListener;
    public boolean IsFingerprint;//是否需要指纹信息
    /**
     * When true, a finished or failed identity read goes on to command 5 or back to command 1
     * instead of stopping; only getReadIdInfoContinuous sets it.
     */
    public boolean IdContinuous;//是否连续读取身份证信息
    public onDeviceAntennaListener mOnDeviceAntennaListener;
    /**
     * One of three mode flags, with isDeviceType and isICUID, that tell the antenna and protocol
     * parsers which chain is running; every public method that touches them leaves at most one of
     * them true.
     */
    public boolean isIDUID;//是否单独身份证UID
    public onReadIDUIDListener mOnReadIDUIDListener;
    public boolean isDeviceType;
    public onDeviceTypeListener mOnDeviceTypeListener;
    /**
     * Collects reply chunks for a plain record read (command 3), while stringBuffer2 does the same
     * for command 4; each is null when no record is being assembled.
     */
    public StringBuffer stringBuffer1;
    public StringBuffer stringBuffer2;
    /**
     * Expected total hex length of the command 4 record, derived from its header in
     * putIdCardFingerprint.
     */
    public int idInfoSize;
    public onICWriteListener mOnICWriteListener;
    public onICReadListener mOnICReadListener;
    public onICVerifyListener mOnICVerifyListener;
    public boolean isICUID;
    public onReadICUIDListener mOnReadICUIDListener;
    /**
     * Indexed by the key-type argument of getICVerify (0 or 1); each entry ends in a space so it
     * joins the space-separated frame text.
     */
    public final String[] IcType = {"60 ",//密钥A
            "62 "//密钥B
    };
    /**
     * Holds "A" or "B" during the mixed loop and setDeviceType. putOpenAntenna uses it to choose
     * command 9 or 14, and failure paths flip or reset it before restarting from command 7.
     */
    public String DeviceType = "";
    public onCardDeviceListener mOnCardDeviceListener;
    /**
     * Written by getCardDevice and stopDriver on the caller's thread and polled by ReceiveThread;
     * volatile so the loop sees the change.
     */
    public volatile boolean mIsOpen;


    public M53Helper(Activity context) {
        this.mContext = context;
        // Only the driver object is built here; the open and setup sequence runs later in
        // getCardDevice.
        UsbManager usbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
        driver = new a_2(usbManager, mContext, ACTION_USB_PERMISSION);
        // 检查该设备是否可以提供 USB 主机功能
        if (!driver.h.getPackageManager().hasSystemFeature("android.hardware.usb.host")) {
            // When driver.h's package manager reports no USB host feature, this dialog appears;
            // its only button ends the process with System.exit(0), and touches outside it do not
            // dismiss it.
            Dialog dialog = new AlertDialog.Builder(mContext)
                    .setTitle("提示")
                    .setMessage("您的手机不支持USB HOST，请更换其他手机再试！")
                    .setPositiveButton("确认", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            System.exit(0);
                        }
                    })
                    .create();
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }


    }

    /**
     * Field initializers run inside the constructor before its body. The no-argument Handler
     * therefore binds to the looper of the thread that constructs the helper, and every reply
     * parser, including its Thread.sleep pauses, runs on that thread.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // ReceiveThread always puts a String in obj, so this cast holds for the messages it
            // posts.
            String text = (String) msg.obj;
            UseOutput(text);
        }
    };

    private void UseOutput(String message) {
        // Empty replies, and a CurrentType with no case such as the initial 0, are dropped, so
        // nothing advances until another command is sent.
        if (!message.equals("")) {
            switch (CurrentType) {
                case 1:
                    putFindCard(message);
                    break;
                case 2:
                    putSelectedCard(message);
                    break;
                case 3:
                    putIdReadCard(message);
                    break;
                case 4:
                    putIdCardFingerprint(message);
                    break;
                case 5:
                    putIdContinuous(message);
                    break;
                case 6:
                    putIdCardUID(message);
                    break;
                case 7:
                    putCloseAntenna(message);
                    break;
                case 8:
                    putOpenAntenna(message);
                    break;
                case 9:
                    putTypeA(message);
                    break;
                case 10:
                    putIcUIDRead(message);
                    break;
                case 11:
                    putIcVerify(message);
                    break;
                case 12:
                    putIcRead(message);
                    break;
                case 13:
                    putIcWrite(message);
                    break;
                case 14:
                    putTypeB(message);
                    break;

            }
        }
    }

    /**
     * Handles the reply to command 14. In the mixed loop, success starts an identity read at
     * command 1; failure switches DeviceType to A and restarts from command 7. Outside the loop
     * the result goes to the device-type listener.
     */
    private void putTypeB(String message) {
        message = message.replaceAll(" ", "");
        // Replies are compared, after removing spaces, against a string resource; any difference
        // counts as failure.
        if (message.equals(mContext.getString(R.string.TYPE_B_Success))) {
            if (IsContinuousRead) {
                sendContinuousReadListener(false, 3, "正在寻卡", "", null);
                try {
                    // Blocks the handler's thread for 100 ms before the next command is issued.
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                sendInstructions(1);
            } else {
                sendDeviceTypeListener(true, "设置type B协议成功");
            }
        } else {
            if (IsContinuousRead) {
                sendContinuousReadListener(false, 3, "正在寻卡", "", null);
                DeviceType = "A";
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                sendInstructions(7);
            } else {
                sendDeviceTypeListener(false, "设置type B协议失败");
            }
        }
    }

    /**
     * Reply to command 9. With isICUID set, success moves on to command 10 and failure ends the
     * request on the IC serial listener. In the mixed loop, success also moves to 10, while
     * failure switches DeviceType to B and restarts at command 7; otherwise setDeviceType's
     * listener gets the outcome.
     */
    private void putTypeA(String message) {
        message = message.replaceAll(" ", "");
        if (message.equals(mContext.getString(R.string.TYPE_A_Success))) {
            if (isICUID) {
                sendInstructions(10);
            } else {
                if (IsContinuousRead) {
                    sendContinuousReadListener(false, 3, "正在寻卡", "", null);
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    sendInstructions(10);
                } else {
                    sendDeviceTypeListener(true, "设置type A协议成功");
                }
            }
        } else {
            if (isICUID) {
                sendReadICUIDListener(false, "设置type A协议失败", "");
            } else {
                if (IsContinuousRead) {
                    sendContinuousReadListener(false, 3, "正在寻卡", "", null);
                    DeviceType = "B";
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    sendInstructions(7);
                } else {
                    sendDeviceTypeListener(false, "设置type A协议失败");
                }
            }
        }
    }

    /**
     * Reply to command 8, the second step of several chains. Device-type mode and the mixed loop
     * go on to command 9 for A or 14 for B. IC-serial mode always goes to 9. A plain
     * getOpenAntenna request just reports to the antenna listener.
     */
    private void putOpenAntenna(String message) {
        message = message.replaceAll(" ", "");
        if (message.equals(mContext.getString(R.string.OpenAntenna_Success))) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (isDeviceType) {
                // If DeviceType is neither A nor B, no command follows and the chain stops without
                // a callback.
                if (DeviceType.equals("A")) {
                    sendInstructions(9);
                } else if (DeviceType.equals("B")) {
                    sendInstructions(14);
                }

            } else if (isICUID) {
                sendInstructions(9);
            } else {
                if (IsContinuousRead) {
                    sendContinuousReadListener(false, 3, "正在寻卡", "", null);
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    if (DeviceType.equals("A")) {
                        sendInstructions(9);
                    } else if (DeviceType.equals("B")) {
                        sendInstructions(14);
                    }
                } else {
                    sendAntenerListener(true, "开天线成功");
                }
            }
        } else {
            if (isDeviceType) {
                sendDeviceTypeListener(false, "开天线失败");
            } else if (isICUID) {
                sendReadICUIDListener(false, "开天线失败", "");
            } else {
                if (IsContinuousRead) {
                    sendContinuousReadListener(false, 3, "正在寻卡", "", null);
                    // A failed antenna step in the mixed loop turns A into B and anything else
                    // into A before retrying from command 7, so the loop keeps alternating sides.
                    if (DeviceType.equals("A")) {
                        DeviceType = "B";
                    } else {
                        DeviceType = "A";
                    }
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    sendInstructions(7);
                } else {
                    sendAntenerListener(false, "开天线失败");
                }
            }
        }
    }

    /**
     * Reply to command 7, the first step of every antenna-based chain. On success the mode flags
     * pick the next command, tested in order isIDUID, isDeviceType, isICUID: 6 for an identity UID
     * read, 8 for the others and for the mixed loop. With no mode set, a plain getCloseAntenna
     * request is reported.
     */
    private void putCloseAntenna(String message) {
        message = message.replaceAll(" ", "");
        if (message.equals(mContext.getString(R.string.CloseAntenna_Success))) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (isIDUID) {
                sendInstructions(6);
            } else if (isDeviceType) {
                sendInstructions(8);
            } else if (isICUID) {
                sendInstructions(8);
            } else {
                if (IsContinuousRead) {
                    sendContinuousReadListener(false, 3, "正在寻卡", "", null);
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    sendInstructions(8);
                } else {
                    sendAntenerListener(true, "关天线成功");
                }
            }
        } else {
            if (isIDUID) {
                sendReadIDUIDListener(false, "关天线失败");
            } else if (isDeviceType) {
                sendDeviceTypeListener(false, "关天线失败");
            } else if (isICUID) {
                sendReadICUIDListener(false, "关天线失败", "");
            } else {
                if (IsContinuousRead) {
                    sendContinuousReadListener(false, 3, "正在寻卡", "", null);
                    if (DeviceType.equals("A")) {
                        DeviceType = "B";
                    } else {
                        DeviceType = "A";
                    }
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    sendInstructions(7);
                } else {
                    sendAntenerListener(false, "关天线失败");
                }
            }
        }
    }

    /**
     * Reply to readIcBlock (CurrentType 12); characters 8..10 carry the status, and "00" means
     * success.
     */
    private void putIcRead(String message) {
        message = message.replaceAll(" ", "");
        if (message.substring(8, 10).equals("00")) {
            int readFrom = Integer.valueOf(message.substring(4, 6), 16);//获取返回数据中读取块号
            // Worked example: if characters 4..6 are "12" (18) and 6..8 are "02" (2), readTo is 20
            // and readInfo runs from character 10 up to 48, which is 38 hex characters.
            int readTo = Integer.valueOf(message.substring(6, 8), 16) + readFrom;
            String readInfo = message.substring(10, (readTo * 2) + 8);
            sendICRead(true, "读卡成功", readInfo);
        } else {
            sendICRead(false, "读卡失败", "");
        }
    }

    /**
     * Reply to writeIcBlock (CurrentType 13); on failure the hex reply is appended to the message
     * so the caller sees what came back.
     */
    private void putIcWrite(String message) {
        message = message.replaceAll(" ", "");
        if (message.equals(mContext.getString(R.string.Write))) {
            sendICWrite(true, "写卡成功");
        } else {
            sendICWrite(false, "写卡失败" + message);
        }
    }

    /**
     * Reply to getICVerify (CurrentType 11); success only on an exact match with the resource
     * string.
     */
    private void putIcVerify(String message) {
        message = message.replaceAll(" ", "");
        if (message.equals(mContext.getString(R.string.Verification_Success))) {
            sendICVerify(true, "核验成功");
        } else {
            sendICVerify(false, "核验失败");
        }
    }

    /**
     * Reply to command 10. In the mixed loop each success is reported with status 1 and command 10
     * is sent again. The A side therefore keeps polling for serials until a reply equals the
     * failure string, which hands over to side B.
     */
    private void putIcUIDRead(String message) {
        message = message.replaceAll(" ", "");
        if (message.equals(mContext.getString(R.string.IC_Fail))) {//失败情况
            if (IsContinuousRead) {
                sendContinuousReadListener(false, 3, "正在寻卡", "", null);
                DeviceType = "B";
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                sendInstructions(7);
            } else {
                sendReadICUIDListener(false, "读取IC卡失败", "");
            }
        } else {
            // Chars 4..6 parse as hex, so "08" gives 8 and "0a" gives 10.
            // A value of 8 or more counts as success. The serial is chars 14..22, which is 8 hex
            // chars (4 bytes).
            int length = Integer.valueOf(message.substring(4, 6), 16);
            if (length >= 8) {
                //读取成功情况
                if (IsContinuousRead) {
                    sendContinuousReadListener(true, 1, "读取IC卡成功", message.substring(14, 22), null);
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    sendInstructions(10);
                } else {
                    sendReadICUIDListener(true, "读取IC卡成功", message.substring(14, 22));
                }
            } else {
                sendReadICUIDListener(false, "读取IC卡失败", "");
            }
        }
    }

    /**
     * Reply to command 5. A reply equal to the resource string re-sends command 5, polling the
     * reader in place. Any other reply either returns the mixed loop to side A via command 7 or
     * restarts the identity chain at command 1.
     */
    private void putIdContinuous(String message) {
        message = message.replaceAll(" ", "");
        if (message.equals(mContext.getString(R.string.ContinuousCardReader_Success))) {
            sendInstructions(5);
        } else {
            if (IsContinuousRead) {
                DeviceType = "A";
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                sendInstructions(7);
            } else {
                sendInstructions(1);
            }
        }
    }

    /**
     * Reply to command 6, reached only from putCloseAntenna in isIDUID mode; a reply needs at
     * least 34 hex characters, and the UID reported is characters 10..26, 16 hex characters or 8
     * bytes.
     */
    private void putIdCardUID(String message) {
        message = message.replaceAll(" ", "");
        if (message.equals(mContext.getString(R.string.UID_Fail))) {//失败情况
            sendReadIDUIDListener(false, "读取身份证UID失败");
        } else {
            if (message.length() < 34) {
                sendReadIDUIDListener(false, "读取身份证UID失败");
            } else {
                //读取成功情况
                sendReadIDUIDListener(true, "身份证UID:" + message.substring(10, 26));
            }
        }
    }

    /**
     * Reply to command 4. A record can span several reads, so chunks longer than 22 characters are
     * appended to stringBuffer2 until its length reaches idInfoSize; a shorter reply is treated as
     * failure.
     */
    private void putIdCardFingerprint(String message) {
        message = message.replaceAll(" ", "");
        if (message.length() > 22) {//成功
            if (stringBuffer2 == null) {
                stringBuffer2 = new StringBuffer();
            }
            stringBuffer2.append(message);
            // The header is re-read on every chunk, but the buffer keeps its first chunk at the
            // front, so the same size is derived each time.
            String status = stringBuffer2.substring(0, 6);
            if (status.equals("aaaaaa")) {
                String size = stringBuffer2.substring(10, 14);
                // The 4-character length field is left-padded with zeros to 16 digits, parsed as
                // hex, increased by 7 and doubled into hex characters: "0904" gives 2308 + 7 =
                // 2315 bytes, so idInfoSize becomes 4630.
                String format = String.format("0x%16s", size).replaceAll("\\s", "0");
                int size1 = (int) (Long.parseLong(format.substring(2), 16) + 7);
                idInfoSize = size1 * 2;
            }
            if (stringBuffer2.length() >= idInfoSize) {
                // The first 28 hex characters (14 bytes) are skipped. Every field here sits 4
                // characters later than in putIdReadCard, because read starts with a 4-character
                // count checked below.
                String read = stringBuffer2.substring(28, idInfoSize);
                stringBuffer2 = null;
                IdCardBean idCardBean = new IdCardBean();
                // Characters 480..482 select one of three layouts, "20", "30" or "31"; any other
                // value leaves idCardBean with only its defaults, and it is still passed to the
                // listeners.
                String type = read.substring(480, 482);//根据类型得到不同身份证信息


                if (type.equals("20")) {
                    idCardBean.setIdType("C");
                    C_IdCard c_idcard = new C_IdCard();
                    // Each field is a fixed hex span passed through b.a.a.a.a_2.c; the gender and
                    // national spans go through one more call, b_2.a and c.a.
                    c_idcard.setC_Name(b.a.a.a.a_2.c(read.substring(4, 64)));
                    c_idcard.setC_Gender(b_2.a(b.a.a.a.a_2.c(read.substring(64, 68))));
                    c_idcard.setC_National(c.a(b.a.a.a.a_2.c(read.substring(68, 76))));
                    c_idcard.setC_Born(b.a.a.a.a_2.c(read.substring(76, 108)));
                    c_idcard.setC_Address(b.a.a.a.a_2.c(read.substring(108, 248)));
                    c_idcard.setC_IdNumber(b.a.a.a.a_2.c(read.substring(248, 320)));
                    c_idcard.setC_IssuingAuthority(b.a.a.a.a_2.c(read.substring(320, 380)));
                    c_idcard.setC_StartTime(b.a.a.a.a_2.c(read.substring(380, 412)));
                    c_idcard.setC_EndTime(b.a.a.a.a_2.c(read.substring(412, 444)));
                    // Characters 516..2564, 2048 hex characters or 1024 bytes, go to
                    // b.a.a.a.a_2.d, and BYYJ.a turns the resulting byte array into the Bitmap.
                    Bitmap icon = new BYYJ().a(b.a.a.a.a_2.d(read.substring(516, 2564).replaceAll(" ", "")));
                    c_idcard.setC_IdCardBitmap(icon);
                    // The first four hex characters hold a count; any value above zero sets the
                    // text for present fingerprint data.
                    if (Integer.parseInt(read.substring(0, 4), 16) > 0) {
                        c_idcard.setC_Fingerprint("有指纹信息");
                    } else {
                        c_idcard.setC_Fingerprint("无指纹信息");
                    }
                    idCardBean.setC_IdCard(c_idcard);
                } else if (type.equals("30")) {
                    idCardBean.setIdType("J");
                    J_IdCard j_idCard = new J_IdCard();
                    j_idCard.setJ_Name(b.a.a.a.a_2.c(read.substring(4, 64)));
                    j_idCard.setJ_Gender(b_2.a(b.a.a.a.a_2.c(read.substring(64, 68))));
                    j_idCard.setJ_Born(b.a.a.a.a_2.c(read.substring(76, 108)));
                    j_idCard.setJ_Address(b.a.a.a.a_2.c(read.substring(108, 248)));
                    j_idCard.setJ_IdNumber(b.a.a.a.a_2.c(read.substring(248, 320)));
                    j_idCard.setJ_IssuingAuthority(b.a.a.a.a_2.c(read.substring(320, 380)));
                    j_idCard.setJ_StartTime(b.a.a.a.a_2.c(read.substring(380, 412)));
                    j_idCard.setJ_EndTime(b.a.a.a.a_2.c(read.substring(412, 444)));
                    // The issue-number span 480..488 overlaps the type code at 480..482.
                    j_idCard.setJ_PassNumber(b.a.a.a.a_2.c(read.substring(444, 480)));
                    j_idCard.setJ_IssueNumber(b.a.a.a.a_2.c(read.substring(480, 488)));
                    Bitmap icon = new BYYJ().a(b.a.a.a.a_2.d(read.substring(516, 2564).replaceAll(" ", "")));
                    j_idCard.setJ_IdCardBitmap(icon);
                    if (Integer.parseInt(read.substring(0, 4), 16) > 0) {
                        j_idCard.setJ_Fingerprint("有指纹信息");
                    } else {
                        j_idCard.setJ_Fingerprint("无指纹信息");
                    }
                    idCardBean.setJ_idCard(j_idCard);
                } else if (type.equals("31")) {
                    idCardBean.setIdType("I");
                    I_IdCard i_idCard = new I_IdCard();
                    i_idCard.setI_EName(b.a.a.a.a_2.c(read.substring(4, 244)));
                    i_idCard.setI_Gender(b_2.a(b.a.a.a.a_2.c(read.substring(244, 248))));
                    i_idCard.setI_IdNumber(b.a.a.a.a_2.c(read.substring(248, 308)));
                    // In this layout the national span goes through b.a.a.a.a_2.b rather than the
                    // c.a call used by the other two layouts.
                    i_idCard.setI_National(b.a.a.a.a_2.b(b.a.a.a.a_2.c(read.substring(308, 320))));
                    i_idCard.setI_CName(b.a.a.a.a_2.c(read.substring(320, 380)));
                    i_idCard.setI_StartTime(b.a.a.a.a_2.c(read.substring(380, 412)));
                    i_idCard.setI_EndTime(b.a.a.a.a_2.c(read.substring(412, 444)));
                    i_idCard.setI_Born(b.a.a.a.a_2.c(read.substring(444, 476)));
                    i_idCard.setI_Version(b.a.a.a.a_2.c(read.substring(476, 484)));
                    i_idCard.setI_AuthorityCode(b.a.a.a.a_2.c(read.substring(484, 500)));
                    Bitmap icon = new BYYJ().a(b.a.a.a.a_2.d(read.substring(516, 2564).replaceAll(" ", "")));
                    i_idCard.setI_IdCardBitmap(icon);
                    if (Integer.parseInt(read.substring(0, 4), 16) > 0) {
                        i_idCard.setI_Fingerprint("有指纹信息");
                    } else {
                        i_idCard.setI_Fingerprint("无指纹信息");
                    }
                    idCardBean.setI_idCard(i_idCard);
                }

                // The identity listener hears of every success, even in the mixed loop. Then the
                // mixed loop also reports status 2 and sends command 5, while identity-loop mode
                // sends only command 5.
                sendReadIdInfoListener(true, "指纹读卡成功", idCardBean);
                if (IsContinuousRead) {
                    sendContinuousReadListener(true, 2, "身份证读卡成功", "", idCardBean);
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    sendInstructions(5);
                } else {
                    if (IdContinuous) {
                        sendInstructions(5);
                    }
                }
            }

        } else {//失败
            // Failure: the identity loop restarts at command 1, the mixed loop switches to side A
            // through command 7 without a pause, and a single read reports failure.
            if (IdContinuous) {
                sendInstructions(1);
            } else {
                if (IsContinuousRead) {
                    DeviceType = "A";
                    sendInstructions(7);
                } else {
                    sendReadIdInfoListener(false, "读卡失败", null);
                }
            }
        }
    }

    /**
     * Reply to command 2; success picks command 4 or 3 by IsFingerprint, which was stored when the
     * read was requested.
     */
    private void putSelectedCard(String message) {
        message = message.replaceAll(" ", "");
        if (message.equals(mContext.getString(R.string.PickCard_Success))) {
            if (IsFingerprint) {
                sendInstructions(4);
            } else {
                sendInstructions(3);
            }
        } else {
            if (IdContinuous) {
                sendInstructions(1);
            } else {
                if (IsContinuousRead) {
                    DeviceType = "A";
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    sendInstructions(7);
                } else {
                    sendReadIdInfoListener(false, "选卡失败", null);
                }
            }
        }
    }

    /**
     * Reply to command 3. Chunks are appended until 2590 hex characters have arrived. read is
     * characters 28..2590 (2562 characters), with the type code at 476..478 and the photo at
     * 512..2560.
     */
    private void putIdReadCard(String message) {
        message = message.replaceAll(" ", "");
        if (message.length() > 22) {//成功
            if (stringBuffer1 == null) {
                stringBuffer1 = new StringBuffer();
            }
            stringBuffer1.append(message);
            if (stringBuffer1.length() >= 2590) {
                // The buffer is cleared once the record is cut out, so the next read starts fresh;
                // characters past 2590 in the last chunk are dropped.
                String read = stringBuffer1.substring(28, 2590);
                stringBuffer1 = null;
                IdCardBean idCardBean = new IdCardBean();
                String type = read.substring(476, 478);//根据类型得到不同身份证信息


                if (type.equals("20")) {
                    idCardBean.setIdType("C");
                    C_IdCard c_idcard = new C_IdCard();
                    c_idcard.setC_Name(b.a.a.a.a_2.c(read.substring(0, 60)));
                    c_idcard.setC_Gender(b_2.a(b.a.a.a.a_2.c(read.substring(60, 64))));
                    c_idcard.setC_National(c.a(b.a.a.a.a_2.c(read.substring(64, 72))));
                    c_idcard.setC_Born(b.a.a.a.a_2.c(read.substring(72, 104)));
                    c_idcard.setC_Address(b.a.a.a.a_2.c(read.substring(104, 244)));
                    c_idcard.setC_IdNumber(b.a.a.a.a_2.c(read.substring(244, 316)));
                    c_idcard.setC_IssuingAuthority(b.a.a.a.a_2.c(read.substring(316, 376)));
                    c_idcard.setC_StartTime(b.a.a.a.a_2.c(read.substring(376, 408)));
                    c_idcard.setC_EndTime(b.a.a.a.a_2.c(read.substring(408, 440)));
                    // Command 3 puts no count in front of the fields, so the fingerprint text
                    // stays empty.
                    c_idcard.setC_Fingerprint("");
                    Bitmap icon = new BYYJ().a(b.a.a.a.a_2.d(read.substring(512, 2560).replaceAll(" ", "")));
                    c_idcard.setC_IdCardBitmap(icon);
                    idCardBean.setC_IdCard(c_idcard);
                } else if (type.equals("30")) {
                    idCardBean.setIdType("J");
                    J_IdCard j_idCard = new J_IdCard();
                    j_idCard.setJ_Name(b.a.a.a.a_2.c(read.substring(0, 60)));
                    j_idCard.setJ_Gender(b_2.a(b.a.a.a.a_2.c(read.substring(60, 64))));
                    j_idCard.setJ_Born(b.a.a.a.a_2.c(read.substring(72, 104)));
                    j_idCard.setJ_Address(b.a.a.a.a_2.c(read.substring(104, 244)));
                    j_idCard.setJ_IdNumber(b.a.a.a.a_2.c(read.substring(244, 316)));
                    j_idCard.setJ_IssuingAuthority(b.a.a.a.a_2.c(read.substring(316, 376)));
                    j_idCard.setJ_StartTime(b.a.a.a.a_2.c(read.substring(376, 408)));
                    j_idCard.setJ_EndTime(b.a.a.a.a_2.c(read.substring(408, 440)));
                    j_idCard.setJ_PassNumber(b.a.a.a.a_2.c(read.substring(440, 476)));
                    j_idCard.setJ_IssueNumber(b.a.a.a.a_2.c(read.substring(476, 484)));
                    j_idCard.setJ_Fingerprint("");
                    Bitmap icon = new BYYJ().a(b.a.a.a.a_2.d(read.substring(512, 2560).replaceAll(" ", "")));
                    j_idCard.setJ_IdCardBitmap(icon);
                    idCardBean.setJ_idCard(j_idCard);
                } else if (type.equals("31")) {
                    idCardBean.setIdType("I");
                    I_IdCard i_idCard = new I_IdCard();
                    i_idCard.setI_EName(b.a.a.a.a_2.c(read.substring(0, 240)));
                    i_idCard.setI_Gender(b_2.a(b.a.a.a.a_2.c(read.substring(240, 244))));
                    i_idCard.setI_IdNumber(b.a.a.a.a_2.c(read.substring(244, 304)));
                    i_idCard.setI_National(b.a.a.a.a_2.b(b.a.a.a.a_2.c(read.substring(304, 316))));
                    i_idCard.setI_CName(b.a.a.a.a_2.c(read.substring(316, 376)));
                    i_idCard.setI_StartTime(b.a.a.a.a_2.c(read.substring(376, 408)));
                    i_idCard.setI_EndTime(b.a.a.a.a_2.c(read.substring(408, 440)));
                    i_idCard.setI_Born(b.a.a.a.a_2.c(read.substring(440, 472)));
                    i_idCard.setI_Version(b.a.a.a.a_2.c(read.substring(472, 480)));
                    i_idCard.setI_AuthorityCode(b.a.a.a.a_2.c(read.substring(480, 496)));
                    i_idCard.setI_Fingerprint("");
                    Bitmap icon = new BYYJ().a(b.a.a.a.a_2.d(read.substring(512, 2560).replaceAll(" ", "")));
                    i_idCard.setI_IdCardBitmap(icon);
                    idCardBean.setI_idCard(i_idCard);
                }
                sendReadIdInfoListener(true, "读卡成功", idCardBean);
                if (IsContinuousRead) {
                    sendContinuousReadListener(true, 2, "身份证读卡成功", "", idCardBean);
                    sendInstructions(5);
                } else {
                    if (IdContinuous) {
                        sendInstructions(5);
                    }
                }
            }

        } else {//失败
            if (IdContinuous) {
                sendInstructions(1);
            } else {
                if (IsContinuousRead) {
                    DeviceType = "A";
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    sendInstructions(7);
                } else {
                    sendReadIdInfoListener(false, "读卡失败", null);
                }
            }
        }
    }

    /**
     * Reply to command 1, the start of every identity read; success moves on to command 2. On
     * failure the identity loop tells the listener it is still searching and resends command 1 at
     * once, polling until a card answers. The mixed loop moves to side A via command 7.
     */
    private void putFindCard(String message) {
        message = message.replaceAll(" ", "");
        if (message.equals(mContext.getString(R.string.FindCard_Success))) {
            sendInstructions(2);
        } else {
            if (IdContinuous) {
                sendReadIdInfoListener(false, "正在寻卡", null);
                sendInstructions(1);
            } else {
                if (IsContinuousRead) {
                    DeviceType = "A";
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    sendInstructions(7);
                } else {
                    sendReadIdInfoListener(false, "寻卡失败", null);
                }
            }
        }
    }

    /**
     * Called once, right after the receive thread starts; a negative result from the driver.a call
     * reports status -5 and closes the session through stopDriver.
     */
    private void onConfig() {
        //设置波特率
        int i1 = driver.a(0xA1, 0xC39C, 0xCC8B);
        if (i1 >= 0) {
            sendCardDeviceListener(true, 0, "设备已连接");
        } else {
            sendCardDeviceListener(false, -5, "波特率配置失败");
            stopDriver();
        }
    }

    /**
     * Maps a command number to a frame string resource, records it in CurrentType and hands the
     * bytes from b.a.a.a.a_2.d to driver.a with driver.x. Numbers 11, 12, 13 and any unlisted one
     * return at default without sending or touching CurrentType; getICVerify, readIcBlock and
     * writeIcBlock build those frames themselves.
     */
    private void sendInstructions(int currentType) {
        String s = null;
        switch (currentType) {
            case 1:
                s = mContext.getString(R.string.FindCard);//寻卡
                break;
            case 2:
                s = mContext.getString(R.string.PickCard);//选卡
                break;
            case 3:
                s = mContext.getString(R.string.CardReader);//读卡
                break;
            case 4:
                s = mContext.getString(R.string.CardReader1);//含指纹读卡
                break;
            case 5:
                s = mContext.getString(R.string.ContinuousCardReader);//连续读卡
                break;
            case 6:
                s = mContext.getString(R.string.UID);//单独读取身份证UID
                break;
            case 7:
                s = mContext.getString(R.string.CloseAntenna);//关天线
                break;
            case 8:
                s = mContext.getString(R.string.OpenAntenna);//开天线
                break;
            case 9:
                s = mContext.getString(R.string.TYPE_A);//Type-A协议
                break;
            case 14:
                s = mContext.getString(R.string.TYPE_B);//Type-B协议
                break;
            case 10:
                s = mContext.getString(R.string.IC);//读取IC卡四个字节序列号
                break;
            default:
                return;
        }
        // CurrentType is set before the frame goes out, so the parser chosen for the reply matches
        // this command.
        CurrentType = currentType;
        byte[] mByteLedEvent_1 = b.a.a.a.a_2.d(s);
        int temp_1 = mByteLedEvent_1.length;
        driver.a(mByteLedEvent_1, temp_1, driver.x);
    }

    /**
     * Builds a one-block read frame: a fixed header plus the block text from b.a.a.a.a_2.a, then
     * "02 02 " prefixed to the upper-cased result of three nested b.a.a.a.a_2.a calls.
     */
    private void readIcBlock(int block) {
        CurrentType = 12;
        String msg = "03 00 08 02 " + b.a.a.a.a_2.a(block);
        String temp = "02 02 " + b.a.a.a.a_2.a(b.a.a.a.a_2.a(b.a.a.a.a_2.a(msg))).toUpperCase();
        byte[] mByteLedEvent_1 = b.a.a.a.a_2.d(temp);
        int temp_1 = mByteLedEvent_1.length;
        driver.a(mByteLedEvent_1, temp_1, driver.x);
    }


    /**
     * Same framing as readIcBlock with a different header and the 32-character data that
     * getIcwrite has already padded; CurrentType 13 routes the reply to putIcWrite.
     */
    private void writeIcBlock(int block, String data) {
        CurrentType = 13;
        String msg = "13 00 09 02 " + b.a.a.a.a_2.a(block) + data;
        String temp = "02 02 " + b.a.a.a.a_2.a(b.a.a.a.a_2.a(b.a.a.a.a_2.a(msg))).toUpperCase();
        byte[] mByteLedEvent_1 = b.a.a.a.a_2.d(temp);
        int temp_1 = mByteLedEvent_1.length;
        driver.a(mByteLedEvent_1, temp_1, driver.x);
    }

    /**
     * Copies zeros from a fresh array into every element of arr and returns the same array, so
     * ReceiveThread keeps reusing one 4096-byte buffer.
     */
    public static byte[] resetArray(byte[] arr) {
        byte[] temp = new byte[arr.length];
        for (int i = 0; i < arr.length; i++) {
            arr[i] = temp[i];
        }
        return arr;
    }

    /**
     * Polls driver.a for up to 4096 bytes while mIsOpen is true. A positive count posts those
     * bytes as a hex string to handler; any other result waits 100 ms and polls again. mIsOpen is
     * checked only between reads, so the loop ends after stopDriver clears it and the current call
     * returns.
     */
    public class ReceiveThread extends Thread {
        @Override
        public void run() {
            int retval = 0;
            byte[] rbuf = new byte[4096];
            while (mIsOpen) {
                Message message = Message.obtain();
                retval = driver.a(rbuf, 4096);
                if (retval > 0) {
                    String message1 = new String();
                    if (rbuf != null) {
                        //将每个byte数据加‘0’补齐到两位，并空格隔开
                        for (int i = 0; i < retval; i++) {
                            // Each byte is widened to 0..255 and written as two lowercase hex
                            // digits: -1 becomes ff and 5 becomes 05. The spaces are removed
                            // afterwards, so parsers get one continuous string, and lowercase
                            // matters for the "aaaaaa" check.
                            message1 += (
                                    Integer.toHexString(rbuf[i] < 0 ? rbuf[i] + 256 : rbuf[i]).length() == 1 ? "0" + Integer.toHexString(rbuf[i] < 0 ? rbuf[i] + 256 : rbuf[i]) : Integer.toHexString(rbuf[i] < 0 ? rbuf[i] + 256 : rbuf[i])
                            ) + " ";
                        }
                        //去空格
                        message1 = message1.replaceAll(" ", "");
                    } else {
                        message1 = "";
                    }
                    message.obj = message1;
                    // One read may carry only part of a reply. putIdReadCard and
                    // putIdCardFingerprint join such pieces, while the other parsers treat each
                    // message as a whole reply.
                    handler.sendMessage(message);
                    rbuf = resetArray(rbuf);
                } else {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }


    //回调
    private void sendAntenerListener(boolean success, String message) {
        // Each send* helper does nothing when its listener is null, so a parser may finish an
        // operation that no listener hears about.
        if (mOnDeviceAntennaListener != null) {
            mOnDeviceAntennaListener.getIcReadBack(success, message);
        }
    }

    /**
     * Status 4 ends the mixed loop: the listener gets that call and is then cleared. Other
     * statuses used: 0 for a refused request, 1 for an IC serial, 2 for an identity record and 3
     * for searching.
     */
    private void sendContinuousReadListener(boolean success, int continuousReStatus, String reStatusMsg, String idNumber, IdCardBean idCardBean) {
        if (mOnContinuousReadListener != null) {
            if (continuousReStatus == 4) {
                mOnContinuousReadListener.getContinuousReadBack(success, continuousReStatus, reStatusMsg, idNumber, idCardBean);
                mOnContinuousReadListener = null;
            } else {
                mOnContinuousReadListener.getContinuousReadBack(success, continuousReStatus, reStatusMsg, idNumber, idCardBean);
            }
        }
    }

    private void sendReadIdInfoListener(boolean success, String message, IdCardBean idCardBean) {
        if (mOnReadIdInfoListener != null) {
            // This text is the stop notice sent by getReadIdInfoContinuous; after it is delivered,
            // the listener is cleared.
            if (message.equals("已关闭连续读卡")) {
                mOnReadIdInfoListener.getReadIdInfoBack(success, message, idCardBean);
                mOnReadIdInfoListener = null;
            } else {
                mOnReadIdInfoListener.getReadIdInfoBack(success, message, idCardBean);
            }
        }
    }

    private void sendReadIDUIDListener(boolean success, String data) {
        if (mOnReadIDUIDListener != null) {
            mOnReadIDUIDListener.getReadIDUIDBack(success, data);
        }
    }

    private void sendDeviceTypeListener(boolean success, String data) {
        if (mOnDeviceTypeListener != null) {
            mOnDeviceTypeListener.getDeviceTypeBack(success, data);
        }
    }

    private void sendICWrite(boolean success, String data) {
        if (mOnICWriteListener != null) {
            mOnICWriteListener.getICWriteBack(success, data);
        }
    }

    private void sendICRead(boolean success, String data, String readInfo) {
        if (mOnICReadListener != null) {
            mOnICReadListener.getICReadBack(success, data, readInfo);
        }
    }

    private void sendICVerify(boolean success, String data) {
        if (mOnICVerifyListener != null) {
            mOnICVerifyListener.getIcVerifyBack(success, data);
        }
    }

    private void sendReadICUIDListener(boolean success, String data, String ICId) {
        if (mOnReadICUIDListener != null) {
            mOnReadICUIDListener.getReadICUIDBack(success, data, ICId);
        }
    }

    /**
     * Status codes passed here: 0 connected, 1 disconnected, -1 open failed, -2 setup failed, -3
     * driver.g null after open, -4 driver.c() non-zero, -5 configuration failed.
     */
    private void sendCardDeviceListener(boolean success, int status, String msg) {
        if (mOnCardDeviceListener != null) {
            mOnCardDeviceListener.getCardDeviceBack(success, status, msg);
        }
    }

    //api
    /**
     * 读卡器连接状态
     * listener
     * open
     */
    public void getCardDevice(boolean open, onCardDeviceListener listener) {
        // Opening runs driver.c(), then driver.b(), then a fixed series of driver.a calls. A bad
        // result at any step reports a status code. Only a full success sets mIsOpen, starts
        // ReceiveThread and calls onConfig.
        mOnCardDeviceListener = listener;
        if (open) {
            if (driver.c() == 0) {
                int retval = driver.b();
                // A result of -1 reports -1 and closes, and 0 continues the setup. Any other value
                // shows a dialog whose confirm button exits the process and whose back button does
                // nothing.
                if (retval == -1) {
                    sendCardDeviceListener(false, -1, "打开设备失败，请检查设备连接！");
                    stopDriver();
                } else if (retval == 0) {
                    if (driver.g == null) {

                        sendCardDeviceListener(false, -3, "设备打开失败！");

                    } else {
                        //初始化芯片寄存器
                        driver.a(0xA1, 0, 0);
                        byte[] version_buf = new byte[8];
                        // Setup continues only while the calls that fill version_buf and bt return
                        // non-negative values; otherwise status -2 is reported and mIsOpen stays
                        // false.
                        if (driver.a(0x5F, 0, version_buf) >= 0) {
                            driver.a(0x9A, 0x1312, 0xD982);
                            driver.a(0x9A, 0x0F2c, 4);
                            byte[] bt = new byte[8];
                            int iSate = driver.a(0x95, 0x2518, bt);
                            if (iSate >= 0) {
                                driver.a(0x9A, 0x2727, 0x0000);
                                driver.a(0xA4, 0x00FF, 0x0000);
                                // mIsOpen must be true before the thread starts, because
                                // ReceiveThread.run leaves its loop at once when it is false.
                                mIsOpen = true;
                                //开启线程
                                new Thread(new ReceiveThread()).start();

                                onConfig();
                            } else {

                                sendCardDeviceListener(false, -2, "初始化失败！");

                            }
                        } else {

                            sendCardDeviceListener(false, -2, "初始化失败！");

                        }
                    }
                } else {

                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    builder.setIcon(R.mipmap.ic_launcher_round);
                    builder.setTitle("未授权限");
                    builder.setMessage("确认退出吗？");
                    builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            System.exit(0);
                        }
                    });
                    builder.setNegativeButton("返回", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

                        }
                    });
                    builder.show();
                }
            } else {
                sendCardDeviceListener(false, -4, "请检查设备连接！");
            }
        } else {
            // open false always reports status 1 and then closes through stopDriver, whether or
            // not a session was open.
            sendCardDeviceListener(false, 1, "断开连接");
            stopDriver();
        }
    }

    /**
     * 开天线
     * listener
     */
    public void getOpenAntenna(onDeviceAntennaListener listener) {
        // Refuses while either loop runs; clearing every mode flag makes putOpenAntenna report to
        // the antenna listener instead of continuing a chain.
        mOnDeviceAntennaListener = listener;
        if (!mIsOpen) {
            sendAntenerListener(false, "读卡器未开启");
        } else if (IdContinuous) {
            sendAntenerListener(false, "请先关闭连续读卡");
        } else {
            if (IsContinuousRead) {
                sendAntenerListener(false, "请先关闭混合读卡");
            } else {
                IsContinuousRead = false;
                isIDUID = false;
                isDeviceType = false;
                isICUID = false;
                sendInstructions(8);
            }
        }
    }

    /**
     * 关天线
     * listener
     */
    public void getCloseAntenna(onDeviceAntennaListener listener) {
        // Sends command 7 with all mode flags cleared, so putCloseAntenna ends by reporting to the
        // antenna listener.
        mOnDeviceAntennaListener = listener;

        if (!mIsOpen) {
            sendAntenerListener(false, "读卡器未开启");
        } else if (IdContinuous) {
            sendAntenerListener(false, "请先关闭连续读卡");
        } else {
            if (IsContinuousRead) {
                sendAntenerListener(false, "请先关闭混合读卡");
            } else {
                IsContinuousRead = false;
                isIDUID = false;
                isDeviceType = false;
                isICUID = false;
                sendInstructions(7);
            }
        }
    }

    /**
     * 设置是否需要指纹信息
     */
    public void getIsFingerprint(boolean isFingerprint) {
        // Only stores the flag; both read methods overwrite it with their own argument before
        // starting.
        IsFingerprint = isFingerprint;
    }

    /**
     * 读取身份证信息
     * isFingerprint 是否需要指纹信息
     * listener
     */
    public void getReadIdInfoSingle(boolean isFingerprint, onReadIdInfoListener listener) {
        // Starts the chain 1, 2, then 3 or 4 for one record; IdContinuous is false on this path,
        // so the chain reports once and stops.
        mOnReadIdInfoListener = listener;
        if (!mIsOpen) {
            sendReadIdInfoListener(false, "读卡器未开启", null);
        } else if (IdContinuous) {
            sendReadIdInfoListener(false, "请先关闭连续读卡", null);
        } else if (IsContinuousRead) {
            sendReadIdInfoListener(false, "请先关闭混合读卡", null);
        } else {
            IsFingerprint = isFingerprint;
            sendInstructions(1);
        }
    }

    /**
     * 连续读取身份证信息
     * isContinuousRead 是否开启连读
     * isFingerprint 是否需要指纹信息
     * listener
     */
    public void getReadIdInfoContinuous(boolean isContinuousRead, boolean isFingerprint, onReadIdInfoListener listener) {
        // true starts the same chain with IdContinuous set, so each record is followed by command
        // 5 and failures loop back to command 1. false clears the flag, waits 200 ms on the
        // caller's thread and sends the stop notice, which also unregisters the listener.
        mOnReadIdInfoListener = listener;
        if (!mIsOpen) {
            sendReadIdInfoListener(false, "读卡器未开启", null);
        } else if (IsContinuousRead) {
            sendReadIdInfoListener(false, "请先关闭混合读卡", null);
        } else if (isContinuousRead && IdContinuous) {
            sendReadIdInfoListener(false, "正在连续读卡", null);
        } else {
            IsFingerprint = isFingerprint;
            IdContinuous = isContinuousRead;
            if (isContinuousRead) {
                sendInstructions(1);
            } else {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                sendReadIdInfoListener(false, "已关闭连续读卡", null);
            }

        }

    }

    /**
     * 混合连续读取
     * status 是否开启连读
     * listener
     */
    public void getContinuousRead(boolean status, onContinuousReadListener listener) {
        // true starts the mixed loop on side A at command 7, then 8, then a protocol command, then
        // IC serial or identity reads. false clears the loop, waits 200 ms and sends status 4,
        // which unregisters the listener; this happens even if the loop was already off.
        mOnContinuousReadListener = listener;
        if (!mIsOpen) {
            sendContinuousReadListener(false, 0, "读卡器未开启", "", null);
        } else if (IdContinuous) {
            sendContinuousReadListener(false, 0, "请先关闭连续读卡", "", null);
        } else {
            if (IsContinuousRead && status) {
                sendContinuousReadListener(false, 0, "请先关闭混合读卡", "", null);
            } else {
                IsContinuousRead = status;
                isDeviceType = false;
                isICUID = false;
                isIDUID = false;
                if (status) {
                    DeviceType = "A";
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    sendInstructions(7);

                } else {
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    sendContinuousReadListener(false, 4, "已关闭双卡连读", "", null);
                }
            }

        }

    }

    /**
     * 停止线程
     */
    public void stopDriver() {
        // Clears the mode flags and mIsOpen and waits 200 ms before driver.a(). The receive loop
        // sleeps 100 ms between empty reads, so it has time to see mIsOpen false first.
        IsContinuousRead = false;
        isIDUID = true;
        isDeviceType = false;
        isICUID = false;
        mIsOpen = false;
        try {
            Thread.sleep(200);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        driver.a();
    }

    /**
     * 读取身份证UID
     */

    public void getReadIDUID(onReadIDUIDListener listener) {
        // Chain: command 7; putCloseAntenna sees isIDUID and sends 6; putIdCardUID reports to this
        // listener.
        mOnReadIDUIDListener = listener;
        if (!mIsOpen) {
            sendReadIDUIDListener(false, "读卡器未开启");
        } else if (IdContinuous) {
            sendReadIDUIDListener(false, "请先关闭连续读卡");
        } else {
            if (IsContinuousRead) {
                sendReadIDUIDListener(false, "请先关闭混合读卡");
            } else {
                IsContinuousRead = false;
                isIDUID = true;
                isDeviceType = false;
                isICUID = false;
                sendInstructions(7);
            }
        }
    }

    /**
     * Type设置
     */
    public void setDeviceType(String type, onDeviceTypeListener listener) {
        // Only "A" and "B" are accepted (case-sensitive). Either one runs commands 7, 8, then 9 or
        // 14 with isDeviceType set, and the protocol parser reports to this listener.
        mOnDeviceTypeListener = listener;
        if (!mIsOpen) {
            sendDeviceTypeListener(false, "读卡器未开启");
        } else if (IdContinuous) {
            sendDeviceTypeListener(false, "请先关闭连续读卡");
        } else {
            if (IsContinuousRead) {
                sendDeviceTypeListener(false, "请先关闭混合读卡");
            } else {
                if (type.equals("A")) {
                    DeviceType = type;
                    IsContinuousRead = false;
                    isIDUID = false;
                    isICUID = false;
                    isDeviceType = true;
                    sendInstructions(7);
                } else if (type.equals("B")) {
                    DeviceType = type;
                    isIDUID = false;
                    IsContinuousRead = false;
                    isICUID = false;
                    isDeviceType = true;
                    sendInstructions(7);
                } else {
                    sendDeviceTypeListener(false, "Device-Type 设置错误");
                }
            }
        }
    }

    /**
     * 写IC卡指定block块内容
     */
    public void getIcwrite(int block, String data, onICWriteListener listener) {
        // block must be 0..63 and data at most 32 characters. Shorter data is right-padded with
        // '0', so "AB12" becomes "AB12" followed by 28 zeros. The limit counts characters, not
        // bytes.
        mOnICWriteListener = listener;
        if (!mIsOpen) {
            sendICWrite(false, "读卡器未开启");
        } else if (IdContinuous) {
            sendICWrite(false, "请先关闭连续读卡");
        } else if (IsContinuousRead) {
            sendICWrite(false, "请先关闭混合读卡");
        } else {
            if (block > 63 || block < 0) {
                sendICWrite(false, "请选择正确扇区");
            } else {
                if (data.length() > 32) {
                    sendICWrite(false, "数据过长");
                } else {
                    if (data.length() < 32) {
                        StringBuffer buffer = new StringBuffer(data);
                        int t = 32 - data.length();
                        for (int i = 0; i < t; i++) {
                            buffer.append("0");
                        }
                        data = buffer.toString();
                    }

                    writeIcBlock(block, data);
                }

            }
        }
    }

    /**
     * 读IC卡指定block块内容
     */
    public void getICRead(int block, onICReadListener listener) {
        // Same guards and block range as getIcwrite; putIcRead parses the reply.
        mOnICReadListener = listener;
        if (!mIsOpen) {
            sendICRead(false, "读卡器未开启", "");
        } else if (IdContinuous) {
            sendICRead(false, "请先关闭连续读卡", "");
        } else if (IsContinuousRead) {
            sendICRead(false, "请先关闭混合读卡", "");
        } else {
            if (block < 0 || block > 63) {
                sendICRead(false, "请选择正确扇区", "");
            } else {
                readIcBlock(block);
            }
        }
    }

    /**
     * IC卡核验
     * type：密钥类型 0密钥A ;1密钥B
     * block：块号
     * passWord：密码
     */
    public void getICVerify(int type, int block, String passWord, onICVerifyListener listener) {
        // type 0 or 1 picks the IcType entry, block must be 0..63 and passWord exactly 12
        // characters. The regex adds a space after every two characters, so "A1B2C3D4E5F6" becomes
        // "A1 B2 C3 D4 E5 F6 " before framing.
        mOnICVerifyListener = listener;
        if (!mIsOpen) {
            sendICVerify(false, "读卡器未开启");
        } else if (IdContinuous) {
            sendICVerify(false, "请先关闭连续读卡");
        } else if (IsContinuousRead) {
            sendICVerify(false, "请先关闭混合读卡");
        } else if (type == 0 || type == 1) {
            if (block < 0 || block > 63) {
                sendICVerify(false, "请选择正确扇区");
            } else {
                if (passWord.length() != 12) {
                    sendICVerify(false, "请检查密码");
                } else {
                    CurrentType = 11;
                    String s = "0a 00 07 02 " + IcType[type] + b.a.a.a.a_2.a(block) + passWord.replaceAll("(.{2})", "$1 ");
                    String temp1 = "02 02 " + b.a.a.a.a_2.a(b.a.a.a.a_2.a(b.a.a.a.a_2.a(s))).toUpperCase();
                    byte[] mByteLedEvent_1 = b.a.a.a.a_2.d(temp1);
                    int temp_1 = mByteLedEvent_1.length;
                    driver.a(mByteLedEvent_1, temp_1, driver.x);
                }
            }

        } else {
            sendICVerify(false, "秘钥类型:0或1");
        }
    }

    /**
     * 获取IC卡四个字节序列号
     */
    public void getIcCardUIDRead(onReadICUIDListener listener) {
        // With isICUID set the chain is 7, 8, 9, then 10; each antenna or protocol failure along
        // the way reports to this listener with an empty serial.
        mOnReadICUIDListener = listener;
        if (!mIsOpen) {
            sendReadICUIDListener(false, "读卡器未开启", "");
        } else if (IdContinuous) {
            sendReadICUIDListener(false, "请先关闭连续读卡", "");
        } else {
            if (IsContinuousRead) {
                sendReadICUIDListener(false, "请先关闭混合读卡", "");
            } else {
                IsContinuousRead = false;
                isDeviceType = false;
                isICUID = true;
                isIDUID = false;
                sendInstructions(7);
            }
        }
    }
}
