/*
 * Turns a newline-separated print script into printable output in one of two forms: an XML
 * template string built from PrintLine objects, or a list of PrintElement objects. parsePrinterStr
 * turns lines starting with "!" into setting commands and lines starting with "*" into output
 * commands. Each builder then cuts the command list into segments and walks each segment, keeping
 * the latest settings in a holder object and copying them onto each output it creates. The
 * template path stores QR data and scaled images in the shared PrinterDeviceImpl.printerMap under
 * fixed names, and the element path sets line spacing on the PrinterDeviceImpl instance.
 * Exceptions are printed and whatever was built so far is returned.
 */
package com.cylalix.smartpos.tysmartposapi.modules.printer.util;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.cylalix.smartpos.tysmartposapi.impl.PrinterDeviceImpl;
import com.cylalix.smartpos.tysmartposapi.modules.printer.PrintElement;

import java.util.ArrayList;
import java.util.List;

public class PrintUtils {


    /**
     * Type tag that parseSetCmd puts on every command from a "!" line. The builders treat such
     * commands as settings that shape later outputs in the same segment.
     */
    public static final int CMD_SET = 1;

    /**
     * Type tag that parseOutCmd puts on every command from a "*" line. Each such command yields
     * printable entries, or none for pause and underline.
     */
    public static final int CMD_OUT = 2;

    public static final int SONGTI = 0;//宋体
    public static final int FANGSONG = 1;//仿宋
    public static final int KAITI = 2;//楷体
    public static final int YAHEI = 3;//微软雅黑

    public static final int SONGTI_BOLD = 4;
    public static final int FANGSONG_BOLD = 5;
    public static final int KAITI_BOLD = 6;
    public static final int YAHEI_BOLD = 7;

    public static final int IMPACT = 8;//Impact
    public static final int AVENAIR = 9;//Avenair


