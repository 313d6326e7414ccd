package com.zenretra.facesdk.icidconnection.iccard

import com.zenretra.facesdk.icidconnection.serialport.ISerialPortWrite

/**
 * 串口读卡器：既可读卡，也可写卡
 */
interface ISerialPort : ICardRead, ISerialPortWrite
