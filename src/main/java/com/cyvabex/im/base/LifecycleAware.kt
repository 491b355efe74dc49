package com.cyvabex.im.base

import androidx.lifecycle.LifecycleObserver

/**
 * 将LifecycleObserver结合自定义生命周期接口使用
 */
interface LifecycleAware:LifecycleObserver{
}
