/*
 * Passes a chosen item position, or null, back to the caller.
 */
package com.mellador.tarixtest.listener

interface DialogListener {
    fun setCheckedItem(position: Int?)
}
