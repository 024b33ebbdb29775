package com.hazz.kotlinmvp.base

/**
 * A presenter holds its view between attachView and detachView.
 */
interface IPresenter<in V : IBaseView> {

    fun attachView(mRootView: V)

    fun detachView()
}
