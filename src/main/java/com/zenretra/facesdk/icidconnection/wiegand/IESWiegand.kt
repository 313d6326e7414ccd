/*
 * One type that both writes wiegand output and reads cards.
 */
package com.zenretra.facesdk.icidconnection.wiegand

import com.zenretra.facesdk.icidconnection.iccard.ICardRead

interface IESWiegand : IWiegandWrite, ICardRead