    /**
     * Builds template lines segment by segment: setting commands update a PrintLine used only as a
     * holder, and each output command adds a fresh PrintLine that takes the holder's size, gray
     * and feed values. The result feeds XmlUtil.createXML through buildTemplate.
     */
    private static List<PrintLine> buildPrintLine(List<PrintCmd> printCmds) {
        List<PrintCmd> subCmds = printCmds;
        List<PrintLine> printLines = new ArrayList<PrintLine>();
        try {
            int size = printCmds.size();
            // Both markers live outside the outer loop, so their values carry into later passes.
            // Trace for OUT, OUT, SET, OUT: the first pass sets outStart to 1 and stops at the SET
            // at index 2, giving segment [0,2). The next pass starts at 2, finds that SET again
            // with outEnd equal to i, and takes [2,4) as the last segment.
            int outStart = 0, outEnd = 0;
            // Each pass handles one segment until every command has been covered.
            for (int i = 0; i < size; ) {
                // The scan records the latest output after the segment start in outStart and stops
                // at the first setting whose index lies past outStart. A setting at the start
                // index counts only if outStart is below it.
                for (int h = i; h < size; h++) {
                    int type = printCmds.get(h).getType();
                    if (type == CMD_OUT && h != i) {
                        outStart = h;
                    }
                    if (type == CMD_SET && h > outStart) {
                        outEnd = h;
                        break;
                    }

                }
                // When outEnd equals i, no later boundary was found. That pass runs over the rest
                // of the list and moving i to size ends the outer loop.
                if (outEnd != i) {
                    // outEnd is either left from the last pass, where it already equals i, or a
                    // newly found index no smaller than i. So i only moves forward and each pass
                    // ends on a non-empty segment.
                    subCmds = printCmds.subList(i, outEnd);
                    i = outEnd;
                } else {
                    subCmds = printCmds.subList(i, size);
                    i = size;
                }

                // A new holder per pass means settings from one segment do not reach outputs in
                // the next one.
                PrintLine printline = new PrintLine();
                // Declared inside the pass, so image numbering restarts at zero in each segment.
                int ImageCount = 0;//图片计数
                // 按分段依次处理指令
                for (int j = 0; j < subCmds.size(); ++j) {
                    PrintCmd printCmd = subCmds.get(j);
                    String cmdName = printCmd.getCmd();
                    int type = printCmd.getType();
                    if (type == CMD_SET) {// Cmd配置
                        // Size letters map to fixed string codes; for example "!hz l" stores "5"
                        // and "!hz hl" stores "14". Any other letter leaves the holder's size as
                        // it was.
                        if (cmdName.equalsIgnoreCase("hz")) {// 汉子配置
                            String param1 = printCmd.getParam1();
                            if ("s".equalsIgnoreCase(param1)) {// 小
                                printline.setTextsize("1");
                            } else if ("n".equalsIgnoreCase(param1)) {// 中
                                printline.setTextsize("3");
                            } else if ("l".equalsIgnoreCase(param1)) {// 大
                                printline.setTextsize("5");
                            } else if ("h".equalsIgnoreCase(param1)) {// 超大
                                printline.setTextsize("6");
                            } else if ("sn".equalsIgnoreCase(param1)) {// 窄小
                                printline.setTextsize("11");
                            } else if ("sl".equalsIgnoreCase(param1)) {// 宽小
                                printline.setTextsize("12");
                            } else if ("nl".equalsIgnoreCase(param1)) {// 宽中
                                printline.setTextsize("13");
                            } else if ("hl".equalsIgnoreCase(param1)) {// 宽高
                                printline.setTextsize("14");
                            }
                        } else if (cmdName.equalsIgnoreCase("asc")) {// 字母配置
                        } else if (cmdName.equalsIgnoreCase("gray")) {// 灰度配置
                            String param1 = printCmd.getParam1();
                            // A non-numeric gray value throws here, and the outer catch then ends
                            // the whole build, returning only the lines made so far.
                            printline.setGray(Integer.parseInt(param1));
                        } else if (cmdName.equalsIgnoreCase("yspace")) {// 纵向走纸设(0ONLY)
                            String param1 = printCmd.getParam1();
                            // TextUtils.isEmpty is true for both null and "", so a missing yspace
                            // value is stored as "0".
                            if (TextUtils.isEmpty(param1)) {
                                param1 = "0";
                            }
                            printline.setFeedpaper(param1);
                        } else if (cmdName.equalsIgnoreCase("barcode")) {
                        } else if (cmdName.equalsIgnoreCase("qrcode")) {
                        } else if (cmdName.startsWith("NLFONT")) {// 字库配置
                            String param1 = printCmd.getParam1();
                            String param2 = printCmd.getParam2();
                            if ("hz".equals(param1)) {
                                if ("0".equals(param2)) {
                                    // 宋体
                                } else if ("1".equals(param2)) {
                                    // 仿宋体
                                } else if ("2".equals(param2)) {
                                    // 楷体
                                } else if ("3".equals(param2)) {
                                    // 微软雅黑
                                } else if ("4".equals(param2)) {
                                    // 线型体
                                }
                            } else if ("asc".equals(param1)) {
                                if ("0".equals(param2)) {
                                    // 宋体
                                } else if ("1".equals(param2)) {
                                    // 仿宋体
                                } else if ("2".equals(param2)) {
                                    // 楷体
                                }
                            }
                        } else if (cmdName.startsWith("NLPRNOVER")) {

                        }
                    } else if (type == CMD_OUT) {// Cmd打印
                        if (cmdName.equalsIgnoreCase("text")) {//文本打印
                            // Alignment letters l, c and r map to "1", "2" and "3". Any other
                            // letter leaves the alignment unset.
                            PrintLine printLine = new PrintLine();
                            String param1 = printCmd.getParam1();
                            if ("l".equalsIgnoreCase(param1)) {//左
                                printLine.setAlign("1");
                            } else if ("c".equalsIgnoreCase(param1)) {//居中
                                printLine.setAlign("2");
                            } else if ("r".equalsIgnoreCase(param1)) {//右
                                printLine.setAlign("3");
                            }
                            printLine.setTitle(printCmd.getParam2());
                            // Values are copied when the output is met, so a setting later in the
                            // same segment changes only the outputs after it.
                            printLine.setTextsize(printline.getTextsize());
                            printLine.setGray(printline.getGray());
                            printLine.setFeedpaper(printline.getFeedpaper());
                            printLines.add(printLine);
                        } else if (cmdName.equalsIgnoreCase("feedline")) {//换行打印
                            PrintLine printLine = new PrintLine();
                            // A feed line is a blank 32-space title at size "3", so the feed
                            // amount is the only thing it contributes.
                            printLine.setTitle("                                ");
                            printLine.setAlign("1");
                            printLine.setTextsize("3");
                            String param = printCmd.getParam1();
                            // Only all-digit counts set a feed. "*feedline 3" gives "3000", while
                            // a non-digit count still adds the blank line with no feed value.
                            // Counts up to 2147483 give an exact product in int.
                            if (param.matches("^\\d+$")) {
                                int lineNum = Integer.parseInt(param) * 1000;
                                printLine.setFeedpaper(String.valueOf(lineNum));
                            }
                            printLines.add(printLine);
                        } else if (cmdName.equalsIgnoreCase("line")) {//画线打印
                            PrintLine printLine = new PrintLine();
                            // Separator lines always use fixed values and ignore the segment's
                            // settings.
                            printLine.setTextsize("5");
                            printLine.setFeedpaper("1000");
                            printLine.setAlign("1");
                            printLine.setTitle("------------------------");
                            printLines.add(printLine);
                        } else if (cmdName.equalsIgnoreCase("barcode")) {//一维码打印
                            // The barcode data itself becomes the title, with a fixed feed of
                            // "6000".
                            PrintLine printLine = new PrintLine();
                            printLine.setTextsize("3");
                            printLine.setFeedpaper("6000");
                            String param1 = printCmd.getParam1();
                            String param2 = printCmd.getParam2();
                            if (param1.equalsIgnoreCase("l")) {//左
                                printLine.setAlign("1");
                            } else if (param1.equalsIgnoreCase("c")) {//居中
                                printLine.setAlign("2");
                            } else if (param1.equalsIgnoreCase("r")) {//右
                                printLine.setAlign("3");
                            }
                            printLine.setTitle(param2);
                            printLines.add(printLine);
                        } else if (cmdName.equalsIgnoreCase("qrcode")) {//二维码打印
                            PrintLine printLine = new PrintLine();
                            printLine.setTitle("");
                            printLine.setTextsize("3");
                            printLine.setFeedpaper("6000");
                            String param1 = printCmd.getParam1();
                            String param2 = printCmd.getParam2();
                            if (param1.equalsIgnoreCase("l")) {//左
                                printLine.setAlign("1");
                            } else if (param1.equalsIgnoreCase("c")) {//居中
                                printLine.setAlign("2");
                            } else if (param1.equalsIgnoreCase("r")) {//右
                                printLine.setAlign("3");
                            }
                            printLine.setName("Barcode");
                            // The title stays empty. The line refers to the QR data only through
                            // its name "Barcode", and the data goes into the shared printerMap
                            // under that same key for whoever renders the template.
                            PrinterDeviceImpl.printerMap.put("Barcode", param2);
                            printLines.add(printLine);
                        } else if (cmdName.equalsIgnoreCase("image")) {//图片打印
                            PrintLine printLine = new PrintLine();
                            printLine.setTitle("");
                            printLine.setAlign("2");
                            printLine.setTextsize("3");
                            printLine.setFeedpaper("10000");
                            String param1 = printCmd.getParam1();
                            String param2 = printCmd.getParam2();
                            String param3 = printCmd.getParam3();
                            // Expects param2 as "W*H" and param3 holding text after a semicolon.
                            // For example, "200*100" passes 200 and 100 as the second and third
                            // arguments, with the second semicolon part of param3 as the data. A
                            // missing "*", a missing semicolon or a non-number throws and ends the
                            // build.
                            String base64 = BitmapUtils.zoomBase64(param3.split(";")[1], Integer.parseInt(param2.split("\\*")[0]),
                                    Integer.parseInt(param2.split("\\*")[1]), param1);
                            // The first five images in a segment get the names Image1, Image2,
                            // Image3, Logo and CardHolderSignature, each with its own printerMap
                            // entry. A sixth or later image is still added but gets no name.
                            if(ImageCount==0){
                                printLine.setName("Image1");
                                PrinterDeviceImpl.printerMap.put("Image1", base64);

                            }else if(ImageCount==1){
                                printLine.setName("Image2");
                                PrinterDeviceImpl.printerMap.put("Image2", base64);
                            }else if(ImageCount==2){
                                printLine.setName("Image3");
                                PrinterDeviceImpl.printerMap.put("Image3", base64);
                            }else if(ImageCount==3){
                                printLine.setName("Logo");
                                PrinterDeviceImpl.printerMap.put("Logo", base64);
                            }else if(ImageCount==4){
                                printLine.setName("CardHolderSignature");
                                PrinterDeviceImpl.printerMap.put("CardHolderSignature", base64);
                            }
                            printLines.add(printLine);
                            ImageCount++;

                        } else if (cmdName.equalsIgnoreCase("pause")) {//暂停打印
                        } else if (cmdName.equalsIgnoreCase("underline")) {
                        }
                    }
                }
                // Restores the full list before the next pass.
                subCmds = printCmds;
            }
        } catch (Exception e) {
            // Any failure ends both loops. The caller still receives the lines added before the
            // failure.
            e.printStackTrace();
        }
        return printLines;
    }

