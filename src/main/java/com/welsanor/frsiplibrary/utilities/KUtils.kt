package com.welsanor.frsiplibrary.utilities

import android.os.Looper

fun isMainThread(): Boolean = Looper.myLooper() == Looper.getMainLooper()
