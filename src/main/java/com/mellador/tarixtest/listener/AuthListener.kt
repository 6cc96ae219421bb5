/*
 * Callbacks that report an authentication flow's start, finish, failure and error.
 */
package com.mellador.tarixtest.listener

interface AuthListener {
    fun onStarted()
    fun onFinish()
    fun onFailure(message: String)
    fun setError()
}