    /**
     * An empty command list yields "" instead of XML. That happens when the script has no "!" or
     * "*" lines, or when parsing failed on its first line.
     */
    private static String buildTemplate(List<PrintCmd> printCmds) {
        if (printCmds == null || printCmds.size() <= 0) {
            return "";
        }
        return XmlUtil.createXML(buildPrintLine(printCmds));
    }

    /**
     * Public entry for the template form. The script is parsed into commands, which are then
     * rendered as an XML string.
     */
    public static String convertCmdToTemplateFormat(String printerStr) {
        return buildTemplate(parsePrinterStr(printerStr));
    }

    /**
     * Mirrors buildPrintLine but yields PrintElement objects. Text and images become element
     * content directly, and QR, barcode and image bitmaps are made here instead of being stored in
     * printerMap.
     */
    private static List<PrintElement> buildPrintElement(List<PrintCmd> printCmds) {
        List<PrintCmd> subCmds = printCmds;
        List<PrintElement> printElements = new ArrayList<PrintElement>();
        try {
            // This check happens inside the try, so an empty input returns the empty list before
            // the segment scan starts.
            if (printCmds == null || printCmds.size() <= 0) {
                return printElements;
            }

            int size = printCmds.size();
            int outStart = 0, outEnd = 0;
            // The boundary scan follows the same rules as in buildPrintLine.
            for (int i = 0; i < size; ) {
                // Segment boundaries are found exactly as in buildPrintLine, so both output forms
                // split the same script the same way.
                for (int h = i; h < size; h++) {
                    int type = printCmds.get(h).getType();
                    if (type == PrintUtils.CMD_OUT && h != i) {
                        outStart = h;
                    }
                    if (type == PrintUtils.CMD_SET && h > outStart) {
                        outEnd = h;
                        break;
                    }

                }
                if (outEnd != i) {
                    subCmds = printCmds.subList(i, outEnd);
                    i = outEnd;
                } else {
                    subCmds = printCmds.subList(i, size);
                    i = size;
                }

                // This element is only a holder for size and bold settings. It is never added to
                // the result.
                PrintElement printLine = new PrintElement();
                // 按分段依次处理指令
                for (int j = 0; j < subCmds.size(); ++j) {
                    PrintCmd printCmd = subCmds.get(j);
                    String cmdName = printCmd.getCmd();
                    int type = printCmd.getType();
                    if (type == PrintUtils.CMD_SET) {// Cmd配置
                        if (cmdName.equalsIgnoreCase("hz")) {// 汉子配置
                            String param1 = printCmd.getParam1();
                            if ("s".equalsIgnoreCase(param1)) {// 小
                                printLine.setTextSize(1);
                            } else if ("n".equalsIgnoreCase(param1)) {// 中
                                printLine.setTextSize(3);
                            } else if ("l".equalsIgnoreCase(param1)) {// 大
                                printLine.setTextSize(5);
                            } else if ("h".equalsIgnoreCase(param1)) {// 超大
                                printLine.setTextSize(6);
                            } else if ("sn".equalsIgnoreCase(param1)) {// 窄小
                                printLine.setTextSize(11);
                            } else if ("sl".equalsIgnoreCase(param1)) {// 宽小
                                printLine.setTextSize(12);
                            } else if ("nl".equalsIgnoreCase(param1)) {// 宽中
                                printLine.setTextSize(13);
                            } else if ("hl".equalsIgnoreCase(param1)) {// 宽高
                                printLine.setTextSize(14);
                            }
                        } else if (cmdName.equalsIgnoreCase("asc")) {// 字母配置
                        } else if (cmdName.equalsIgnoreCase("gray")) {// 灰度配置
                            String param1 = printCmd.getParam1();
                            int grayLevel = Integer.parseInt(param1);
                            // Gray levels 1 to 5 keep normal weight and every other value turns
                            // bold. For example, "!gray 3" is regular, while "!gray 0" and "!gray
                            // 8" are bold.
                            if (grayLevel >= 1 && grayLevel <= 5) {
                                //低灰度-原字体
                                printLine.setBold(false);
                            } else {
                                //高灰度-加粗
                                printLine.setBold(true);
                            }
                        } else if (cmdName.equalsIgnoreCase("yspace")) {// 纵向走纸设(0ONLY)
                            String param = printCmd.getParam1();
                            int lineSpace = Integer.parseInt(param);
                            // Line spacing goes straight to the device instance while the script
                            // is being built, not onto an element. An empty or non-numeric value
                            // throws here, unlike the template path, and ends the build.
                            PrinterDeviceImpl.getInstance().setLineSpace(lineSpace);
                        } else if (cmdName.equalsIgnoreCase("barcode")) {
                        } else if (cmdName.equalsIgnoreCase("qrcode")) {
                        } else if (cmdName.startsWith("NLFONT")) {// 字库配置
                            String param1 = printCmd.getParam1();
                            String param2 = printCmd.getParam2();
                            if ("hz".equals(param1)) {
                                if ("0".equals(param2)) {
                                    // 宋体
                                } else if ("1".equals(param2)) {
                                    // 仿宋体
                                } else if ("2".equals(param2)) {
                                    // 楷体
                                } else if ("3".equals(param2)) {
                                    // 微软雅黑
                                } else if ("4".equals(param2)) {
                                    // 线型体
                                }
                            } else if ("asc".equals(param1)) {
                                if ("0".equals(param2)) {
                                    // 宋体
                                } else if ("1".equals(param2)) {
                                    // 仿宋体
                                } else if ("2".equals(param2)) {
                                    // 楷体
                                }
                            }
                        } else if (cmdName.startsWith("NLPRNOVER")) {

                        }
                    } else if (type == PrintUtils.CMD_OUT) {// Cmd打印
                        if (cmdName.equalsIgnoreCase("text")) {//文本打印
                            // Each text element takes the holder's size and bold state as they are
                            // at this point in the segment.
                            PrintElement textElement = new PrintElement();
                            String param1 = printCmd.getParam1();
                            if ("l".equalsIgnoreCase(param1)) {//左
                                textElement.setAlign(1);
                            } else if ("c".equalsIgnoreCase(param1)) {//居中
                                textElement.setAlign(2);
                            } else if ("r".equalsIgnoreCase(param1)) {//右
                                textElement.setAlign(3);
                            }
                            textElement.setText(printCmd.getParam2());
                            textElement.setTextSize(printLine.getTextSize());
                            textElement.setBold(printLine.isBold());
                            printElements.add(textElement);
                        } else if (cmdName.equalsIgnoreCase("feedline")) {//换行打印
                            String param = printCmd.getParam1();
                            // An all-digit count N adds N elements of three spaces each;
                            // "*feedline 2" adds two. Any other count adds nothing.
                            if (param.matches("^\\d+$")) {
                                int lineNum = Integer.parseInt(param);
                                for (int k = 0; k < lineNum; k++) {
                                    printElements.add(new PrintElement("   "));
                                }
                            }
                            continue;
                        } else if (cmdName.equalsIgnoreCase("line")) {//画线打印
                            // Separator elements ignore the segment's size and bold settings.
                            PrintElement lineElement = new PrintElement("--------------------------------", 2);
                            printElements.add(lineElement);
                        } else if (cmdName.equalsIgnoreCase("barcode")) {//一维码打印
                            String param1 = printCmd.getParam1();
                            String param2 = printCmd.getParam2();
                            if (param1.equalsIgnoreCase("l")) {//左
                            } else if (param1.equalsIgnoreCase("c")) {//居中
                            } else if (param1.equalsIgnoreCase("r")) {//右
                            }
                            // Barcode data is rendered through EncodingHandler.createQRCode with
                            // first argument 8 and size arguments 384 and 200.
                            Bitmap barcodeBmp = EncodingHandler.createQRCode(8, param2, 384, 200);
                            printElements.add(new PrintElement(barcodeBmp));
                        } else if (cmdName.equalsIgnoreCase("qrcode")) {//二维码打印
                            String param1 = printCmd.getParam1();
                            String param2 = printCmd.getParam2();
                            if (param1.equalsIgnoreCase("l")) {//左
                            } else if (param1.equalsIgnoreCase("c")) {//居中
                            } else if (param1.equalsIgnoreCase("r")) {//右
                            }
                            // QR data uses the same encoder with first argument 9 and a 250 by 250
                            // size.
                            Bitmap qrcodeBmp = EncodingHandler.createQRCode(9, param2, 250, 250);
                            printElements.add(new PrintElement(qrcodeBmp));
                        } else if (cmdName.equalsIgnoreCase("image")) {//图片打印
                            String param1 = printCmd.getParam1();
                            String param2 = printCmd.getParam2();
                            String param3 = printCmd.getParam3();
                            // param2 and param3 are split exactly as in the template path, but
                            // zoomBmp returns a Bitmap that goes straight into the element.
                            Bitmap bitmap = BitmapUtils.zoomBmp(param3.split(";")[1], Integer.parseInt(param2.split("\\*")[0]),
                                    Integer.parseInt(param2.split("\\*")[1]), param1);

                            printElements.add(new PrintElement(bitmap));
                        } else if (cmdName.equalsIgnoreCase("pause")) {//暂停打印
                            // Pause adds no element, so it has no effect on the element list.
                            continue;
                        } else if (cmdName.equalsIgnoreCase("underline")) {//下划线
                        }
                    }
                }
                subCmds = printCmds;
            }
        } catch (Exception e) {
            // As in buildPrintLine, a failure keeps the elements built so far and drops the rest
            // of the script.
            e.printStackTrace();
        }
        return printElements;
    }

