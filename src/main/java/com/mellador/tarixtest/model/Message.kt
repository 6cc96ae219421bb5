/*
 * A message record with text, image and link, plus like and shown counters that start at zero.
 */
package com.mellador.tarixtest.model

class Message(
    var id: String? = null,
    var title: String? = null,
    var body: String? = null,
    var image: String? = null,
    var like: Int? = 0,
    var showed: Int? = 0,
    var link: String? = null
)
