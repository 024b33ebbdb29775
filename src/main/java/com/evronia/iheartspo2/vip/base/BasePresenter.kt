package com.evronia.iheartspo2.vip.base

import com.hazz.kotlinmvp.base.IBaseView
import com.hazz.kotlinmvp.base.IPresenter

/**
 * Keeps the attached view in mRootView, which is null once the view is detached.
 */
open class BasePresenter<T : IBaseView> : IPresenter<T> {

    var mRootView: T? = null
        private set

    override fun attachView(mRootView: T) {
        this.mRootView = mRootView
    }

    override fun detachView() {
        mRootView = null
    }

    fun checkViewAttached() {
        if (mRootView == null) throw MvpViewNotAttachedException()
    }

    private class MvpViewNotAttachedException :
        RuntimeException("Call attachView(IBaseView) before asking the presenter for data")
}