    /**
     * Splits the script on "\n" and keeps the order of its lines. Lines starting with anything
     * other than "!" or "*" are skipped, and a null script ends in the catch with an empty list.
     */
    private static List<PrintCmd> parsePrinterStr(String printerStr) {
        List<PrintCmd> printCmds = new ArrayList<PrintCmd>();
        try {
            String[] cmds = printerStr.split("\n");
            for (int i = 0; i < cmds.length; ++i) {
                // Drops the one-character marker, so "!hz s" becomes "hz s" and "*text c Hi"
                // becomes "text c Hi". Empty lines map to "" so that substring is never called on
                // them.
                String cmd = cmds[i].isEmpty() ? "" : cmds[i].substring(1);// 取出cmd	之后的字符串
                if (cmds[i].startsWith("!")) {
                    PrintCmd printCmd = parseSetCmd(cmd);
                    printCmds.add(printCmd);
                }
                // A line can start with only one of the two markers, so it gives at most one
                // command.
                if (cmds[i].startsWith("*")) {
                    PrintCmd printCmd = parseOutCmd(cmd);
                    printCmds.add(printCmd);
                }
            }
        } catch (Exception e) {
            // An exception from either parser call would stop here and drop the rest of the lines.
            // Both parsers catch their own errors, though, so a malformed line normally still adds
            // a command.
            e.printStackTrace();
        }

        return printCmds;
    }

