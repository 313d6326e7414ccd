package com.dalsalia

import android.app.Application

class KioskApplication : Application()
