/*
 * An intro page with an Int animation, a title and content text.
 */
package com.mellador.tarixtest.model

data class IntroPage(
    var animation: Int? = null,
    var title: String? = null,
    var content: String? = null
)