    /**
     * Public entry for the element form, used when the output goes to the device as elements
     * rather than XML.
     */
    public static List<PrintElement> parsePrintLines(String printerStr) {
        return buildPrintElement(parsePrinterStr(printerStr));
    }

    /**
     * Splits a setting line on single spaces: the first token is the command name and the next
     * tokens are parameters. Prefixes are matched case-sensitively, so "HZ s" gets no command name
     * from this method.
     */
    private static PrintCmd parseSetCmd(String setCMd) {
        PrintCmd printCmd = new PrintCmd();
        try {
            // "hz s" gives cmd "hz" and param1 "s". A line with no value throws on params[1] after
            // the name is set, leaving param1 unset.
            if (setCMd.startsWith("hz")) {
                String params[] = setCMd.split(" ");
                printCmd.setCmd(params[0]);
                String param1 = params[1];
                printCmd.setParam1(param1);
            } else if (setCMd.startsWith("asc")) {
                String params[] = setCMd.split(" ");
                printCmd.setCmd(params[0]);
                String param1 = params[1];
                printCmd.setParam1(param1);
            } else if (setCMd.startsWith("gray")) {
                String params[] = setCMd.split(" ");
                printCmd.setCmd(params[0]);
                String param1 = params[1];
                printCmd.setParam1(param1);
            } else if (setCMd.startsWith("yspace")) {
                String params[] = setCMd.split(" ");
                printCmd.setCmd(params[0]);
                String param1 = params[1];
                printCmd.setParam1(param1);
            } else if (setCMd.startsWith("barcode")) {
                String params[] = setCMd.split(" ");
                printCmd.setCmd(params[0]);
                String param1 = params[1];
                printCmd.setParam1(param1);
                String param2 = params[2];
                printCmd.setParam2(param2);
            } else if (setCMd.startsWith("qrcode")) {
                String params[] = setCMd.split(" ");
                printCmd.setCmd(params[0]);
                String param1 = params[1];
                printCmd.setParam1(param1);
                String param2 = params[2];
                printCmd.setParam2(param2);
            } else if (setCMd.startsWith("NLFONT")) {
                String params[] = setCMd.split(" ");
                printCmd.setCmd(params[0]);
                String param1 = params[1];
                printCmd.setParam1(param1);
                String param2 = params[2];
                printCmd.setParam2(param2);
                // A NLFONT line needs at least two parameters. A third one is optional and kept as
                // param3.
                if (params.length >= 4) {
                    String param3 = params[3];
                    printCmd.setParam3(param3);
                }
            } else if (setCMd.startsWith("NLPRNOVER")) {
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The type is set after the catch, so even a line that failed to parse enters the list as
        // a setting.
        printCmd.setType(CMD_SET);
        return printCmd;
    }

    /**
     * Parses an output line. text, barcode and qrcode use fixed character positions so that their
     * last parameter may contain spaces. The other commands split on single spaces.
     */
    private static PrintCmd parseOutCmd(String outCMd) {

        PrintCmd printCmd = new PrintCmd();
        try {
            if (outCMd.startsWith("text")) {
                // "text c Hello World" gives cmd "text", param1 "c" (index 5) and param2 "Hello
                // World" (from index 7). This assumes exactly one character between single spaces.
                String cmd = outCMd.substring(0, 4);
                printCmd.setCmd(cmd);
                String param1 = outCMd.substring(5, 6);
                printCmd.setParam1(param1);
                String param2 = outCMd.substring(7);
                printCmd.setParam2(param2);
            } else if (outCMd.startsWith("feedline")) {
                String params[] = outCMd.split(" ");
                printCmd.setCmd(params[0]);
                String param1 = params[1];
                printCmd.setParam1(param1);
            } else if (outCMd.startsWith("line")) {
                String params[] = outCMd.split(" ");
                printCmd.setCmd(params[0]);
            } else if (outCMd.startsWith("barcode")) {
                // "barcode l 12345" gives cmd "barcode", param1 "l" from index 8 and param2
                // "12345" from index 10.
                String cmd = outCMd.substring(0, 7);
                printCmd.setCmd(cmd);
                String param1 = outCMd.substring(8, 9);
                printCmd.setParam1(param1);
                String param2 = outCMd.substring(10);
                printCmd.setParam2(param2);
            } else if (outCMd.startsWith("qrcode")) {
                // "qrcode c ABC" gives cmd "qrcode", param1 "c" from index 7 and param2 "ABC" from
                // index 9.
                String cmd = outCMd.substring(0, 6);
                printCmd.setCmd(cmd);
                String param1 = outCMd.substring(7, 8);
                printCmd.setParam1(param1);
                String param2 = outCMd.substring(9);
                printCmd.setParam2(param2);
            } else if (outCMd.startsWith("image")) {
                // An image line needs four space-separated tokens: the name, param1, the "W*H"
                // size and the data token. Fewer tokens throw after the earlier fields are set.
                String params[] = outCMd.split(" ");
                printCmd.setCmd(params[0]);
                String param1 = params[1];
                printCmd.setParam1(param1);
                String param2 = params[2];
                printCmd.setParam2(param2);
                String param3 = params[3];
                printCmd.setParam3(param3);
            } else if (outCMd.startsWith("pause")) {
                String params[] = outCMd.split(" ");
                printCmd.setCmd(params[0]);
                String param1 = params[1];
                printCmd.setParam1(param1);
            } else if (outCMd.startsWith("underline")) {
                String params[] = outCMd.split(" ");
                printCmd.setCmd(params[0]);
                String param1 = params[1];
                printCmd.setParam1(param1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Like parseSetCmd, this tags the command even when parsing failed partway, so the
        // builders still see it as an output.
        printCmd.setType(CMD_OUT);
        return printCmd;
    }

}
