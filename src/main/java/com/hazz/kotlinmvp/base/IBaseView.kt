package com.hazz.kotlinmvp.base

/**
 * The view side of a contract, to which a presenter is attached.
 */
interface IBaseView
